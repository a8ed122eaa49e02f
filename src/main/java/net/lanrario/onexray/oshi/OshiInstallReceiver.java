/*
 * Reacts to the result a PackageInstaller commit reports. Success is logged as info, a request for
 * user action starts the confirmation activity the installer supplies, and every other status is
 * logged as a warning with the installer's status message.
 */
package net.lanrario.onexray.oshi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import unnamed.OshiLogger;

/**
 * Catches the result of a {@link android.content.pm.PackageInstaller} commit.
 *
 * Success and failure are logged; when the installer asks for user action, its
 * confirmation screen is started.
 */
public final class OshiInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // With Integer.MIN_VALUE as the default, a missing status extra falls to the default
        // branch and is logged as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                OshiLogger.info("oshi: update installed");
                break;

            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // Launch the confirmation screen the installer asks for.
                Intent confirm;
                // API 33 added the typed getParcelableExtra overload, and older releases use the
                // untyped one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                } else {
                    confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                if (confirm != null) {
                    // A receiver's context is not an activity, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
                break;

            default:
                // If the message extra is absent, string concatenation puts "null" in the text.
                String message = "oshi: update failed, status=" + status
                        + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                // The static logger field is read directly, so ensureLogger is called first.
                OshiLogger.ensureLogger();
                OshiLogger.logger.log(Log.WARN, message);
                break;
        }
    }
}
