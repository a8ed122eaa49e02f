package net.lanrario.onexray.oshi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.io.File;

import unnamed.OshiLogger;
import unnamed.StringUtil;
import unnamed.VpnManager;
import unnamed.VpnState;

/**
 * Runs after an update has replaced the app package. If the VPN was wanted before the
 * update, logs its current state, or that the VPN permission is not granted.
 */
public final class OshiUpdatedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the self-update broadcast is handled; any other action is ignored.
        if (!StringUtil.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }

        OshiLogger.startUpdateLog();

        // This marker file's presence records that the VPN was wanted. Without it, only the update
        // log is started.
        File wanted = new File(context.getFilesDir(), "oshi/vpn.wanted");
        if (wanted.isFile()) {
            // A non-null result means the user must grant VPN consent again, which cannot happen
            // from a receiver. No reconnect is attempted and this is only logged.
            if (VpnService.prepare(context) != null) {
                OshiLogger.ensureLogger();
                OshiLogger.logger.log(Log.INFO, "oshi updated: VPN permission is not granted, not reconnecting");
                return;
            }

            VpnState state = VpnManager.connect(context);
            String statusMessage = VpnManager.lastMessage;
            // Null becomes empty, so the log line never ends in "null".
            if (statusMessage == null) statusMessage = "";
            String message = "oshi updated: reconnect " + state + " " + statusMessage;
            OshiLogger.ensureLogger();
            OshiLogger.logger.log(Log.INFO, message);
        }
    }
}
