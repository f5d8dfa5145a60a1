package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;
import java.util.List;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCUser;

public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {

    private static SEIMDiscussionManager imDiscussionManager;
    private SEIMService seIMService;
    private SEIMSdk.SEIMDiscussionListener mDiscussionListener;
    private final ContentResolver mContentResolver;
    private MessageContentObserver messageContentObserver;
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private PacketListener mDiscoveryItemsPacketListener;
    private InvitationListener invitationListener;

    private SEIMSdk.SEIMOperationCallback getJoinedRoomsListCallback;
    private SEIMSdk.SEIMOperationCallback queryDiscussionListCallback;
    private SEIMSdk.SEIMOperationCallback queryDiscussionByRoomIdCallback;
    private SEIMSdk.SEIMOperationCallback createDiscussionCallback;
    private SEIMSdk.SEIMOperationCallback chatMsgListCallback;
    private SEIMSdk.SEIMOperationCallback syncDiscussionMembersCallback;
    private SEIMSdk.SEIMOperationCallback joinDiscussionCallback;
    private SEIMSdk.SEIMOperationCallback getModeratorsCallback;
    private SEIMSdk.SEIMOperationCallback getParticipantsCallback;
    private SEIMSdk.SEIMOperationCallback destroyDiscussionCallback;
    private SEIMSdk.SEIMOperationCallback changeNicknameCallback;
    private SEIMSdk.SEIMOperationCallback inviteUserJoinCallback;
    private SEIMSdk.SEIMOperationCallback kickParticipantCallback;
    private SEIMSdk.SEIMOperationCallback modifyDiscussionConfigrationCallback;
    private SEIMSdk.SEIMOperationCallback sendNotificationOfConfigrationChangeCallback;
    private SEIMSdk.SEIMOperationCallback syncDiscussionByRoomIdCallback;
    private SEIMSdk.SEIMOperationCallback changeRoomAvatarCallback;


    /**
     * The observer is registered with notifyForDescendants false, so changes on child URIs of the
     * discussion message URI are not reported.
     */
    private SEIMDiscussionManager(SEIMService service) {
        seIMService = service;
        mContentResolver = service.getContentResolver();
        messageContentObserver = new MessageContentObserver(this.seIMService);
        mAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        Uri observerChatMessageUri = ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI;
        mContentResolver.registerContentObserver(observerChatMessageUri, false, messageContentObserver);
    }

    /**
     * Lazy singleton, created the first time getInstance runs. Later calls return the existing
     * instance and ignore their service argument.
     */
    public static SEIMDiscussionManager getInstance(SEIMService service) {
        if (imDiscussionManager == null) {
            imDiscussionManager = new SEIMDiscussionManager(service);
        }
        return imDiscussionManager;
    }

    /**
     * Removes the invitation listener only while a connection exists. Clearing the static instance
     * makes the next getInstance build a new manager.
     */
    public void release() {
        if (seIMService.getXmppConnection() != null && invitationListener != null) {
            Log4j.debug("---SEIMService mXMPPConnection removeInvitationListener -----");
            try {
                MultiUserChat.removeInvitationListener(seIMService.getXmppConnection(), invitationListener);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (messageContentObserver != null) {
            mContentResolver.unregisterContentObserver(messageContentObserver);
        }
        imMessageListener = null;
        mDiscussionListener = null;
        imDiscussionManager = null;
    }

    public void setDiscussionListener(SEIMSdk.SEIMDiscussionListener mDiscussionListener) {
        this.mDiscussionListener = mDiscussionListener;
    }

    /**
     * Returns without registering anything while there is no service or XMPP connection. Each
     * successful call creates and adds a new invitation listener.
     */
    public synchronized void registerSEIMMucUserListener() {
        if (this.seIMService == null) {
            Log4j.debug("~~~~ registerSEIMDiscussionListener  fail seIMService is null");
            return;
        }
        if (this.seIMService.getXmppConnection() == null) {
            Log4j.debug("~~~~ registerSEIMDiscussionListener  fail xmppConnection is null");
            return;
        }
        registerInviteMessageListener();
        registerMucUserListener();
    }

    private void registerDiscoveryItemsPacketListener() {
        // The previous listener is removed first, so at most one discovery-items listener is
        // attached.
        if (this.mDiscoveryItemsPacketListener != null) {
            this.seIMService.getXmppConnection().removePacketListener(mDiscoveryItemsPacketListener);
        }
        PacketFilter packetFilter = new PacketTypeFilter(DiscoverItems.class); //只接受DiscoverItems类型的包
        this.mDiscoveryItemsPacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) throws SmackException.NotConnectedException {
                DiscoverItems discoverItems = (DiscoverItems) packet;
                Log4j.debug("");
                Log4j.debug("");
                Log4j.debug("~~~~ registerDiscoveryItemsPacketListener discoverItems processPacket~~~~~~");
                Log4j.debug("~~~~ discoverItems.getType=" + discoverItems.getType());
                Log4j.debug("~~~~ discoverItems.getFrom=" + discoverItems.getFrom());
                Log4j.debug("~~~~ discoverItems.getTo=" + discoverItems.getTo());
                if (discoverItems.getError() != null) {
                    discoverItems.getError().getType();
                    discoverItems.getError().getMessage();
                }
            }
        };

        //添加监听
        this.seIMService.getXmppConnection().addPacketListener(mDiscoveryItemsPacketListener, packetFilter);
    }

    private void registerInviteMessageListener() {
        invitationListener = new InvitationListener() {
            @Override
            public void invitationReceived(XMPPConnection conn, final String room, String inviter, String reason,
                                           String password, org.jivesoftware.smack.packet.Message message) {
                Log4j.debug("");
                Log4j.debug("");
                Log4j.debug("~~~~ received new invite message" + " fromRoom=" + room + ",  inviter=" + inviter
                        + ",  reason=" + reason);
                Log4j.debug("~~~~ messageBody~~~~~~");
                Log4j.debug("~~~~ Message.info.Type.name=" + message.getType().name());
                Log4j.debug("~~~~ Message.info.To=" + message.getTo());
                Log4j.debug("~~~~ Message.info.Language=" + message.getLanguage());
                Log4j.debug("~~~~ Message.info.From=" + message.getFrom());
                Log4j.debug("~~~~ Message.info.Body=" + message.getBody());
                Log4j.debug("~~~~ Message.info.subject=" + message.getSubject());
                Log4j.debug("~~~~ Message.info.PacketId=" + message.getPacketID());
                Log4j.debug("~~~~ Message.info.Thread=" + message.getThread());
                Log4j.debug("~~~~ Message.info.Xmlns=" + message.getXmlns());
                Log4j.debug("");
                Log4j.debug("");

                // With auto-join set, the invitation is handled here and never reaches the
                // listener. Otherwise it is dropped when no listener is set.
                if (SEIMSdk.getConfigInstance().isAutoJoinDiscussion()) {
                    //就直接处理入会
                    Log4j.debug("~~~作自动加入处理");
                    joinDiscussion(conn, room, inviter, reason, password);
                } else {
                    if (mDiscussionListener != null) {
                        SEIMMUCUser.SEIMInvite imInvite = new SEIMMUCUser.SEIMInvite(room, reason);
                        mDiscussionListener.response(TYPE_RECEIVED_INVITE_JOIN_DISCUSSION, imInvite);
                    }
                }
            }
        };
        MultiUserChat.addInvitationListener(this.seIMService.getXmppConnection(), invitationListener);
    }

    private void registerMucUserListener() {
        SEIMChatManager chatManager = SEIMSdk.getInstance().getSEIMChatManager();
        if (chatManager != null) {
            chatManager.registerMucUserListener(this);
        }
    }

    public SEIMSdk.SEIMMessageListener imMessageListener;

    private int defaultValue = 0;
    private long newMesgCount = defaultValue;

    public void setMessageListener(SEIMSdk.SEIMMessageListener messageListener) {
        this.imMessageListener = messageListener;
    }

    /**
     * Bound through its Handler to the thread that constructs the manager, so onChange runs there.
     */
    class MessageContentObserver extends ContentObserver {

        public MessageContentObserver(Context context) {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (imMessageListener != null) {
                Log4j.debug("~~~~~~  ContentObserver newMesgCount=" + newMesgCount);
                long result = newMesgCount;
                Log4j.debug("~~~~~~  ContentObserver result=" + result);
                SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(2,
                        1, Long.valueOf(result));
                imMessageListener.messageNotify(response);
                newMesgCount = defaultValue;
            } else {
                Log4j.debug("~~~~~~  ContentObserver imMessageListener is null ");
            }
        }
    }

    @Override
    public void presenceProcessPacket(Presence presence) {
        Log4j.debug("~~~~ SEIMDiscussionManager presenceProcessPacket ");
        String from = presence.getFrom();
        String to = presence.getTo();
        Log4j.debug("~~~~ from=" + from);
        Log4j.debug("~~~~ to=" + to);

        String fromJid = SEIMSdkHelper.getFirstFromJid(from);
        String fromUserJid = SEIMSdkHelper.getLastFromJid(from);
        Log4j.debug("~~~~ fromJid=" + fromJid);
        Log4j.debug("~~~~ fromUserJid=" + fromUserJid);

        MUCUser mucUser = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
        if (mucUser != null) {
            // A destroy element may come without a jid. The presence sender is filled in so that a
            // room id can still be taken from it below.
            if (mucUser.getDestroy() != null && TextUtils.isEmpty(mucUser.getDestroy().getJid())) {
                mucUser.getDestroy().setJid(presence.getFrom());
            }
            MUCUser.Destroy destroy = mucUser.getDestroy();
            //is destroy;
            if (destroy != null) {
                //delete db session
                Log4j.debug("~~~~ destroy.getJid()=" + destroy.getJid());
                Log4j.debug("~~~~ destroy.getReason()=" + destroy.getReason());
                if (!TextUtils.isEmpty(destroy.getJid())) {
                    String[] roomIds = destroy.getJid().split("/");
                    Log4j.debug("~~~~ roomIds.length=" + roomIds.length);
                    if (roomIds != null && roomIds.length > 0) {
                        String roomId = roomIds[0];
                        Log4j.debug("~~~~ parseNameFromJid=" + roomId);
                        deleteDiscussionByRoomId(roomId);
                    }
                }
                // Called on the thread delivering the presence, not through
                // discussionManagerHandler.
                if (mDiscussionListener != null) {
                    SEIMMUCUser.SEIMDestroy imDestroy = new SEIMMUCUser.SEIMDestroy(destroy.getJid(), destroy.getReason());
                    mDiscussionListener.response(3, imDestroy);
                }
                // Returning here skips the presence-extension check below for destroy presences.
                return;
            } else {
                Presence.Type type = presence.getType();
                MUCUser.Item item = mucUser.getItem();
                Log4j.debug("~~~~ item.jid=" + item.getJid()
                        + ",  item.affiliation=" + item.getAffiliation()
                        + ",  role=" + item.getRole()
                        + ",  actor=" + item.getActor());
                if (type == Presence.Type.available) {
                    Log4j.debug("~~~~ available");
                    // A member row is added only if none exists for this room and user. Repeated
                    // available presences therefore add no duplicate rows.
                    boolean isIndb = queryDiscussionMemberByUserJid(fromJid, fromUserJid);
                    if (!isIndb) {
                        SEIMDiscussionMemberInfo result = new SEIMDiscussionMemberInfo();
                        result.affiliation = item.getAffiliation();
                        result.roomId = fromJid;
                        result.userJid = fromUserJid;

                        saveDiscussionMemberInfo(result);
                    } else {
                        Log4j.debug("~~~~ fromJid=" + fromJid + " ,  fromUserJid=" + fromUserJid + " already contain in db");
                    }
                } else if (type == Presence.Type.unavailable) {
                    Log4j.debug("~~~~ unavailable");
                    String affiliation = item.getAffiliation();
                    String role = item.getRole();
                    // An unavailable presence with both affiliation and role "none" means this
                    // occupant is gone from the room. Other unavailable presences are ignored.
                    if ("none".equals(affiliation) && "none".equals(role)) {
                        Log4j.debug("~~~~ item.getJid()=" + item.getJid());
                        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
                        // If the occupant who left is the logged-in user, the whole room is
                        // cleared locally. Otherwise only that member is removed.
                        if (fromUserJid.equals(loginUserName)) {
                            //room destroy
                            //delete db session
                            discussionDestroyNotifyToDB(fromJid);
                        } else {
                            //member leave room
                            SEIMMUCUser.SEIMLeave result = new SEIMMUCUser.SEIMLeave();
                            result.actor = item.getActor();
                            result.affiliation = item.getAffiliation();
                            result.roomId = fromJid;
                            result.fromUserJid = fromUserJid;
                            result.leaveUserJid = fromUserJid;
                            //delete discussionMember
                            memberLeaveNotifyToDB(result);
                        }
                    }
                }
            }
        }

        // This runs for every presence, with or without a MUC user extension. Any exception,
        // including a failed cast of the extension, is logged and not thrown to the caller.
        try {
            PresenceExtension presenceExtension = (PresenceExtension) presence.getExtension("extra", "http://www.solveren.com/presence-extra");
            if (presenceExtension != null) {
                String actionType = presenceExtension.getActionType();
                // Room-destroy tips go to the listener as response type 7, called directly on this
                // thread.
                if (PresenceExtension.ACTION_TYPE_ROOM_DESTORY_TIPS.equals(actionType)) {
                    if (mDiscussionListener != null) {
                        SEIMMUCUser.SEIMRoomTips imRoomTips = new SEIMMUCUser.SEIMRoomTips();
                        imRoomTips.roomId = fromJid;
                        imRoomTips.fromUserJid = fromUserJid;
                        imRoomTips.desc = presenceExtension.getDesc();
                        mDiscussionListener.response(7, imRoomTips);
                    }
                }

            }
        } catch (Exception ex) {
            Log4j.printStackTrace(ex);
        }

    }

    /**
     * Database work runs on a new thread and ends by posting what 5 to discussionManagerHandler.
     * The message is sent even when the member was not stored or the work threw, so the listener
     * always gets response type 5 with the leave object.
     */
    private void memberLeaveNotifyToDB(final SEIMMUCUser.SEIMLeave leave) {
        Thread notifyThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 5;
                Log4j.debug("~~~~ queryDiscussionMemberByUserJid  roomId=" + leave.roomId
                        + ", fromUserJid=" + leave.fromUserJid
                );
                try {
                    boolean isIndb = queryDiscussionMemberByUserJid(leave.roomId, leave.fromUserJid);
                    if (isIndb) {
                        deleteDiscussionMember(leave.roomId, leave.fromUserJid);
                        List<SEIMDiscussionMemberInfo> memberInfos = queryDiscussionMembersByRoomId(leave.roomId);
                        // The count is recomputed after the delete. For example, 4 stored members
                        // and one leaving stores a count of 3.
                        int membersCount = memberInfos.size();
                        updateDiscussionMembersCount(leave.roomId, membersCount);
                    }
                } catch (Exception ex) {
                    Log4j.debug("~~~~ memberLeaveNotifyToDB error errorInfo=" + ex.getLocalizedMessage());
                }

                msg.obj = leave;
                discussionManagerHandler.sendMessage(msg);
            }

        });
        notifyThread.start();
    }

    /**
     * Clears the memory cache, the room row and its members, in that order. Exceptions are
     * swallowed, and what 2 is always posted with an empty reason.
     */
    private void discussionDestroyNotifyToDB(final String fromJid) {
        Thread notifyThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = 2;
                SEIMMUCUser.SEIMDestroy imDestroy = new SEIMMUCUser.SEIMDestroy(fromJid, "");
                msg.obj = imDestroy;
                try {
                    RoomInfoMemoryCache.getInstance().remove(fromJid);
                    deleteDiscussionByRoomId(fromJid);
                    clearDiscussionMembers(fromJid);
                } catch (Exception ex) {
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        notifyThread.start();
    }


    /**
     * Response type the listener receives for invitations. Destroy notifications arrive as type 3,
     * not as this value.
     */
    public static final int TYPE_RECEIVED_INVITE_JOIN_DISCUSSION = 1;
    public static final int TYPE_DISCUSSION_DESTROY = 2;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the manager. Background threads post here so that listener and callback calls run on
     * that thread. Each case passes msg.obj on without checking it.
     */
    private Handler discussionManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What 2 comes from discussionDestroyNotifyToDB and reaches the listener as
                // response type 3. That is the same type presenceProcessPacket sends directly for
                // a destroy element, so the listener sees both paths the same way.
                case 2:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(3, msg.obj);
                    }
                    break;
                case 1:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(1, msg.obj);
                    }
                    break;
                case 3:
                    if (chatMsgListCallback != null) {
                        chatMsgListCallback.response(3, msg.obj);
                    }
                    break;
                case 4:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(4, msg.obj);
                    }
                    break;
                case 5:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(5, msg.obj);
                    }
                    break;
                case 7:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(7, msg.obj);
                    }
                    break;
                case 20:
                    if (queryDiscussionListCallback != null) {
                        queryDiscussionListCallback.response(20, msg.obj);
                    }
                    break;
                case 21:
                    if (queryDiscussionByRoomIdCallback != null) {
                        queryDiscussionByRoomIdCallback.response(21, msg.obj);
                    }
                    break;
                case 16:
                    if (getJoinedRoomsListCallback != null) {
                        getJoinedRoomsListCallback.response(16, msg.obj);
                    }
                    break;
                case 23:
                    if (createDiscussionCallback != null) {
                        createDiscussionCallback.response(23, msg.obj);
                    }
                    break;
                case 25:
                    if (syncDiscussionMembersCallback != null) {
                        syncDiscussionMembersCallback.response(25, msg.obj);
                    }
                    break;
                case 24:
                    if (joinDiscussionCallback != null) {
                        joinDiscussionCallback.response(24, msg.obj);
                    }
                    break;
                case 32:
                    if (getModeratorsCallback != null) {
                        getModeratorsCallback.response(32, msg.obj);
                    }
                    break;
                case 33:
                    if (getParticipantsCallback != null) {
                        getParticipantsCallback.response(33, msg.obj);
                    }
                    break;
                case 36:
                    if (destroyDiscussionCallback != null) {
                        destroyDiscussionCallback.response(36, msg.obj);
                    }
                    break;
                case 37:
                    if (changeNicknameCallback != null) {
                        changeNicknameCallback.response(37, msg.obj);
                    }
                    break;
                case 38:
                    if (inviteUserJoinCallback != null) {
                        inviteUserJoinCallback.response(38, msg.obj);
                    }
                    break;
                case 39:
                    if (kickParticipantCallback != null) {
                        kickParticipantCallback.response(39, msg.obj);
                    }
                    break;
                case 53:
                    if (modifyDiscussionConfigrationCallback != null) {
                        modifyDiscussionConfigrationCallback.response(53, msg.obj);
                    }
                    break;
                case 54:
                    if (sendNotificationOfConfigrationChangeCallback != null) {
                        sendNotificationOfConfigrationChangeCallback.response(54, msg.obj);
                    }

                    break;
                // Stores the room info and renames the session before the callback runs. Only an
                // SEIMRoomInfo is stored, and the session name changes only when roomName is
                // non-empty. The callback gets msg.obj whatever its type.
                case 55:
                    Object object = msg.obj;
                    if (object != null && object instanceof SEIMRoomInfo) {
                        SEIMRoomInfo roomInfo = (SEIMRoomInfo) object;
                        if (roomInfo != null) {
                            //update
                            updateRoomInfo(roomInfo);
                        }
                        if (!TextUtils.isEmpty(roomInfo.roomName)) {
                            SEIMMessageManager.getInstance(seIMService).updateDiscussionSessionRoomName(roomInfo.roomId, roomInfo.roomName);
                        }
                    }

                    if (syncDiscussionByRoomIdCallback != null) {
                        syncDiscussionByRoomIdCallback.response(55, msg.obj);
                    }
                    break;
                case 64:
                    if (changeRoomAvatarCallback != null) {
                        changeRoomAvatarCallback.response(64, msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };


}
