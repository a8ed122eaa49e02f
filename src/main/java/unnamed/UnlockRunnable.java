package unnamed;

import net.lanrario.onexray.tile.OneQuickSettingsTileService;

/**
 * Runs the tile's toggle once the device is unlocked.
 */
public final class UnlockRunnable implements Runnable {
    public final OneQuickSettingsTileService service;

    /** The byte is the caller's tag and does not change what is run. */
    public UnlockRunnable(OneQuickSettingsTileService service, byte tag) {
        this.service = service;
    }

    @Override
    public void run() {
        service.toggleConnection();
    }
}
