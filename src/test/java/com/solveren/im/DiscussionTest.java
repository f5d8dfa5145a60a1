/*
 * Runs group discussions end to end between the SDK account and a second account that uses Smack's
 * MultiUserChat directly. The tests cover creating, renaming, joining, inviting and declining,
 * messages and file offers, member queries, nicknames and avatars, kicking, leaving, destroying,
 * and rejoining after a dropped connection. Rooms come from two helpers: one the SDK creates with
 * bob invited, and one bob creates as a public room. Both add System.nanoTime to the name so that
 * no two rooms collide. Events given to the SDK's discussion listener are recorded in
 * discussionEvents as pairs of a type code and a payload, which heard() polls.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMCommandInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.utils.AESUtil;

import com.solveren.im.enumm.ConnectionStatus;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Discussions (MUC rooms) between alice (the SDK) and bob (plain Smack). */
public class DiscussionTest extends PeerTestBase {

    /**
     * Creates a room through the SDK and returns its JID from the response object. A resultCode
     * other than 0 fails the test, with the response's message as the assertion text.
     */
    private String createRoom(String name, String... invited) throws Exception {
        DiscussionConfiguration config = new DiscussionConfiguration();
        config.setRoomIdentity("room" + System.nanoTime());
        config.setRoomName(name);
        config.setRoomDesc("about " + name);
        config.setInviteUserJidList(Arrays.asList(invited));
        config.setInviteReason("join us");
        SEIMResponse created = answer(cb -> sdk.createDiscussion(config, cb));
        assertEquals(created.message, 0, created.resultCode);
        return (String) created.object;
    }

    /**
     * Reads the room's name as the server advertises it through service discovery, taking the
     * first identity. This sees changes made through the SDK without going through the SDK's own
     * store.
     */
    private String roomName(String room) throws Exception {
        DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(bob.connection).discoverInfo(room);
        return info.getIdentities().get(0).getName();
    }

    @Test
    public void createWithInvitationAndModify() throws Exception {
        String room = createRoom("Team", "bob@localhost");
        Message invitation = bob.await(Message.class, m -> {
            MUCUser user = (MUCUser) m.getExtension("x", "http://jabber.org/protocol/muc#user");
            return user != null && user.getInvite() != null;
        });
        // The invitation comes from the room's JID, not from the inviting user.
        assertEquals(room, invitation.getFrom());
        assertEquals("Team", roomName(room));

        DiscussionConfiguration changed = new DiscussionConfiguration();
        // The identity is the local part of the JID, so "room123@host" gives "room123".
        changed.setRoomIdentity(room.split("@")[0]);
        changed.setRoomName("Team two");
        changed.setRoomDesc("renamed");
        // The rename reports true through the callback, and the server then advertises the new
        // name.
        assertEquals(true, answer(cb -> sdk.modifyDiscussionConfigration(changed, cb)));
        assertEquals("Team two", roomName(room));
    }

    /** A public room bob made with plain Smack and stays in. */
    private MultiUserChat bobsRoom() throws Exception {
        MultiUserChat chat = new MultiUserChat(bob.connection, "bobs" + System.nanoTime() + "@conference.localhost");
        // After create, bob is the owner and the room is not usable until a configuration form is
        // submitted. The answer form is therefore sent even though only the public-room field
        // changes.
        chat.create("bob");
        Form form = chat.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_publicroom", true);
        chat.sendConfigurationForm(form);
        return chat;
    }

    /**
     * Occupants are listed as room/nick. The SDK joins with its bare JID as its nickname, which is
     * why callers pass "alice@localhost".
     */
    private static boolean occupies(MultiUserChat chat, String nick) {
        return chat.getOccupants().contains(chat.getRoom() + "/" + nick);
    }

    @Test
    public void joinListSyncAndRejoinAfterReconnect() throws Exception {
        MultiUserChat chat = bobsRoom();
        String room = chat.getRoom();
        // An empty room id is refused with false.
        assertEquals(false, answer(cb -> sdk.joinDiscussion("", cb)));
        assertEquals(true, answer(cb -> sdk.joinDiscussion(room, cb)));
        waitFor(() -> occupies(chat, "alice@localhost"), 20000);
        // The room has no subject: joining stores nothing, so bob's line is the only message.
        chat.sendMessage("welcome");
        waitFor(() -> {
            List<SEIMMessage> stored = answer(cb -> sdk.queryChatMessageByLimit(room, 0, 10, cb));
            return stored != null && !stored.isEmpty();
        }, 20000);
        List<SEIMMessage> stored = answer(cb -> sdk.queryChatMessageByLimit(room, 0, 10, cb));
        // Exactly one stored message confirms the join itself stored nothing.
        assertEquals(1, stored.size());
        assertEquals("welcome", stored.get(0).cmBody);

        // A room the SDK created with nobody invited must also appear in the joined list.
        String hidden = createRoom("Hidden");
        List<SEIMRoomInfo> joined = answer(sdk::getJoinedRoomsList);
        boolean listed = false;
        boolean hiddenListed = false;
        for (SEIMRoomInfo info : joined) {
            listed |= room.equals(info.roomId);
            hiddenListed |= hidden.equals(info.roomId);
        }
        assertTrue(listed);
        assertTrue(hiddenListed);
        // As an app keeps its rooms: the store is what a reconnect re-joins.
        sdk.saveDiscussionsToDB(joined);
        // Saving is asynchronous, so the test polls until the room can be read back.
        waitFor(() -> answer(cb -> sdk.queryDiscussionInfoByRoomId(room, cb)) != null, 20000);
        Object synced = answer(cb -> sdk.syncDiscussionInfoByRoomId(room, cb));
        assertNotNull(synced);

        List<ConnectionStatus> statuses = new CopyOnWriteArrayList<>();
        service.get().setConnectionStatusListener(statuses::add);
        // notifyConnectionError is not public, so reflection reaches it. This makes the connection
        // fail locally without touching the server.
        Method error = XMPPTCPConnection.class.getDeclaredMethod("notifyConnectionError", Exception.class);
        error.setAccessible(true);
        error.invoke(service.get().getXmppConnection(), new Exception("cut off"));
        // The occupant first disappears from bob's view. Then the SDK reports RECONNECT_SUCCESS,
        // and the occupant's return shows the stored rooms were joined again.
        waitFor(() -> !occupies(chat, "alice@localhost"), 20000);
        waitFor(() -> statuses.contains(ConnectionStatus.RECONNECT_SUCCESS), 40000);
        waitFor(() -> occupies(chat, "alice@localhost"), 20000);
    }

    @Test
    public void joiningOnAnInvitationKeepsAnotherAccountsRowForTheRoom() throws Exception {
        MultiUserChat chat = bobsRoom();
        String room = chat.getRoom();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The other account's row is inserted straight through the provider, with the owner
        // encrypted the way the SDK stores it, so it shares roomId with alice's row.
        String[] carols = {AESUtil.encryptPassword("carol@localhost"), room};
        ContentValues row = new ContentValues();
        row.put("roomId", room);
        row.put("roomOwner", carols[0]);
        row.put("roomName", AESUtil.encryptPassword("Carol's"));
        resolver.insert(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, row);
        sdk.saveDiscussionsToDB(Arrays.asList(roomInfo(room)));
        waitFor(() -> answer(cb -> sdk.queryDiscussionInfoByRoomId(room, cb)) != null, 20000);

        chat.invite("alice@localhost", "come in");
        // The join saves the room's details over alice's row.
        waitFor(() -> ((SEIMRoomInfo) answer(cb -> sdk.queryDiscussionInfoByRoomId(room, cb))).roomTime != null, 20000);
        // The selection arguments match only because encryption gives the same text every time.
        // One row confirms the join neither removed nor duplicated the other account's row.
        try (Cursor cursor = resolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null,
                "roomOwner=? AND roomId=?", carols, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    /**
     * Polls discussionEvents for an event whose element 0 equals the type and returns the last
     * match; element 1 is the payload. The int is boxed to Integer, so equals compares values.
     */
    private Object[] heard(int type) throws Exception {
        Object[][] found = new Object[1][];
        waitFor(() -> {
            for (Object[] event : discussionEvents) {
                if (event[0].equals(type)) {
                    found[0] = event;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** Alice's room with bob invited and joined. */
    private MultiUserChat roomWithBob() throws Exception {
        String room = createRoom("Team", "bob@localhost");
        // Bob waits for the invitation, recognised by its coming from the room, before joining as
        // "bob".
        bob.await(Message.class, m -> room.equals(m.getFrom()));
        MultiUserChat chat = new MultiUserChat(bob.connection, room);
        chat.join("bob");
        return chat;
    }

    @Test
    public void invitationsJoinAtOnceOrReachTheListener() throws Exception {
        MultiUserChat first = bobsRoom();
        // The SDK joins this room on the invitation alone and stores it.
        first.invite("alice@localhost", "come in");
        waitFor(() -> occupies(first, "alice@localhost"), 20000);
        waitFor(() -> answer(cb -> sdk.queryDiscussionInfoByRoomId(first.getRoom(), cb)) != null, 20000);

        // With auto join off, the next invitation goes to the listener instead, and the SDK then
        // declines it.
        SEIMSdk.getConfigInstance().setAutoJoinDiscussion(false);
        discussionEvents.clear();
        MultiUserChat second = bobsRoom();
        List<String> declined = new CopyOnWriteArrayList<>();
        second.addInvitationRejectionListener((invitee, reason) -> declined.add(invitee + " " + reason));
        second.invite("alice@localhost", "and here");
        SEIMMUCUser.SEIMInvite invite = (SEIMMUCUser.SEIMInvite) heard(SEIMSdk.SEIMDiscussionListener.TYPE_DICSUSSION_INVITE)[1];
        assertEquals(second.getRoom(), invite.from);
        assertTrue(sdk.decline(second.getRoom(), "bob@localhost", "busy"));
        waitFor(() -> !declined.isEmpty(), 20000);
        // The recorded text is the invitee, a space and the reason, so it must end with the reason
        // given to decline.
        assertTrue(declined.get(0), declined.get(0).endsWith("busy"));

        String mine = createRoom("Mine");
        // The map gives each invited JID's result.
        Map<String, Boolean> sent = answer(cb -> sdk.inviteUserJoinDiscussion(mine, Arrays.asList("bob@localhost"), "come", cb));
        assertEquals(Boolean.TRUE, sent.get("bob@localhost"));
        bob.await(Message.class, m -> mine.equals(m.getFrom()));
        MultiUserChat.decline(bob.connection, mine, "alice@localhost", "not now");
        SEIMMUCUser.SEIMDecline decline = (SEIMMUCUser.SEIMDecline) heard(SEIMSdk.SEIMDiscussionListener.TYPE_DICSUSSION_DECLINE)[1];
        assertEquals(mine, decline.from);
        // The decline's to field starts with bob's bare JID and may carry more after it.
        assertTrue(decline.to, decline.to.startsWith("bob@localhost"));
        assertEquals("not now", decline.reason);
        MultiUserChat chat = new MultiUserChat(bob.connection, mine);
        chat.join("bob");
        // Bob joining the SDK's room is reported as a member join.
        heard(SEIMSdk.SEIMDiscussionListener.TYPE_MEMBER_JOIN);
    }

    @Test
    public void groupMessagesAndFileTransfersGoBothWays() throws Exception {
        MultiUserChat chat = roomWithBob();
        SEIMMessage hello = new SEIMMessage();
        hello.to = chat.getRoom();
        hello.cmBody = "hello all";
        assertTrue(sdk.sendMessage(hello));
        bob.await(Message.class, m -> "hello all".equals(m.getBody()));

        chat.sendMessage("hi alice");
        waitFor(() -> {
            List<SEIMMessage> stored = answer(cb -> sdk.queryChatMessageByLimit(chat.getRoom(), 0, 10, cb));
            return stored != null && stored.stream().anyMatch(m -> "hi alice".equals(m.cmBody));
        }, 20000);
        // Room messages are reported with the discussion chat type.
        waitFor(() -> told.stream().anyMatch(r -> r.chatType == SEIMSdk.SEIMMessageListener.TYPE_CHAT_DISCUSSION), 20000);

        // The extra as the SDK itself sends it: a type and the room's name, no timestamp.
        Message typed = chat.createMessage();
        typed.setBody("a picture");
        typed.addExtension(Peer.xml("extra", "http://www.solveren.com/message-extra", "<type>2</type><roomName>Team</roomName>"));
        chat.sendMessage(typed);
        SEIMMessage[] picture = new SEIMMessage[1];
        waitFor(() -> {
            List<SEIMMessage> stored = answer(cb -> sdk.queryChatMessageByLimit(chat.getRoom(), 0, 10, cb));
            stored.stream().filter(m -> "a picture".equals(m.cmBody)).forEach(m -> picture[0] = m);
            return picture[0] != null;
        }, 20000);
        // Type and room name come from the extra element. A send time is filled in even though no
        // timestamp was given.
        assertEquals(2, picture[0].cmType);
        assertEquals("Team", picture[0].roomName);
        assertTrue(picture[0].sendtime, !picture[0].sendtime.isEmpty());

        List<ShadowMediaPlayer> players = ringPlayers();
        // Notifications are turned on just before this message, so its ring is the one checked.
        SEIMSdk.getConfigInstance().setMessageNotifyOn(true);
        chat.sendMessage("ring all");
        waitForRingsReleased(players);

        SEIMFileTransferInfo file = new SEIMFileTransferInfo();
        file.to = chat.getRoom();
        file.name = "plan.pdf";
        file.mimeType = "application/pdf";
        file.status = SEIMFileTransferInfo.Status.ask;
        sdk.sendFileTransferMessage(file);
        // The SDK's file offer reaches the room, and bob sees it.
        bob.await(Message.class, m -> m.toXML().toString().contains("<name>plan.pdf</name>"));

        Message offer = chat.createMessage();
        offer.setBody("file transfer default content");
        offer.addExtension(Peer.xml("file", "http://wwww.solveren.com/file-transfer",
                "<name>map.png</name><type>image/png</type><status>ask</status>"));
        chat.sendMessage(offer);
        // An offer made in the room reaches the listener with its file name.
        waitFor(() -> told.stream().anyMatch(r -> r.messageType == SEIMSdk.SEIMMessageListener.TYPE_MESSAGE_FILETRANSFER
                && "map.png".equals(((SEIMFileTransferInfo) r.object).name)), 20000);
    }

    @Test
    public void membersModeratorsAndParticipants() throws Exception {
        MultiUserChat chat = roomWithBob();
        String room = chat.getRoom();
        // An empty room id is refused with false.
        assertEquals(false, answer(cb -> sdk.getModerators("", cb)));
        List<?> members = answer(cb -> sdk.syncDiscussionMembers(room, cb));
        assertTrue(String.valueOf(members), members.size() >= 2);
        List<MUCAdmin.Item> moderators = answer(cb -> sdk.getModerators(room, cb));
        // The creator is the moderator under its JID nickname, and bob is the participant.
        assertEquals("alice@localhost", moderators.get(0).getNick());
        List<MUCAdmin.Item> participants = answer(cb -> sdk.getParticipants(room, cb));
        assertEquals("bob", participants.get(0).getNick());
    }

    @Test
    public void nicknameAvatarNotificationAndKick() throws Exception {
        MultiUserChat chat = roomWithBob();
        String room = chat.getRoom();
        assertEquals(true, answer(cb -> sdk.changeNickname(room, "Ally", cb)));
        // Bob sees the new nickname in the occupant list.
        waitFor(() -> occupies(chat, "Ally"), 20000);

        discussionEvents.clear();
        // The avatar change alters the room's configuration. The URL then shows in service
        // discovery, and a configuration change event with status "104" reaches the listener.
        assertEquals(true, answer(cb -> sdk.changeRoomAvatar(room, "http://pics/team.png", cb)));
        DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(bob.connection).discoverInfo(room);
        assertTrue(info.toXML().toString().contains("http://pics/team.png"));
        SEIMMUCUser.SEIMStatus changed = (SEIMMUCUser.SEIMStatus) heard(SEIMSdk.SEIMDiscussionListener.TYPE_DICSUSSION_CONFIGRATION_CHANGE)[1];
        assertEquals(room, changed.roomId);
        assertEquals("104", changed.status);

        // The SDK can also send that notice itself, and bob receives it from the room under the
        // nickname Ally.
        assertEquals(true, answer(cb -> sdk.sendNotificationOfConfigrationChange(room, "104", cb)));
        bob.await(Message.class, m -> (room + "/Ally").equals(m.getFrom()) && m.toXML().toString().contains("104"));

        // Kicking a nickname that is not in the room returns false.
        assertEquals(false, answer(cb -> sdk.kickParticipant(room, "nobody", cb)));
        assertEquals(true, answer(cb -> sdk.kickParticipant(room, "bob", cb)));
        // Bob gets his own unavailable presence. The listener's leave event names him by his
        // nickname.
        bob.await(Presence.class, p -> (room + "/bob").equals(p.getFrom()) && p.getType() == Presence.Type.unavailable);
        SEIMMUCUser.SEIMLeave left = (SEIMMUCUser.SEIMLeave) heard(SEIMSdk.SEIMDiscussionListener.TYPE_MEMBER_LEAVE)[1];
        assertEquals("bob", left.leaveUserJid);
    }

    @Test
    public void leaveAndDestroy() throws Exception {
        MultiUserChat bobs = bobsRoom();
        // Granting membership gives the leave call something to remove, so the member list ends up
        // empty.
        bobs.grantMembership("alice@localhost");
        SEIMCommandInfo left = answer(cb -> sdk.leaveDiscussion(bobs.getRoom(), "alice", cb));
        assertEquals("success", left.status);
        assertTrue(bobs.getMembers().isEmpty());

        MultiUserChat chat = roomWithBob();
        String room = chat.getRoom();
        sdk.saveDiscussionsToDB(Arrays.asList(roomInfo(room)));
        waitFor(() -> answer(cb -> sdk.queryDiscussionInfoByRoomId(room, cb)) != null, 20000);
        // An empty room id is refused with false.
        assertEquals(false, answer(cb -> sdk.destroyDiscussion("", cb)));
        // The destroy carries a reason and an alternative room. Bob receives an unavailable
        // presence with a destroy element, the listener hears the destroy, and the stored row is
        // removed.
        assertEquals(true, answer(cb -> sdk.destroyDiscussion(room, "done", "other@conference.localhost", cb)));
        bob.await(Presence.class, p -> p.getType() == Presence.Type.unavailable && p.toXML().toString().contains("destroy"));
        SEIMMUCUser.SEIMDestroy destroyed = (SEIMMUCUser.SEIMDestroy) heard(SEIMSdk.SEIMDiscussionListener.TYPE_DICSUSSION_DESTROY)[1];
        assertEquals(room, destroyed.from);
        waitFor(() -> answer(cb -> sdk.queryDiscussionInfoByRoomId(room, cb)) == null, 20000);

        // The shorter overloads of destroyDiscussion also succeed.
        String shortLived = createRoom("Short");
        assertEquals(true, answer(cb -> sdk.destroyDiscussion(shortLived, cb)));
        String shorter = createRoom("Shorter");
        assertEquals(true, answer(cb -> sdk.destroyDiscussion(shorter, "bye", cb)));
    }

    private static SEIMRoomInfo roomInfo(String room) {
        // Minimal row for saveDiscussionsToDB, with only the id and name set.
        SEIMRoomInfo info = new SEIMRoomInfo();
        info.roomId = room;
        info.roomName = "Team";
        return info;
    }
}
