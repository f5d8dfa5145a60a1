/*
 * Exercises friend requests, roster queries, blocking, renaming, removal and vCards between alice
 * in the SDK and bob in plain Smack. Both rosters are cleared on the server before and after each
 * test. Bob answers subscriptions by hand, so befriend drives every step of the handshake
 * explicitly. answer turns SDK callbacks into values, and waitFor polls for effects on the server.
 * What the SDK's listeners heard is read from the base class's subscriptions and rosterChanges
 * lists.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.module.extension.PresenceExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Roster, subscriptions and vCards between alice (the SDK) and bob (plain Smack). */
public class RosterTest extends PeerTestBase {

    @Before
    public void answerByHand() throws Exception {
        // Manual mode stops Smack from accepting alice's subscribe on its own. Bob's replies are
        // then only the ones bobSends emits.
        bob.connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
        // JUnit runs the superclass's @Before first, so both connections already exist here.
        forget();
    }

    @After
    public void forgetAfter() throws Exception {
        // JUnit runs this before the superclass's @After, while both connections are still open.
        forget();
    }

    /** Neither has the other in the roster, whatever an earlier test left on the server. */
    private void forget() throws Exception {
        removeFromRoster(bob.connection, "alice@localhost");
        removeFromRoster(service.get().getXmppConnection(), "bob@localhost");
    }

    private static void removeFromRoster(XMPPConnection connection, String jid) throws Exception {
        RosterPacket remove = new RosterPacket();
        remove.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(jid, null);
        item.setItemType(RosterPacket.ItemType.remove);
        remove.addRosterItem(item);
        // nextResult blocks until the server replies, so the next step sees the roster already
        // changed.
        connection.createPacketCollectorAndSend(remove).nextResult();
    }

    private void bobSends(Presence.Type type, String extra) throws Exception {
        Presence presence = new Presence(type);
        presence.setTo("alice@localhost");
        if (extra != null) {
            // The raw child elements go into an extra element in the namespace that
            // PresenceExtension declares.
            presence.addExtension(Peer.xml("extra", PresenceExtension.NAMESPACE, extra));
        }
        bob.connection.sendPacket(presence);
    }

    private static String extraOf(Presence presence, String child) {
        String xml = presence.toXML().toString();
        // (?s) lets the dot match line breaks. The greedy leading .* takes the last occurrence of
        // the child. For example, "<x><reason>sorry</reason></x>" with child "reason" yields
        // "sorry". If the child is absent, nothing matches and the whole XML comes back unchanged.
        return xml.replaceAll("(?s).*<" + child + ">(.*)</" + child + ">.*", "$1");
    }

    /** Alice asks, bob accepts and asks back, alice accepts: both are friends. */
    private void befriend() throws Exception {
        assertEquals(true, answer(cb -> sdk.sendSubscribe("bob@localhost", "I am Alice", cb)));
        Presence ask = bob.await(Presence.class, p -> p.getType() == Presence.Type.subscribe);
        assertEquals("I am Alice", extraOf(ask, "verifyContent"));
        // Bob's subscribed grants alice's request. His own subscribe then carries actionType 0 and
        // verifyContent, which the SDK stores as a friend request.
        bobSends(Presence.Type.subscribed, null);
        bobSends(Presence.Type.subscribe, "<actionType>0</actionType><verifyContent>I am Bob</verifyContent>");
        // Alice accepts only once the SDK has stored bob's request, so her reply answers a request
        // the SDK already holds.
        waitFor(() -> storedRequests().size() == 1, 20000);
        assertEquals(true, answer(cb -> sdk.sendSubscribed("bob@localhost", cb)));
        // A subscription of type both on bob's roster shows that the server finished the handshake
        // in both directions.
        waitFor(() -> bob.connection.getRoster().getEntry("alice@localhost") != null
                && bob.connection.getRoster().getEntry("alice@localhost").getType() == RosterPacket.ItemType.both, 20000);
    }

    /** The stored friend requests from bob. */
    private List<SEIMMessage> storedRequests() throws Exception {
        List<SEIMMessage> requests = new ArrayList<>();
        List<SEIMMessage> stored = answer(cb -> sdk.queryMessageByType(SEIMMessage.MSG_CATEGORY_ADD_FRIEND, cb));
        // A null answer from the query counts as no stored messages.
        for (SEIMMessage message : stored == null ? requests : stored) {
            if ("bob@localhost".equals(message.cmJid)) {
                requests.add(message);
            }
        }
        return requests;
    }

    private SEIMUserInfo contact(String jid) throws Exception {
        // The method reference fits Consumer<SEIMOperationCallback> because queryAllContactList
        // takes only the callback.
        List<SEIMUserInfo> contacts = answer(sdk::queryAllContactList);
        if (contacts != null) {
            for (SEIMUserInfo contact : contacts) {
                if (jid.equals(contact.userJid)) {
                    return contact;
                }
            }
        }
        return null;
    }

    @Test
    public void subscriptionRequestsAreStoredToldAndAnswered() throws Exception {
        befriend();
        // befriend waited until exactly one request from bob was stored, so index 0 is that
        // request.
        SEIMMessage request = storedRequests().get(0);
        assertEquals("bob@localhost", request.cmJid);
        assertEquals("I am Bob", request.inviteExtra);
        assertEquals(0, request.inviteType);

        SEIMSdk.getConfigInstance().setAutoCacheSubscriptionInfo(false);
        bobSends(Presence.Type.unsubscribed, "<actionType>1</actionType><reason>changed my mind</reason>");
        // The withdrawal carries actionType 1. The SDK's report of it is expected on the
        // subscription listener with inviteType 2 and the reason in inviteExtra.
        waitFor(() -> !subscriptions.isEmpty(), 20000);
        assertEquals(2, subscriptions.get(0).inviteType);
        assertEquals("changed my mind", subscriptions.get(0).inviteExtra);

        assertEquals(true, answer(cb -> sdk.sendUnSubscribed("bob@localhost", "sorry", cb)));
        Presence refused = bob.await(Presence.class, p -> p.getType() == Presence.Type.unsubscribed);
        assertEquals("sorry", extraOf(refused, "reason"));
    }

    @Test
    public void rosterQueriesShowTheFriend() throws Exception {
        befriend();
        assertEquals(SEIMSdk.SEIMSyncRosterCallback.ErrorCode.SUCCESS, answerSync());
        // Each pass calls the contact query up to twice. It waits until the contact list shows the
        // mutual subscription.
        waitFor(() -> contact("bob@localhost") != null && "both".equals(contact("bob@localhost").entryTypeName), 20000);
        List<SEIMGroup> groups = answer(sdk::queryRosterList);
        boolean listed = false;
        for (SEIMGroup group : groups) {
            for (SEIMUserInfo user : group.userInfos) {
                // |= keeps listed true once bob is found in any group.
                listed |= "bob@localhost".equals(user.userJid);
            }
        }
        assertTrue(listed);
        assertEquals(true, answer(cb -> sdk.isFriends("bob@localhost", cb)));
        assertEquals(false, answer(cb -> sdk.isFriends("carol@localhost", cb)));
        // Matching on the joined toString accepts any entry that names bob, whatever its action
        // code.
        waitFor(() -> rosterChanges.toString().contains("bob@localhost"), 20000);
    }

    private SEIMSdk.SEIMSyncRosterCallback.ErrorCode answerSync() throws Exception {
        SEIMSdk.SEIMSyncRosterCallback.ErrorCode[] code = new SEIMSdk.SEIMSyncRosterCallback.ErrorCode[1];
        // The roster-sync callback receives only an error code, so answer, which expects a type
        // and a response, cannot be used here.
        sdk.syncRosterInfo(c -> code[0] = c);
        waitFor(() -> code[0] != null, 20000);
        return code[0];
    }

    @Test
    public void aBlockedContactStaysInTheBlockedGroup() throws Exception {
        // Puts bob in a group named "block" on alice's server roster directly, without going
        // through the SDK.
        RosterPacket block = new RosterPacket();
        block.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item("bob@localhost", "Bob");
        item.addGroupName("block");
        block.addRosterItem(item);
        // nextResultOrThrow fails the test on an error reply or on no reply at all.
        service.get().getXmppConnection().createPacketCollectorAndSend(block).nextResultOrThrow();
        waitFor(() -> rosterChanges.toString().contains("bob@localhost"), 20000);
        assertEquals(SEIMSdk.SEIMSyncRosterCallback.ErrorCode.SUCCESS, answerSync());
        // Cleared so that the wait below sees only changes caused by the subscribe.
        rosterChanges.clear();
        assertEquals(true, answer(cb -> sdk.sendSubscribe("bob@localhost", "let me in", cb)));
        // The exact entry is the action code's name followed by the toString of a one-element
        // collection.
        waitFor(() -> rosterChanges.contains("UPDATE [bob@localhost]"), 20000);

        List<String> blocked = new ArrayList<>();
        List<SEIMGroup> groups = answer(sdk::queryRosterList);
        for (SEIMGroup group : groups) {
            // The raw "block" group must not be listed. Its members are expected under the name
            // given by SEIMGroup.GroupType.BLOCK instead.
            assertFalse(group.groupName, "block".equals(group.groupName));
            if (SEIMGroup.GroupType.BLOCK.getMessage().equals(group.groupName)) {
                for (SEIMUserInfo user : group.userInfos) {
                    blocked.add(user.userJid);
                }
            }
        }
        assertEquals(Arrays.asList("bob@localhost"), blocked);
    }

    @Test
    public void friendsAreRenamedAndRemoved() throws Exception {
        befriend();
        assertFalse(sdk.renameRosterItem("", "nobody", null));
        assertTrue(sdk.renameRosterItem("bob@localhost", "Bobby", null));
        // The rename is checked through both the callback getter and the direct getter. Both are
        // polled because the rename takes effect later.
        waitFor(() -> "Bobby".equals(answer(cb -> sdk.getRosterEntryName("bob@localhost", cb))), 20000);
        waitFor(() -> "Bobby".equals(sdk.getRosterEntryName("bob@localhost")), 20000);

        assertEquals(true, answer(cb -> sdk.removeRosterUser("bob@localhost", cb)));
        // The removal must reach the roster listener as a DELETE for bob before the friendship
        // check.
        waitFor(() -> rosterChanges.contains("DELETE [bob@localhost]"), 20000);
        assertEquals(false, answer(cb -> sdk.isFriends("bob@localhost", cb)));
    }

    @Test
    public void vCardsAreSavedAndRead() throws Exception {
        SEIMVCard mine = new SEIMVCard();
        mine.nickName = "Ally";
        mine.firstName = "Alice";
        mine.mobile = "12345";
        assertEquals(true, answer(cb -> sdk.saveVCardInfo(mine, cb)));
        SEIMVCard read = answer(cb -> sdk.syncVCardByJid("alice@localhost", cb));
        assertEquals("Ally", read.nickName);
        assertEquals("12345", read.mobile);

        VCard bobs = new VCard();
        bobs.setNickName("Bobby");
        // Bob publishes his card from his own connection, so the read below fetches another user's
        // vCard from the server.
        bobs.save(bob.connection);
        SEIMVCard other = answer(cb -> sdk.syncVCardByJid("bob@localhost", cb));
        assertEquals("Bobby", other.nickName);

        SEIMMessage fromBob = new SEIMMessage();
        fromBob.cmJid = "bob@localhost";
        fromBob.cmBody = "hi";
        fromBob.cmCategory = SEIMMessage.MSG_CATEGORY_CHAT_MSG;
        // A stored chat from bob gives the session query a contact. The cache check at the end
        // shows that bob's card was then fetched into VCardMemoryCache.
        sdk.saveMessageToDB(fromBob);
        // Polls until queryMessages answers with a list rather than null.
        waitFor(() -> answer(sdk::queryMessages) != null, 20000);
        assertEquals(true, answer(sdk::syncVCardBeforeQuerySessionMessage));
        assertEquals("Bobby", VCardMemoryCache.getInstance().get("bob@localhost").nickName);
    }
}
