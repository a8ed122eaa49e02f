/*
 * Runs a Quick Settings tile that shows whether the VPN is connected and toggles it when tapped.
 * While the tile is listening, a VpnStatusReceiver is registered for the app's VPN_STATUS
 * broadcast, and it is unregistered in onStopListening. The tile is redrawn from
 * VpnManager.isConnected each time listening starts and when the tile is added. Taps are ignored
 * while the tile is unavailable, which is the state toggleConnection sets during connecting and
 * disconnecting. A locked device is unlocked before the UnlockRunnable runs, and otherwise the tap
 * goes straight to toggleConnection. setTileState is the only method that writes to the tile.
 */
package net.lanrario.onexray.tile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.oshi.client.R;

import unnamed.ErrorUtil;
import unnamed.UnlockRunnable;
import unnamed.VpnManager;
import unnamed.VpnState;
import unnamed.VpnStatusReceiver;

/**
 * Quick Settings tile to toggle the VPN. When the device is locked, it is unlocked first.
 */
public final class OneQuickSettingsTileService extends TileService {
    public static final int INITIAL_STATE = 0;

    /**
     * This is created once, on the first onStartListening, and reused afterwards, so the same
     * instance is registered and unregistered.
     */
    public VpnStatusReceiver statusReceiver;
    public long lastEventTime;

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (statusReceiver == null) {
            statusReceiver = new VpnStatusReceiver(this, (byte) 3);
        }

        IntentFilter filter = new IntentFilter("net.lanrario.onexray.VPN_STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of
            // this receiver.
            registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(statusReceiver, filter);
        }

        String label;
        int state;
        if (VpnManager.isConnected(this)) {
            label = getString(R.string.quick_settings_tile_status_connected);
            state = Tile.STATE_ACTIVE;
        } else {
            label = getString(R.string.quick_settings_tile_status_disconnected);
            state = Tile.STATE_INACTIVE;
        }
        setTileState(state, label);
    }

    @Override
    public void onStopListening() {
        if (statusReceiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and that case is swallowed here.
                unregisterReceiver(statusReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onStopListening();
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        String label;
        int state;
        if (VpnManager.isConnected(this)) {
            label = getString(R.string.quick_settings_tile_status_connected);
            state = Tile.STATE_ACTIVE;
        } else {
            label = getString(R.string.quick_settings_tile_status_disconnected);
            state = Tile.STATE_INACTIVE;
        }
        setTileState(state, label);
    }

    @Override
    public void onClick() {
        super.onClick();

        Tile tile = getQsTile();
        // STATE_UNAVAILABLE marks a connect or disconnect in progress, and a tap during it does
        // nothing.
        if (tile != null && tile.getState() == Tile.STATE_UNAVAILABLE) {
            return;
        }

        if (isLocked()) {
            // unlockAndRun asks the user to unlock and runs the given runnable only after
            // unlocking succeeds.
            unlockAndRun(new UnlockRunnable(this, (byte) 22));
            return;
        }

        toggleConnection();
    }

    public void toggleConnection() {
        if (VpnManager.isConnected(this)) {
            // The tile shows the disconnecting label and stays unavailable, so repeated taps are
            // ignored.
            setTileState(Tile.STATE_UNAVAILABLE, getString(R.string.quick_settings_tile_status_disconnecting));
            VpnManager.disconnect(this);
            // If the disconnect has already finished, the tile is redrawn from the actual state
            // now. Otherwise it stays unavailable with the disconnecting label.
            if (!VpnManager.isTransitioning(this)) {
                String label;
                int state;
                if (VpnManager.isConnected(this)) {
                    label = getString(R.string.quick_settings_tile_status_connected);
                    state = Tile.STATE_ACTIVE;
                } else {
                    label = getString(R.string.quick_settings_tile_status_disconnected);
                    state = Tile.STATE_INACTIVE;
                }
                setTileState(state, label);
            }
            return;
        }

        switch (VpnManager.connect(this)) {
            // STARTED means a connection is under way, so the tile is blocked with the connecting
            // label.
            case STARTED -> setTileState(Tile.STATE_UNAVAILABLE, getString(R.string.quick_settings_tile_status_connecting));

            case OPEN_APP -> {
                Intent intent = VpnManager.getLaunchIntent(this);
                // On API 34 and later, startActivityAndCollapse takes a PendingIntent, and the
                // Intent form is used only on older releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    startActivityAndCollapse(pi);
                } else {
                    startActivityAndCollapse(intent);
                }
            }

            case FAILED -> {
                String label;
                int state;
                // On failure the tile is redrawn from the real state, and then
                // VpnManager.lastMessage is passed to setError.
                if (VpnManager.isConnected(this)) {
                    label = getString(R.string.quick_settings_tile_status_connected);
                    state = Tile.STATE_ACTIVE;
                } else {
                    label = getString(R.string.quick_settings_tile_status_disconnected);
                    state = Tile.STATE_INACTIVE;
                }
                setTileState(state, label);
                VpnManager.setError(this, VpnManager.lastMessage);
            }

            default -> {
                // Any other VpnState returned by connect is reported here and leaves the tile
                // unchanged.
                ErrorUtil.reportUnknown();
            }
        }
    }

    public void setTileState(int state, String label) {
        Tile tile = getQsTile();
        // getQsTile returns null while the tile is not bound, and then nothing is drawn.
        if (tile == null) return;

        // The label is always the fixed tile name, and the status text goes into the subtitle.
        tile.setLabel(getString(R.string.quick_settings_tile_label));
        tile.setSubtitle(label);
        tile.setState(state);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_stat_oshi));

        tile.updateTile();
    }
}
