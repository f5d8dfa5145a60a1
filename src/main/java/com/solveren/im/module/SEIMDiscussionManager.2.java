package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.module.extension.CommandMessageExtension;
import com.solveren.im.module.extension.LinkMessageExtension;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.module.extension.UserInfoExt;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.MimeTypeUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import com.solveren.im.utils.XmppMessageUtil;
import java.util.Calendar;
import java.util.Date;
import org.jivesoftware.smack.util.XmppDateTime;
import org.jivesoftware.smackx.muc.packet.MUCUser;

/**
 * This stores and announces group-discussion messages (category 32), covering both text-like
 * messages and file transfers received in a room.
 */
public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {
    private int defaultValue = 0;
    /**
     * This holds the count decoded from the last inserted row id, and it is reset to defaultValue
     * after an update.
     */
    private long newMesgCount = defaultValue;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    public SEIMSdk.SEIMMessageListener imMessageListener;
    private SEIMService seIMService;
    private SEIMSdk.SEIMDiscussionListener mDiscussionListener;
    private final ContentResolver mContentResolver;


    /**
     * A packet without transfer info is treated as a text, location, link or command message.
     * Otherwise it is treated as a file transfer.
     */
    @Override
    public void messageProcessPacket(org.jivesoftware.smack.packet.Message message, SEIMFileTransferInfo messageFileTransfer) {
        Log4j.debug("~~~~ SEIMDiscussionManager messageProcessPacket ");
        if (messageFileTransfer == null) {
            chatMessageHandle(message);
        } else {
            // With auto-receive on, an incoming request is answered with accept to the sender's
            // bare JID. It returns without storing a row or notifying the listener.
            if (messageFileTransfer.status == SEIMFileTransferInfo.Status.ask && SEIMSdk.getConfigInstance().isAutoReceiverFile()) {
                messageFileTransfer.status = SEIMFileTransferInfo.Status.accept;
                messageFileTransfer.to= SEIMSdkHelper.getFirstFromJid(message.getFrom());
                sendFileTransferMessage(messageFileTransfer,false);
                return;
            }
            fileTransferMessageHandle(message, messageFileTransfer);
        }
    }

    /**
     * 文本消息、位置消息、链接消息、指令消息
     */
    private void chatMessageHandle(org.jivesoftware.smack.packet.Message message) {
        // The from address is split here so the room JID and sender nickname are available to the
        // filters and the stored row.
        String fromJID = "";
        String userJid = "";
        String from = message.getFrom();
        if (!TextUtils.isEmpty(from)) {
            // The part before "/" is the room JID, and the part after it is the sender's nickname
            // in the room. A from with no "/" leaves userJid empty.
            String[] res = from.split("/");
            fromJID = res[0];
            if (res.length > 1) {
                userJid = res[1];
            }
        }
        Log4j.debug("~~~~ fromJID=" + fromJID + ",  userJid=" + userJid);
        String remoteTime = XmppMessageUtil.parseDelayTimestamp(message);
        // 漫游消息
        if (!TextUtils.isEmpty(remoteTime)) {
            if (TextUtils.isEmpty(message.getBody())) {
                Log4j.debug("~~~~ return for empty chatMessage ");
                return;
            }
            // Only delayed (roaming) messages are checked for duplicates. Row JIDs are stored
            // encrypted, so the lookup must use the encrypted room JID.
            boolean hasSameMessage = queryMessageByMessagePacketId(AESUtil.encryptPassword(fromJID), message.getPacketID());
            Log4j.debug("~~~~ hasSameMessage=" + hasSameMessage + ", discussionId=" + fromJID + " packetId=" + message.getPacketID());
            if (hasSameMessage) {
                Log4j.debug("~~~~ discussionId=" + fromJID + " packetId=" + message.getPacketID() + " message already in db");
                return;
            }
        }
        /**
         * 默认文本消息
         */
        int cmType = 1;
        String roomName = fromJID;
        String isPersistent = Boolean.toString(Boolean.TRUE);
        try {
            MessageExtraExtension packetExtension = XmppMessageUtil.parseExtraInfo(message);
            if (packetExtension != null) {
                if (TextUtils.isEmpty(remoteTime)) {
                    Date date = XmppDateTime.parseDate(packetExtension.getTimestamp());
                    if (date == null) {
                        remoteTime = DateUtil.date2Str(Calendar.getInstance());
                    } else {
                        remoteTime = DateUtil.date2Str(date);
                    }
                }
                if (!TextUtils.isEmpty(packetExtension.getType())) {
                    // A non-numeric type throws here. The catch then leaves cmType at its default,
                    // and the room name and room type below are skipped. The timestamp is read
                    // first, so remoteTime is already set.
                    cmType = Integer.parseInt(packetExtension.getType());
                }

                if (!TextUtils.isEmpty(packetExtension.getRoomName())) {
                    roomName = packetExtension.getRoomName();
                }

                if (!TextUtils.isEmpty(packetExtension.getRoomtype())) {
                    // Room type "0" means persistent and "1" means not. Any other value keeps the
                    // default of true.
                    if ("0".equals(packetExtension.getRoomtype())) {
                        isPersistent = (Boolean.toString(Boolean.TRUE));
                    } else if ("1".equals(packetExtension.getRoomtype())) {
                        isPersistent = (Boolean.toString(Boolean.FALSE));
                    }
                }
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        Log4j.debug("~~~~~~ Discussion chatMessageHandle remoteTime=" + remoteTime);
        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
        // 过滤自己从其他手机端等发送的消息
        if (loginUserName.equals(userJid)) {
            return;
        }
        // This check comes after the own-message check, so an empty from with an empty login name
        // also returns early.
        if (TextUtils.isEmpty(fromJID)) {
            return;
        }
        // A MUC status (307 means the current user was kicked) is reported to the discussion
        // listener as response 6. It is never stored as a message.
        MUCUser mucUser = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
        if (mucUser != null) {
            MUCUser.Status status = mucUser.getStatus();
            //status=307:当前用户被踢出聊天室
            if (status != null) {
                Log4j.debug("~~~~ status.getCode()=" + status.getCode());
                if (mDiscussionListener != null) {
                    SEIMMUCUser.SEIMStatus imStatus = new SEIMMUCUser.SEIMStatus(fromJID, userJid, status.getCode());
                    mDiscussionListener.response(6, imStatus);
                }
                return;
            }
        }
        boolean cahtActivity = false;
        // 朋友交谈窗口签名
        String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
        if (SEIMSdkHelper.isTopActivity(seIMService, chatActivityClassName)) {
            cahtActivity = true;
        }
        ContentValues value = new ContentValues();

        value.put("cm_category", 32);
        try {
            // The location, link and command extensions are checked in this order. A later match
            // overwrites cmType and param_1 to param_4. param_5 from a location survives a later
            // command or link.
            LocationMessageExtension packetExtension = (LocationMessageExtension) message.getExtension("location", "http://www.solveren.com/message-extension-location");
            if (packetExtension != null) {
                cmType = 13;
                value.put("param_1", packetExtension.getCity());
                value.put("param_2", packetExtension.getStreet());
                value.put("param_3", packetExtension.getBuilding());
                value.put("param_4", packetExtension.getLongitude());
                value.put("param_5", packetExtension.getLatitude());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

        try {
            LinkMessageExtension packetExtension = (LinkMessageExtension) message.getExtension("link", "http://www.solveren.com/message-extension-link");
            if (packetExtension != null) {
                cmType = 14;
                value.put("param_1", packetExtension.getImageUrl());
                value.put("param_2", packetExtension.getTitle());
                value.put("param_3", packetExtension.getDescription());
                value.put("param_4", packetExtension.getUrl());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }

        try {
            CommandMessageExtension packetExtension = (CommandMessageExtension) message.getExtension("command", "http://www.solveren.com/message-extension-command");
            if (packetExtension != null) {
                cmType = 15;
                value.put("param_1", packetExtension.getTitle());
                value.put("param_2", packetExtension.getDescription());
                value.put("param_3", packetExtension.getRef());
                value.put("param_4", packetExtension.getOperation());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        // cmType stays 1 (text) unless an extension above changed it.
        value.put("cm_type", cmType);
        value.put("cm_direction", 0);
        value.put("cm_jid", AESUtil.encryptPassword(fromJID));
        value.put("cm_user_jid", AESUtil.encryptPassword(userJid));
        value.put("cm_body", AESUtil.encryptPassword(message.getBody()));
        value.put("cm_subject", AESUtil.encryptPassword(message.getSubject()));
        value.put("cm_owner", loginUserName());
        value.put("cm_packetid", message.getPacketID());

        String userName = "";
        String friendNickName = "";
        try {
            // 取得用户昵称
            UserInfoExt userInfoExtExtension = (UserInfoExt) message.getExtension("userinfo", "http://wwww.solveren.com/user-info");
            if (userInfoExtExtension != null) {
                userName = userInfoExtExtension.getName();
                friendNickName = userInfoExtExtension.getNickName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        value.put("extra", AESUtil.encryptPassword(userName));
        value.put("friendNickName", AESUtil.encryptPassword(friendNickName));
        value.put("roomName", AESUtil.encryptPassword(roomName));
        value.put("isPersistent", isPersistent);

        // The message is marked unread (1) unless the chat screen is on top and the current chat
        // JID is either empty or equals this room.
        int status = 1;
        if (cahtActivity) {
            status = 0;
            String currentChatUserJid = SEIMSdk.getInstance().getProperty("key_chat_current_userjid");
            if (!TextUtils.isEmpty(currentChatUserJid)) {
                if (!fromJID.equals(currentChatUserJid)) {
                    status = 1;
                }
            }

        }
        value.put("cm_status", status);
        value.put("sendtime", remoteTime);
        try {
            Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
            long longValue = ContentUris.parseId(uri);

            String resString = String.valueOf(longValue);
            // The provider packs two numbers into the returned row id. The first five digits minus
            // 10000 give newMesgCount, and the remaining digits minus 100000000 give the message
            // index. For example, id 10003100000042 gives a count of 3 and an index of 42. If the
            // id has fewer than five digits, substring throws, and the catch below skips the
            // notification.
            newMesgCount = Long.parseLong((resString.substring(0, 5))) - 10000;
            Log4j.debug("~~~~~~  after insert newMesgCount=" + newMesgCount);

            long lastMsgIndex = Long.parseLong(resString.substring(5));
            Log4j.debug("~~~~~~  lastMsgIndex=" + (lastMsgIndex - 100000000));
            // Location, link and command messages show a fixed label in the notification instead
            // of their body.
            String notifyContent = message.getBody();
            if (cmType == 13) {
                notifyContent = "[位置]";
            } else if (cmType == 14) {
                notifyContent = "[链接]";
            } else if (cmType == 15) {
                notifyContent = "[指令]";
            }
            newMessageNotify(fromJID, roomName, notifyContent, 32, (lastMsgIndex - 100000000), cahtActivity);
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
    }


    /**
     * 处理文件传输消息
     */
    private void fileTransferMessageHandle(org.jivesoftware.smack.packet.Message message, SEIMFileTransferInfo messageFileTransfer) {
        // A new transfer (empty local id) inserts a full row. A known one only updates the status
        // fields of its existing row. An unknown id is logged and ignored.
        if (messageFileTransfer == null) {
            return;
        }
        try {
            String fromJID = "";
            String userJid = "";
            String from = message.getFrom();
            if (!TextUtils.isEmpty(from)) {
                String[] res = from.split("/");
                fromJID = res[0];
                if (res.length > 1) {
                    userJid = res[1];
                }
            }
            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
            // 过滤自己从其他手机端等发送的消息
            if (loginUserName.equals(userJid)) {
                return;
            }
            String remoteTime = XmppMessageUtil.parseDelayTimestamp(message);
            String roomName = "";
            // This starts empty, unlike in chatMessageHandle, so a missing room type falls back to
            // the transfer info's own isPersistent flag.
            String isPersistent = "";

            MessageExtraExtension packetExtension = XmppMessageUtil.parseExtraInfo(message);
            if (packetExtension != null) {
                if (TextUtils.isEmpty(remoteTime)) {
                    Date date = XmppDateTime.parseDate(packetExtension.getTimestamp());
                    if (date == null) {
                        remoteTime = DateUtil.date2Str(Calendar.getInstance());
                    } else {
                        remoteTime = DateUtil.date2Str(date);
                    }
                }

                if (!TextUtils.isEmpty(packetExtension.getRoomName())) {
                    roomName = packetExtension.getRoomName();
                }

                if (!TextUtils.isEmpty(packetExtension.getRoomtype())) {
                    if ("0".equals(packetExtension.getRoomtype())) {
                        isPersistent = (Boolean.toString(Boolean.TRUE));
                    } else if ("1".equals(packetExtension.getRoomtype())) {
                        isPersistent = (Boolean.toString(Boolean.FALSE));
                    }
                }
            }

            boolean cahtActivity = false;
            // 朋友交谈窗口签名
            String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
            if (SEIMSdkHelper.isTopActivity(seIMService, chatActivityClassName)) {
                cahtActivity = true;
            }
            ContentValues value = new ContentValues();
            String localMessageId = messageFileTransfer.messageIdForReceive;
            // For accept, offline and error, the row is looked up by messageId. For every other
            // status, it is looked up by messageIdForReceive. When the chosen id is empty, a new
            // row is inserted.
            if (SEIMFileTransferInfo.Status.accept == messageFileTransfer.status || SEIMFileTransferInfo.Status.offline == messageFileTransfer.status || SEIMFileTransferInfo.Status.error == messageFileTransfer.status) {
                localMessageId = messageFileTransfer.messageId;
            }

            if (TextUtils.isEmpty(localMessageId)) {
                Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId is empty ~~~~~~~~");
                value.put("cm_category", 32);
                int cmType = MimeTypeUtil.convertToCmType(messageFileTransfer.mimeType);
                value.put("cm_type", cmType);
                value.put("cm_direction", 0);
                value.put("cm_jid", AESUtil.encryptPassword(fromJID));
                value.put("cm_user_jid", AESUtil.encryptPassword(userJid));
                value.put("cm_body", AESUtil.encryptPassword(message.getBody()));
                value.put("cm_subject", AESUtil.encryptPassword(message.getSubject()));
                value.put("cm_owner", loginUserName());
                value.put("cm_packetid", message.getPacketID());
                int status = 1;
                if (cahtActivity) {
                    status = 0;
                    String currentChatUserJid = SEIMSdk.getInstance().getProperty("key_chat_current_userjid");
                    if (!TextUtils.isEmpty(currentChatUserJid)) {
                        if (!fromJID.equals(currentChatUserJid)) {
                            status = 1;
                        }
                    }

                }
                value.put("cm_status", status);
                value.put("sendtime", remoteTime);
                // 语音消息的送达状态记为1，其他为0
                if (cmType == 3) {
                    value.put("cm_delivery_status", 1);
                } else {
                    value.put("cm_delivery_status", 0);
                }
                value.put("extra", AESUtil.encryptPassword(messageFileTransfer.extra));
                value.put("friendNickName", AESUtil.encryptPassword(messageFileTransfer.friendNickName));
                if (TextUtils.isEmpty(roomName)) {
                    roomName = messageFileTransfer.roomName;
                }
                // The room name falls back in order: the extension, then the transfer info, then
                // the room cache, then the bare room JID.
                if (TextUtils.isEmpty(roomName)) {
                    SEIMRoomInfo roomInfo = RoomInfoMemoryCache.getInstance().get(fromJID);
                    if (roomInfo != null && !TextUtils.isEmpty(roomInfo.roomName)) {
                        roomName = roomInfo.roomName;
                    } else {
                        roomName = fromJID;
                    }
                }
                value.put("roomName", AESUtil.encryptPassword(roomName));
                if (TextUtils.isEmpty(isPersistent)) {
                    isPersistent = Boolean.toString(messageFileTransfer.isPersistent);
                }
                value.put("isPersistent", isPersistent);

                value.put("file_name", messageFileTransfer.name);
                value.put("file_mimeType", messageFileTransfer.mimeType);
                value.put("file_fileSize", messageFileTransfer.fileSize);
                value.put("file_thumbnailSize", messageFileTransfer.thumbnailSize);
                value.put("file_path", messageFileTransfer.path);
                value.put("file_hash", messageFileTransfer.hash);
                value.put("file_date", messageFileTransfer.date);
                value.put("file_desc", messageFileTransfer.desc);
                value.put("file_offline", messageFileTransfer.offline);
                value.put("file_createThumbnail", messageFileTransfer.createThumbnail);
                value.put("file_key", messageFileTransfer.key);
                value.put("file_key2", messageFileTransfer.key2);
                value.put("file_uploadURL", messageFileTransfer.uploadURL);
                value.put("file_downloadURLL", messageFileTransfer.downloadURL);
                value.put("file_status", messageFileTransfer.status.toString());
                value.put("file_errorInfo", messageFileTransfer.errorInfo);
                // 图片消息
                if (cmType == 2) {
                    value.put("param_1", messageFileTransfer.imgWidth);
                    value.put("param_2", messageFileTransfer.imgHeight);
                }
                // 语音消息
                if (cmType == 3) {
                    value.put("param_1", messageFileTransfer.voiceLength);
                }
                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
                    long longValue = ContentUris.parseId(uri);

                    String resString = String.valueOf(longValue);
                    newMesgCount = Long.parseLong((resString.substring(0, 5))) - 10000;
                    Log4j.debug("~~~~~~  after insert newMesgCount=" + newMesgCount);
                    // The same id layout as in chatMessageHandle applies here. The decoded index,
                    // not the raw id, is what the update branch later matches against "_id".
                    long lastMsgIndex = Long.parseLong(resString.substring(5));
                    Log4j.debug("~~~~~~  lastMsgIndex=" + (lastMsgIndex - 100000000));
                    // This stores the new row's index on the transfer info, so a later packet for
                    // this transfer can carry the id and take the update branch instead of
                    // inserting a second row.
                    messageFileTransfer.messageIdForReceive = String.valueOf((lastMsgIndex - 100000000));
                    String fileType = "[文件]";
                    if (cmType == 2) {
                        fileType = "[图片]";
                    } else if (cmType == 5) {
                        fileType = "[文件]";
                    } else if (cmType == 3) {
                        fileType = "[语音]";
                    }
                    newMessageNotify(fromJID, roomName, fileType, 32, (lastMsgIndex - 100000000), cahtActivity);
                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            } else {
                Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId=" + localMessageId);
                // 本地已经保存该消息
                if (queryMessageByMessageId(localMessageId)) {
                    Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId areadly in message table ~~~~~~~");
                    // Accept and download also refresh the keys, URLs and error text. The other
                    // statuses only overwrite file_status. An unlisted status updates with no
                    // values.
                    if (SEIMFileTransferInfo.Status.accept == messageFileTransfer.status) {
                        value.put("file_status", messageFileTransfer.status.toString());
                        value.put("file_key", messageFileTransfer.key);
                        value.put("file_key2", messageFileTransfer.key2);
                        value.put("file_uploadURL", messageFileTransfer.uploadURL);
                        value.put("file_downloadURLL", messageFileTransfer.downloadURL);
                        value.put("file_errorInfo", messageFileTransfer.errorInfo);
                    } else if (SEIMFileTransferInfo.Status.reject == messageFileTransfer.status) {
                        value.put("file_status", messageFileTransfer.status.toString());
                    } else if (SEIMFileTransferInfo.Status.download == messageFileTransfer.status) {
                        value.put("file_key", messageFileTransfer.key);
                        value.put("file_key2", messageFileTransfer.key2);
                        value.put("file_uploadURL", messageFileTransfer.uploadURL);
                        value.put("file_downloadURLL", messageFileTransfer.downloadURL);
                        value.put("file_status", messageFileTransfer.status.toString());
                        value.put("file_errorInfo", messageFileTransfer.errorInfo);
                    } else if (SEIMFileTransferInfo.Status.offline == messageFileTransfer.status) {
                        value.put("file_status", messageFileTransfer.status.toString());
                    } else if (SEIMFileTransferInfo.Status.complete == messageFileTransfer.status) {
                        value.put("file_status", messageFileTransfer.status.toString());
                    } else if (SEIMFileTransferInfo.Status.error == messageFileTransfer.status) {
                        value.put("file_status", messageFileTransfer.status.toString());
                    }
                    // 更新本地该条消息的状态
                    mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value, "_id=?", new String[]{localMessageId});
                    // An update creates no new row, so the count decoded from an insert is reset.
                    newMesgCount = defaultValue;
                    Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
                } else {
                    Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId=" + localMessageId + ", not find in message table ~~~~~");
                }
            }

        } catch (Exception e) {
            Log4j.printStackTrace(e);
            Log4j.debug("~~~~ fileTransferMessageHandle fail error.info=" + e.getLocalizedMessage());
        }


        // The listener is called even after a failed insert or update. It is not called after the
        // early returns above.
        if (imMessageListener != null) {
            SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(2, 3, messageFileTransfer);
            imMessageListener.messageNotify(response);
        }
    }

    /**
     * 收到新消息后发出铃声、振动及通知栏提示
     */
    private void newMessageNotify(final String userJid, final String userName, final String content, final int type, final long messageId, final boolean cahtActivity) {
        boolean messageNotifyNo = SEIMSdk.getConfigInstance().isMessageNotifyOn();
        Log4j.debug("~~~~ messageNotifyNo=" + messageNotifyNo);
        // The master notify switch turns off ring, vibration and status bar together.
        if (!messageNotifyNo) {
            return;
        }

        int filterMessageCategory = SEIMSdk.getConfigInstance().getFilterMessageCategory();
        // Categories set in the filter value are silenced. Callers here always pass 32.
        if (SEIMMessage.containCategory(filterMessageCategory, type)) {
            return;
        }

        // Sound, vibration and the status-bar entry run on discussionManagerHandler, so the
        // provider insert is not delayed by them.
        discussionManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean systemRingMute = false;
                boolean attachSystemRing = SEIMSdk.getConfigInstance().isAttachSystemRing();
                // A zero system volume mutes only the ring, and only when the ring is tied to
                // system sound. Vibration below is unaffected.
                if (attachSystemRing && mAudioManager != null) {
                    int systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    if (systemVolume == 0) {
                        systemRingMute = true;
                    }
                }

                if (!systemRingMute) {
                    // When isSlientNotify returns true, no ring is played. A resource id of 0 or
                    // less also means no ring.
                    boolean ringPlay = SEIMSdk.getConfigInstance().isSlientNotify();
                    Log4j.debug("~~~~ ringPlay=" + ringPlay);
                    if (!ringPlay) {
                        int ringResid = SEIMSdk.getConfigInstance().getNotifyRingResid();
                        if (ringResid > 0) {
                            MediaPlayer.create(seIMService, ringResid).start();
                        }
                    }
                }
                boolean vibraNotify = SEIMSdk.getConfigInstance().isVibraNotify();
                Log4j.debug("~~~~ vibraNotify=" + vibraNotify);

                if (vibraNotify && mVibrator != null) {
                    mVibrator.vibrate(400);
                }

                // The status-bar entry is shown only when the chat screen is not on top.
                if (!cahtActivity) {
                    String uName = userName;
                    // The cache is keyed by the JID passed in, which callers here give as the room
                    // JID. A non-empty remark name replaces the room name.
                    SEIMUserInfo userInfo = RosterUserInfoMemoryCache.getInstance().get(userJid);
                    if (userInfo != null) {
                        Log4j.debug("~~~~~~ " + userJid + "--用户信息 userName=" + userInfo.userName + ",  remarkName=" + userInfo.remarkName + "  entryTypeName=" + userInfo.entryTypeName + ",  userInfo=" + userInfo);
                        if (!TextUtils.isEmpty(userInfo.remarkName)) {
                            uName = userInfo.remarkName;
                        }
                    }

                    SEIMNotifyManager.getInstance(seIMService).notifyClient(userJid, uName, content, type, messageId);
                }
            }
        });
    }


}
