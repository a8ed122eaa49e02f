/*
 * Runs the app's broadcast receivers under Robolectric and checks the lines they write to the
 * "oshi" log tag. The install test also checks that a pending user action starts the wrapped
 * confirmation activity. The update test checks that a reconnect happens only when the marker file
 * exists and VPN consent is granted.
 */
package net.lanrario.onexray.oshi;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.OshiVpnService;

@RunWith(RobolectricTestRunner.class)
public class OshiReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the broadcasts to the application and returns the log lines they wrote. */
    private List<String> send(Intent... intents) {
        // Clearing first keeps lines from earlier sends out of the result, so each call returns
        // only the lines of its own broadcasts.
        ShadowLog.clear();
        for (Intent intent : intents) app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper; without idling it, no receiver would have
        // run yet when the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("oshi").stream().map(log -> log.msg).toList();
    }

    private Intent install(int status) {
        return new Intent(app, OshiInstallReceiver.class).putExtra(EXTRA_STATUS, status);
    }

    @Test
    public void installResultIsLoggedOrConfirmed() {
        // The third Intent has neither a status nor a message, and the expected line shows its
        // status as -2147483648 and its message as null.
        assertEquals(List.of("oshi: update installed", "oshi: update failed, status=1 disk full",
                        "oshi: update failed, status=-2147483648 null"),
                send(install(STATUS_SUCCESS), install(STATUS_FAILURE).putExtra(EXTRA_STATUS_MESSAGE, "disk full"),
                        new Intent(app, OshiInstallReceiver.class)));

        send(install(STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("confirm", confirm.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, confirm.getFlags());
    }

    @Test
    public void updateReconnectsWantedVpnWithConsent() throws Exception {
        assertEquals(List.of(), send(new Intent("other").setClass(app, OshiUpdatedReceiver.class)));
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(List.of("oshi: app updated"), send(replaced));

        // With the marker present but consent still missing, the expected log shows the refusal
        // and no service is started.
        new File(app.getFilesDir(), "oshi").mkdirs();
        new File(app.getFilesDir(), "oshi/vpn.wanted").createNewFile();
        assertEquals(List.of("oshi: app updated", "oshi updated: VPN permission is not granted, not reconnecting"),
                send(replaced));
        assertNull(shadowOf(app).getNextStartedService());

        // A null prepare result means consent is granted, so the same broadcast now starts
        // OshiVpnService.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(List.of("oshi: app updated", "oshi updated: reconnect STARTED "), send(replaced));
        assertEquals(OshiVpnService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
