/*
 * Checks the SDK lifecycle on top of the base setup. Init starts the service. Login answers with
 * error codes and reports connection statuses. Offline and logout end a session and clear the
 * stored credentials. A call that needs a session answers null before login. Properties are kept
 * encrypted in shared preferences.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.solveren.im.SEIMSdk.SEIMLoginStatusListener.ErrorCode;
import com.solveren.im.enumm.ConnectionStatus;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Init, login, offline and logout, properties. */
public class StartTest extends SdkTestBase {

    @Test
    public void initStartsAndBindsTheService() {
        assertEquals(SEIMSdk.SEIMInitCallback.ErrorCode.SUCCESS, initCode);
        // getNextStartedService returns the earliest started service intent that has not yet been
        // taken.
        assertEquals(SEIMService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loginAnswersAndReportsTheConnection() throws Exception {
        List<ConnectionStatus> statuses = new CopyOnWriteArrayList<>();
        sdk.setConnectionStatusListener(statuses::add);
        assertEquals(ErrorCode.USERNAME_PWD_INCORRECT, login("alice@localhost", "wrong"));
        // An empty password gets the same code as a wrong one.
        assertEquals(ErrorCode.USERNAME_PWD_INCORRECT, login("alice@localhost", ""));
        assertFalse(SEIMSdk.isAuthenticated());

        assertEquals(ErrorCode.SUCCESS, login("alice@localhost", "secret"));
        assertTrue(SEIMSdk.isConnected());
        assertTrue(SEIMSdk.isAuthenticated());
        // Statuses may arrive after the login callback, so this waits for AUTHENTICATED. CONNECTED
        // is checked only after that.
        waitFor(() -> statuses.contains(ConnectionStatus.AUTHENTICATED), 5000);
        assertTrue(statuses.contains(ConnectionStatus.CONNECTED));
        assertEquals("alice@localhost", sdk.getProperty(SEIMSdk.ACCOUNT_LOGIN_USERNAME));
    }

    @Test
    public void offlineAndLogoutEndTheSession() throws Exception {
        // With no session, offline answers false.
        assertFalse(sdk.offline());
        // A bare username logs in as well.
        assertEquals(ErrorCode.SUCCESS, login("alice", "secret"));
        assertTrue(sdk.offline());

        sdk.logout();
        assertTrue(sdk.isLogout());
        assertEquals("", sdk.getProperty(SEIMSdk.ACCOUNT_LOGIN_USERNAME));
        assertEquals("", sdk.getProperty(SEIMSdk.ACCOUNT_LOGIN_PWD));
        // Logout also stops the service that init started.
        assertEquals(SEIMService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(SEIMSdk.isConnected());
    }

    @Test
    public void anInvitationBeforeLoginIsAnsweredWithoutAResult() throws Exception {
        // answer completes even on a null response, so an answer without a result is seen as null
        // rather than as a timeout.
        assertNull(answer(cb -> sdk.inviteUserJoinDiscussion("room@conference.localhost",
                Arrays.asList("bob@localhost"), "come", cb)));
    }

    @Test
    public void propertiesAreStoredEncrypted() {
        sdk.setProperty("color", "blue");
        sdk.setMainActivity("com.example.Main");
        // An empty value is stored and read back as "".
        sdk.setChatActivity("");
        sdk.setCurrentChatUserJid("bob@localhost");
        assertEquals("blue", sdk.getProperty("color"));
        assertEquals("com.example.Main", sdk.getProperty(SEIMSdk.KEY_MAIN_ACTIVITY_CLASSNAME));
        assertEquals("", sdk.getProperty(SEIMSdk.KEY_CHAT_ACTIVITY_CLASSNAME));
        assertEquals("bob@localhost", sdk.getProperty(SEIMSdk.KEY_CHAT_CURRENT_USERJID));
        String raw = RuntimeEnvironment.getApplication().getSharedPreferences("SEIMSP", Context.MODE_PRIVATE)
                .getString("color", null);
        // The raw stored value must equal AESUtil's output for the same plain text, so the stored
        // form is the same for the same input.
        assertEquals(AESUtil.encryptPassword("blue"), raw);
        assertNotEquals("blue", raw);

        sdk.removeProperty("color");
        // A removed key reads as "", the same as one never set.
        assertEquals("", sdk.getProperty("color"));
    }
}
