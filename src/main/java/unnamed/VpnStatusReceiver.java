package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;

import app.oshi.client.R;
import net.lanrario.onexray.tile.OneQuickSettingsTileService;

/**
 * Refreshes the tile when the VPN service broadcasts its status.
 */
public final class VpnStatusReceiver extends BroadcastReceiver {
    public final OneQuickSettingsTileService service;

    /** The byte is the caller's tag and does not change what is received. */
    public VpnStatusReceiver(OneQuickSettingsTileService service, byte tag) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The same refresh as the tile's own when it is added or starts listening.
        if (VpnManager.isConnected(context)) {
            service.setTileState(Tile.STATE_ACTIVE, service.getString(R.string.quick_settings_tile_status_connected));
        } else {
            service.setTileState(Tile.STATE_INACTIVE, service.getString(R.string.quick_settings_tile_status_disconnected));
        }
    }
}
