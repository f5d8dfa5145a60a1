/*
 * Checks the SDK calls that go to server-side plug-ins: account registration, presence lookup for
 * one or several users, and command messages. One command removes a member from a chat room that
 * bob creates. Each result is read through the callback helper and compared with the server state,
 * as bob's plain connection sees it.
 */
package com.solveren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solveren.im.entry.SEIMCommandInfo;
import com.solveren.im.entry.SEIMResponse;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

/** The SDK's own server plug-ins, answered by the stand-in from the server's state. */
public class ServerTest extends PeerTestBase {

    @Test
    public void registerCreatesAccountsThatLogIn() throws Exception {
        // The nanoTime suffix gives a username that earlier runs against the same server have not
        // registered.
        String dave = "dave" + System.nanoTime();
        SEIMResponse made = answer(cb -> sdk.register(dave, "pw1", cb));
        // The server's message is shown if resultCode is not 0, which is the success code here.
        assertEquals(made.message, 0, made.resultCode);
        // Logging in with the new password shows the account exists. The connection is closed
        // right away.
        new Peer(dave, "pw1").close();

        String erin = "erin" + System.nanoTime();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("name", "Erin");
        SEIMResponse withAttributes = answer(cb -> sdk.register(erin, "pw2", attributes, cb));
        assertEquals(0, withAttributes.resultCode);
        new Peer(erin, "pw2").close();

        SEIMResponse taken = answer(cb -> sdk.register("bob", "other", cb));
        // bob is already registered, so the expected result code is 1 rather than 0.
        assertEquals(1, taken.resultCode);
    }

    @Test
    public void checkUserStatusAnswersEachUsersPresence() throws Exception {
        SEIMCommandInfo one = answer(cb -> sdk.checkUserStatus("bob", cb));
        assertEquals("getPresence", one.command);
        // The bare name "bob" comes back keyed by the full "bob@localhost".
        assertEquals("available", one.presence.get("bob@localhost"));

        SEIMCommandInfo two = answer(cb -> sdk.checkUserStatus(new String[] {"bob@localhost", "carol"}, cb));
        assertEquals("available", two.presence.get("bob@localhost"));
        // Bare and full JIDs can be mixed in one request. carol, who is not logged in, is reported
        // as unavailable.
        assertEquals("unavailable", two.presence.get("carol@localhost"));
    }

    @Test
    public void commandMessagesReachTheHandler() throws Exception {
        SEIMCommandInfo presence = answer(cb -> sdk.sendCommandMessage("carol", "getPresence", cb));
        assertEquals("unavailable", presence.presence.get("carol@localhost"));
        SEIMCommandInfo unknown = answer(cb -> sdk.sendCommandMessage("carol", "dance", cb));
        // An unknown command is answered with the status "fail", not with no answer.
        assertEquals("fail", unknown.status);

        String room = "plugins" + System.nanoTime() + "@conference.localhost";
        MultiUserChat chat = new MultiUserChat(bob.connection, room);
        chat.create("bob");
        // In multi-user chat, a newly created room stays locked until its owner submits a
        // configuration. Answering the default form opens it.
        chat.sendConfigurationForm(chat.getConfigurationForm().createAnswerForm());
        // Membership is granted first, so that the removal below has a member to remove.
        chat.grantMembership("alice@localhost");
        assertTrue(isMember(chat, "alice@localhost"));

        SEIMCommandInfo removed = answer(cb -> sdk.sendCommandMessage(room, "alice", "removeRoomMember", cb));
        assertEquals("success", removed.status);
        assertEquals(room, removed.roomJID);
        assertFalse(isMember(chat, "alice@localhost"));
    }

    private static boolean isMember(MultiUserChat chat, String user) throws Exception {
        for (Affiliate member : chat.getMembers()) {
            // Members are compared by bare JID, as the grant and the removal use it.
            if (user.equals(member.getJid())) {
                return true;
            }
        }
        return false;
    }
}
