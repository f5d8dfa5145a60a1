/*
 * Exercises the SDK's local message, discussion and member stores after a login that runs before
 * every test. Each test saves rows and then reads them back through the SDK's callback queries,
 * which answer routes into a return value. Message saves are polled one at a time, so the rows
 * land in call order and the order-sensitive assertions hold. Queries that find no rows answer
 * null rather than an empty list, so counts go through size.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMRoomInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The local store, through SEIMSdk after login. */
public class StoreTest extends SdkTestBase {

    private static final String ROOM = "room1@conference.localhost";

    @Before
    public void loginAlice() throws Exception {
        // Every test relies on this login succeeding first, because the store calls below act on
        // the logged-in user's data.
        assertEquals(SEIMSdk.SEIMLoginStatusListener.ErrorCode.SUCCESS, login("alice@localhost", "secret"));
    }

    private static SEIMMessage chat(String jid, String body, int type, String sendtime) {
        SEIMMessage message = new SEIMMessage();
        message.cmJid = jid;
        message.cmUserJid = jid;
        message.cmBody = body;
        message.cmType = type;
        message.cmCategory = SEIMMessage.MSG_CATEGORY_CHAT_MSG;
        // Status 1 is the state the unread counts treat as unread: three saved messages give a
        // count of 3 in the first test.
        message.cmStatus = 1;
        message.sendtime = sendtime;
        return message;
    }

    private List<SEIMMessage> chatWith(String jid) throws Exception {
        // The window is offset 0 and limit 10, which is enough for the at most two messages any
        // test stores per JID.
        return answer(cb -> sdk.queryChatMessageByLimit(jid, 0, 10, cb));
    }

    /** Saves bob's two messages and carol's one, one after the other, and returns bob's. */
    private List<SEIMMessage> saveThreeMessages() throws Exception {
        SEIMMessage[] messages = {
            chat("bob@localhost", "hello bob", SEIMMessage.MSG_TYPE_TEXT, "2026-01-01 10:00:00"),
            chat("bob@localhost", "lunch today?", SEIMMessage.MSG_TYPE_TEXT, "2026-01-01 11:00:00"),
            chat("carol@localhost", "a picture", SEIMMessage.MSG_TYPE_IMAGE, "2026-01-01 12:00:00")};
        // Waiting between saves fixes the order in which the rows are stored, and the later
        // assertions on newest-first order depend on that.
        saveInTurn(messages);
        // The first two messages share a JID, so only they come back here, newest first.
        return chatWith("bob@localhost");
    }

    /** Saves the messages one after the other. */
    private void saveInTurn(SEIMMessage... messages) throws Exception {
        for (int i = 0; i < messages.length; i++) {
            final int stored = i + 1;
            sdk.saveMessageToDB(messages[i]);
            // The query is polled until the total reaches i + 1 before the next save; for example,
            // the third save waits until three rows are visible.
            waitFor(() -> size(answer(sdk::queryMessages)) == stored, 10000);
        }
    }

    private static int size(Object list) {
        // A null answer counts as zero rows, because queries that find nothing answer null.
        return list == null ? 0 : ((List<?>) list).size();
    }

    private static List<String> bodies(List<SEIMMessage> messages) {
        List<String> bodies = new ArrayList<>();
        for (SEIMMessage message : messages) {
            bodies.add(message.cmBody);
        }
        return bodies;
    }

    @Test
    public void messageQueriesReturnTheStoredRows() throws Exception {
        List<SEIMMessage> bob = saveThreeMessages();
        // The message with the later sendtime comes first, so the list is newest first.
        assertEquals(Arrays.asList("lunch today?", "hello bob"), bodies(bob));
        assertEquals(3, size(answer(sdk::queryMessages)));
        // Index 0 is the newest message, so looking it up by messageId must give back the same
        // body.
        SEIMMessage byId = answer(cb -> sdk.queryMessagesByMessageId(bob.get(0).messageId, cb));
        assertEquals("lunch today?", byId.cmBody);
        assertEquals(Arrays.asList("lunch today?"), bodies(answer(cb -> sdk.queryMessageByKeyword("lunch", cb))));
        List<SEIMMessage> images = answer(cb -> sdk.queryMessageByType(SEIMMessage.MSG_CATEGORY_CHAT_MSG, cb));
        assertEquals(3, images.size());
        assertEquals(Arrays.asList("a picture"),
                bodies(answer(cb -> sdk.queryMessageByTypeAndKeyword(SEIMMessage.MSG_CATEGORY_CHAT_MSG, "picture", cb))));

        List<SEIMMessage> sessions = answer(sdk::querySessionMessageList);
        // There is one session row per JID, holding its latest message, and the newest session
        // comes first: the third message is later than the second.
        assertEquals(Arrays.asList("a picture", "lunch today?"), bodies(sessions));
        // With three chat-category messages across two JIDs, this filtered session list has two
        // rows.
        assertEquals(2, size(answer(cb -> sdk.querySessionMessageList(SEIMMessage.MSG_CATEGORY_CHAT_MSG, cb))));
        // No push-category messages were saved, so this list is empty and answers null.
        assertEquals(0, size(answer(cb -> sdk.querySessionMessageList(1, SEIMMessage.MSG_CATEGORY_PUSH_MSG, cb))));
        assertEquals(3, sdk.queryAllUnReadMessageCount());
        assertEquals(3, sdk.queryAllUnReadMessageCountByCategory(SEIMMessage.MSG_CATEGORY_CHAT_MSG));
        assertEquals(0, sdk.queryAllUnReadMessageCountByCategory(SEIMMessage.MSG_CATEGORY_PUSH_MSG));
    }

    @Test
    public void sessionsWithoutAReadableTimeComeLast() throws Exception {
        saveInTurn(chat("bob@localhost", "at eleven", SEIMMessage.MSG_TYPE_TEXT, "2026-01-01 11:00:00"),
            chat("carol@localhost", "some time", SEIMMessage.MSG_TYPE_TEXT, "soon"),
            chat("dave@localhost", "at noon", SEIMMessage.MSG_TYPE_TEXT, "2026-01-01 12:00:00"));
        // A sendtime that cannot be read as a time sorts after every readable one, whatever order
        // the rows were saved in.
        assertEquals(Arrays.asList("at noon", "at eleven", "some time"), bodies(answer(sdk::querySessionMessageList)));
    }

    @Test
    public void messageStatesChangeAsAsked() throws Exception {
        List<SEIMMessage> bob = saveThreeMessages();
        String latest = bob.get(0).messageId;
        // Unread goes 3 → 2 (one message), → 1 (the rest of that JID), → 0 (the other JID in the
        // chat category).
        assertTrue(sdk.setMessageStatusReadByMsgId(latest));
        assertEquals(2, sdk.queryAllUnReadMessageCount());
        assertTrue(sdk.setMessageStatusRead("bob@localhost"));
        assertEquals(1, sdk.queryAllUnReadMessageCount());
        assertTrue(sdk.setMessageStatusRead("carol@localhost", SEIMMessage.MSG_CATEGORY_CHAT_MSG));
        assertEquals(0, sdk.queryAllUnReadMessageCount());
        // Setting this status makes the message unread again, so the count rises back to 1.
        assertTrue(sdk.setMessageStatusByMsgId(latest, 1, 1));
        assertEquals(1, sdk.queryAllUnReadMessageCount());
        assertTrue(sdk.setMessageStatusRead(SEIMMessage.MSG_CATEGORY_CHAT_MSG));
        assertEquals(0, sdk.queryAllUnReadMessageCount());

        assertTrue(sdk.setMessageSendStatusByMsgId(latest, 1, 2));
        assertTrue(sdk.setMessageFileLocalPath(latest, 1, "/sdcard/a.png"));
        assertTrue(sdk.setMessageInviteStatusByMsgId(latest, 3));
        assertTrue(sdk.setMessageDeliveryStatusByMsgId(latest, 1));
        // This call answers false for a chat message, unlike the chat-side delivery setter just
        // above.
        assertFalse(sdk.setMessageDeliveryStatusByMsgIdForDiscussion(latest, 1));
        SEIMMessage changed = chatWith("bob@localhost").get(0);
        assertEquals(2, changed.cmSentStatus);
        assertEquals("/sdcard/a.png", changed.fileLocalPath);
        assertEquals(3, changed.inviteStatus);
        assertEquals(1, changed.cmDeliveryStatus);
        // None of the changes above reorder the messages: the older one stays second.
        assertEquals("hello bob", chatWith("bob@localhost").get(1).cmBody);
    }

    @Test
    public void messageDeletesRemoveTheRows() throws Exception {
        List<SEIMMessage> bob = saveThreeMessages();
        // An empty messageId matches no row and answers false.
        assertFalse(sdk.deleteChatMessageByMessageId(""));
        assertTrue(sdk.deleteChatMessageByMessageId(bob.get(0).messageId));
        assertEquals(Arrays.asList("hello bob"), bodies(chatWith("bob@localhost")));

        // This hides the JID's session but keeps its messages: only the other session is still
        // listed.
        assertTrue(sdk.deleteMessageByUserJidAndCategoryFromSessionList("bob@localhost", SEIMMessage.MSG_CATEGORY_CHAT_MSG));
        assertEquals(Arrays.asList("a picture"), bodies(answer(sdk::querySessionMessageList)));
        // Updating the session status brings the hidden session back, so both sessions are listed
        // again.
        assertTrue(sdk.updateMessageSessionStatusByUserJidAndCategory("bob@localhost", SEIMMessage.MSG_CATEGORY_CHAT_MSG));
        assertEquals(2, size(answer(sdk::querySessionMessageList)));

        assertTrue(sdk.deleteMessageByUserJidAndCategory("bob@localhost", SEIMMessage.MSG_CATEGORY_CHAT_MSG));
        // Deleting all of a JID's chat messages leaves the query with nothing to return, so it
        // answers null.
        assertNull(chatWith("bob@localhost"));
        assertTrue(sdk.deleteMessageByUserJid("carol@localhost"));
        assertNull(chatWith("carol@localhost"));
        // This message is a chat message, so the discussion-message delete finds nothing and
        // answers false.
        assertFalse(sdk.deleteDiscussionMessageByMessageId(bob.get(1).messageId));
    }

    private static SEIMRoomInfo room(String roomId, String name) {
        SEIMRoomInfo room = new SEIMRoomInfo();
        room.roomId = roomId;
        room.roomName = name;
        room.subject = "subject of " + name;
        room.membersCount = 2;
        return room;
    }

    @Test
    public void discussionStoreKeepsTheRooms() throws Exception {
        sdk.saveDiscussionsToDB(Arrays.asList(room(ROOM, "Team"), room("room2@conference.localhost", "Friends")));
        // The discussion save is polled until both rooms are readable.
        waitFor(() -> size(answer(sdk::queryDiscussionListFromDB)) == 2, 10000);
        // An empty roomId answers null.
        assertNull(answer(cb -> sdk.queryDiscussionInfoByRoomId("", cb)));
        SEIMRoomInfo team = answer(cb -> sdk.queryDiscussionInfoByRoomId(ROOM, cb));
        assertEquals("Team", team.roomName);
        assertEquals("subject of Team", team.subject);

        sdk.updateDiscussionMembersCount(ROOM, 5);
        team = answer(cb -> sdk.queryDiscussionInfoByRoomId(ROOM, cb));
        assertEquals(5, team.membersCount);

        assertTrue(sdk.deleteDiscussionByRoomId(ROOM));
        List<SEIMRoomInfo> left = answer(sdk::queryDiscussionListFromDB);
        assertEquals(1, left.size());
        // This deletes by the store's own row id, not by roomId.
        sdk.deleteDiscussionById(left.get(0).id);
        assertEquals(0, size(answer(sdk::queryDiscussionListFromDB)));

        // The room is saved again so that clearDiscussionsData has a row to remove.
        sdk.saveDiscussionsToDB(Arrays.asList(room(ROOM, "Team")));
        waitFor(() -> size(answer(sdk::queryDiscussionListFromDB)) == 1, 10000);
        sdk.clearDiscussionsData();
        assertEquals(0, size(answer(sdk::queryDiscussionListFromDB)));
    }

    private static SEIMDiscussionMemberInfo member(String jid, String name) {
        SEIMDiscussionMemberInfo member = new SEIMDiscussionMemberInfo();
        member.roomId = ROOM;
        member.userJid = jid;
        member.userName = name;
        member.affiliation = "member";
        return member;
    }

    private List<SEIMDiscussionMemberInfo> members() throws Exception {
        return answer(cb -> sdk.queryDiscussionMembersByRoomId(ROOM, cb));
    }

    @Test
    public void memberStoreKeepsTheMembers() throws Exception {
        List<SEIMDiscussionMemberInfo> two = Arrays.asList(member("bob@localhost", "Bob"), member("carol@localhost", "Carol"));
        // The callback form answers the number of members saved.
        assertEquals(Integer.valueOf(2), answer(cb -> sdk.saveDiscussionMembers(two, cb)));
        List<SEIMDiscussionMemberInfo> stored = members();
        assertEquals(2, stored.size());
        // The store's order is not part of the contract, so the members are sorted by name before
        // their positions are checked.
        stored.sort((a, b) -> a.userName.compareTo(b.userName));
        assertEquals("Bob", stored.get(0).userName);
        assertEquals("carol@localhost", stored.get(1).userJid);
        // The store fills in id on the rows it returns.
        assertTrue(stored.get(0).id != null);

        // Saving the room's members again clears the room first, as the stored rows conflict.
        List<SEIMDiscussionMemberInfo> renamed = Arrays.asList(member("bob@localhost", "Robert"));
        assertEquals(Integer.valueOf(1), answer(cb -> sdk.saveDiscussionMembers(renamed, cb)));
        assertEquals("Robert", members().get(0).userName);
        assertEquals(1, members().size());

        // This overload takes no callback, so the test polls until the added member is readable.
        sdk.saveDiscussionMembers(Arrays.asList(member("carol@localhost", "Carol")));
        waitFor(() -> members().size() == 2, 10000);
        // Members are deleted by room and JID, and clearDiscussionMembers empties the whole room.
        assertTrue(sdk.deleteDiscussionMember(ROOM, "carol@localhost"));
        assertEquals(1, members().size());
        assertTrue(sdk.clearDiscussionMembers(ROOM));
        assertEquals(0, members().size());
        assertNull(answer(cb -> sdk.queryDiscussionMembersByRoomId("", cb)));
    }
}
