/*
 * Checks what happens when a boot broadcast reaches the SDK. If credentials are saved, the
 * broadcast logs the user back in. After a logout, a boot broadcast leaves the user logged out and
 * the new service has no connection.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.solveren.im.service.SEIMService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The boot receiver, reached through Android's broadcast. */
public class ReceiverTest extends SdkTestBase {

    @Test
    public void bootLogsTheSavedUserIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SEIMSdk.SEIMLoginStatusListener.ErrorCode.SUCCESS, login("alice@localhost", "secret"));
        // The connection is dropped directly, not through logout, so the saved credentials stay.
        // Only the boot path can then restore authentication.
        service.get().getXmppConnection().disconnect();
        assertFalse(SEIMSdk.isAuthenticated());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(SEIMSdk::isAuthenticated, 20000);
        assertTrue(service.get().getXmppConnection().getUser().startsWith("alice@localhost/"));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the main-looper work that the connectivity broadcast queued, so it finishes before
        // logout.
        shadowOf(Looper.getMainLooper()).idle();

        sdk.logout();
        // Android destroys the stopped service; a later bind creates a new one.
        service.destroy();
        service = Robolectric.buildService(SEIMService.class).create();
        // Points bind requests at the fresh service's binder, so the SDK reaches the new instance
        // and not the destroyed one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SEIMService.class),
                service.get().onBind(null));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Gives any background login time to happen. The assertions that follow then show that the
        // boot broadcast started nothing once the credentials were cleared.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SEIMSdk.isAuthenticated());
        assertEquals(null, service.get().getXmppConnection());
    }
}
