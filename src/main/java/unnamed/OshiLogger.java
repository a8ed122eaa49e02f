package unnamed;

import android.util.Log;

/**
 * The app's log, written to Android's log under one tag.
 */
public final class OshiLogger {
    public static OshiLogger logger;

    /** Creates the logger once. */
    public static void ensureLogger() {
        if (logger == null) logger = new OshiLogger();
    }

    public static void info(String message) {
        ensureLogger();
        logger.log(Log.INFO, message);
    }

    /** Starts the update's log with a line that says the app was updated. */
    public static void startUpdateLog() {
        info("oshi: app updated");
    }

    public void log(int priority, String message) {
        Log.println(priority, "oshi", message);
    }
}
