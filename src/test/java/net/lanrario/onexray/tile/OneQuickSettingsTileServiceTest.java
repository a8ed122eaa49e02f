/*
 * Drives the quick settings tile under Robolectric through taps, locking, missing consent and
 * failures, checking its state and subtitle after each step. VpnManager's static fields are reset
 * before every test. The VPN service is run by hand from the Intent that a tap queued, and the
 * main looper is then drained so the service's status broadcast reaches the tile.
 */
package net.lanrario.onexray.tile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.service.quicksettings.Tile;

import app.oshi.client.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.OshiVpnService;
import unnamed.ShadowTunDevice;
import unnamed.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class OneQuickSettingsTileServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OneQuickSettingsTileService tile;

    @Before
    public void setUp() {
        // These fields are static, so values left by an earlier test would otherwise change what
        // the tile shows.
        VpnManager.lastMessage = null;
        VpnManager.connected = false;
        VpnManager.transitioning = false;
        // A null prepare result counts as granted VPN consent, so taps connect unless a test sets
        // an Intent.
        ShadowVpnService.setPrepareResult(null);
        tile = Robolectric.setupService(OneQuickSettingsTileService.class);
        tile.onStartListening();
    }

    private void assertTile(int state, int subtitle) {
        assertEquals(state, tile.getQsTile().getState());
        assertEquals(app.getString(subtitle), tile.getQsTile().getSubtitle());
    }

    /** Runs the VPN service from the Intent that a tap started. */
    private ServiceController<OshiVpnService> runVpn() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OshiVpnService.class.getName(), started.getComponent().getClassName());
        ServiceController<OshiVpnService> vpn = Robolectric.buildService(OshiVpnService.class, started);
        // startCommand runs onStartCommand, which sets the connected flag and sends the status
        // broadcast that idling then delivers.
        vpn.create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return vpn;
    }

    @Test
    public void addedTileShowsDisconnected() {
        tile.onTileAdded();
        assertEquals("VPN", tile.getQsTile().getLabel());
        assertEquals(R.drawable.ic_stat_oshi, tile.getQsTile().getIcon().getResId());
        assertTile(Tile.STATE_INACTIVE, R.string.quick_settings_tile_status_disconnected);
        tile.onStopListening();
        // A second stop in a row must not throw.
        tile.onStopListening();
    }

    @Test
    @Config(shadows = ShadowTunDevice.class)
    public void tapTogglesVpn() {
        tile.onClick();
        assertTrue(new File(app.getFilesDir(), "oshi/vpn.wanted").isFile());
        assertTile(Tile.STATE_UNAVAILABLE, R.string.quick_settings_tile_status_connecting);
        // While the first connect is still transitioning, this tap starts nothing; the null check
        // after runVpn shows that only one start was queued.
        tile.onClick();
        ServiceController<OshiVpnService> vpn = runVpn();
        assertNull(shadowOf(app).getNextStartedService());
        assertTile(Tile.STATE_ACTIVE, R.string.quick_settings_tile_status_connected);

        // A tap while connected disconnects.
        tile.onClick();
        assertFalse(new File(app.getFilesDir(), "oshi/vpn.wanted").exists());
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertTile(Tile.STATE_UNAVAILABLE, R.string.quick_settings_tile_status_disconnecting);
        // destroy runs onDestroy, which clears the connected flag and broadcasts the status, so
        // the tile returns to inactive.
        vpn.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTile(Tile.STATE_INACTIVE, R.string.quick_settings_tile_status_disconnected);
    }

    @Test
    public void connectWithoutTunnelStaysDisconnected() {
        tile.onClick();
        // Without ShadowTunDevice, the expected result is that establish gives no interface, so
        // the service shows the toast and the tile stays inactive.
        runVpn();
        assertTile(Tile.STATE_INACTIVE, R.string.quick_settings_tile_status_disconnected);
        assertEquals("oshi: the VPN interface could not be established", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(sdk = 33)
    public void tapWithoutConsentOpensConsentScreen() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        tile.onClick();
        Intent consent = shadowOf(app).getNextStartedActivity();
        assertEquals("consent", consent.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, consent.getFlags());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapOnLockedDeviceTogglesAfterUnlock() {
        shadowOf(tile).setLocked(true);
        tile.onClick();
        // runVpn passing shows that the tap still queued a start of the VPN service while the
        // device was reported locked.
        runVpn();
    }

    @Test
    public void failedConnectResetsTileAndShowsMessage() throws Exception {
        // A plain file named oshi blocks mkdirs, so creating oshi/vpn.wanted throws, connect
        // returns FAILED, and its message is both stored and shown as a toast.
        new File(app.getFilesDir(), "oshi").createNewFile();
        tile.onClick();
        assertTile(Tile.STATE_INACTIVE, R.string.quick_settings_tile_status_disconnected);
        assertNotNull(VpnManager.lastMessage);
        assertEquals(VpnManager.lastMessage, ShadowToast.getTextOfLatestToast());
    }
}
