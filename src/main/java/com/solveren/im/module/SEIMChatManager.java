/*
 * Routes one-to-one chat traffic between a Smack XMPP connection, the friends-message content
 * provider and the app's callbacks. This covers plain messages, friend requests, server command
 * replies, AV signalling and file-transfer handshakes. registerSEIMMessageListener attaches packet
 * listeners that sort each incoming packet by type and extension, store it as a row with encrypted
 * jid, body and name columns, and then ring, vibrate or post a notification. Sends, subscription
 * replies and queries run on short-lived threads and report back through messageManagerHandler,
 * which passes each result to the callback saved for that operation. Every insert sets the shared
 * newMesgCount from the returned row id, and MessageContentObserver reports that count to
 * imMessageListener on the next change and resets it. getInstance must come first, and release
 * undoes the registration and drops the singleton.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMMessageListener;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.SEIMSdk.SEIMSubscriptionListener;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.db.ProviderConfig.SEIMFriendsMessageConfig;
import com.solveren.im.entry.SEAVMessage;
import com.solveren.im.entry.SEIMCommandInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMPushMessage;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.module.extension.AVMessageExtension;
import com.solveren.im.module.extension.CommandMessageExtension;
import com.solveren.im.module.extension.CustomMessage;
import com.solveren.im.module.extension.FileTransferExtension;
import com.solveren.im.module.extension.HeadlineTypeExtension;
import com.solveren.im.module.extension.LinkMessageExtension;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.MucMgrInfoExt;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.module.extension.UserInfoExt;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.MimeTypeUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import com.solveren.im.utils.XmppMessageUtil;

import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.delay.packet.DelayInfo;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * 聊天消息管理器
 */
public class SEIMChatManager {

    /**
     * The single shared instance. getInstance creates it on first use and release clears it, after
     * which the next getInstance builds a new manager bound to the service passed at that time.
     */
    private static SEIMChatManager imChatManager;
    /**
     * IM服务
     */
    private SEIMService seIMService;
    /**
     * 消息监听器，如果获取到信息就通知相应界面更新数据
     */
    public SEIMMessageListener imMessageListener;

    /**
     * Receives friend-request presences as unsaved SEIMMessage objects, but only while
     * subscription caching is off in the config. It is public, and release sets it to null.
     */
    public SEIMSubscriptionListener imSubscriptionListener;

    /**
     * Gets group presences, room-destroy tips, invitation declines and groupchat messages. release
     * does not clear it, so it survives a release and a later re-registration.
     */
    public SEIMMucUserListener mucUserListener;

    /**
     * The exact listener instances added to the connection, kept so re-registration and release
     * can remove them. mPacketListener receives every Message packet and mSubscribeListener every
     * Presence packet.
     */
    private PacketListener mPacketListener, mSubscribeListener;

    /**
     * Listener for CustomMessage packets. It follows the same remove-before-add rule as the other
     * two listeners.
     */
    private PacketListener mCustomePacketListener;
    // ContentResolver
    private final ContentResolver mContentResolver;

    // 数据观察者
    private MessageContentObserver messageContentObserver;

    // 振动器
    private Vibrator mVibrator;
    // 音频服务
    private AudioManager mAudioManager;

    // 聊天消息回调
    private SEIMOperationCallback chatMsgListCallback;

    /**
     * Each operation keeps exactly one callback field. If a second call of the same kind starts
     * before the first one's result is posted, it replaces the callback, and both results then
     * reach the newer callback.
     */
    private SEIMOperationCallback sendSubscribeCallback;

    /**
     * Callback for sendSubscribed. It receives Boolean true when the presence was handed to the
     * connection, and false when sending threw.
     */
    private SEIMOperationCallback sendSubscribedCallback;

    /**
     * Callback for sendUnSubscribed, with the same true or false result as the subscribed reply.
     */
    private SEIMOperationCallback sendUnSubscribedCallback;

    /**
     * Callback for queryMessageByType. It receives the matching list, or null when no row matched.
     */
    private SEIMOperationCallback queryMsgByTypeCallback;

    /**
     * Callback for queryMessage. It receives all rows of the logged-in owner through the condition
     * URI, or null when there are none.
     */
    private SEIMOperationCallback queryMsgCallback;

    /**
     * Callback for queryMessageByMessageId. It receives a single SEIMMessage, or null when no row
     * has that id.
     */
    private SEIMOperationCallback queryMsgByMsgIdCallback;

    /**
     * Shared by all sendCommandMessage overloads. It receives null at once when the connection is
     * missing or unauthenticated. Later it receives the SEIMCommandInfo parsed from the server's
     * mucmgr reply in the normal-message branch.
     */
    private SEIMOperationCallback sendCommandMessageCallback;
    /**
     * 聊天消息处理句柄
     */
    private Handler messageManagerHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Worker threads post here with what set to an operation type and obj holding the
            // payload. The handler was built with the looper of the thread that constructed the
            // manager, so every callback runs on that thread. A type without a case, or a callback
            // still null, is dropped silently.
            switch (msg.what) {
                case SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST:

                    if (chatMsgListCallback != null) {
                        chatMsgListCallback
                                .response(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST, msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_SEND_SUBSCRIBED:

                    if (sendSubscribedCallback != null) {
                        sendSubscribedCallback.response(
                                SEIMOperationCallback.TYPE_SEND_SUBSCRIBED, msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_SEND_UNSUBSCRIBED:

                    if (sendUnSubscribedCallback != null) {
                        sendUnSubscribedCallback.response(
                                SEIMOperationCallback.TYPE_SEND_UNSUBSCRIBED, msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE:

                    if (queryMsgByTypeCallback != null) {
                        queryMsgByTypeCallback.response(
                                SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE, msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_QUERY_MESSAGE_LIST:

                    if (queryMsgCallback != null) {
                        queryMsgCallback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_LIST,
                                msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE:

                    if (sendCommandMessageCallback != null) {
                        sendCommandMessageCallback.response(
                                SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_ID:

                    if (queryMsgByMsgIdCallback != null) {
                        queryMsgByMsgIdCallback.response(
                                SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_ID, msg.obj);
                    }

                    break;
                case SEIMOperationCallback.TYPE_SEND_SUBSCRIBE:

                    if (sendSubscribeCallback != null) {
                        sendSubscribeCallback.response(
                                SEIMOperationCallback.TYPE_SEND_SUBSCRIBE, msg.obj);
                    }

                    break;
            }
        }
    };

    /**
     * Needs a live service. It takes the service's content resolver and its audio and vibrator
     * system services, then starts watching the friends-message URI for changes.
     */
    private SEIMChatManager(SEIMService service) {
        seIMService = service;

        mContentResolver = service.getContentResolver();

        messageContentObserver = new MessageContentObserver(service);

        mAudioManager = ((AudioManager) service.getSystemService(Context.AUDIO_SERVICE));

        mVibrator = ((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE));

        Uri observerChatMessageUri = SEIMFriendsMessageConfig.CONTENT_URI;

        // notifyForDescendants is false, so only notifications aimed at this URI itself reach the
        // observer. release unregisters the observer, after which this manager reports no counts.
        mContentResolver.registerContentObserver(
                observerChatMessageUri, false,
                messageContentObserver);
    }

    /**
     * Synchronized lazy singleton. The service argument is used only on the first call after
     * process start or after release. Later calls return the existing instance, whichever service
     * they pass.
     */
    public static synchronized SEIMChatManager getInstance(
            SEIMService service) {
        if (imChatManager == null) {
            imChatManager = new SEIMChatManager(service);
        }
        return imChatManager;
    }

    /**
     * 释放资源
     *
     * @return void
     */
    public void release() {

        // Each packet listener is removed only while a connection object exists. The receipt
        // listener added by registerReceiptReceivedListener is not removed here, and neither is
        // mucUserListener cleared.
        if (seIMService.getXmppConnection() != null && mPacketListener != null) {
            Log4j.debug("---SEIMService mXMPPConnection remove message PacketListener -----");

            seIMService.getXmppConnection().removePacketListener(
                    mPacketListener);
        }

        if (seIMService.getXmppConnection() != null && mSubscribeListener != null) {
            seIMService.getXmppConnection().removePacketListener(mSubscribeListener);
        }

        if (seIMService.getXmppConnection() != null && mCustomePacketListener != null) {
            seIMService.getXmppConnection().removePacketListener(mCustomePacketListener);
        }

        // Unregistering stops the count notifications. newMesgCount itself keeps its last value.
        if (messageContentObserver != null) {
            mContentResolver.unregisterContentObserver(messageContentObserver);
        }

        imMessageListener = null;

        imSubscriptionListener = null;

        // Clearing the static reference lets getInstance build a fresh manager. Work already
        // queued on this instance's handlers still runs against this instance.
        imChatManager = null;
    }

    /**
     * The value newMesgCount returns to after every update path. A change event caused by an
     * update instead of an insert therefore reports zero.
     */
    private int defaultValue = 0;
    /**
     * Count shared between the write paths and MessageContentObserver. Each insert sets it from
     * the leading digits of the returned row id, and onChange reads it once and resets it. It is
     * written from packet, worker and handler threads, and onChange reports whichever value was
     * written last.
     */
    private long newMesgCount = defaultValue;

    /**
     * Turns provider change notifications into a friends-chat message event for imMessageListener,
     * with the pending count as its payload.
     */
    class MessageContentObserver extends ContentObserver {
        private Context mContext;

        public MessageContentObserver(Context context) {
            // new Handler() ties onChange delivery to the looper of the thread that builds the
            // manager. That thread must therefore have a looper.
            super(new Handler());
            mContext = context;

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (imMessageListener != null) {
                Log4j.debug("~~~~~~  ContentObserver newMesgCount="
                        + newMesgCount);

                // The count is read, passed on, and then reset. Two inserts before one onChange
                // report only the count written by the second, and a change caused by an update
                // reports zero.
                long result = newMesgCount;

                Log4j.debug("~~~~~~  ContentObserver result=" + result);

                SEIMMessageListener.MessageResponse messageResponse = new SEIMMessageListener.MessageResponse(
                        SEIMMessageListener.TYPE_CHAT_FRIENDS, SEIMMessageListener.TYPE_MESSAGE_CHAT, Long.valueOf(result));

                imMessageListener.messageNotify(messageResponse);

                // 通知之后要重设置为0
                newMesgCount = defaultValue;
            } else {
                // With no listener the count is not reset, so the next change that finds a
                // listener reports it.
                Log4j.debug("~~~~~~  ContentObserver imMessageListener is null ");
            }
        }
    }

    /**
     * 设置消息监听器
     *
     * @return void
     */
    public void setMessageListener(SEIMMessageListener messageListener) {
        // Replaces the listener used for counts, AV, push and file-transfer events. Passing null
        // silences all of them.
        imMessageListener = messageListener;
    }

    /**
     * 设置好友订阅监听器
     *
     * @return void
     */
    public void setSubscriptionListener(
            SEIMSubscriptionListener subscriptionListener) {
        // Consulted only when subscription caching is off in the config. With caching on, friend
        // requests are written to the database instead.
        imSubscriptionListener = subscriptionListener;
    }

    /**
     * 群聊出席及消息监听器
     */
    public interface SEIMMucUserListener {

        /**
         * Called for presences carrying a muc#user extension, and for presences whose custom extra
         * extension carries the room-destroy action.
         */
        public void presenceProcessPacket(Presence presence);

        /**
         * Called for groupchat messages and for normal messages carrying a muc#user decline. info
         * holds the parsed file-transfer data, or null when the message had none.
         */
        public void messageProcessPacket(org.jivesoftware.smack.packet.Message message,
                                         SEIMFileTransferInfo info);
    }

    /**
     * 注册监听器
     */
    public synchronized void registerSEIMMessageListener() {
        // Must run after the XMPP connection exists; otherwise it returns quietly and no packets
        // arrive until it is called again. Registration order is message listener, custom
        // listener, presence listener, then receipts.
        if (seIMService == null) {
            Log4j.debug("~~~~ registerSEIMMessageListener  fail seIMService is null");
            return;
        }

        if (seIMService.getXmppConnection() == null) {
            Log4j.debug("~~~~ registerSEIMMessageListener  fail xmppConnection is null");
            return;
        }

        registerMessageListener();

        registerCustomePacketListener();

        registerSubscribeListener();

        // The three packet listeners above are replaced rather than duplicated, but each call adds
        // one more receipt listener to the DeliveryReceiptManager.
        registerReceiptReceivedListener();
    }

    /**
     * 注册消息监听器
     */
    public synchronized void registerMessageListener() {

        // Removing the previous listener first keeps exactly one message listener on the
        // connection when registration repeats. This removal does not check for a null connection,
        // while the add at the end does.
        if (mPacketListener != null) {
            seIMService.getXmppConnection().removePacketListener(
                    mPacketListener);
        }

        // 创建过滤器
        PacketTypeFilter filter = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);

        // Single dispatcher for every Message packet. It first parses any file-transfer extension,
        // whatever the message type, and then branches on the type. Any uncaught failure is logged
        // by the outer catch.
        mPacketListener = new PacketListener() {

            public void processPacket(Packet packet) {
                try {

                    if (packet instanceof org.jivesoftware.smack.packet.Message) {
                        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

                        Log4j.debug("");
                        Log4j.debug("");

                        Log4j
                                .debug("~~~~ SEIMChatManager message processPacket ~~~~");

                        // The delay element is read here only for logging. chatMessageHandle works
                        // out the offline flag separately through XmppMessageUtil.
                        DelayInfo timestamp = (DelayInfo) message.getExtension(
                                "delay", "urn:xmpp:delay");

                        if (timestamp != null) {
                            Log4j.debug("~~~~ isOfflineMessage=true");
                        } else {
                            Log4j.debug("~~~~ isOfflineMessage=false");
                        }

                        Log4j
                                .debug("~~~~ Message.info.Type.name="
                                        + message.getType().name());

                        Log4j.debug("~~~~ Message.info.To=" + message.getTo());

                        Log4j.debug("~~~~ Message.info.Language="
                                + message.getLanguage());

                        Log4j.debug("~~~~ Message.info.From=" + message.getFrom());

                        Log4j.debug("~~~~ Message.info.Body=" + message.getBody());

                        Log4j.debug("~~~~ Message.info.subject="
                                + message.getSubject());

                        Log4j.debug("~~~~ Message.info.PacketId="
                                + message.getPacketID());

                        Log4j.debug("~~~~ Message.info.Thread="
                                + message.getThread());

                        Log4j.debug("~~~~ Message.info.Xmlns="
                                + message.getXmlns());

                        org.jivesoftware.smack.packet.Message.Type type = message.getType();

                        Log4j.debug("~~~~ Message.info.type=" + type);

                        // isFileTransferMsg and info are filled before the type branches so that
                        // the chat, normal and groupchat paths can all pass info on. They stay
                        // false and null when the extension is absent.
                        boolean isFileTransferMsg = false;

                        SEIMFileTransferInfo info = null;

                        try {
                            FileTransferExtension fileTransferExtension = (FileTransferExtension) message
                                    .getExtension("file",
                                            "http://wwww.solveren.com/file-transfer");

                            // The flag is set before any field is parsed. If a parse later in this
                            // block throws, the message still takes the file-transfer path
                            // carrying only the fields read up to that point.
                            if (fileTransferExtension != null) {
                                isFileTransferMsg = true;

                                info = new SEIMFileTransferInfo();

                                info.messageId = fileTransferExtension
                                        .getMessageId();

                                info.messageIdForReceive = fileTransferExtension
                                        .getMessageIdForReceive();

                                info.roomName = fileTransferExtension
                                        .getRoomName();

                                // parseBoolean ignores case, so "True" and "TRUE" both set
                                // isPersistent, and any other non-empty text clears it. An empty
                                // value leaves the default.
                                if (!TextUtils.isEmpty(fileTransferExtension
                                        .getIsPersistent())) {
                                    info.isPersistent = Boolean
                                            .parseBoolean(fileTransferExtension
                                                    .getIsPersistent());
                                }

                                info.to = message.getTo();

                                info.from = message.getFrom();

                                info.name = fileTransferExtension.getName();

                                info.mimeType = fileTransferExtension.getType();

                                String size = fileTransferExtension.getSize();

                                // An empty size leaves fileSize at its default. Non-numeric text
                                // throws NumberFormatException, which the catch below logs, and
                                // the remaining fields are then not read.
                                if (!TextUtils.isEmpty(size)) {
                                    info.fileSize = Long.parseLong(size);
                                }

                                String size2 = fileTransferExtension.getSize2();

                                if (!TextUtils.isEmpty(size2)) {
                                    info.thumbnailSize = Long.parseLong(size2);
                                }

                                info.path = fileTransferExtension.getPath();

                                info.hash = fileTransferExtension.getHash();

                                info.date = fileTransferExtension.getDate();

                                info.desc = fileTransferExtension.getDesc();

                                info.offline = false;

                                String offline = fileTransferExtension
                                        .getOffline();

                                // Only the exact text "true" sets the flag. "TRUE" or "1" leave
                                // offline false, unlike the case-insensitive isPersistent parse
                                // above.
                                if (!TextUtils.isEmpty(offline)
                                        && Boolean.TRUE.toString().equals(
                                        offline)) {
                                    info.offline = true;
                                }

                                info.createThumbnail = false;

                                String zipImage = fileTransferExtension
                                        .getZipImage();

                                // Same exact-match rule as offline. The result becomes
                                // createThumbnail, which is later stored as file_createThumbnail.
                                if (!TextUtils.isEmpty(zipImage)
                                        && Boolean.TRUE.toString().equals(
                                        zipImage)) {
                                    info.createThumbnail = true;
                                }

                                String imgWidth = fileTransferExtension
                                        .getImgWidth();

                                // Width and height each have their own try. A bad value such as
                                // "12px" leaves that dimension at its default without stopping the
                                // rest of the parse.
                                if (!TextUtils.isEmpty(imgWidth)) {
                                    try {

                                        info.imgWidth = Integer
                                                .parseInt(imgWidth);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                String imgHeight = fileTransferExtension
                                        .getImgHeight();

                                if (!TextUtils.isEmpty(imgHeight)) {
                                    try {

                                        info.imgHeight = Integer
                                                .parseInt(imgHeight);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                info.voiceLength = fileTransferExtension
                                        .getVoiceLength();

                                info.key = fileTransferExtension.getKey();

                                info.key2 = fileTransferExtension.getKey2();

                                info.uploadURL = fileTransferExtension
                                        .getUploadURL();

                                info.downloadURL = fileTransferExtension
                                        .getDownloadURL();

                                // getStatus maps the status text to the enum that the auto-accept
                                // check and fileTransferMessageHandle compare against.
                                info.status = SEIMFileTransferInfo.Status
                                        .getStatus(fileTransferExtension.getStatus());

                                info.errorInfo = fileTransferExtension
                                        .getErrorInfo();

                                String userName = "";
                                String friendNickName = "";

                                // The user-info lookup is wrapped on its own, so a bad user-info
                                // extension does not cost the transfer. The sender's name and nick
                                // then stay empty strings.
                                try {

                                    UserInfoExt userInfoExtExtension = (UserInfoExt) message
                                            .getExtension(
                                                    "userinfo",
                                                    "http://wwww.solveren.com/user-info");

                                    if (userInfoExtExtension != null) {
                                        userName = userInfoExtExtension
                                                .getName();

                                        friendNickName = userInfoExtExtension
                                                .getNickName();
                                    }

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }

                                // extra carries the sender's user name and friendNickName the
                                // nick. fileTransferMessageHandle stores both and titles the
                                // notification with the nick, or with the name when the nick is
                                // empty.
                                info.extra = userName;

                                info.friendNickName = friendNickName;
                            }
                        } catch (Exception e) {
                            Log4j.printStackTrace(e);
                        }

                        // Chat messages are checked in the order AV, file transfer, plain chat,
                        // and the first match returns. A message with both AV and file extensions
                        // is therefore handled as AV only.
                        if (type == org.jivesoftware.smack.packet.Message.Type.chat) {

                            boolean isAVMessage = false;

                            try {

                                AVMessageExtension packetExtension = (AVMessageExtension) message
                                        .getExtension(
                                                "AVMessage",
                                                "http://www.solveren.com/avmessage");

                                if (packetExtension != null) {
                                    isAVMessage = true;

                                    Log4j.debug("~~~~ AVMessage type="
                                            + packetExtension.getType());
                                }

                            } catch (Exception e) {
                                Log4j.printStackTrace(e);
                            }

                            // AV messages are never stored. They go straight to imMessageListener
                            // and are lost when no listener is set.
                            if (isAVMessage) {
                                Log4j.debug("~~~~ is AV Message true ~~~~~~");

                                avMessageHandle(message);

                                return;
                            }

                            if (isFileTransferMsg) {

                                Log4j
                                        .debug("~~~~ is File Transfer Message true ~~~~~~status="
                                                + info.status
                                                .toString());

                                // When the config auto-receives files, an incoming ask is answered
                                // at once. An accept is sent to the sender's bare jid without
                                // touching the database, and the ask itself is neither stored nor
                                // reported.
                                if (info.status == SEIMFileTransferInfo.Status.ask) {
                                    if (SEIMSdk.getConfigInstance()
                                            .isAutoReceiverFile()) {
                                        // Flipping the status turns the same info into an
                                        // acceptance. fileTransferMessageHandle uses messageId,
                                        // not messageIdForReceive, to find the row for an incoming
                                        // accept.
                                        info.status = SEIMFileTransferInfo.Status.accept;

                                        info.to = SEIMSdkHelper
                                                .getFirstFromJid(message.getFrom());

                                        sendFileTransferMessage(info, false);

                                        return;
                                    }
                                }

                                // Every other status, and an ask when auto-receive is off, is
                                // stored or updated and then reported by
                                // fileTransferMessageHandle.
                                fileTransferMessageHandle(message, info);

                                return;
                            }

                            Log4j.debug("~~~~ is caht Message true ~~~~~~");

                            int category = SEIMMessage.MSG_CATEGORY_CHAT_MSG;

                            try {

                                HeadlineTypeExtension packetExtension = (HeadlineTypeExtension) message
                                        .getExtension(
                                                "headlineType",
                                                "http://www.solveren.com/headline-type");

                                // sendMessage writes the category into the headlineType element. A
                                // missing extension keeps the chat category; a non-numeric type is
                                // caught and logged and also keeps it.
                                if (packetExtension != null) {
                                    category = Integer
                                            .parseInt(packetExtension.getType());
                                }
                            } catch (Exception e) {
                                Log4j.printStackTrace(e);
                            }

                            chatMessageHandle(message, category);
                        } else if (type == org.jivesoftware.smack.packet.Message.Type.normal) {

                            // Normal messages carry group declines, server command replies and
                            // categorized pushes. One with none of the checked extensions, or
                            // whose headline type is not a number, is ignored.
                            boolean isCommandMessage = false;

                            Log4j.debug("~~~~  enter  normal  block");

                            MUCUser mucUser = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
                            // A decline is routed to the group listener only when one is set.
                            // Without a listener the message falls through to the command and
                            // headline checks.
                            if (mucUser != null && mucUser.getDecline() != null && mucUserListener != null) {
                                mucUserListener.messageProcessPacket(message, info);
                                return;
                            }

                            try {

                                MucMgrInfoExt mucMgrInfoExtension = (MucMgrInfoExt) message
                                        .getExtension(
                                                "mucmgr",
                                                "http://wwww.solveren.com/muc-manager");

                                // A mucmgr extension is the server's answer to sendCommandMessage.
                                // It becomes a SEIMCommandInfo posted to the handler, so
                                // sendCommandMessageCallback runs on the handler's thread.
                                if (mucMgrInfoExtension != null) {

                                    isCommandMessage = true;

                                    SEIMCommandInfo commandInfo = new SEIMCommandInfo();

                                    commandInfo.command = mucMgrInfoExtension
                                            .getCommand();

                                    commandInfo.userJID = SEIMCommandInfo
                                            .spliteByFH(mucMgrInfoExtension
                                                    .getUserJID());

                                    commandInfo.roomJID = mucMgrInfoExtension
                                            .getRoomJID();

                                    commandInfo.status = mucMgrInfoExtension
                                            .getStatus();

                                    String presence = mucMgrInfoExtension
                                            .getPresence();
                                    // getPresenceMap receives the unsplit user JID text together
                                    // with the presence text.
                                    commandInfo.presence = SEIMCommandInfo
                                            .getPresenceMap(mucMgrInfoExtension
                                                    .getUserJID(), presence);

                                    commandInfo.errorInfo = mucMgrInfoExtension
                                            .getErrorInfo();

                                    Message msg = messageManagerHandler
                                            .obtainMessage();

                                    msg.what = SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE;

                                    msg.obj = commandInfo;

                                    messageManagerHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Log4j.printStackTrace(e);
                            }

                            // Only normal messages without a command extension reach the headline
                            // check.
                            if (!isCommandMessage) {

                                try {

                                    HeadlineTypeExtension packetExtension = (HeadlineTypeExtension) message
                                            .getExtension(
                                                    "headlineType",
                                                    "http://www.solveren.com/headline-type");

                                    if (packetExtension != null) {

                                        int categoryType = Integer
                                                .parseInt(packetExtension
                                                        .getType());

                                        // Categories listed by getUnHandleMessageCategory are not
                                        // stored. They go to the app as a SEIMPushMessage and the
                                        // method returns even when no listener is set. For
                                        // example, if type 7 is in that list, a normal message
                                        // with headline type 7 produces only a push event and no
                                        // row.
                                        int unHandleCategory[] = SEIMSdk
                                                .getConfigInstance()
                                                .getUnHandleMessageCategory();

                                        if (unHandleCategory != null) {
                                            for (int category : unHandleCategory) {
                                                if (categoryType == category) {
                                                    if (imMessageListener != null) {

                                                        SEIMPushMessage pushMessage = new SEIMPushMessage();

                                                        pushMessage.type = categoryType;

                                                        String subjectMsg = message
                                                                .getSubject();

                                                        pushMessage.userJid = "";

                                                        // userJid and userAvatar fall back to empty strings,
                                                        // but data takes the body as it is, null included.
                                                        if (!TextUtils
                                                                .isEmpty(subjectMsg)) {
                                                            pushMessage.userJid = subjectMsg;
                                                        }

                                                        String body = message
                                                                .getBody();

                                                        pushMessage.userAvatar = "";

                                                        if (!TextUtils
                                                                .isEmpty(body)) {
                                                            pushMessage.userAvatar = body;
                                                        }

                                                        pushMessage.data = body;

                                                        SEIMMessageListener.MessageResponse messageResponse = new SEIMMessageListener.MessageResponse(
                                                                SEIMMessageListener.TYPE_MESSAGE_PUSH,
                                                                pushMessage);

                                                        imMessageListener
                                                                .messageNotify(messageResponse);
                                                    }

                                                    return;
                                                }
                                            }
                                        }

                                        // Categories outside the unhandled list are stored like
                                        // chat messages, under the category the sender chose.
                                        chatMessageHandle(message, categoryType);
                                    }
                                } catch (Exception e) {
                                    Log4j.printStackTrace(e);
                                }
                            }
                        } else if (type == org.jivesoftware.smack.packet.Message.Type.groupchat) {
                            Log4j.debug("~~~~  enter  groupchat  block");

                            // Group messages are never stored here. They go to the group listener
                            // with any file info, and are dropped when none is set.
                            if (mucUserListener != null) {
                                mucUserListener.messageProcessPacket(message,
                                        info);
                            }
                        } else if (type == org.jivesoftware.smack.packet.Message.Type.headline) {

                            Log4j.debug("~~~~  enter  headline  block");

                            // Headline-type messages are stored under the push category. Location,
                            // link or command extensions on them are still read by
                            // chatMessageHandle.
                            chatMessageHandle(message, SEIMMessage.MSG_CATEGORY_PUSH_MSG);

                        } else if (type == org.jivesoftware.smack.packet.Message.Type.error) {

                            Log4j.debug("~~~~  enter  error  block");

                            String from = message.getFrom();

                            String commandHandlerAddr = SEIMSdk
                                    .getConfigInstance()
                                    .getServerCommandHandlerAddress();

                            if (!TextUtils.isEmpty(from)
                                    && !TextUtils.isEmpty(commandHandlerAddr)) {

                                if (from.equals(commandHandlerAddr)) {

                                }
                            }

                        } else {
                            Log4j.debug("~~~~  enter  other  block");
                        }
                    }

                } catch (Exception e) {
                    // An exception escaping the branches ends handling of this packet with only a
                    // debug line. The listener itself stays registered for the next packet.
                    Log4j
                            .debug("~~~~ SEIMChatManager packet process fail error.info="
                                    + e.getLocalizedMessage());
                }
            }
        };

        // The Message type filter means only Message packets reach processPacket. If the
        // connection is gone, nothing is added and only a log line records it.
        if (seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().addPacketListener(mPacketListener,
                    filter);

            Log4j
                    .debug("~~~~ registerSEIMMessageListener  success");
        } else {
            Log4j
                    .debug("~~~~ registerSEIMMessageListener  fail xmppConnection is null");
        }
    }

    /**
     * 注册自定义消息监听器
     */
    private void registerCustomePacketListener() {

        // Replaced the same way as the message listener so that repeated registration keeps one
        // instance.
        if (mCustomePacketListener != null) {
            seIMService.getXmppConnection().removePacketListener(
                    mCustomePacketListener);
        }

        // 创建过滤器
        PacketTypeFilter filter = new PacketTypeFilter(CustomMessage.class);

        mCustomePacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet)
                    throws NotConnectedException {

                CustomMessage message = (CustomMessage) packet;

            }
        };

        // Added only while a connection exists, filtered to CustomMessage packets.
        if (seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().addPacketListener(
                    mCustomePacketListener, filter);
        }
    }

    /**
     * 注册好友关系监听
     */
    private void registerSubscribeListener() {
        // The presence listener is likewise removed before it is re-added.
        if (mSubscribeListener != null) {
            seIMService.getXmppConnection().removePacketListener(
                    mSubscribeListener);
        }

        PacketTypeFilter filter = new PacketTypeFilter(Presence.class);

        // Handles every presence. Group-related ones go to the group listener, and the three
        // friend-request types go to the app or the database. In accept_all roster mode, every
        // other presence that gets this far is answered with a subscribe.
        mSubscribeListener = new PacketListener() {
            public void processPacket(Packet packet) {

                Presence presence = (Presence) packet;

                // 群聊相关的出席信息交给群聊监听器处理
                MUCUser mucuserProperty = (MUCUser) presence.getExtension(
                        "http://jabber.org/protocol/muc#user");

                // Any muc#user extension marks a group presence. Such a presence never reaches the
                // friend logic, even when no group listener is set.
                if (mucuserProperty != null) {

                    if (mucUserListener != null) {
                        mucUserListener.presenceProcessPacket(presence);
                    }

                    return;
                }

                PresenceExtension packetExtension = null;

                try {

                    packetExtension = (PresenceExtension) presence
                            .getExtension("extra",
                                    "http://www.solveren.com/presence-extra");

                    // The room-destroy tip travels in the custom extra extension, not in muc#user,
                    // so it is checked separately. A failing lookup is logged and the presence
                    // continues as an ordinary one, with packetExtension possibly still null.
                    if (packetExtension != null
                            && PresenceExtension.ACTION_TYPE_ROOM_DESTORY_TIPS
                            .equals(packetExtension.getActionType())) {

                        if (mucUserListener != null) {
                            mucUserListener.presenceProcessPacket(presence);
                        }

                        return;
                    }

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }

                // Only unsubscribed, subscribe and subscribed take the friend-request path.
                // unsubscribe, available, unavailable and the rest go straight to the roster-mode
                // check below.
                if (presence.getType() == Presence.Type.unsubscribed
                        || presence.getType() == Presence.Type.subscribe
                        || presence.getType() == Presence.Type.subscribed) {

                    boolean isAutoCacheSubscription = SEIMSdk
                            .getConfigInstance().isAutoCacheSubscriptionInfo();

                    // With caching off, the presence becomes an unsaved SEIMMessage handed to
                    // imSubscriptionListener. The method returns whether or not a listener exists,
                    // so nothing is written to the database.
                    if (!isAutoCacheSubscription) {

                        if (imSubscriptionListener != null) {

                            String time = DateUtil.date2Str(Calendar
                                    .getInstance());

                            // Splitting at the first slash drops the resource: "bob@host/phone"
                            // becomes "bob@host". Stored add-friend rows are keyed by this bare
                            // jid.
                            String from = packet.getFrom().split("/")[0];

                            SEIMMessage message = new SEIMMessage();

                            message.cmJid = from;

                            message.cmUserJid = from;

                            // cmOwner here is the plain login name. Database rows instead hold the
                            // encrypted form produced by loginUserName().
                            String loginUserName = SEIMSdk.getInstance()
                                    .getProperty("loginUserName");

                            message.cmOwner = loginUserName;

                            message.cmCategory = SEIMMessage.MSG_CATEGORY_ADD_FRIEND;

                            message.cmType = SEIMMessage.MSG_TYPE_TEXT;

                            // 0:read; 1:unread
                            message.cmStatus = SEIMMessage.MSG_STATUS_UNREAD;
                            message.cmBody = "";

                            String extra = "";
                            String timeStamp = "";

                            if (packetExtension != null) {

                                // A rejection carries a reason and a request carries verify text,
                                // both read from the extra extension that sendUnSubscribed or
                                // sendSubscribe attach. They stay empty when the sender attached
                                // none.
                                if (presence.getType() == Presence.Type.unsubscribed) {
                                    extra = packetExtension.getReason();
                                } else {
                                    extra = packetExtension.getVerifyContent();
                                }

                                timeStamp = packetExtension.getTimestamp();
                            }

                            message.inviteExtra = extra;
                            message.inviteTimeStamp = timeStamp;

                            // Maps the presence type to the invite type: unsubscribed to reject,
                            // subscribe to request, subscribed to accept.
                            if (presence.getType() == Presence.Type.unsubscribed) {
                                message.inviteType = SEIMMessage.MSG_INVITE_MSG_TYPE_REJECT;
                            } else if (presence.getType() == Presence.Type.subscribe) {
                                message.inviteType = SEIMMessage.MSG_INVITE_MSG_TYPE_REQUEST;
                            } else if (presence.getType() == Presence.Type.subscribed) {
                                message.inviteType = SEIMMessage.MSG_INVITE_MSG_TYPE_ACCEPT;
                            }

                            message.inviteStatus = SEIMMessage.MSG_INVITE_MSG_STATUS_UNHANDLER;

                            message.sendtime = time;

                            imSubscriptionListener.response(message);
                        }

                        return;
                    }
                }

                Log4j
                        .debug("~~~~ registerSubscribeListener  processPacket presence.from="
                                + presence.getFrom());

                // Reached with caching on, or for presence types outside the three above. In
                // accept_all mode the sender gets a subscribe of its own and nothing is stored,
                // even for an incoming subscribed or unsubscribed.
                if (Roster.getDefaultSubscriptionMode().equals(
                        Roster.SubscriptionMode.accept_all)) {

                    Log4j.debug("~~~~ auto accept_all ~~~~~~");

                    // The reply goes to packet.getFrom() including its resource, whereas stored
                    // rows use the bare jid.
                    Presence subscription = new Presence(Presence.Type.subscribe);

                    subscription.setTo(packet.getFrom());

                    try {
                        seIMService.getXmppConnection().sendPacket(
                                subscription);

                    } catch (NotConnectedException e) {
                        Log4j.printStackTrace(e);
                    }
                } else {
                    String time = DateUtil.date2Str(Calendar.getInstance());

                    String from = packet.getFrom().split("/")[0];

                    Log4j.debug("~~~~ customer accept from=" + from
                            + "~~~~~~");

                    boolean cahtActivity = false;

                    String chatActivityClassName = SEIMSdk.getInstance()
                            .getProperty("key_chat_activity_classname");

                    // Whether the configured chat activity is on top decides, in newMessageNotify,
                    // whether a status-bar notification is posted.
                    if (SEIMSdkHelper.isTopActivity(
                            seIMService, chatActivityClassName)) {
                        cahtActivity = true;
                    }

                    // A rejection is stored only when the sender has no unread add-friend row yet,
                    // so repeats while one is unread add nothing. Incoming subscribed presences
                    // are not stored in this mode.
                    if (presence.getType() == Presence.Type.unsubscribed) {

                        Log4j.debug("~~~~ customer accept unsubscribed ~~~~~~");

                        String body = "拒绝了你的好友申请";

                        if (hasChatMessageByJid(from, SEIMMessage.MSG_STATUS_UNREAD) == 0) {

                            String reason = "";
                            String timeStamp = "";

                            if (packetExtension != null) {
                                reason = packetExtension.getReason();
                                timeStamp = packetExtension.getTimestamp();
                            }

                            ContentValues contentValues = new ContentValues();

                            // jid, user jid and body are encrypted, while invite_extra and
                            // invite_timestamp are stored as received. Every query on cm_jid must
                            // encrypt the jid the same way in order to match.
                            contentValues.put("cm_jid",
                                    AESUtil.encryptPassword(from));

                            contentValues.put("cm_user_jid",
                                    AESUtil.encryptPassword(from));

                            contentValues.put("cm_owner",
                                    loginUserName());

                            contentValues.put("cm_category", SEIMMessage.MSG_CATEGORY_ADD_FRIEND);

                            contentValues.put("cm_type", SEIMMessage.MSG_TYPE_TEXT);

                            contentValues.put("cm_status", SEIMMessage.MSG_STATUS_UNREAD);

                            contentValues.put("cm_body",
                                    AESUtil.encryptPassword(body));

                            contentValues.put("invite_extra",
                                    reason);

                            contentValues.put("invite_timestamp",
                                    timeStamp);

                            contentValues.put("inviteType", SEIMMessage.MSG_INVITE_MSG_TYPE_REJECT);

                            contentValues.put("inviteStatus", SEIMMessage.MSG_INVITE_MSG_STATUS_UNHANDLER);

                            contentValues.put("sendtime", time);

                            // The insert triggers the observer. The count decoded just below is
                            // what that observer event reports for this row.
                            Uri uri = mContentResolver.insert(SEIMFriendsMessageConfig.CONTENT_URI,
                                    contentValues);

                            long id = ContentUris.parseId(uri);

                            String resString = String.valueOf(id);

                            // The provider's id packs two numbers. Its first five decimal digits,
                            // minus ProviderConfig.MAX_NEWMESG_COUNT, give the new-message count,
                            // and the remaining digits, minus ProviderConfig.MAX_MESG_INDEX, give
                            // the row's _id. An id of 1000700042 splits into 10007 and 00042 (read
                            // as 42) before the offsets are subtracted. An id shorter than five
                            // digits throws here.
                            newMesgCount = Long.parseLong(resString.substring(
                                    0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

                            Log4j.debug("~~~~~~  after insert newMesgCount="
                                    + newMesgCount);

                            long lastMsgIndex = Long.parseLong(resString
                                    .substring(5));

                            // The decoded row id is passed as the notification's message id. The
                            // five-argument overload leaves the title empty, so a remark name from
                            // the roster cache may replace it.
                            newMessageNotify(from, body, SEIMMessage.MSG_CATEGORY_ADD_FRIEND, lastMsgIndex - ProviderConfig.MAX_MESG_INDEX, cahtActivity);
                        }
                    } else if (presence.getType() == Presence.Type.subscribe) {

                        Log4j.debug("~~~~ customer accept subscribe ~~~~~~");

                        String body = "申请加您为好友";

                        String verifyContent = "";
                        String timeStamp = "";

                        if (packetExtension != null) {
                            verifyContent = packetExtension.getVerifyContent();
                            timeStamp = packetExtension.getTimestamp();
                        }

                        // If the sender has no unread add-friend row, every older add-friend row
                        // from that sender, read ones included, is deleted and a fresh row is
                        // inserted. Otherwise the existing rows are refreshed in place.
                        if (hasChatMessageByJid(from, SEIMMessage.MSG_STATUS_UNREAD) == 0) {

                            doDeleteFriendsMessageByUserJidAndCategory(
                                    from, SEIMMessage.MSG_CATEGORY_ADD_FRIEND);

                            Log4j
                                    .debug("~~~~ customer accept subscribe insert~~~~~~");

                            ContentValues contentValues = new ContentValues();

                            contentValues.put("cm_jid",
                                    AESUtil.encryptPassword(from));

                            contentValues.put("cm_user_jid",
                                    AESUtil.encryptPassword(from));

                            contentValues.put("cm_owner",
                                    loginUserName());

                            contentValues.put("cm_category", SEIMMessage.MSG_CATEGORY_ADD_FRIEND);

                            contentValues.put("cm_type", SEIMMessage.MSG_TYPE_TEXT);

                            contentValues.put("cm_status", SEIMMessage.MSG_STATUS_UNREAD);

                            contentValues.put("cm_body",
                                    AESUtil.encryptPassword(body));

                            contentValues.put("invite_extra",
                                    verifyContent);

                            contentValues.put("invite_timestamp",
                                    timeStamp);

                            contentValues.put("inviteType", SEIMMessage.MSG_INVITE_MSG_TYPE_REQUEST);

                            contentValues.put("inviteStatus", SEIMMessage.MSG_INVITE_MSG_STATUS_UNHANDLER);

                            contentValues.put("sendtime",
                                    time);

                            Uri uri = mContentResolver.insert(
                                    SEIMFriendsMessageConfig.CONTENT_URI,
                                    contentValues);

                            long id = ContentUris.parseId(uri);

                            String resString = String.valueOf(id);

                            newMesgCount = Long.parseLong(resString.substring(
                                    0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

                            long lastMsgIndex = Long.parseLong(resString
                                    .substring(5));

                            newMessageNotify(from, body, SEIMMessage.MSG_CATEGORY_ADD_FRIEND, lastMsgIndex - ProviderConfig.MAX_MESG_INDEX, cahtActivity);
                        } else {
                            Log4j
                                    .debug("~~~~ customer accept subscribe update~~~~~~");

                            ContentValues contentValues = new ContentValues();

                            contentValues.put("cm_body",
                                    AESUtil.encryptPassword(body));

                            contentValues.put("invite_extra",
                                    verifyContent);

                            contentValues.put("invite_timestamp",
                                    timeStamp);

                            contentValues.put("sendtime",
                                    time);

                            contentValues.put("cm_status", SEIMMessage.MSG_STATUS_UNREAD);

                            contentValues.put("inviteStatus", SEIMMessage.MSG_INVITE_MSG_STATUS_UNHANDLER);

                            // Matches on owner, encrypted jid and add-friend category, so every
                            // such row from that sender is marked unread and unhandled again with
                            // the new verify text and time. A repeated request raises no
                            // notification.
                            mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI,
                                    contentValues, "cm_owner"
                                            + " = '" + loginUserName() + "' AND "
                                            + "cm_jid"
                                            + " = '" + userJid(from) + "' AND "
                                            + "cm_category"
                                            + " = '"
                                            + SEIMMessage.MSG_CATEGORY_ADD_FRIEND + "' ", null);

                            // Reset so that the observer event for this update reports zero new
                            // messages.
                            newMesgCount = defaultValue;

                        }
                    }
                }
            }
        };

        if (seIMService.getXmppConnection() != null) {
            seIMService.getXmppConnection().addPacketListener(
                    mSubscribeListener, filter);
        }
    }

    /**
     * 注册消息回执监听
     */
    private void registerReceiptReceivedListener() {
        // Does nothing without a connection. When the config asks for it, enableAutoReceipts makes
        // Smack answer incoming receipt requests automatically. The listener added below only logs
        // receipts and changes no row.
        if (seIMService.getXmppConnection() != null) {

            if (SEIMSdk.getConfigInstance().isAutoDeliveryResponseOn()) {
                DeliveryReceiptManager.getInstanceFor(
                        seIMService.getXmppConnection()).enableAutoReceipts();
            }

            DeliveryReceiptManager.getInstanceFor(
                    seIMService.getXmppConnection())
                    .addReceiptReceivedListener(
                            new ReceiptReceivedListener() {

                                @Override
                                public void onReceiptReceived(String fromJid,
                                                              String toJid, String receiptId) {

                                    Log4j.debug("~~~~ DeliveryReceiptManager onReceiptReceived fromJid=" + fromJid + ",  toJid=" + toJid + ",  receiptId=" + receiptId);
                                }
                            });

        }
    }

    /**
     * 注册群聊监听器
     */
    public void registerMucUserListener(SEIMMucUserListener listener) {
        // Plain assignment: the latest listener wins, and null stops group routing.
        mucUserListener = listener;
    }

    /**
     * 聊天消息处理
     *
     * @param message
     * @param category
     */
    private void chatMessageHandle(org.jivesoftware.smack.packet.Message message, int category) {

        // The two-argument form stores a message without any file columns.
        chatMessageHandle(message, category, null);
    }

    /**
     * 聊天消息处理
     *
     * @param message
     * @param category
     * @param info
     */
    private void chatMessageHandle(org.jivesoftware.smack.packet.Message message, int category,
                                   SEIMFileTransferInfo info) {

        // remoteTime prefers the delay timestamp, which also marks the message as offline and
        // later selects the merged ring. Without it the custom extra timestamp is used, and if
        // both are empty the stored sendtime is empty.
        String remoteTime = "";
        boolean isOfflineMessage = false;

        remoteTime = XmppMessageUtil.parseXDelayTimestamp(message);

        if (!TextUtils.isEmpty(remoteTime)) {
            isOfflineMessage = true;
        }

        if (TextUtils.isEmpty(remoteTime)) {
            remoteTime = XmppMessageUtil.parseExtraTimestamp(message);
        }

        // The value from getFirstFromJid serves as both cm_jid and cm_user_jid for received rows.
        // It is also compared against the current chat jid below.
        String fromJID = SEIMSdkHelper.getFirstFromJid(message.getFrom());

        boolean cahtActivity = false;

        String chatActivityClassName = SEIMSdk.getInstance().getProperty(
                "key_chat_activity_classname");

        if (SEIMSdkHelper.isTopActivity(
                seIMService, chatActivityClassName)) {
            cahtActivity = true;
        }

        int cmType = SEIMMessage.MSG_TYPE_TEXT;

        ContentValues value = new ContentValues();

        // Location, link and command extensions are checked in that order, and each overwrites
        // cmType and param_1 to param_4. A message carrying several is typed by the last one
        // found, and param_5 keeps the latitude if a location came first.
        try {

            LocationMessageExtension packetExtension = (LocationMessageExtension) message
                    .getExtension("location",
                            "http://www.solveren.com/message-extension-location");

            if (packetExtension != null) {
                cmType = SEIMMessage.MSG_TYPE_LOCATION;

                value.put("param_1",
                        packetExtension.getCity());

                value.put("param_2",
                        packetExtension.getStreet());

                value.put("param_3",
                        packetExtension.getBuilding());

                value.put("param_4",
                        Double.valueOf(packetExtension.getLongitude()));

                value.put("param_5",
                        Double.valueOf(packetExtension.getLatitude()));
            }

        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

        try {

            LinkMessageExtension packetExtension = (LinkMessageExtension) message
                    .getExtension("link",
                            "http://www.solveren.com/message-extension-link");

            if (packetExtension != null) {

                cmType = SEIMMessage.MSG_TYPE_LINK;

                value.put("param_1",
                        packetExtension.getImageUrl());

                value.put("param_2",
                        packetExtension.getTitle());

                value.put("param_3",
                        packetExtension.getDescription());

                value.put("param_4",
                        packetExtension.getUrl());
            }

        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

        try {

            CommandMessageExtension packetExtension = (CommandMessageExtension) message
                    .getExtension("command",
                            "http://www.solveren.com/message-extension-command");

            if (packetExtension != null) {
                cmType = SEIMMessage.MSG_TYPE_COMMAND;

                value.put("param_1",
                        packetExtension.getTitle());

                value.put("param_2",
                        packetExtension.getDescription());

                value.put("param_3",
                        packetExtension.getRef());

                value.put("param_4",
                        packetExtension.getOperation());
            }

        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

        value.put("cm_category", category);

        value.put("cm_type", cmType);

        // 0:receive message;1:send message
        value.put("cm_direction", SEIMMessage.MSG_DIRECTION_RECEIVE);

        value.put("cm_jid",
                AESUtil.encryptPassword(fromJID));

        value.put("cm_user_jid",
                AESUtil.encryptPassword(fromJID));

        // Body and subject are encrypted for storage. The notification below uses the plain body.
        value.put("cm_body",
                AESUtil.encryptPassword(message.getBody()));

        value.put("cm_subject",
                AESUtil.encryptPassword(message.getSubject()));

        value.put("cm_owner", loginUserName());

        value.put("cm_packetid",
                message.getPacketID());

        String userName = "";
        String friendNickName = "";

        try {
            UserInfoExt userInfoExtExtension = (UserInfoExt) message
                    .getExtension("userinfo",
                            "http://wwww.solveren.com/user-info");

            if (userInfoExtExtension != null) {
                userName = userInfoExtExtension.getName();

                friendNickName = userInfoExtExtension.getNickName();
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        value.put("extra",
                AESUtil.encryptPassword(userName));

        value.put("friendNickName",
                AESUtil.encryptPassword(friendNickName));

        // 0:read; 1:unread
        int memberStatus = SEIMMessage.MSG_STATUS_UNREAD;

        // Read only when the chat activity is on top and either no current chat jid is set or it
        // equals the sender. Example: chat screen open on "a@h", message from "b@h", stored
        // unread; same screen with no current jid, stored read; chat screen not on top, always
        // unread.
        if (cahtActivity) {
            memberStatus = SEIMMessage.MSG_STATUS_READ;

            String currentChatUserJid = SEIMSdk.getInstance().getProperty(
                    "key_chat_current_userjid");

            if (!TextUtils.isEmpty(currentChatUserJid)) {
                // 如果是当前聊天用户，则聊天记录是已读
                if (!fromJID.equals(currentChatUserJid)) {
                    memberStatus = SEIMMessage.MSG_STATUS_UNREAD;
                }
            }
        }

        value.put("cm_status", memberStatus);

        // sendtime holds the remote timestamp, not the local receive time.
        value.put("sendtime", remoteTime);

        // 1:deleted; 0:undeleted
        value.put("remove", 0);

        // File columns are copied only when file info is passed; file_status takes the enum's text
        // form.
        if (info != null) {

            value.put("file_name", info.name);

            value.put("file_mimeType", info.mimeType);

            value.put("file_fileSize", info.fileSize);

            value.put("file_thumbnailSize", info.thumbnailSize);

            value.put("file_path", info.path);

            value.put("file_hash", info.hash);

            value.put("file_date", info.date);

            value.put("file_desc", info.desc);

            value.put("file_offline", info.offline);

            value.put("file_createThumbnail",
                    info.createThumbnail);

            value.put("file_key", info.key);

            value.put("file_key2", info.key2);

            value.put("file_uploadURL", info.uploadURL);

            value.put("file_downloadURLL", info.downloadURL);

            value.put("file_status", info.status.toString());

            value.put("file_errorInfo", info.errorInfo);
        }

        // Insert, id decoding and notification share one try. A failed insert or an undecodable id
        // skips the notification and is only logged.
        try {

            Uri uri = mContentResolver.insert(SEIMFriendsMessageConfig.CONTENT_URI,
                    value);

            long id = ContentUris.parseId(uri);

            String resString = String.valueOf(id);

            newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

            Log4j.debug("~~~~~~  after insert newMesgCount=" + newMesgCount);

            long lastMsgIndex = Long.parseLong(resString.substring(5));

            Log4j.debug("~~~~~~  lastMsgIndex=" + (lastMsgIndex - ProviderConfig.MAX_MESG_INDEX));

            // The notification title prefers the nick and falls back to the user name from the
            // user-info extension.
            if (TextUtils.isEmpty(friendNickName)) {
                friendNickName = userName;
            }

            // Location, link and command messages are announced with a bracketed placeholder
            // instead of their body.
            String notifyContent = message.getBody();

            if (cmType == SEIMMessage.MSG_TYPE_LOCATION) {
                notifyContent = "[位置]";
            } else if (cmType == SEIMMessage.MSG_TYPE_LINK) {
                notifyContent = "[链接]";
            } else if (cmType == SEIMMessage.MSG_TYPE_COMMAND) {
                notifyContent = "[指令]";
            }

            // isOfflineMessage becomes delayMessage, which makes a burst of offline messages share
            // one merged ring.
            newMessageNotify(fromJID, friendNickName, notifyContent, category,
                    lastMsgIndex - ProviderConfig.MAX_MESG_INDEX, cahtActivity, isOfflineMessage);
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

    }

    /**
     * 音影消息处理
     *
     * @param message
     */
    private void avMessageHandle(org.jivesoftware.smack.packet.Message message) {

        // AV signalling is forwarded as the bare sender jid plus the raw body. Without a listener
        // it is lost, because nothing is stored.
        if (imMessageListener != null) {
            SEAVMessage avMessage = new SEAVMessage();

            avMessage.userJid = SEIMSdkHelper.getFirstFromJid(message.getFrom());

            avMessage.data = message.getBody();

            SEIMMessageListener.MessageResponse messageResponse = new SEIMMessageListener.MessageResponse(
                    SEIMMessageListener.TYPE_CHAT_FRIENDS, SEIMMessageListener.TYPE_MESSAGE_AV, avMessage);

            imMessageListener.messageNotify(messageResponse);
        }
    }

    /**
     * 处理文件传输任务
     *
     * @param message
     * @param info
     */
    private void fileTransferMessageHandle(org.jivesoftware.smack.packet.Message message,
                                           SEIMFileTransferInfo info) {

        // Both sides of a transfer share the friends-message table. The local row is normally
        // found through messageIdForReceive, but accept, offline and error use messageId instead.
        // Example: an incoming ask with an empty messageIdForReceive inserts a new row, while a
        // later status naming an existing id only updates it.
        if (info == null) {
            return;
        }

        try {

            String remoteTime = XmppMessageUtil.parseXDelayTimestamp(message);

            if (TextUtils.isEmpty(remoteTime)) {
                remoteTime = XmppMessageUtil.parseExtraTimestamp(message);
            }

            Log4j.debug("~~~~~~ fileTransferMessageHandle remoteTime="
                    + remoteTime);

            boolean cahtActivity = false;

            String chatActivityClassName = SEIMSdk.getInstance().getProperty(
                    "key_chat_activity_classname");

            if (SEIMSdkHelper.isTopActivity(
                    seIMService, chatActivityClassName)) {
                cahtActivity = true;
            }

            String fromJID = SEIMSdkHelper.getFirstFromJid(message.getFrom());

            ContentValues value = new ContentValues();

            String localMessageId = info.messageIdForReceive;

            if (SEIMFileTransferInfo.Status.accept == info.status
                    || SEIMFileTransferInfo.Status.offline == info.status
                    || SEIMFileTransferInfo.Status.error == info.status) {
                localMessageId = info.messageId;
            }

            // 表示第一次接收
            if (TextUtils.isEmpty(localMessageId)) {
                // An empty id means no local row yet, so the transfer is stored as a new received
                // chat row and announced.
                Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId is empty ~~~~~~~~");

                value.put("cm_category", SEIMMessage.MSG_CATEGORY_CHAT_MSG);

                // convertToCmType picks the stored type. That type also decides the delivery
                // status, which params are filled, and the placeholder text of the notification.
                int cmType = MimeTypeUtil.convertToCmType(info.mimeType);

                value.put("cm_type", cmType);

                // 0:receive message;1:send message
                value.put("cm_direction", SEIMMessage.MSG_DIRECTION_RECEIVE);

                value.put("cm_jid",
                        AESUtil.encryptPassword(fromJID));

                value.put("cm_user_jid",
                        AESUtil.encryptPassword(fromJID));

                value.put("cm_body",
                        AESUtil.encryptPassword(message.getBody()));

                value.put("cm_subject",
                        AESUtil.encryptPassword(message.getSubject()));

                value.put("cm_owner", loginUserName());

                value.put("cm_packetid",
                        message.getPacketID());

                // 0:read; 1:unread
                int memberStatus = SEIMMessage.MSG_STATUS_UNREAD;

                if (cahtActivity) {
                    memberStatus = SEIMMessage.MSG_STATUS_READ;

                    String currentChatUserJid = SEIMSdk.getInstance()
                            .getProperty("key_chat_current_userjid");

                    if (!TextUtils.isEmpty(currentChatUserJid)) {
                        // 如果是当前聊天用户，则聊天记录是已读
                        if (!fromJID.equals(currentChatUserJid)) {
                            memberStatus = SEIMMessage.MSG_STATUS_UNREAD;
                        }
                    }
                }

                value.put("cm_status", memberStatus);

                value.put("sendtime", remoteTime);

                // Voice rows start with delivery status unread; every other type starts as read.
                if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_UNREAD);
                } else {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_READ);
                }

                value.put("extra", AESUtil.encryptPassword(info.extra));

                value.put("friendNickName", AESUtil.encryptPassword(info.friendNickName));

                value.put("file_name", info.name);

                value.put("file_mimeType",
                        info.mimeType);

                value.put("file_fileSize", info.fileSize);

                value.put("file_thumbnailSize",
                        info.thumbnailSize);

                value.put("file_path", info.path);

                value.put("file_hash", info.hash);

                value.put("file_date", info.date);

                value.put("file_desc", info.desc);

                value.put("file_offline", info.offline);

                value.put("file_createThumbnail", info.createThumbnail);

                value.put("file_key", info.key);

                value.put("file_key2", info.key2);

                value.put("file_uploadURL", info.uploadURL);

                value.put("file_downloadURLL", info.downloadURL);

                value.put("file_status", info.status.toString());

                value.put("file_errorInfo", info.errorInfo);

                // Images keep their width and height in param_1 and param_2, and voice keeps its
                // length in param_1. Other types leave the params unset.
                if (cmType == SEIMMessage.MSG_TYPE_IMAGE) {

                    value.put("param_1", info.imgWidth);

                    value.put("param_2", info.imgHeight);
                }

                if (cmType == SEIMMessage.MSG_TYPE_VOICE) {

                    value.put("param_1", info.voiceLength);
                }

                try {

                    Uri uri = mContentResolver.insert(SEIMFriendsMessageConfig.CONTENT_URI,
                            value);

                    long id = ContentUris.parseId(uri);

                    String resString = String.valueOf(id);

                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

                    Log4j.debug("~~~~~~  after insert newMesgCount="
                            + newMesgCount);

                    long lastMsgIndex = Long.parseLong(resString.substring(5));

                    Log4j.debug("~~~~~~  lastMsgIndex="
                            + (lastMsgIndex - ProviderConfig.MAX_MESG_INDEX));

                    // The new row id is written back into messageIdForReceive. The listener event
                    // at the end therefore carries it, and a later message quoting it updates this
                    // row instead of inserting.
                    info.messageIdForReceive = String
                            .valueOf(lastMsgIndex - ProviderConfig.MAX_MESG_INDEX);

                    // The title prefers the nick and falls back to the user name; the content is a
                    // bracketed file-type placeholder.
                    String userName = info.friendNickName;

                    if (TextUtils.isEmpty(userName)) {
                        userName = info.extra;
                    }

                    String fileType = "[文件]";

                    if (cmType == SEIMMessage.MSG_TYPE_IMAGE) {
                        fileType = "[图片]";
                    } else if (cmType == SEIMMessage.MSG_TYPE_FILE) {
                        fileType = "[文件]";
                    } else if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                        fileType = "[语音]";
                    }

                    newMessageNotify(fromJID, userName, fileType,
                            8,
                            lastMsgIndex - ProviderConfig.MAX_MESG_INDEX, cahtActivity);
                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }

            } else {
                Log4j
                        .debug("~~~~~~ fileTransferMessageHandle localMessageId="
                                + localMessageId);

                // An id not found for this owner is only logged. The listener is still notified at
                // the end.
                if (queryMessageByMessageId(localMessageId)) {
                    Log4j
                            .debug("~~~~~~ fileTransferMessageHandle localMessageId areadly in message table ~~~~~~~");

                    // Columns change by status. accept and download refresh keys, URLs and error
                    // text along with the status; reject, offline, complete and error change the
                    // status alone; any other status leaves the values empty.
                    if (SEIMFileTransferInfo.Status.accept == info.status) {

                        value.put("file_status", info.status.toString());

                        value.put("file_key", info.key);

                        value.put("file_key2", info.key2);

                        value.put("file_uploadURL", info.uploadURL);

                        value.put("file_downloadURLL", info.downloadURL);

                        value.put("file_errorInfo", info.errorInfo);

                    } else if (SEIMFileTransferInfo.Status.reject == info.status) {

                        value.put("file_status", info.status.toString());

                    } else if (SEIMFileTransferInfo.Status.download == info.status) {

                        value.put("file_key", info.key);

                        value.put("file_key2", info.key2);

                        value.put("file_uploadURL", info.uploadURL);

                        value.put("file_downloadURLL", info.downloadURL);

                        value.put("file_status", info.status.toString());

                        value.put("file_errorInfo", info.errorInfo);

                    } else if (SEIMFileTransferInfo.Status.offline == info.status) {

                        value.put("file_status", info.status.toString());

                    } else if (SEIMFileTransferInfo.Status.complete == info.status) {

                        value.put("file_status", info.status.toString());

                    } else if (SEIMFileTransferInfo.Status.error == info.status) {

                        value.put("file_status", info.status.toString());

                    }

                    // Updates by bound row id, then resets the count so that the observer event
                    // reports zero.
                    mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI,
                            value, "_id" + "=?",
                            new String[]{localMessageId});

                    newMesgCount = defaultValue;

                } else {
                    Log4j
                            .debug("~~~~~~ fileTransferMessageHandle localMessageId="
                                    + localMessageId
                                    + ", not find in message table ~~~~~");

                }
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);

            Log4j
                    .debug("~~~~ fileTransferMessageHandle fail error.info="
                            + e.getLocalizedMessage());
        }

        // The listener receives the info on every path, including failures and unknown ids. On the
        // insert path it carries the new messageIdForReceive.
        if (imMessageListener != null) {
            SEIMMessageListener.MessageResponse messageResponse = new SEIMMessageListener.MessageResponse(
                    SEIMMessageListener.TYPE_CHAT_FRIENDS, SEIMMessageListener.TYPE_MESSAGE_FILETRANSFER, info);

            imMessageListener.messageNotify(messageResponse);
        }
    }

    /**
     * 消息来了通知
     *
     * @param content
     */
    private void newMessageNotify(String userJid, String content, int category,
                                  long msgId, boolean cahtActivity) {
        // Short form with an empty title.
        newMessageNotify(userJid, "", content, category, msgId, cahtActivity);
    }

    /**
     * 消息来了通知
     *
     * @param title
     * @param content
     */
    private void newMessageNotify(String userJid, String title, String content,
                                  int category, long msgId, boolean cahtActivity) {
        // Treats the message as live, so it rings at once instead of merging.
        newMessageNotify(userJid, title, content, category, msgId,
                cahtActivity, false);
    }

    /**
     * 消息来了通知
     *
     * @param title
     * @param content
     */
    private void newMessageNotify(final String userJid, final String title,
                                  final String content, final int category,
                                  final long messageId, final boolean cahtActivity,
                                  final boolean delayMessage) {
        // Returns before any feedback when notifications are off or the category is in the
        // configured filter. Filtered messages are still stored, because storing happens before
        // this call.
        boolean messageNotifyNo = SEIMSdk.getConfigInstance()
                .isMessageNotifyOn();

        Log4j.debug("~~~~ messageNotifyNo=" + messageNotifyNo);

        if (!messageNotifyNo) {
            return;
        }

        int filterMessageCategory = SEIMSdk.getConfigInstance()
                .getFilterMessageCategory();

        if (SEIMMessage.containCategory(filterMessageCategory, category)) {
            Log4j.debug("~~~~ Message are filtered out! content=" + content);
            return;
        }

        // Feedback runs on messageManagerHandler's thread, so ringing, vibration and notification
        // never run on the packet or worker thread that stored the message.
        messageManagerHandler.post(new Runnable() {

            @Override
            public void run() {
                boolean isAttachSystemRing = SEIMSdk.getConfigInstance()
                        .isAttachSystemRing();

                boolean isRingerSilent = false;

                // System-stream volume is checked only when the config ties the ring to the system
                // setting. A volume of 0 then silences the ring but not the vibration or the
                // notification.
                if (isAttachSystemRing && mAudioManager != null) {
                    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);

                    isRingerSilent = volume == 0;
                }

                if (!isRingerSilent) {

                    // isSlientNotify true suppresses the ring; false leads to a ring chosen by
                    // delayMessage.
                    boolean ringPlay = SEIMSdk.getConfigInstance()
                            .isSlientNotify();

                    Log4j.debug("~~~~ ringPlay=" + !ringPlay + ", delayMessage=" + delayMessage);

                    if (!ringPlay) {
                        // Offline messages go through prePlayRing so that a burst plays one sound.
                        // A live message cancels any pending merged ring, clears its timestamp and
                        // plays at once.
                        if (delayMessage) {
                            prePlayRing();
                        } else {
                            playRingHandler.removeCallbacks(callBackOperation);

                            lastPlayRingCallback = 0;

                            playRing();
                        }
                    }
                }

                boolean vibraNotify = SEIMSdk.getConfigInstance()
                        .isVibraNotify();

                Log4j.debug("~~~~ vibraNotify=" + vibraNotify);

                // The vibration lasts 400 ms and does not depend on the ring or volume checks.
                if (vibraNotify && mVibrator != null) {
                    // 设置手机振动
                    mVibrator.vibrate(400);
                }

                // No status-bar notification is posted while the chat activity is on top. The
                // title is replaced by the roster remark name when the cached user info has one;
                // otherwise the passed title, possibly empty, is used.
                if (!cahtActivity) {
                    String uName = title;

                    SEIMUserInfo userInfo = RosterUserInfoMemoryCache.getInstance().get(userJid);

                    if (null != userInfo) {

                        Log4j.debug("~~~~~~ " + userJid
                                + "--用户信息 userName=" + userInfo.userName
                                + ",  remarkName=" + userInfo.remarkName
                                + "  entryTypeName=" + userInfo.entryTypeName
                                + ",  userInfo=" + userInfo);

                        if (!TextUtils.isEmpty(userInfo.remarkName)) {
                            uName = userInfo.remarkName;
                        }
                    }

                    SEIMNotifyManager.getInstance(seIMService)
                            .notifyClient(userJid, uName, content, category,
                                    messageId);
                }

            }
        });
    }

    /**
     * Handler for the merged ring, bound to the constructing thread's looper like the other
     * handlers.
     */
    private Handler playRingHandler = new Handler();

    /**
     * prePlayRing posts this instance and removeCallbacks cancels it by identity, so the same
     * object must be used for both.
     */
    private Runnable callBackOperation = new Runnable() {
        public void run() {
            Log4j.debug("~~~ callBack headler callBackOperation ~~");

            playRing();
        }
    };

    // 播放声音
    private void playRing() {
        // A resource id of 0 or less disables the sound. A played ring resets
        // lastPlayRingCallback, so the next prePlayRing opens a new delayed window.
        int ringId = SEIMSdk.getConfigInstance().getNotifyRingResid();

        if (ringId > 0) {
            SEIMNotifyManager.playRing(seIMService, ringId);

            lastPlayRingCallback = 0;
        }
    }

    /**
     * Plays a raw resource of this package as a Ringtone through an android.resource URI. Any
     * exception is printed and ignored.
     */
    public void ringtone(int ringId) {
        try {
            Uri uri = Uri.parse("android.resource://"
                    + seIMService.getPackageName() + "/" + ringId);

            // 定义一个Ringtone（铃声）
            Ringtone r = RingtoneManager.getRingtone(seIMService.getApplicationContext(), uri);

            // 播放音频
            r.play();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Time in milliseconds of the last prePlayRing call. It is 0 after a ring has played or after
     * a live message reset it.
     */
    long lastPlayRingCallback = 0;

    // 预播放提示音，合并短时间内的多次播放
    private void prePlayRing() {
        // 1、清空，2、判断直接执行，3,延时执行

        playRingHandler.removeCallbacks(callBackOperation);

        // Trace: the first offline message at t=1000, with the field at 0, posts the ring for 1200
        // and stores 1000. A second at t=1100 is within 500 ms, so it cancels that post, reposts
        // for 1300 and stores 1100. With nothing further, the ring plays once at 1300. A call more
        // than 500 ms after a nonzero stored time plays immediately.
        long ts = System.currentTimeMillis();

        if (ts > lastPlayRingCallback + 500) {
            if (lastPlayRingCallback == 0) {
                playRingHandler.postDelayed(callBackOperation, 200);
            } else {
                callBackOperation.run();
            }
        } else {
            playRingHandler.postDelayed(callBackOperation, 200);
        }

        lastPlayRingCallback = ts;

    }

    /**
     * 发送指令
     *
     * @param userJid
     * @param command
     * @param callBack
     */
    public void sendCommandMessage(String userJid, String command, SEIMOperationCallback callBack) {

        // Sends to a single user, without a room.
        sendCommandMessage("", new String[]{userJid}, command, callBack);
    }

    /**
     * 发送指令
     *
     * @param userJid
     * @param command
     * @param callBack
     */
    public void sendCommandMessage(String[] userJid, String command, SEIMOperationCallback callBack) {

        sendCommandMessage("", userJid, command, callBack);
    }

    /**
     * 发送指令
     *
     * @param roomId
     * @param userJid
     * @param command
     * @param callBack
     */
    public void sendCommandMessage(final String roomId, final String[] userJid,
                                   final String command, SEIMOperationCallback callBack) {

        // The callback is stored before the connection check, so even the immediate null answer
        // goes through this field. The real answer arrives later as a normal message with a mucmgr
        // extension. A send failure on the worker thread is only logged.
        sendCommandMessageCallback = callBack;

        if (seIMService.getXmppConnection() == null
                || !seIMService.getXmppConnection().isAuthenticated()) {

            if (sendCommandMessageCallback != null) {
                sendCommandMessageCallback.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
            }

            return;
        }

        Thread sendCommandMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();

                    // Commands go to the configured server command handler address, not to the
                    // users they name.
                    message.setTo(SEIMSdk.getConfigInstance()
                            .getServerCommandHandlerAddress());

                    MucMgrInfoExt infoExt = new MucMgrInfoExt();

                    infoExt.setCommand(command);

                    // Each jid that lacks "@" plus the configured host has it appended: with host
                    // h, "alice" becomes "alice@h" and "bob@h" stays as it is. Null or empty
                    // entries become empty strings, which keeps array positions.
                    if (userJid != null && userJid.length > 0) {

                        String[] afterCheck = new String[userJid.length];

                        for (int i = 0; i < userJid.length; i++) {

                            String currentUserJid = userJid[i];

                            afterCheck[i] = "";

                            if (!TextUtils.isEmpty(currentUserJid)) {

                                afterCheck[i] = currentUserJid;

                                String currentServiceHostName = "@"
                                        + SEIMSdk.getConfigInstance()
                                        .getServerHostName();

                                if (!currentUserJid
                                        .contains(currentServiceHostName)) {
                                    afterCheck[i] = currentUserJid
                                            + currentServiceHostName;
                                }
                            }
                        }

                        infoExt.setUserJIDs(afterCheck);

                    }

                    // The room jid is included only when non-empty. The one-user and array
                    // overloads pass an empty room.
                    if (!TextUtils.isEmpty(roomId)) {
                        infoExt.setRoomJID(roomId);
                    }

                    message.addExtension(infoExt);

                    seIMService.getXmppConnection().sendPacket(message);

                    Log4j.debug("~~~~~~~ sendCommandMessage success ~~~~~~~~");

                } catch (NotConnectedException e) {
                    Log4j.printStackTrace(e);
                }
            }
        });

        sendCommandMessageThread.start();
    }

    /**
     * 发送消息
     *
     * @param message
     * @return
     */
    public boolean sendMessage(final SEIMMessage message) {

        // Returns false only for a null message. true means a send thread was started, not that
        // the message arrived; the outcome is written to cm_sent_status.
        if (message == null) {
            return false;
        }

        long messageId = -1;

        // The category defaults to chat when zero or negative. It is both stored and sent in the
        // headlineType element.
        final int category = message.cmCategory > 0 ? message.cmCategory : SEIMMessage.MSG_CATEGORY_CHAT_MSG;

        if (message.doSave) {

            // A resend reuses the existing row, so message.messageId must be a numeric row id,
            // since parseLong throws on anything else. The row returns to sending with a fresh
            // time.
            if (message.doResend) {

                // 将原来的消息重新激活

                messageId = Long.parseLong(message.messageId);

                ContentValues resendContentValues = new ContentValues();

                resendContentValues.put(
                        "cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);

                String time = DateUtil.date2Str(Calendar.getInstance());

                resendContentValues.put(
                        "sendtime", time);

                mContentResolver.update(
                        SEIMFriendsMessageConfig.CONTENT_URI, resendContentValues,
                        "_id" + "=" + messageId, null);

                newMesgCount = defaultValue;
            } else {

                // 保存到数据库中

                ContentValues value = new ContentValues();

                value.put("cm_category", category);

                value.put("cm_type", message.cmType > 0 ? message.cmType : SEIMMessage.MSG_TYPE_TEXT);

                // The stored type defaults to text for zero or negative values, but location
                // params are written only when cmType itself equals the location type.
                if (message.cmType == SEIMMessage.MSG_TYPE_LOCATION) {

                    if (!TextUtils.isEmpty(message.city)) {
                        value.put("param_1", message.city);
                    }

                    if (!TextUtils.isEmpty(message.street)) {
                        value.put("param_2", message.street);
                    }

                    if (!TextUtils.isEmpty(message.building)) {
                        value.put("param_3", message.building);
                    }

                    value.put("param_4", Double.valueOf(message.longitude));

                    value.put("param_5", Double.valueOf(message.latitude));
                }

                // 0:receive message;1:send message
                value.put("cm_direction", SEIMMessage.MSG_DIRECTION_SEND);

                // For sent rows, cm_jid is the peer and cm_user_jid the logged-in user, both
                // encrypted. Received rows use the sender for both.
                value.put("cm_jid", AESUtil.encryptPassword(message.to));

                String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");

                value.put("cm_user_jid", AESUtil.encryptPassword(loginUserName));

                value.put("cm_body", AESUtil.encryptPassword(message.cmBody));

                if (!TextUtils.isEmpty(message.extra)) {
                    value.put("extra", AESUtil.encryptPassword(message.extra));
                }

                if (!TextUtils.isEmpty(message.friendNickName)) {
                    value.put("friendNickName",
                            AESUtil.encryptPassword(message.friendNickName));
                }

                value.put("cm_owner", loginUserName());

                // 0:read; 1:unread
                value.put("cm_status", SEIMMessage.MSG_STATUS_READ);

                String time = DateUtil.date2Str(Calendar.getInstance());

                value.put("sendtime", time);

                value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);

                // With delivery receipts on, the row starts delivery-unread until
                // setMessageDeliveryStatusByMsgId changes it; otherwise it starts read.
                if (SEIMSdk.getConfigInstance().isDeliveryResponseOn()) {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_UNREAD);
                } else {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_READ);
                }

                Log4j.debug("~~~~ message sending ~~~~");

                // If the insert or the id decode fails, messageId stays -1. The send still goes
                // ahead, and the later status updates match no row.
                try {
                    Uri uri = mContentResolver.insert(SEIMFriendsMessageConfig.CONTENT_URI, value);

                    long id = ContentUris.parseId(uri);

                    String resString = String.valueOf(id);

                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

                    Log4j.debug("~~~~~~  send message newMesgCount=" + newMesgCount);

                    long lastMsgIndex = Long.parseLong(resString.substring(5));

                    messageId = lastMsgIndex - ProviderConfig.MAX_MESG_INDEX;

                    Log4j.debug("~~~~~~  send message lastMsgIndex=" + messageId);

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            }
        }

        // Without doSave, tMsg stays -1 and the worker writes nothing.
        final long tMsg = messageId;

        Thread sendMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The worker pauses 300 ms and checks authentication only after that pause.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log4j.printStackTrace(e);
                }

                if (seIMService.isAuthenticated()) {
                    sendMessage(tMsg, category, message);
                } else {

                    Log4j.debug("~~~~userJid=" + message.to
                            + " message send fail xmppConnection is unvalid~~~~");

                    // An unauthenticated send marks a saved row failed. Nothing here retries it; a
                    // later call with doResend reactivates the row.
                    if (message.doSave) {

                        ContentValues offlineContentValues = new ContentValues();

                        offlineContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_FAIL);

                        mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI, offlineContentValues,
                                "_id" + "=" + tMsg, null);

                        newMesgCount = defaultValue;
                    }
                }
            }
        });

        sendMessageThread.start();

        return true;
    }

    /**
     * Builds and sends the packet for a row the other overload prepared, then records sent or
     * failed on row tMsg when doSave is set. It runs on the caller's thread.
     */
    public void sendMessage(final long tMsg, final int category,
                            final SEIMMessage message) {

        String packetId = "";

        try {

            org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(message.to,
                    org.jivesoftware.smack.packet.Message.Type.chat);

            newMessage.setBody(message.cmBody);

            // One anonymous extension writes several elements: headlineType with the category,
            // then the location element for location messages, then the raw extentionStr. The
            // receiver reads the category and location from these elements.
            newMessage.addExtension(new PacketExtension() {

                public String getNamespace() {
                    return "http://www.solveren.com/headline-type";
                }

                public String getElementName() {
                    return "headlineType";
                }

                public CharSequence toXML() {

                    StringBuilder sb = new StringBuilder();

                    sb.append("<" + "headlineType"
                            + " xmlns='" + getNamespace() + "'><" + "type" + ">"
                            + category + "</" + "type" + "></"
                            + "headlineType" + ">");

                    if (message.cmType == SEIMMessage.MSG_TYPE_LOCATION) {

                        LocationMessageExtension locationMessageExtension = new LocationMessageExtension();

                        if (!TextUtils.isEmpty(message.city)) {
                            locationMessageExtension.setCity(message.city);
                        }

                        if (!TextUtils.isEmpty(message.street)) {
                            locationMessageExtension.setStreet(message.street);
                        }

                        if (!TextUtils.isEmpty(message.building)) {
                            locationMessageExtension.setBuilding(message.building);
                        }

                        locationMessageExtension.setLongitude(message.longitude);

                        locationMessageExtension.setLatitude(message.latitude);

                        sb.append(locationMessageExtension.toXML());
                    }

                    // extentionStr is appended verbatim inside the stanza, so it must already be
                    // well-formed XML for the stanza to parse.
                    if (!TextUtils.isEmpty(message.extentionStr)) {
                        sb.append(message.extentionStr);
                    }

                    return sb.toString();
                }
            });

            // The receipt request is added before the packet id is read, so the stored cm_packetid
            // is the id that a returning receipt refers to.
            if (SEIMSdk.getConfigInstance().isDeliveryResponseOn()) {

                DeliveryReceiptManager.addDeliveryReceiptRequest(newMessage);
            }

            // packetId is captured before sending so that the failure branch can store it too.
            packetId = newMessage.getPacketID();

            Log4j.debug("~~~~sendMessage packetId=" + packetId);

            seIMService.getXmppConnection().sendPacket(newMessage);

            // Marked sent once the connection accepted the packet, which says nothing about the
            // peer receiving it.
            if (message.doSave) {
                ContentValues offlineContentValues = new ContentValues();

                offlineContentValues.put(
                        "cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SEND);

                offlineContentValues.put("cm_packetid", packetId);

                Log4j.debug("~~~~userJid=" + message.to + "  message send success ~~~~");

                mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI,
                        offlineContentValues, "_id" + "=" + tMsg, null);

                newMesgCount = defaultValue;
            }

        } catch (Exception e) {

            // Any exception, including a missing connection, marks a saved row failed along with
            // whatever packetId was already obtained.
            if (message.doSave) {
                Log4j.debug("~~~~userJid=" + message.to
                        + "  message send fail ~~~~" + "error.info="
                        + e.getLocalizedMessage());

                ContentValues errorContentValues = new ContentValues();

                errorContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_FAIL);

                errorContentValues.put("cm_packetid", packetId);

                mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI, errorContentValues,
                        "_id" + "=" + tMsg, null);

                newMesgCount = defaultValue;
            }
        }
    }

    /**
     * 发送音影消息
     *
     * @param userJid
     * @param message
     */
    public void sendAVMessage(final String userJid, final String message) {

        // Sends on a worker thread a chat message whose AVMessage extension always has the type
        // request. The receiving chat branch forwards it to its listener unstored. Nothing is
        // saved here and no callback reports the result.
        Log4j.debug("~~~~~~~userJid=" + userJid + ",  message=" + message);

        Thread sendAVMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(userJid,
                            org.jivesoftware.smack.packet.Message.Type.chat);

                    newMessage.setBody(message);

                    newMessage.addExtension(new PacketExtension() {

                        public String getNamespace() {
                            return "http://www.solveren.com/avmessage";
                        }

                        public String getElementName() {
                            return "AVMessage";
                        }

                        public CharSequence toXML() {

                            return "<" + "AVMessage"
                                    + " xmlns='" + getNamespace() + "'><" + "type"
                                    + ">"
                                    + AVMessageExtension.Type.request
                                    + "</" + "type" + "></"
                                    + "AVMessage" + ">";
                        }
                    });

                    seIMService.getXmppConnection().sendPacket(newMessage);

                    Log4j.debug("~~~~~~~ send success ~~~~~~~~");

                } catch (NotConnectedException e) {
                    Log4j.printStackTrace(e);
                }
            }
        });

        sendAVMessageThread.start();
    }

    /**
     * 发送文件传输消息
     *
     * @param fileInfo
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo) {
        // The public one-argument form always saves or updates the row first.
        sendFileTransferMessage(fileInfo, true);
    }

    /**
     * 发送文件传输消息
     *
     * @param fileInfo
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo,
                                        final boolean updateToDB) {

        // With updateToDB false, as in the auto-accept path, no row is touched and messageId stays
        // -1.
        Log4j.debug("~~~~~~~sendAskForFileTransfer to=" + fileInfo.to
                + ",  updateToDB=" + updateToDB);

        Thread sendFileTransferMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {

                long messageId = -1;

                if (updateToDB) {

                    // The save runs before the packet is built. A new row's id is therefore
                    // already in fileInfo.messageId when fileInfo.toXML builds the extension.
                    messageId = saveFileTransferInfoToDB(fileInfo);

                    Log4j.debug("~~~~~~~ after messageId=" + messageId
                            + "~~~~~~~~");
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    Log4j.printStackTrace(e);
                }

                String packetId = "";

                try {

                    org.jivesoftware.smack.packet.Message newMessage = new org.jivesoftware.smack.packet.Message(fileInfo.to,
                            org.jivesoftware.smack.packet.Message.Type.chat);

                    // The body is fixed text; the transfer data travels in the file extension
                    // produced by fileInfo.toXML.
                    newMessage.setBody("file transfer default content");

                    newMessage.addExtension(new PacketExtension() {
                        @Override
                        public CharSequence toXML() {
                            return fileInfo.toXML();
                        }

                        @Override
                        public String getNamespace() {
                            return "http://wwww.solveren.com/file-transfer";
                        }

                        @Override
                        public String getElementName() {
                            return "file";
                        }
                    });

                    if (SEIMSdk.getConfigInstance().isDeliveryResponseOn()) {

                        DeliveryReceiptManager.addDeliveryReceiptRequest(newMessage);
                    }

                    packetId = newMessage.getPacketID();

                    seIMService.getXmppConnection().sendPacket(newMessage);

                    Log4j.debug("~~~~~~~ send success ~~~~~~~~");

                    // The row is marked sent with its packet id only after sendPacket returns.
                    if (updateToDB) {

                        ContentValues errorContentValues = new ContentValues();

                        errorContentValues.put(
                                "cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SEND);

                        errorContentValues.put("cm_packetid", packetId);

                        mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI,
                                errorContentValues, "_id" + "="
                                        + messageId, null);

                        newMesgCount = defaultValue;
                    }

                } catch (NotConnectedException e) {
                    // Only NotConnectedException is handled here. Any other runtime exception ends
                    // the worker thread without a status update.
                    Log4j.printStackTrace(e);

                    if (updateToDB) {

                        Log4j.debug("~~~~userJid=" + fileInfo.to
                                + "  filetransfer message send fail ~~~~"
                                + "error.info=" + e.getLocalizedMessage());

                        ContentValues errorContentValues = new ContentValues();

                        errorContentValues.put(
                                "cm_sent_status", SEIMMessage.MSG_SEND_STATUS_FAIL);

                        errorContentValues.put("cm_packetid", packetId);

                        mContentResolver.update(SEIMFriendsMessageConfig.CONTENT_URI,
                                errorContentValues, "_id" + "="
                                        + messageId, null);

                        newMesgCount = defaultValue;
                    }
                }
            }
        });

        sendFileTransferMessageThread.start();
    }

    /**
     * 保存文件传输信息到数据库中
     *
     * @param fileInfo
     */
    private long saveFileTransferInfoToDB(final SEIMFileTransferInfo fileInfo) {

        // Returns the row id to update after sending, or -1 in three cases: fileInfo is null, the
        // given id is not in the table, or the insert fails. For accept the row is the receiver's
        // own, held in messageIdForReceive; every other status uses messageId.
        long messageId = -1;

        if (fileInfo != null) {

            String localMessageId = fileInfo.messageId;

            if (SEIMFileTransferInfo.Status.accept == fileInfo.status) {
                localMessageId = fileInfo.messageIdForReceive;
            }

            if (!TextUtils.isEmpty(localMessageId)) {
                Log4j
                        .debug("~~~~ messageId is not empty msgId="
                                + localMessageId);

                if (queryMessageByMessageId(localMessageId)) {
                    Log4j.debug("~~~~ 原来已经存在该消息 messageId="
                            + localMessageId);

                    messageId = Long.parseLong(localMessageId);

                    // An existing row changes only for download, which returns it to sending with
                    // current sizes, or for ask with doResend. Other statuses return the id
                    // without writing.
                    if (SEIMFileTransferInfo.Status.download == fileInfo.status) {

                        // 更新为发送中
                        ContentValues value = new ContentValues();

                        value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);

                        value.put("file_fileSize",
                                fileInfo.fileSize);

                        value.put("file_thumbnailSize",
                                fileInfo.thumbnailSize);

                        value.put("file_status",
                                fileInfo.status.toString());

                        Log4j.debug("~~~~ test before index=" + localMessageId);

                        int index = mContentResolver
                                .update(SEIMFriendsMessageConfig.CONTENT_URI,
                                        value, "_id" + "=?",
                                        new String[]{localMessageId});

                        Log4j.debug("~~~~ test before index=" + index);

                        newMesgCount = defaultValue;

                    } else if (SEIMFileTransferInfo.Status.ask == fileInfo.status) {

                        // 重发文件时更新为发送中
                        if (fileInfo.doResend) {
                            ContentValues value = new ContentValues();

                            value.put(
                                    "cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);

                            mContentResolver
                                    .update(SEIMFriendsMessageConfig.CONTENT_URI,
                                            value, "_id" + "=?",
                                            new String[]{localMessageId});

                            newMesgCount = defaultValue;
                        }
                    }

                } else {
                    Log4j.debug("~~~~ 本地数据库中不存在id为" + localMessageId
                            + "的消息~~~~");
                }

            } else {

                Log4j.debug("~~~~ 原来不存在该消息 messageId=" + localMessageId);

                // The category defaults to chat when zero or negative, as in sendMessage.
                int category = fileInfo.cmCategory > 0 ? fileInfo.cmCategory
                        : SEIMMessage.MSG_CATEGORY_CHAT_MSG;

                String mimeType = fileInfo.mimeType;

                int cmType = MimeTypeUtil.convertToCmType(mimeType);

                ContentValues value = new ContentValues();

                value.put("cm_category", category);

                value.put("cm_type", cmType);

                // 0:receive message;1:send message
                value.put("cm_direction", SEIMMessage.MSG_DIRECTION_SEND);

                value.put("cm_jid",
                        AESUtil.encryptPassword(fileInfo.to));

                String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");

                value.put("cm_user_jid", AESUtil.encryptPassword(loginUserName));

                // Sent file rows have an empty body. file_date is set to the local save time, not
                // fileInfo.date.
                value.put("cm_body", "");

                if (!TextUtils.isEmpty(fileInfo.extra)) {
                    value.put("extra", AESUtil.encryptPassword(fileInfo.extra));
                }

                if (!TextUtils.isEmpty(fileInfo.friendNickName)) {
                    value.put("friendNickName", AESUtil.encryptPassword(fileInfo.friendNickName));
                }

                value.put("cm_owner", loginUserName());

                // 0:read; 1:unread
                value.put("cm_status", SEIMMessage.MSG_STATUS_READ);

                String time = DateUtil.date2Str(Calendar.getInstance());

                value.put("sendtime", time);

                value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);

                if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_UNREAD);
                } else {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_READ);
                }

                value.put("file_name", fileInfo.name);

                value.put("file_mimeType", fileInfo.mimeType);

                value.put("file_fileSize", fileInfo.fileSize);

                value.put("file_thumbnailSize", fileInfo.thumbnailSize);

                value.put("file_path", fileInfo.path);

                value.put("file_fileLocalPath", fileInfo.fileLocalPath);

                value.put("file_thumbnail_fileLocalPath", fileInfo.thumbnailFileLocalPath);

                value.put("file_desc", fileInfo.desc);

                value.put("file_date", time);

                value.put("file_offline", fileInfo.offline);

                value.put("file_createThumbnail", fileInfo.createThumbnail);

                value.put("file_status", fileInfo.status.toString());

                // Keys and URLs are written only when present; an empty value leaves the column at
                // its default.
                if (!TextUtils.isEmpty(fileInfo.key)) {
                    value.put("file_key", fileInfo.key);
                }

                if (!TextUtils.isEmpty(fileInfo.key2)) {
                    value.put("file_key2", fileInfo.key2);
                }

                if (!TextUtils.isEmpty(fileInfo.uploadURL)) {
                    value.put("file_uploadURL", fileInfo.uploadURL);
                }

                if (!TextUtils.isEmpty(fileInfo.downloadURL)) {
                    value.put("file_downloadURLL", fileInfo.downloadURL);
                }

                if (cmType == SEIMMessage.MSG_TYPE_IMAGE) {

                    value.put("param_1", fileInfo.imgWidth);

                    value.put("param_2", fileInfo.imgHeight);
                } else if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                    value.put("param_1", fileInfo.voiceLength);
                }

                try {
                    Uri uri = mContentResolver.insert(SEIMFriendsMessageConfig.CONTENT_URI, value);

                    long id = ContentUris.parseId(uri);

                    String resString = String.valueOf(id);

                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

                    Log4j.debug("~~~~~~  save fileTransfer message newMesgCount=" + newMesgCount);

                    long lastMsgIndex = Long.parseLong(resString.substring(5));

                    messageId = lastMsgIndex - ProviderConfig.MAX_MESG_INDEX;

                    // Writing the id back lets the packet and later updates refer to this row.
                    fileInfo.messageId = String.valueOf(messageId);

                    Log4j.debug("~~~~~~  save fileTransfer message lastMsgIndex=" + messageId);

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            }
        }

        return messageId;
    }

    /**
     * 发送数据包
     *
     * @param message
     */
    public void sendPacket(final CustomMessage message) {

        // Fire-and-forget send of a custom packet on a new thread; only NotConnectedException is
        // logged.
        Thread sendPacketThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    seIMService.getXmppConnection().sendPacket(message);

                } catch (NotConnectedException e) {
                    Log4j.printStackTrace(e);
                }
            }
        });

        sendPacketThread.start();
    }

    /**
     * 主动帮SDK用户发送添加好友的请求
     *
     * @param userJid
     */
    public void sendSubscribe(final String userJid, final String verifyContent,
                              final String timestamp,
                              final SEIMOperationCallback callback) {

        sendSubscribeCallback = callback;

        Thread sendSubscribeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The Message is obtained before the try so that the result is posted on both
                // paths.
                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_SEND_SUBSCRIBE;

                try {
                    Presence subscribeP = new Presence(Presence.Type.subscribe);

                    subscribeP.setTo(userJid);

                    // The extra extension is attached only when verifyContent is non-empty, and
                    // then it carries the timestamp too. The receiver stores them as invite_extra
                    // and invite_timestamp. The callback receives true or false on the handler's
                    // thread.
                    if (!TextUtils.isEmpty(verifyContent)) {
                        subscribeP.addExtension(new PacketExtension() {
                            @Override
                            public CharSequence toXML() {

                                PresenceExtension presenceExtension = new PresenceExtension();

                                presenceExtension
                                        .setActionType(PresenceExtension.ACTION_TYPE_SUBSCRIBE);

                                presenceExtension.setVerifyContent(verifyContent);

                                presenceExtension.setTimestamp(timestamp);

                                return presenceExtension.toXML();
                            }

                            @Override
                            public String getNamespace() {
                                return "http://www.solveren.com/presence-extra";
                            }

                            @Override
                            public String getElementName() {
                                return "extra";
                            }
                        });
                    }

                    seIMService.getXmppConnection().sendPacket(subscribeP);

                    msg.obj = true;

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;

                }

                messageManagerHandler.sendMessage(msg);
            }
        });

        sendSubscribeThread.start();
    }

    /**
     * 主动帮SDK用户回发接受好友请求
     *
     * @param userJid
     */
    public void sendSubscribed(final String userJid,
                               final SEIMOperationCallback callback) {

        // Accepts a request with a plain subscribed presence; the callback receives true or false
        // on the handler's thread.
        sendSubscribedCallback = callback;

        Thread sendSubscribedThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_SEND_SUBSCRIBED;

                try {
                    Presence presence = new Presence(Presence.Type.subscribed);

                    presence.setTo(userJid);

                    seIMService.getXmppConnection().sendPacket(presence);

                    msg.obj = true;

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                }

                messageManagerHandler.sendMessage(msg);
            }
        });

        sendSubscribedThread.start();
    }

    /**
     * 主动帮SDK用户回发拒绝好友请求
     *
     * @param userJid
     */
    public void sendUnSubscribed(final String userJid, final String reason,
                                 final String timestamp,
                                 final SEIMOperationCallback callback) {

        sendUnSubscribedCallback = callback;

        Thread sendUnSubscribedThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_SEND_UNSUBSCRIBED;

                try {
                    Presence presence = new Presence(Presence.Type.unsubscribed);

                    presence.setTo(userJid);

                    // The reason and timestamp are attached only when reason is non-empty. The
                    // receiver stores the reason as invite_extra on its rejection row.
                    if (!TextUtils.isEmpty(reason)) {
                        presence.addExtension(new PacketExtension() {

                            @Override
                            public CharSequence toXML() {
                                PresenceExtension presenceExtension = new PresenceExtension();

                                presenceExtension
                                        .setActionType(PresenceExtension.ACTION_TYPE_UNSUBSCRIBED);

                                presenceExtension.setReason(reason);

                                presenceExtension.setTimestamp(timestamp);

                                return presenceExtension.toXML();
                            }

                            @Override
                            public String getNamespace() {
                                return "http://www.solveren.com/presence-extra";
                            }

                            @Override
                            public String getElementName() {
                                return "extra";
                            }
                        });
                    }

                    seIMService.getXmppConnection().sendPacket(presence);

                    msg.obj = true;

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                }

                messageManagerHandler.sendMessage(msg);
            }
        });

        sendUnSubscribedThread.start();
    }

    /**
     * 保存消息到数据库
     *
     * @param message
     */
    public void saveMessageToDB(final SEIMMessage message) {

        // Runs the insert on a new thread and reports nothing. The observer event is the only sign
        // that the row arrived.
        Thread saveMessageToDBThread = new Thread(new Runnable() {
            @Override
            public void run() {

                doSaveMessageToDB(message);
            }
        });

        saveMessageToDBThread.start();
    }

    /**
     * 分页查询聊天消息，在子线程中执行，结果通过回调返回
     */
    public void queryChatMessageByLimit(final String userJid, final int index,
                                        final int loadSize, SEIMOperationCallback callback) {

        // Results arrive on the handler's thread as a list, or as null when the page is empty.
        chatMsgListCallback = callback;

        Thread queryChatMessageByLimitThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST;

                msg.obj = null;

                List<SEIMMessage> messages = doQueryChatMessageByLimit(userJid, index, loadSize);

                if (messages != null && messages.size() > 0) {

                    // 从缓存中获取好友头像
                    for (SEIMMessage message : messages) {
                        // Avatars come only from the in-memory vCard cache, keyed by cmUserJid.
                        // Senders not in the cache keep whatever avatarUrl parseCursor set.
                        if (VCardMemoryCache.getInstance().containsKey(message.cmUserJid)) {
                            SEIMVCard vCard = VCardMemoryCache.getInstance().get(message.cmUserJid);
                            message.avatarUrl = vCard.avatarUrl;
                        }
                    }

                    msg.obj = messages;
                }

                messageManagerHandler.sendMessage(msg);
            }
        });

        queryChatMessageByLimitThread.start();
    }

    /**
     * 查询聊天消息
     *
     * @param userJid
     * @param index
     * @param loadSize
     * @return
     */
    private List<SEIMMessage> doQueryChatMessageByLimit(String userJid, int index, int loadSize) {

        // Owner and jid are compared in encrypted form, as rows are written. index and loadSize
        // travel as the selection-argument array for the offset URI, and rows are ordered by
        // sendtime.
        String selection = "cm_owner" + "='"
                + loginUserName() + "' AND " + "cm_jid" + "='"
                + userJid(userJid) + "'";

        Cursor cursor = mContentResolver.query(
                SEIMFriendsMessageConfig.CONTENT_URI_OFFSET, null,
                selection,
                new String[]{index + "", loadSize + ""},
                "sendtime");

        return SEIMMessageManager.parseCursor(cursor);
    }

    /**
     * 查询消息
     *
     * @param callback
     */
    public void queryMessage(SEIMOperationCallback callback) {

        // Results arrive through the handler as a non-empty list or as null.
        queryMsgCallback = callback;

        Thread queryMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_QUERY_MESSAGE_LIST;

                msg.obj = null;

                List<SEIMMessage> messages = doQueryMsg();

                if (messages != null && messages.size() > 0) {
                    msg.obj = messages;
                }

                messageManagerHandler.sendMessage(msg);
            }
        });

        queryMsgThread.start();
    }

    /**
     * 查询消息
     *
     * @param callback
     */
    public void queryMessageByMessageId(final String messageId,
                                        SEIMOperationCallback callback) {

        // Callback form of the lookup; the private boolean overload with the same name only tests
        // existence.
        queryMsgByMsgIdCallback = callback;

        Thread queryMsgByIdThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_ID;

                // Posted as null when no row has that id.
                msg.obj = doQueryMsgById(messageId);

                messageManagerHandler.sendMessage(msg);

            }
        });

        queryMsgByIdThread.start();
    }

    /**
     * 查询消息
     *
     * @param callback
     */
    public void queryMessageByType(final int type, SEIMOperationCallback callback) {

        // Results arrive through the handler as a non-empty list or as null.
        queryMsgByTypeCallback = callback;

        Thread queryMsgByTypeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final Message msg = messageManagerHandler.obtainMessage();

                msg.what = SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE;

                msg.obj = null;

                List<SEIMMessage> messages = doQueryMsgByType(type);

                if (messages != null && messages.size() > 0) {
                    msg.obj = messages;
                }

                messageManagerHandler.sendMessage(msg);

            }
        });

        queryMsgByTypeThread.start();
    }

    /**
     * 查询消息
     *
     * @return
     */
    private List<SEIMMessage> doQueryMsg() {

        // Every row of the logged-in owner, in the order the condition URI gives.
        String selection = "cm_owner" + "='" + loginUserName() + "'";

        Cursor cursor = mContentResolver.query(SEIMFriendsMessageConfig.CONTENT_URI_CONDITION,
                null, selection, null, null);

        return SEIMMessageManager.parseCursor(cursor);
    }

    /**
     * 查询消息
     *
     * @return
     */
    private SEIMMessage doQueryMsgById(String messageId) {

        // messageId is placed unquoted into the selection and is expected to be a numeric row id.
        String selection = "_id" + "=" + messageId;

        Cursor cursor = mContentResolver.query(SEIMFriendsMessageConfig.CONTENT_URI_CONDITION,
                null, selection, null, null);

        List<SEIMMessage> messages = SEIMMessageManager.parseCursor(cursor);

        SEIMMessage message = null;

        if (messages.size() > 0) {
            message = messages.get(0);
        }

        return message;
    }

    /**
     * 查询消息
     *
     * @param msgTye
     * @return
     */
    private List<SEIMMessage> doQueryMsgByType(int msgTye) {

        // msgTye is compared with cm_category.
        String selection = "cm_owner" + "='"
                + loginUserName() + "' AND " + "cm_category" + "=" + msgTye;

        Cursor cursor = mContentResolver.query(SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null,
                selection, null, null);

        return SEIMMessageManager.parseCursor(cursor);
    }

    /**
     * 获取登录用户名
     *
     * @return String
     */
    private String loginUserName() {

        // Returns the login name encrypted, because cm_owner is stored encrypted. Every owner
        // filter and insert in this class goes through it.
        String userName = SEIMSdk.getInstance()
                .getProperty("loginUserName");

        Log4j.debug("~~~~ loginUserName=" + userName);

        return AESUtil.encryptPassword(userName);
    }

    /**
     * 获取UserJid
     *
     * @return String
     */
    private String userJid(String userJid) {
        // Encrypts a jid for comparison with cm_jid. Lookups match only when encryptPassword
        // returns the same text for the same input.
        return AESUtil.encryptPassword(userJid);
    }

    /**
     * 设置消息状态为已读
     *
     * @return boolean
     */
    public boolean setMessageStatusRead(int msgCategory) {

        ContentValues contentValues = new ContentValues();

        // 0:read; 1:unread
        contentValues.put("cm_status", SEIMMessage.MSG_STATUS_READ);

        // parseCategory turns the category value into the text placed inside the IN list. One call
        // can therefore mark several categories read across all of this owner's conversations.
        String condition = SEIMMessage.parseCategory(msgCategory);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS,
                contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "cm_category" + " in (" + condition + ")",
                null);

        Log4j.debug("~~~~~~ setMessageStatusRead msgCategory="
                + msgCategory + ", avaliableCount=" + avaliableCount);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 设置消息状态为已读
     *
     * @param userJid
     * @return boolean
     */
    public boolean setMessageStatusRead(String userJid, int msgCategory) {

        ContentValues contentValues = new ContentValues();

        // 0:read; 1:unread
        contentValues.put("cm_status", SEIMMessage.MSG_STATUS_READ);

        // Marks read only one conversation's rows in exactly one category.
        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "cm_jid" + "='" + userJid(userJid) + "' AND "
                        + "cm_category" + "=" + msgCategory, null);

        Log4j.debug("~~~~~~ setMessageStatusRead userJid=" + userJid
                + ", msgCategory=" + msgCategory
                + ", avaliableCount=" + avaliableCount);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 根据消息id设置消息的状态
     *
     * @param msgId
     * @param chatStatus
     */
    public boolean setMessageStatusByMsgId(String msgId, int chatStatus) {

        ContentValues contentValues = new ContentValues();

        // Writes any status value given to one row of this owner.
        contentValues.put("cm_status", chatStatus);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "_id" + "='" + msgId
                        + "'", null);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 根据消息id设置消息状态为已读
     *
     * @param msgId
     * @return boolean
     */
    public boolean setMessageStatusReadByMsgId(String msgId) {

        ContentValues contentValues = new ContentValues();

        // 0:read; 1:unread
        contentValues.put("cm_status", SEIMMessage.MSG_STATUS_READ);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "_id" + "='" + msgId
                        + "'", null);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 根据消息id设置消息的发送状态
     *
     * @param msgId
     * @param msgType
     * @param sendStatus
     */
    public boolean setMessageSendStatusByMsgId(String msgId,
                                               int msgType, int sendStatus) {

        // Delegates to the friends-message variant; msgType does not affect the update.
        return setFriendsMessageSendStatusByMsgId(msgId, sendStatus);
    }

    /**
     * 设置好友消息发送状态
     *
     * @param msgId
     * @param sendStatus
     * @return boolean
     */
    public boolean setFriendsMessageSendStatusByMsgId(String msgId,
                                                      int sendStatus) {

        // Uses CONTENT_URI rather than the status URI, and resets newMesgCount when a row changed
        // so that any resulting observer event reports zero.
        ContentValues contentValues = new ContentValues();

        contentValues.put("cm_sent_status", sendStatus);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "_id" + "='" + msgId + "'",
                null);

        if (avaliableCount > 0) {
            newMesgCount = defaultValue;
        }

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 设置消息邀请状态
     *
     * @param msgId
     * @param inviteStatus
     * @return boolean
     */
    public boolean setMessageInviteStatusByMsgId(String msgId,
                                                 int inviteStatus) {

        ContentValues contentValues = new ContentValues();

        // Sets inviteStatus, for example marking a stored friend request handled, on one row of
        // this owner.
        contentValues.put("inviteStatus", inviteStatus);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "_id" + "='" + msgId + "'",
                null);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 设置消息回执状态
     *
     * @param msgId
     * @param deliveryStatus
     * @return boolean
     */
    public boolean setMessageDeliveryStatusByMsgId(String msgId,
                                                   int deliveryStatus) {

        ContentValues contentValues = new ContentValues();

        // Sets cm_delivery_status for one row, such as a sent message created delivery-unread
        // while receipts are on.
        contentValues.put("cm_delivery_status", deliveryStatus);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "_id" + "='" + msgId + "'",
                null);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 设置消息文件本地路径
     *
     * @param msgId
     * @param fileLocalPath
     * @return boolean
     */
    public boolean setMessageFileLocalPath(String msgId, String fileLocalPath) {

        ContentValues contentValues = new ContentValues();

        // Records where a file was saved locally and resets the count when a row changed.
        contentValues.put("file_fileLocalPath", fileLocalPath);

        int avaliableCount = mContentResolver.update(
                SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
                "cm_owner" + "='" + loginUserName() + "' AND "
                        + "_id" + "='" + msgId + "'",
                null);

        if (avaliableCount > 0) {
            newMesgCount = defaultValue;
        }

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 判断某联系人状态是status的好友申请记录
     *
     * @param jid
     * @param status
     * @return int(count>0表示存在,否则不存在)
     */
    private int hasChatMessageByJid(String jid, int status) {
        // Counts add-friend rows from jid with the given status. Any query failure yields 0, which
        // callers treat as no such row.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = mContentResolver.query(
                    SEIMFriendsMessageConfig.CONTENT_URI, null,
                    "cm_owner" + " = '" + loginUserName()
                            + "' AND " + "cm_jid" + " = '"
                            + userJid(jid) + "' AND "
                            + "cm_category" + " = '"
                            + SEIMMessage.MSG_CATEGORY_ADD_FRIEND + "' AND "
                            + "cm_status" + " = " + status + " ",
                    null, null);

            count = SEIMMessageManager.getCursorCount(cursor);
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    /**
     * 通过jid删除某联系人某类别的消息
     *
     * @param jid
     * @return boolean
     */
    private boolean doDeleteFriendsMessageByUserJidAndCategory(String jid,
                                                               int category) {

        // Deletes every row of that category for this owner and jid, read or unread; returns true
        // when any row was removed.
        int avaliableCount = mContentResolver
                .delete(SEIMFriendsMessageConfig.CONTENT_URI,
                        "cm_owner" + "='" + loginUserName()
                                + "' AND " + "cm_jid" + "='"
                                + userJid(jid) + "' AND "
                                + "cm_category" + "=" + category, null);

        if (avaliableCount > 0) {
            return true;
        }

        return false;
    }

    /**
     * 判断指定id的消息是否存在
     *
     * @param messaggeId
     * @return boolean
     */
    private boolean queryMessageByMessageId(String messaggeId) {

        // Existence check scoped to the current owner, with bound arguments. Exceptions are
        // swallowed and give false, which callers treat as an unknown id.
        try {
            Cursor cursor = mContentResolver.query(
                    SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null,
                    "cm_owner" + " = ? AND " + "_id" + " = ? ",
                    new String[]{loginUserName(), messaggeId}, null);

            int resultCount = SEIMMessageManager.getCursorCount(cursor);

            if (resultCount > 0) {
                return true;
            }
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * 保存消息到数据库
     *
     * @param message
     */
    private void doSaveMessageToDB(SEIMMessage message) {

        // Copies only the fields that are set: strings when non-empty, sizes and category or type
        // when positive. Invite type and status, read, direction, sent and delivery statuses, the
        // removed flag and both file booleans are always written, so their SEIMMessage values land
        // in the row.
        if (message != null) {

            ContentValues contentValues = new ContentValues();

            contentValues.put("cm_owner", loginUserName());

            if (!TextUtils.isEmpty(message.cmJid)) {
                Log4j.debug("~~~~~~ cmJid=" + message.cmJid);

                Log4j.debug("~~~~~~AESUtil.encryptPassword cmJid="
                        + AESUtil.encryptPassword(message.cmJid));

                contentValues.put("cm_jid", AESUtil.encryptPassword(message.cmJid));
            }

            if (!TextUtils.isEmpty(message.cmUserJid)) {
                contentValues.put("cm_user_jid", AESUtil.encryptPassword(message.cmUserJid));
            }

            if (!TextUtils.isEmpty(message.sendtime)) {
                contentValues.put("sendtime", message.sendtime);
            } else {
                String time = DateUtil.date2Str(Calendar.getInstance());

                contentValues.put("sendtime", time);
            }

            if (message.cmCategory > 0) {
                contentValues.put("cm_category", message.cmCategory);
            }

            if (message.cmType > 0) {
                contentValues.put("cm_type", message.cmType);
            }

            if (!TextUtils.isEmpty(message.extra)) {
                contentValues.put("extra", AESUtil.encryptPassword(message.extra));
            }

            if (!TextUtils.isEmpty(message.cmBody)) {
                contentValues.put("cm_body", AESUtil.encryptPassword(message.cmBody));
            }

            if (!TextUtils.isEmpty(message.cmSubject)) {
                contentValues.put("cm_subject", AESUtil.encryptPassword(message.cmSubject));
            }

            contentValues.put("inviteType", message.inviteType);

            if (!TextUtils.isEmpty(message.inviteExtra)) {
                contentValues.put("invite_extra", message.inviteExtra);
            }

            if (!TextUtils.isEmpty(message.inviteTimeStamp)) {
                contentValues.put("invite_timestamp", message.inviteTimeStamp);
            }

            contentValues.put("inviteStatus", message.inviteStatus);

            contentValues.put("cm_status", message.cmStatus);

            contentValues.put("cm_direction", message.cmDirection);

            contentValues.put("cm_sent_status", message.cmSentStatus);

            contentValues.put("cm_delivery_status", message.cmDeliveryStatus);

            if (!TextUtils.isEmpty(message.friendNickName)) {
                contentValues.put("friendNickName", AESUtil.encryptPassword(message.friendNickName));
            }

            if (!TextUtils.isEmpty(message.cmPacketid)) {
                contentValues.put("cm_packetid", message.cmPacketid);
            }

            if (!TextUtils.isEmpty(message.receivetime)) {
                contentValues.put("receivetime", message.receivetime);
            }

            // 1:deleted; 0:undeleted
            contentValues.put("remove", message.removed);

            if (!TextUtils.isEmpty(message.name)) {
                contentValues.put("file_name", message.name);
            }

            if (!TextUtils.isEmpty(message.mimeType)) {
                contentValues.put("file_mimeType", message.mimeType);
            }

            if (message.fileSize > 0) {
                contentValues.put("file_fileSize", message.fileSize);
            }

            if (message.thumbnailSize > 0) {
                contentValues.put("file_thumbnailSize", message.thumbnailSize);
            }

            if (!TextUtils.isEmpty(message.path)) {
                contentValues.put("file_path", message.path);
            }

            if (!TextUtils.isEmpty(message.hash)) {
                contentValues.put("file_hash", message.hash);
            }

            if (!TextUtils.isEmpty(message.fileLocalPath)) {
                contentValues.put("file_fileLocalPath", message.fileLocalPath);
            }

            if (!TextUtils.isEmpty(message.thumbnailFileLocalPath)) {
                contentValues.put("file_thumbnail_fileLocalPath", message.thumbnailFileLocalPath);
            }

            if (!TextUtils.isEmpty(message.date)) {
                contentValues.put("file_date", message.date);
            }

            if (!TextUtils.isEmpty(message.desc)) {
                contentValues.put("file_desc", message.desc);
            }

            contentValues.put("file_offline", message.offline);

            contentValues.put("file_createThumbnail", message.createThumbnail);

            if (!TextUtils.isEmpty(message.key)) {
                contentValues.put("file_key", message.key);
            }

            if (!TextUtils.isEmpty(message.key2)) {
                contentValues.put("file_key2", message.key2);
            }

            if (!TextUtils.isEmpty(message.uploadURL)) {
                contentValues.put("file_uploadURL", message.uploadURL);
            }

            if (!TextUtils.isEmpty(message.downloadURL)) {
                contentValues.put("file_downloadURLL", message.downloadURL);
            }

            if (message.status != null) {
                contentValues.put("file_status", message.status.toString());
            }

            if (!TextUtils.isEmpty(message.errorInfo)) {
                contentValues.put("file_errorInfo", message.errorInfo);
            }

            Log4j.debug("~~~~ enter doSaveMessageToDB method ~~~~loginUserName="
                    + loginUserName());

            long messageId = -1;

            try {
                Uri uri = mContentResolver.insert(SEIMFriendsMessageConfig.CONTENT_URI, contentValues);

                long id = ContentUris.parseId(uri);

                String resString = String.valueOf(id);

                // Sets the shared count from the returned id the same way as the other inserts, so
                // the observer reports it for this row.
                newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;

                Log4j.debug("~~~~~~  doSaveMessageToDB newMesgCount=" + newMesgCount);

                messageId = Long.parseLong(resString.substring(5)) - ProviderConfig.MAX_MESG_INDEX;

                Log4j.debug("~~~~~~  doSaveMessageToDB lastMsgIndex=" + messageId);

            } catch (Exception e) {
                Log4j.printStackTrace(e);
            }
        }
    }
}
