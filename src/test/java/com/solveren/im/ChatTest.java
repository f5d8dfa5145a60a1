/*
 * Runs one-to-one chat end to end: the SDK account sends and receives text, location, audio-video,
 * file-transfer, push, link, command and custom messages against a second account that is driven
 * directly through Smack. Each test checks what reached the peer as XML, what the SDK stored, and
 * what its message listener recorded in told. The helpers poll the stored conversation or the
 * recorded responses for up to twenty seconds instead of sleeping for a fixed time. The config
 * override turns on receipts, notifications and one unhandled category, and several tests rely on
 * these.
 */
package com.solveren.im;

import static com.solveren.im.example.SEIMSdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.solveren.im.SEIMSdk.SEIMMessageListener;
import com.solveren.im.entry.SEAVMessage;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMPushMessage;
import com.solveren.im.module.SEIMNotifyManager;
import com.solveren.im.module.extension.CustomMessage;
import com.solveren.im.utils.DateUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmppDateTime;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** Chat between the SDK's user (alice) and a plain Smack user (bob). */
public class ChatTest extends PeerTestBase {

    /**
     * Receipts and automatic receipt replies are needed by the first test, and notifications by
     * the notification tests. The push test relies on category 64 being handed to the listener
     * rather than stored.
     */
    @Override
    protected SEIMSdkConfig config() {
        SEIMSdkConfig config = super.config();
        config.setDeliveryResponseOn(true);
        config.setAutoDeliveryResponseOn(true);
        config.setMessageNotifyOn(true);
        config.setUnHandleMessageCategory(new int[] {64});
        return config;
    }

    /**
     * Reads the first 20 stored messages of the conversation with bob. The offline test shows that
     * this returns null before any message exists.
     */
    private List<SEIMMessage> chatWithBob() throws Exception {
        return answer(cb -> sdk.queryChatMessageByLimit("bob@localhost", 0, 20, cb));
    }

    /**
     * Polls until a stored message has exactly this body, and the last match in the list wins. The
     * one-element array carries the match out of the lambda, because a lambda cannot assign a
     * local variable.
     */
    private SEIMMessage storedFromBob(String body) throws Exception {
        SEIMMessage[] found = new SEIMMessage[1];
        waitFor(() -> {
            List<SEIMMessage> messages = chatWithBob();
            if (messages != null) {
                for (SEIMMessage message : messages) {
                    if (body.equals(message.cmBody)) {
                        found[0] = message;
                    }
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /**
     * Polls the recorded listener responses in the same way, matching on messageType, and returns
     * the last match in the list.
     */
    private SEIMSdk.SEIMMessageListener.MessageResponse toldOfType(int messageType) throws Exception {
        SEIMMessageListener.MessageResponse[] found = new SEIMMessageListener.MessageResponse[1];
        waitFor(() -> {
            for (SEIMMessageListener.MessageResponse response : told) {
                if (response.messageType == messageType) {
                    found[0] = response;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /**
     * Body of bob's userinfo extension. The location test expects name to be stored in extra and
     * nickName in friendNickName.
     */
    private static final String USERINFO = "<name>Bob</name><nickName>Bobby</nickName>";

    @Test
    public void textChatGoesBothWaysWithReceipts() throws Exception {
        SEIMMessage hello = new SEIMMessage();
        hello.to = "bob@localhost";
        hello.cmBody = "hello bob";
        assertTrue(sdk.sendMessage(hello));
        Message atBob = bob.await(Message.class, m -> "hello bob".equals(m.getBody()));
        // Receipts were switched on in config(), so the outgoing message must carry a request
        // element.
        assertNotNull(atBob.getExtension("request", DeliveryReceipt.NAMESPACE));

        Message asked = new Message("alice@localhost", Message.Type.chat);
        asked.setBody("hi alice");
        // Bob's message asks for a receipt, and with automatic replies on the SDK is expected to
        // answer it.
        DeliveryReceiptManager.addDeliveryReceiptRequest(asked);
        bob.connection.sendPacket(asked);
        SEIMMessage stored = storedFromBob("hi alice");
        // Direction 0 and status 1 are the values stored for this received message.
        assertEquals(0, stored.cmDirection);
        assertEquals(1, stored.cmStatus);
        SEIMMessageListener.MessageResponse response = toldOfType(SEIMMessageListener.TYPE_MESSAGE_CHAT);
        assertEquals(SEIMMessageListener.TYPE_CHAT_FRIENDS, response.chatType);
        // Matching on the packet id means only the receipt for this exact message satisfies the
        // wait.
        bob.await(Message.class, m -> {
            DeliveryReceipt receipt = (DeliveryReceipt) m.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
            return receipt != null && asked.getPacketID().equals(receipt.getId());
        });
        // One sent and one received message end up in the same conversation.
        assertEquals(2, chatWithBob().size());
    }

    @Test
    public void aListenerSetAfterLoginHearsTheNextMessage() throws Exception {
        // The listener is replaced after login, so it must receive messages that arrive after the
        // swap.
        List<SEIMMessageListener.MessageResponse> later = new CopyOnWriteArrayList<>();
        sdk.setSEIMMessageListener(later::add);
        bob.send("alice@localhost", Message.Type.chat, "are you there");
        waitAsTimeRuns(() -> later.stream().anyMatch(r -> r.messageType == SEIMMessageListener.TYPE_MESSAGE_CHAT));
    }

    @Test
    public void locationAndExtrasGoBothWays() throws Exception {
        SEIMMessage here = new SEIMMessage();
        here.to = "bob@localhost";
        here.cmBody = "I am here";
        // The type is 13 on the outgoing message, and the received location message is stored with
        // 13 as well.
        here.cmType = 13;
        here.city = "Rio";
        here.street = "Main street";
        here.longitude = -43.1729; // west and south of 0: both are sent
        here.latitude = -22.9068;
        here.extentionStr = "<userinfo xmlns='http://wwww.solveren.com/user-info'><name>Alice</name></userinfo>";
        sdk.sendMessage(here);
        Message atBob = bob.await(Message.class, m -> "I am here".equals(m.getBody()));
        // The whole stanza is serialised so that the location fields and the raw userinfo
        // extension can be checked as text.
        String xml = atBob.toXML().toString();
        assertTrue(xml, xml.contains("<city>Rio</city>") && xml.contains("<longitude>-43.1729</longitude>")
                && xml.contains("<latitude>-22.9068</latitude>"));
        assertTrue(xml, xml.contains("<name>Alice</name>"));

        // Bob attaches location, userinfo and extra elements, and the assertions below show which
        // stored field each one fills.
        bob.send("alice@localhost", Message.Type.chat, "where are you",
                Peer.xml("location", "http://www.solveren.com/message-extension-location",
                        "<city>Paris</city><street>Rue</street><longitude>2.35</longitude><latitude>48.85</latitude>"),
                Peer.xml("userinfo", "http://wwww.solveren.com/user-info", USERINFO),
                Peer.xml("extra", "http://www.solveren.com/message-extra", "<timestamp>2026-03-01T08:00:00Z</timestamp>"));
        SEIMMessage stored = storedFromBob("where are you");
        assertEquals(13, stored.cmType);
        assertEquals("Paris", stored.city);
        assertEquals("Rue", stored.street);
        assertEquals(48.85, stored.latitude, 0.0001);
        assertEquals("Bob", stored.extra);
        assertEquals("Bobby", stored.friendNickName);
        // The send time comes from the extra element's timestamp, not from the arrival time.
        // Converting the same instant with date2Str keeps the comparison independent of the local
        // time zone.
        assertEquals(DateUtil.date2Str(XmppDateTime.parseDate("2026-03-01T08:00:00Z")), stored.sendtime);
    }

    @Test
    public void avMessagesGoBothWays() throws Exception {
        sdk.sendAVMessage("bob@localhost", "video call");
        Message atBob = bob.await(Message.class, m -> "video call".equals(m.getBody()));
        // The outgoing AV message carries a request type element.
        assertTrue(atBob.toXML().toString().contains("<type>request</type>"));

        bob.send("alice@localhost", Message.Type.chat, "call me",
                Peer.xml("AVMessage", "http://www.solveren.com/avmessage", "<type>request</type>"));
        // An incoming AV message reaches the listener as a SEAVMessage with the sender's bare JID
        // and the body as its data.
        SEAVMessage av = (SEAVMessage) toldOfType(SEIMMessageListener.TYPE_MESSAGE_AV).object;
        assertEquals("bob@localhost", av.userJid);
        assertEquals("call me", av.data);
    }

    /**
     * File element body of an offer with size 2048 and status ask. Callers prepend a messageId
     * when the offer needs one.
     */
    private static String fileAsk(String name) {
        return "<name>" + name + "</name><type>image/png</type><size>2048</size><status>ask</status>";
    }

    @Test
    public void fileTransfersAskAndAccept() throws Exception {
        SEIMFileTransferInfo file = new SEIMFileTransferInfo();
        file.to = "bob@localhost";
        file.name = "photo.png";
        file.mimeType = "image/png";
        file.fileSize = 1024;
        file.status = SEIMFileTransferInfo.Status.ask;
        sdk.sendFileTransferMessage(file);
        Message ask = bob.await(Message.class, m -> m.getExtension("file", "http://wwww.solveren.com/file-transfer") != null);
        String askXml = ask.toXML().toString();
        assertTrue(askXml, askXml.contains("<name>photo.png</name>") && askXml.contains("<status>ask</status>"));
        // Pulls the numeric messageId out of the offer so bob's accept can point to the same
        // transfer. (?s) lets .* cross line breaks; with no messageId present, the whole XML would
        // be returned unchanged.
        String messageId = askXml.replaceAll("(?s).*<messageId>(\\d+)</messageId>.*", "$1");

        bob.send("alice@localhost", Message.Type.chat, "file transfer default content",
                Peer.xml("file", "http://wwww.solveren.com/file-transfer",
                        "<messageId>" + messageId + "</messageId><status>accept</status><downloadURL>http://files/1</downloadURL>"));
        // The accept updates the stored offer rather than adding a row: the message at index 0
        // gains status accept, and the final size of 2 confirms no row was added.
        waitFor(() -> {
            List<SEIMMessage> messages = chatWithBob();
            return messages != null && "accept".equals(messages.get(0).status == null ? null : messages.get(0).status.name());
        }, 20000);
        assertEquals("http://files/1", chatWithBob().get(0).downloadURL);

        // Clearing old responses stops toldOfType from returning one left over from the first
        // part.
        told.clear();
        bob.send("alice@localhost", Message.Type.chat, "file transfer default content",
                Peer.xml("file", "http://wwww.solveren.com/file-transfer", fileAsk("cat.png")));
        // An incoming offer without a messageId reaches the listener with its name, size and
        // status.
        SEIMFileTransferInfo received = (SEIMFileTransferInfo) toldOfType(SEIMMessageListener.TYPE_MESSAGE_FILETRANSFER).object;
        assertEquals("cat.png", received.name);
        assertEquals(2048, received.fileSize);
        assertEquals(SEIMFileTransferInfo.Status.ask, received.status);
        assertEquals(2, chatWithBob().size());
    }

    @Test
    public void fileTransferAskIsAcceptedWhenTheConfigSaysSo() throws Exception {
        // With automatic receiving on, the SDK answers an incoming ask by itself, and its accept
        // repeats the file name.
        SEIMSdk.getConfigInstance().setAutoReceiverFile(true);
        bob.send("alice@localhost", Message.Type.chat, "file transfer default content",
                Peer.xml("file", "http://wwww.solveren.com/file-transfer", "<messageId>7</messageId>" + fileAsk("auto.png")));
        Message accept = bob.await(Message.class, m -> m.toXML().toString().contains("<status>accept</status>"));
        assertTrue(accept.toXML().toString().contains("<name>auto.png</name>"));
    }

    @Test
    public void pushedMessagesAreStoredOrTold() throws Exception {
        // A headline message is stored under the push category.
        bob.send("alice@localhost", Message.Type.headline, "news");
        assertEquals(SEIMMessage.MSG_CATEGORY_PUSH_MSG, storedFromBob("news").cmCategory);

        // Headline type 64 is the category config() lists as unhandled. It reaches the listener as
        // a SEIMPushMessage instead of being stored.
        bob.send("alice@localhost", Message.Type.normal, "pushed",
                Peer.xml("headlineType", "http://www.solveren.com/headline-type", "<type>64</type>"));
        SEIMPushMessage push = (SEIMPushMessage) toldOfType(SEIMMessageListener.TYPE_MESSAGE_PUSH).object;
        assertEquals(64, push.type);
        assertEquals("pushed", push.data);

        // Headline type 2 is stored as a task.
        bob.send("alice@localhost", Message.Type.normal, "a normal one",
                Peer.xml("headlineType", "http://www.solveren.com/headline-type", "<type>2</type>"));
        assertEquals(SEIMMessage.MSG_CATEGORY_TASK, storedFromBob("a normal one").cmCategory);

        // A link extension stores the message as type 14 and copies the title and url into their
        // own fields.
        bob.send("alice@localhost", Message.Type.chat, "a link",
                Peer.xml("link", "http://www.solveren.com/message-extension-link",
                        "<imageUrl>http://img</imageUrl><title>News</title><description>d</description><url>http://news</url>"));
        SEIMMessage link = storedFromBob("a link");
        assertEquals(14, link.cmType);
        assertEquals("News", link.linkTitle);
        assertEquals("http://news", link.linkUrl);

        // A command extension stores the message as type 15 with its title and operation.
        bob.send("alice@localhost", Message.Type.chat, "a command",
                Peer.xml("command", "http://www.solveren.com/message-extension-command",
                        "<title>Approve</title><description>d</description><ref>42</ref><operation>ok</operation>"));
        SEIMMessage command = storedFromBob("a command");
        assertEquals(15, command.cmType);
        assertEquals("Approve", command.commandTitle);
        assertEquals("ok", command.commandOperation);
    }

    @Test
    public void sendPacketSendsTheAppsMessage() throws Exception {
        CustomMessage custom = new CustomMessage("bob@localhost", Message.Type.chat);
        custom.setBody("custom");
        // A packet built by the app is sent as it is, and only its arrival is checked.
        sdk.sendPacket(custom);
        bob.await(Message.class, m -> "custom".equals(m.getBody()));
    }

    @Test
    public void offlineMessagesArriveOnFetchWithTheirTime() throws Exception {
        // While offline, bob's message stays on the server, so nothing is stored until
        // fetchOfflineMessage runs.
        assertTrue(sdk.offline());
        // Stored times have whole seconds, so the sleeps separate the bounds. If beforeSent falls
        // in second s, the send happens in s or s+1 and fetched is at least s+2. A send time taken
        // at fetch would then equal fetched and fail the strict comparison below.
        Thread.sleep(300);
        String beforeSent = DateUtil.date2Str(new Date());
        bob.send("alice@localhost", Message.Type.chat, "while you were away");
        Thread.sleep(2100);
        String fetched = DateUtil.date2Str(new Date());
        // Before the fetch, the conversation does not exist yet.
        assertEquals(null, chatWithBob());
        sdk.fetchOfflineMessage();
        SEIMMessage stored = storedFromBob("while you were away");
        // Comparing text works because the stored pattern sorts in time order.
        assertTrue(stored.sendtime, stored.sendtime.compareTo(beforeSent) >= 0 && stored.sendtime.compareTo(fetched) < 0);
    }

    @Test
    public void incomingMessagesRaiseNotificationsThatTheCleanCallsRemove() throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        bob.send("alice@localhost", Message.Type.chat, "ping 1");
        // Each incoming chat message raises one notification.
        waitFor(() -> shadowOf(manager).size() == 1, 20000);
        sdk.cleanNotificationByUserJid("bob@localhost", SEIMMessage.MSG_CATEGORY_CHAT_MSG);
        assertEquals(0, shadowOf(manager).size());

        bob.send("alice@localhost", Message.Type.chat, "ping 2");
        waitFor(() -> shadowOf(manager).size() == 1, 20000);
        // Cleaning the push category leaves the chat notification in place; only the chat category
        // removes it.
        sdk.cleanNotificationByCategory(SEIMMessage.MSG_CATEGORY_PUSH_MSG);
        assertEquals(1, shadowOf(manager).size());
        sdk.cleanNotificationByCategory(SEIMMessage.MSG_CATEGORY_CHAT_MSG);
        assertEquals(0, shadowOf(manager).size());

        bob.send("alice@localhost", Message.Type.chat, "ping 3");
        waitFor(() -> shadowOf(manager).size() == 1, 20000);
        sdk.cleanAllNotification();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void theRingOfANotificationIsReleasedOnceItHasPlayed() throws Exception {
        // The players are collected before the message arrives, so the check covers the sound
        // played for that message's notification.
        List<ShadowMediaPlayer> players = ringPlayers();
        bob.send("alice@localhost", Message.Type.chat, "ring ring");
        waitForRingsReleased(players);
    }

    @Test
    public void aNotificationThatFailsReleasesTheWakeLock() {
        // With ticker on, notifyClient reads the message text, so a null message makes it throw.
        // The wake lock taken for the notification must still be released afterwards.
        SEIMSdk.getConfigInstance().setTicker(true);
        try {
            SEIMNotifyManager.getInstance(service.get()).notifyClient("bob@localhost", "Bob", null,
                    SEIMMessage.MSG_CATEGORY_CHAT_MSG, 1);
            fail("a ticker needs the message");
        } catch (NullPointerException expected) {
            // the ticker reads the message
        }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
