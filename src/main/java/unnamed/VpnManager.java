package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Connects and disconnects the app's VPN and keeps its state.
 */
public final class VpnManager {
    /** The text of the last failure, or null when there is none. */
    public static String lastMessage;
    /** Set by the VPN service while it holds an established interface. */
    public static boolean connected;
    /** Set from a start or a stop until the VPN service reports how it went. */
    public static boolean transitioning;

    /**
     * Connects: records that the VPN is wanted and starts the VPN service. Returns OPEN_APP while
     * VPN consent is missing, which a tile or a receiver cannot ask for.
     */
    public static VpnState connect(Context context) {
        lastMessage = null;
        if (VpnService.prepare(context) != null) {
            return VpnState.OPEN_APP;
        }
        try {
            // The marker that OshiUpdatedReceiver reads after an update.
            File wanted = new File(context.getFilesDir(), "oshi/vpn.wanted");
            wanted.getParentFile().mkdirs();
            wanted.createNewFile();
            context.startService(new Intent(context, OshiVpnService.class));
        } catch (IOException | RuntimeException e) {
            lastMessage = e.getMessage();
            return VpnState.FAILED;
        }
        transitioning = true;
        return VpnState.STARTED;
    }

    /** Disconnects: the VPN is no longer wanted, and the VPN service is stopped. */
    public static void disconnect(Context context) {
        new File(context.getFilesDir(), "oshi/vpn.wanted").delete();
        context.stopService(new Intent(context, OshiVpnService.class));
        transitioning = true;
    }

    public static boolean isConnected(Context context) {
        return connected;
    }

    public static boolean isTransitioning(Context context) {
        return transitioning;
    }

    /** The system's VPN consent screen, to be started from a service. */
    public static Intent getLaunchIntent(Context context) {
        return VpnService.prepare(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Shows a failure's message to the user. */
    public static void setError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
