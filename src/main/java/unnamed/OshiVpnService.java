package unnamed;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The app's VPN service: holds the tunnel interface while the VPN is connected.
 */
public final class OshiVpnService extends VpnService {
    public ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the interface is held only reports the state again.
        if (tunnel == null) {
            try {
                tunnel = new Builder()
                        .addAddress(InetAddress.getByAddress(new byte[] {10, 111, 0, 2}), 32)
                        .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                        .establish();
            } catch (UnknownHostException e) {
                // Not reached: both addresses are four bytes long.
            }
            if (tunnel == null) {
                VpnManager.setError(this, "oshi: the VPN interface could not be established");
            }
        }
        VpnManager.connected = tunnel != null;
        VpnManager.transitioning = false;
        sendStatus();
        return START_NOT_STICKY;
    }

    /** Also runs when the system revokes the VPN. */
    @Override
    public void onDestroy() {
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
        }
        tunnel = null;
        VpnManager.connected = false;
        VpnManager.transitioning = false;
        sendStatus();
        super.onDestroy();
    }

    /** Tells the tile, in this package only, that the connection state has changed. */
    public void sendStatus() {
        sendBroadcast(new Intent("net.lanrario.onexray.VPN_STATUS").setPackage(getPackageName()));
    }
}
