package unnamed;

import android.util.Log;

/**
 * Reports errors that have no other handling.
 */
public final class ErrorUtil {
    /** Logs that the VPN's state is unknown. */
    public static void reportUnknown() {
        OshiLogger.ensureLogger();
        OshiLogger.logger.log(Log.ERROR, "oshi: unknown VPN state");
    }
}
