/*
 * Runs the XMPP multi-user chat rooms ("discussions") for the service. It joins, creates,
 * configures, destroys and queries rooms over the Smack connection, and mirrors rooms, members and
 * messages into encrypted rows behind ContentResolver URIs. Room presences and messages arrive
 * through the two SEIMMucUserListener methods, are written to the database, and are reported to
 * the discussion listener or the message listener. Operations that take a callback run on a new
 * thread, keep that callback in a per-operation field, and post the result to
 * discussionManagerHandler, which calls the callback on the manager's thread. newMesgCount is
 * shared state: each message insert decodes it from the returned row id, and the content observer
 * hands it to the message listener and then resets it.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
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
import com.solveren.im.SEIMSdk.SEIMDiscussionListener;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.RoomInfo2;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.module.extension.CommandMessageExtension;
import com.solveren.im.module.extension.LinkMessageExtension;
import com.solveren.im.module.extension.LocationMessageExtension;
import com.solveren.im.module.extension.MessageExtraExtension;
import com.solveren.im.module.extension.PresenceExtension;
import com.solveren.im.module.extension.UserInfoExt;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.MimeTypeUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import com.solveren.im.utils.XmppMessageUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmppDateTime;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jivesoftware.smackx.muc.packet.MUCOwner;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * One instance serves the process. getInstance creates it on first use, and release nulls the
 * static field, so the next getInstance builds a new manager with its own content observer. As a
 * SEIMMucUserListener it receives the room presences and messages that SEIMChatManager hands to it
 * once registerMucUserListener has run.
 */
public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {

    /**
     * The shared instance. getInstance never compares it with the service passed in, so the
     * service given on the first call is used until release.
     */
    private static SEIMDiscussionManager imDiscussionManager;
    /**
     * Source of the XMPP connection, the content resolver and the system services. Every network
     * method reads the connection from it at call time rather than keeping its own reference.
     */
    private SEIMService seIMService;
    /**
     * Receives room events: invites, joins, leaves, destroys, tips, declines and status changes.
     * Events posted through discussionManagerHandler reach it on the handler's thread, but some
     * presence, message and invitation cases call it directly on the thread that delivered the
     * packet, so an implementation must handle both threads.
     */
    private SEIMSdk.SEIMDiscussionListener mDiscussionListener;
    /**
     * Resolver for the room, member and message tables. Every read and write below goes through
     * it, and each table's owner column holds the encrypted login name from loginUserName.
     */
    private final ContentResolver mContentResolver;
    /**
     * Registered in the constructor on the discussion message URI and unregistered in release.
     */
    private MessageContentObserver messageContentObserver;
    /**
     * Read by newMessageNotify for the system stream volume; that code checks it for null before
     * use.
     */
    private AudioManager mAudioManager;
    /**
     * Used by newMessageNotify for the 400 ms vibration; checked for null before use.
     */
    private Vibrator mVibrator;
    /**
     * Held so registerDiscoveryItemsPacketListener can remove the previous listener before adding
     * a new one.
     */
    private PacketListener mDiscoveryItemsPacketListener;
    /**
     * Held so release can remove exactly this listener from the connection.
     */
    private InvitationListener invitationListener;

    /**
     * One callback slot per asynchronous operation. Each call overwrites its slot and the handler
     * reads the slot only when the result arrives, so if two calls of the same operation overlap,
     * both results go to the callback that was passed last.
     */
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
     * Registers the message observer right away, so changes to discussion messages reach onChange
     * even before registerSEIMMucUserListener has been called.
     */
    private SEIMDiscussionManager(SEIMService service) {
        seIMService = service;
        mContentResolver = service.getContentResolver();
        // The observer creates a Handler on this thread, and discussionManagerHandler is created
        // in a field initializer on the same thread. A Handler built with no arguments needs a
        // Looper, so the manager must be constructed on a thread that has one, such as the main
        // thread.
        messageContentObserver = new MessageContentObserver(this.seIMService);
        mAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        // With notifyForDescendants false, only notifications on this exact URI trigger onChange,
        // not notifications raised on child row URIs.
        Uri observerChatMessageUri = ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI;
        mContentResolver.registerContentObserver(observerChatMessageUri, false, messageContentObserver);
    }

    /**
     * Creates the instance lazily. The service argument matters only on the call that creates it.
     */
    public static SEIMDiscussionManager getInstance(SEIMService service) {
        if (imDiscussionManager == null) {
            imDiscussionManager = new SEIMDiscussionManager(service);
        }
        return imDiscussionManager;
    }

    /**
     * Undoes the registrations made by the constructor and by registerInviteMessageListener,
     * clears both listeners, and drops the singleton. Discussion events still queued on the
     * handler then find a null listener and are dropped.
     */
    public void release() {
        // Removing the invitation listener needs both a connection and a registered listener. An
        // exception from Smack is printed and the rest of the cleanup still runs.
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
        // With imMessageListener null, any later onChange only logs.
        imMessageListener = null;
        mDiscussionListener = null;
        // Clearing the static field makes the next getInstance build a new manager.
        imDiscussionManager = null;
    }

    /**
     * Replaces any earlier listener. Passing null silences discussion events, because every
     * delivery checks for null first.
     */
    public void setDiscussionListener(SEIMSdk.SEIMDiscussionListener mDiscussionListener) {
        this.mDiscussionListener = mDiscussionListener;
    }

    /**
     * Synchronized so two callers cannot interleave the two registrations. Without a service or a
     * connection it logs and returns, so it has to be called again once a connection exists.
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
        // Invitation handling is registered first, then presence and message routing through the
        // chat manager.
        registerInviteMessageListener();
        registerMucUserListener();
    }

    /**
     * Keeps at most one DiscoverItems listener on the connection by removing the previous one
     * before adding a new one. The listener only logs the packet's type, sender and recipient.
     */
    private void registerDiscoveryItemsPacketListener() {
        if (this.mDiscoveryItemsPacketListener != null) {
            this.seIMService.getXmppConnection().removePacketListener(mDiscoveryItemsPacketListener);
        }
        PacketFilter packetFilter = new PacketTypeFilter(DiscoverItems.class); //只接受DiscoverItems类型的包
        this.mDiscoveryItemsPacketListener = new PacketListener() {

            @Override
            public void processPacket(Packet packet) throws SmackException.NotConnectedException {
                // The cast holds because the filter given to addPacketListener admits only
                // DiscoverItems packets.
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

    /**
     * Builds and registers the invitation listener. With auto-join on, the room is joined on a
     * worker thread, and the listener later gets TYPE_DICSUSSION_INVITE through the handler.
     * Otherwise the listener gets this class's TYPE_RECEIVED_INVITE_JOIN_DISCUSSION at once, on
     * the thread that delivered the invitation, so it sees two different type codes depending on
     * the setting.
     */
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

                // Auto-join passes the inviter, reason and password on, so a password-protected
                // room can be entered with the password from the invitation.
                if (SEIMSdk.getConfigInstance().isAutoJoinDiscussion()) {
                    //就直接处理入会
                    Log4j.debug("~~~作自动加入处理");
                    // Starts a worker thread and returns, so this callback finishes before the
                    // join does.
                    joinDiscussion(conn, room, inviter, reason, password);
                } else {
                    if (mDiscussionListener != null) {
                        // The object handed to the listener is built from the room and reason
                        // alone.
                        SEIMMUCUser.SEIMInvite imInvite = new SEIMMUCUser.SEIMInvite(room, reason);
                        mDiscussionListener.response(TYPE_RECEIVED_INVITE_JOIN_DISCUSSION, imInvite);
                    }
                }
            }
        };
        // Registered on the connection current at this moment. release removes it from whatever
        // connection the service holds at that later time.
        MultiUserChat.addInvitationListener(this.seIMService.getXmppConnection(), invitationListener);
    }

    private void registerMucUserListener() {
        // If the chat manager has not been created yet, nothing is registered, and room traffic
        // does not reach presenceProcessPacket or messageProcessPacket.
        SEIMChatManager chatManager = SEIMSdk.getInstance().getSEIMChatManager();
        if (chatManager != null) {
            chatManager.registerMucUserListener(this);
        }
    }

    /**
     * Listener for new-message counts and file-transfer updates. It is public, so it can also be
     * assigned directly, and release clears it.
     */
    public SEIMSdk.SEIMMessageListener imMessageListener;

    /**
     * Reset value for newMesgCount. The database update paths write it back so that the next
     * observer report does not repeat an earlier insert's count.
     */
    private int defaultValue = 0;
    /**
     * Count decoded from the last message-table insert. Insert and update paths write it on worker
     * threads, and MessageContentObserver.onChange reads it and then resets it.
     */
    private long newMesgCount = defaultValue;

    public void setMessageListener(SEIMSdk.SEIMMessageListener messageListener) {
        this.imMessageListener = messageListener;
    }

    /**
     * Forwards each change of the discussion message table to imMessageListener as a discussion
     * chat response carrying newMesgCount, then resets the count. Example: an insert decodes a
     * count of 3, onChange reports 3 and sets the count back to 0, so a later update notification
     * reports 0.
     */
    class MessageContentObserver extends ContentObserver {

        public MessageContentObserver(Context context) {
            // A Handler built with no arguments binds to the constructing thread's Looper, so
            // onChange runs on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // With no message listener the count is not reset, so a listener set later receives
            // whatever count the next change finds.
            if (imMessageListener != null) {
                Log4j.debug("~~~~~~  ContentObserver newMesgCount=" + newMesgCount);
                long result = newMesgCount;
                Log4j.debug("~~~~~~  ContentObserver result=" + result);
                // The count is boxed as a Long inside a TYPE_CHAT_DISCUSSION / TYPE_MESSAGE_CHAT
                // response. File-transfer updates use TYPE_MESSAGE_FILETRANSFER instead and come
                // from fileTransferMessageHandle.
                SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(SEIMSdk.SEIMMessageListener.TYPE_CHAT_DISCUSSION,
                        SEIMSdk.SEIMMessageListener.TYPE_MESSAGE_CHAT, Long.valueOf(result));
                imMessageListener.messageNotify(response);
                // Reset after reporting, so one insert is reported once.
                newMesgCount = defaultValue;
            } else {
                Log4j.debug("~~~~~~  ContentObserver imMessageListener is null ");
            }
        }
    }

    /**
     * Handles each room presence routed here. A destroy element clears the room locally and
     * notifies the listener at once. An available presence records a new member. An unavailable
     * presence whose affiliation and role are both none is treated as that member leaving, or as
     * the room being gone when the member is the logged-in user. Any non-destroy presence may also
     * carry a room-destroy tips extension.
     */
    @Override
    public void presenceProcessPacket(Presence presence) {
        Log4j.debug("~~~~ SEIMDiscussionManager presenceProcessPacket ");
        String from = presence.getFrom();
        String to = presence.getTo();
        Log4j.debug("~~~~ from=" + from);
        Log4j.debug("~~~~ to=" + to);

        // fromJid is used as the room id and fromUserJid as the member id in every branch below.
        // Both come from SEIMSdkHelper splitting the full sender address.
        String fromJid = SEIMSdkHelper.getFirstFromJid(from);
        String fromUserJid = SEIMSdkHelper.getLastFromJid(from);
        Log4j.debug("~~~~ fromJid=" + fromJid);
        Log4j.debug("~~~~ fromUserJid=" + fromUserJid);

        // Looked up by namespace alone. Presences without the MUC user extension go straight to
        // the tips check further down.
        MUCUser mucUser = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
        if (mucUser != null) {
            // A destroy element without its own jid is given the presence's sender, so later
            // readers of the destroy find a non-empty jid.
            if (mucUser.getDestroy() != null && TextUtils.isEmpty(mucUser.getDestroy().getJid())) {
                mucUser.getDestroy().setJid(presence.getFrom());
            }
            MUCUser.Destroy destroy = mucUser.getDestroy();
            //is destroy;
            if (destroy != null) {
                //delete db session
                Log4j.debug("~~~~ destroy.getJid()=" + destroy.getJid());
                Log4j.debug("~~~~ destroy.getReason()=" + destroy.getReason());
                // The room destroyed is the presence's own; destroy.getJid() names the alternate room.
                if (!TextUtils.isEmpty(from)) {
                    // Example: a sender of roomA@service/alice yields roomA@service, and that
                    // room's row is deleted for this account.
                    String[] roomIds = from.split("/");
                    Log4j.debug("~~~~ roomIds.length=" + roomIds.length);
                    if (roomIds != null && roomIds.length > 0) {
                        String roomId = roomIds[0];
                        Log4j.debug("~~~~ parseNameFromJid=" + roomId);
                        deleteDiscussionByRoomId(roomId);
                    }
                }
                // Called directly, not through the handler, so the listener runs on the thread
                // that delivered the presence. The reason comes from the destroy element and may
                // be null.
                if (mDiscussionListener != null) {
                    SEIMMUCUser.SEIMDestroy imDestroy = new SEIMMUCUser.SEIMDestroy(from.split("/")[0], destroy.getReason());
                    mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_DESTROY, imDestroy);
                }
                // Returning here means a destroy presence never reaches the tips-extension check
                // below.
                return;
            } else {
                Presence.Type type = presence.getType();
                // getItem is dereferenced at once by the log line, so a non-destroy MUC presence
                // is expected to carry an item.
                MUCUser.Item item = mucUser.getItem();
                Log4j.debug("~~~~ item.jid=" + item.getJid()
                        + ",  item.affiliation=" + item.getAffiliation()
                        + ",  role=" + item.getRole()
                        + ",  actor=" + item.getActor());
                // Available presence: the member is stored only if no row exists yet, so repeated
                // presences from the same occupant, such as status changes, add no duplicate rows
                // and send no repeated TYPE_MEMBER_JOIN.
                if (type == Presence.Type.available) {
                    Log4j.debug("~~~~ available");
                    // queryDiscussionMemberByUserJid encrypts both arguments, matching how member
                    // rows are stored.
                    boolean isIndb = queryDiscussionMemberByUserJid(fromJid, fromUserJid);
                    if (!isIndb) {
                        SEIMDiscussionMemberInfo result = new SEIMDiscussionMemberInfo();
                        result.affiliation = item.getAffiliation();
                        result.roomId = fromJid;
                        result.userJid = fromUserJid;

                        // Asynchronous: the row is written on a worker thread, the room's member
                        // count is recounted, and TYPE_MEMBER_JOIN is posted to the handler.
                        saveDiscussionMemberInfo(result);
                    } else {
                        Log4j.debug("~~~~ fromJid=" + fromJid + " ,  fromUserJid=" + fromUserJid + " already contain in db");
                    }
                } else if (type == Presence.Type.unavailable) {
                    Log4j.debug("~~~~ unavailable");
                    String affiliation = item.getAffiliation();
                    String role = item.getRole();
                    // Only affiliation none together with role none counts. An occupant who goes
                    // offline while keeping an affiliation such as member is ignored here.
                    if ("none".equals(affiliation) && "none".equals(role)) {
                        Log4j.debug("~~~~ item.getJid()=" + item.getJid());
                        // The login name is the plain property, compared with the plain nickname
                        // part of the sender.
                        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
                        // When the departing occupant is the logged-in user, the whole room is
                        // dropped from the local tables instead of a single member row.
                        if (fromUserJid.equals(loginUserName)) {
                            //room destroy
                            //delete db session
                            discussionDestroyNotifyToDB(fromJid);
                        } else {
                            //member leave room
                            SEIMMUCUser.SEIMLeave result = new SEIMMUCUser.SEIMLeave();
                            // actor names who caused the removal, when the server supplies one.
                            // leaveUserJid and fromUserJid get the same value here.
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

        // Runs for every non-destroy presence, with or without the MUC user extension. A failed
        // cast or parse is logged and ignored.
        try {
            PresenceExtension presenceExtension = (PresenceExtension) presence.getExtension("extra", "http://www.solveren.com/presence-extra");
            if (presenceExtension != null) {
                String actionType = presenceExtension.getActionType();
                // Room-destroy tips go to the listener as TYPE_DICSUSSION_TIPS, called directly on
                // this thread.
                if (PresenceExtension.ACTION_TYPE_ROOM_DESTORY_TIPS.equals(actionType)) {
                    // Tips are dropped when no listener is set, and nothing is stored for them.
                    if (mDiscussionListener != null) {
                        // The tip carries the room, the sender's nickname and the extension's
                        // description text.
                        SEIMMUCUser.SEIMRoomTips imRoomTips = new SEIMMUCUser.SEIMRoomTips();
                        imRoomTips.roomId = fromJid;
                        imRoomTips.fromUserJid = fromUserJid;
                        imRoomTips.desc = presenceExtension.getDesc();
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_TIPS, imRoomTips);
                    }
                }

            }
        } catch (Exception ex) {
            Log4j.printStackTrace(ex);
        }

    }

    /**
     * Database work runs on a new thread and ends by posting TYPE_MEMBER_LEAVE to
     * discussionManagerHandler. The message is sent even when the member was not stored or the
     * work threw, so the listener always gets TYPE_MEMBER_LEAVE with the leave object.
     */
    private void memberLeaveNotifyToDB(final SEIMMUCUser.SEIMLeave leave) {
        Thread notifyThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMDiscussionListener.TYPE_MEMBER_LEAVE;
                Log4j.debug("~~~~ queryDiscussionMemberByUserJid  roomId=" + leave.roomId
                        + ", fromUserJid=" + leave.fromUserJid
                );
                try {
                    // The delete and the recount are skipped when the member was never stored.
                    // Example: a room with 5 member rows loses one, queryDiscussionMembersByRoomId
                    // returns 4, and the room's membersCount becomes 4.
                    boolean isIndb = queryDiscussionMemberByUserJid(leave.roomId, leave.fromUserJid);
                    if (isIndb) {
                        deleteDiscussionMember(leave.roomId, leave.fromUserJid);
                        List<SEIMDiscussionMemberInfo> memberInfos = queryDiscussionMembersByRoomId(leave.roomId);
                        // The count comes from the rows actually left in the table, not from
                        // decrementing the stored value.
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
     * swallowed, and TYPE_DISCUSSION_DESTROY is always posted with an empty reason.
     */
    private void discussionDestroyNotifyToDB(final String fromJid) {
        Thread notifyThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = TYPE_DISCUSSION_DESTROY;
                SEIMMUCUser.SEIMDestroy imDestroy = new SEIMMUCUser.SEIMDestroy(fromJid, "");
                msg.obj = imDestroy;
                try {
                    // The cache entry goes first, so RoomInfoMemoryCache stops returning this room
                    // even if one of the deletes below throws.
                    RoomInfoMemoryCache.getInstance().remove(fromJid);
                    deleteDiscussionByRoomId(fromJid);
                    // clearDiscussionMembers encrypts the room id, as member rows store it that
                    // way, while the room row is matched on the plain id.
                    clearDiscussionMembers(fromJid);
                } catch (Exception ex) {
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        notifyThread.start();
    }


    /**
     * Handler what codes: invitations, passed to the listener as TYPE_DICSUSSION_INVITE, and
     * destroys, passed to it as TYPE_DICSUSSION_DESTROY.
     */
    public static final int TYPE_RECEIVED_INVITE_JOIN_DISCUSSION = 1;
    public static final int TYPE_DISCUSSION_DESTROY = 2;

    /**
     * Created in a field initializer, so it binds to the thread that constructs the manager, and
     * every listener and callback below runs on that thread. Each case forwards msg.obj unchanged
     * to the discussion listener or to one operation's callback, and drops it when that target is
     * null.
     */
    private Handler discussionManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The case labels mix this class's codes 1 and 2, the decline code 8, and constants
            // from SEIMOperationCallback and SEIMDiscussionListener. Java rejects duplicate case
            // labels, so all these values are distinct, and a new code must not reuse any of them.
            switch (msg.what) {
                // TYPE_DISCUSSION_DESTROY comes from discussionDestroyNotifyToDB and reaches the
                // listener as TYPE_DICSUSSION_DESTROY. That is the same type presenceProcessPacket
                // sends directly for a destroy element, so the listener sees both paths the same
                // way.
                case TYPE_DISCUSSION_DESTROY:
                    // obj is the SEIMDestroy carrying the room id and an empty reason.
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_DESTROY, msg.obj);
                    }
                    break;
                // Reached from the auto-join path. obj is the SEIMInvite naming the logged-in
                // user, or null when the join failed.
                case TYPE_RECEIVED_INVITE_JOIN_DISCUSSION:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_INVITE, msg.obj);
                    }
                    break;
                // obj is the message list, or null when the query found nothing.
                case SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST:
                    if (chatMsgListCallback != null) {
                        chatMsgListCallback.response(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST, msg.obj);
                    }
                    break;
                // obj is the SEIMJoin built by saveDiscussionMemberInfo before its database write.
                case SEIMDiscussionListener.TYPE_MEMBER_JOIN:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_MEMBER_JOIN, msg.obj);
                    }
                    break;
                // obj is the SEIMLeave built in presenceProcessPacket.
                case SEIMDiscussionListener.TYPE_MEMBER_LEAVE:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_MEMBER_LEAVE, msg.obj);
                    }
                    break;
                case SEIMDiscussionListener.TYPE_DICSUSSION_TIPS:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_TIPS, msg.obj);
                    }
                    break;
                // 8 is the code chatMessageHandle posts with a SEIMDecline when a room relays a
                // declined invitation. The listener receives it as TYPE_DICSUSSION_DECLINE.
                case 8:
                    if (mDiscussionListener != null) {
                        mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_DECLINE, msg.obj);
                    }
                    break;
                // obj is the list from queryDiscussionInfoFromDB, or null if that query threw.
                case SEIMOperationCallback.TYPE_QUERY_DISCUSSION_LIST:
                    if (queryDiscussionListCallback != null) {
                        queryDiscussionListCallback.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_LIST, msg.obj);
                    }
                    break;
                // obj is the first matching SEIMRoomInfo, or null when no row matched or the query
                // failed.
                case SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID:
                    if (queryDiscussionByRoomIdCallback != null) {
                        queryDiscussionByRoomIdCallback.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID, msg.obj);
                    }
                    break;
                // obj is the room list built by getJoinedRoomsList, or null when that method could
                // not build one.
                case SEIMOperationCallback.TYPE_QUERY_JOINED_ROOMS_LIST:
                    if (getJoinedRoomsListCallback != null) {
                        getJoinedRoomsListCallback.response(SEIMOperationCallback.TYPE_QUERY_JOINED_ROOMS_LIST, msg.obj);
                    }
                    break;
                // obj is a SEIMResponse holding a result code, the room address on success, and
                // the per-user invite results.
                case SEIMOperationCallback.TYPE_CREATE_DISCUSSION:
                    if (createDiscussionCallback != null) {
                        createDiscussionCallback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION, msg.obj);
                    }
                    break;
                // obj is the combined affiliation list. It is empty, never null, when every query
                // failed.
                case SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID:
                    if (syncDiscussionMembersCallback != null) {
                        syncDiscussionMembersCallback.response(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID, msg.obj);
                    }
                    break;
                // obj is the Boolean from saftyJoinDiscussion. When there is no connection,
                // joinDiscussionBlock calls the callback directly and nothing passes through here.
                case SEIMOperationCallback.TYPE_JOIN_DISCUSSION:
                    if (joinDiscussionCallback != null) {
                        joinDiscussionCallback.response(SEIMOperationCallback.TYPE_JOIN_DISCUSSION, msg.obj);
                    }
                    break;
                // obj is the list of moderator items, or null on a Smack error.
                case SEIMOperationCallback.TYPE_GET_MODERATORS:
                    if (getModeratorsCallback != null) {
                        getModeratorsCallback.response(SEIMOperationCallback.TYPE_GET_MODERATORS, msg.obj);
                    }
                    break;
                // obj is the list of participant items, or null on a Smack error.
                case SEIMOperationCallback.TYPE_GET_PARTICIPANTS:
                    if (getParticipantsCallback != null) {
                        getParticipantsCallback.response(SEIMOperationCallback.TYPE_GET_PARTICIPANTS, msg.obj);
                    }
                    break;
                // obj is true only after the server answered the destroy IQ with a result.
                case SEIMOperationCallback.TYPE_DESTROY_DISCUSSION:
                    if (destroyDiscussionCallback != null) {
                        destroyDiscussionCallback.response(SEIMOperationCallback.TYPE_DESTROY_DISCUSSION, msg.obj);
                    }
                    break;
                // obj is true when the room answered the nickname presence, false on any of the
                // caught failures.
                case SEIMOperationCallback.TYPE_CHANGE_NICKNAME:
                    if (changeNicknameCallback != null) {
                        changeNicknameCallback.response(SEIMOperationCallback.TYPE_CHANGE_NICKNAME, msg.obj);
                    }
                    break;
                // obj maps each invited user to whether the invitation was sent, or is null when
                // the service was not authenticated.
                case SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION:
                    if (inviteUserJoinCallback != null) {
                        inviteUserJoinCallback.response(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION, msg.obj);
                    }
                    break;
                // obj is true when the affiliation change was acknowledged by the server.
                case SEIMOperationCallback.TYPE_KICK_PARTICIPANT:
                    if (kickParticipantCallback != null) {
                        kickParticipantCallback.response(SEIMOperationCallback.TYPE_KICK_PARTICIPANT, msg.obj);
                    }
                    break;
                // obj is true after the form was submitted, false on any exception, and null when
                // the configuration had no room identity.
                case SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION:
                    if (modifyDiscussionConfigrationCallback != null) {
                        modifyDiscussionConfigrationCallback.response(SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION, msg.obj);
                    }
                    break;
                // obj is false only when the connection was down at send time.
                case SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED:
                    if (sendNotificationOfConfigrationChangeCallback != null) {
                        sendNotificationOfConfigrationChangeCallback.response(SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED, msg.obj);
                    }

                    break;
                // Unlike the other cases, this one writes before calling back: the room name is
                // stored in the room row, and in the discussion session when non-empty, so the
                // caller already sees the local data updated.
                case SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID:
                    Object object = msg.obj;
                    // obj is null when the worker caught a NumberFormatException. In that case
                    // only the callback runs, and it receives null.
                    if (object != null && object instanceof SEIMRoomInfo) {
                        SEIMRoomInfo roomInfo = (SEIMRoomInfo) object;
                        if (roomInfo != null) {
                            //update
                            updateRoomInfo(roomInfo);
                        }
                        // An empty name is not copied into the session, so a failed detail fetch
                        // does not blank the session's room name.
                        if (!TextUtils.isEmpty(roomInfo.roomName)) {
                            SEIMMessageManager.getInstance(seIMService).updateDiscussionSessionRoomName(roomInfo.roomId, roomInfo.roomName);
                        }
                    }

                    if (syncDiscussionByRoomIdCallback != null) {
                        syncDiscussionByRoomIdCallback.response(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID, msg.obj);
                    }
                    break;
                // obj is true when the avatar field was submitted, false for an id with an empty
                // user part or on any exception.
                case SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR:
                    if (changeRoomAvatarCallback != null) {
                        changeRoomAvatarCallback.response(SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR, msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Entry point for room messages from SEIMChatManager. A null transfer info means a chat
     * message. Otherwise the packet carried a file transfer, which is either auto-accepted or
     * stored and reported.
     */
    @Override
    public void messageProcessPacket(org.jivesoftware.smack.packet.Message message, SEIMFileTransferInfo messageFileTransfer) {
        Log4j.debug("~~~~ SEIMDiscussionManager messageProcessPacket ");
        if (messageFileTransfer == null) {
            chatMessageHandle(message);
        } else {
            // With auto-receive on, an incoming ask is answered by sending the same info back with
            // status accept. No row is written, so the ask itself is neither stored nor reported
            // by this path.
            if (messageFileTransfer.status == SEIMFileTransferInfo.Status.ask && SEIMSdk.getConfigInstance().isAutoReceiverFile()) {
                messageFileTransfer.status = SEIMFileTransferInfo.Status.accept;
                // The reply goes to the address SEIMSdkHelper.getFirstFromJid derives from the
                // sender, the same form used as room id elsewhere.
                messageFileTransfer.to= SEIMSdkHelper.getFirstFromJid(message.getFrom());
                // updateToDB false sends without touching the message table.
                sendFileTransferMessage(messageFileTransfer,false);
                return;
            }
            // Any other status, or an ask while auto-receive is off, is stored or used to update
            // an existing row.
            fileTransferMessageHandle(message, messageFileTransfer);
        }
    }

    /**
     * 文本消息、位置消息、链接消息、指令消息
     */
    private void chatMessageHandle(org.jivesoftware.smack.packet.Message message) {
        // Stores one incoming room message and notifies. Order matters: delayed duplicates are
        // dropped first; then the extra extension supplies type, time and room facts; own echoes
        // and empty room ids are dropped; MUC status and decline messages go to the listener; and
        // only then is a row built, inserted and announced.
        String fromJID = "";
        String userJid = "";
        String from = message.getFrom();
        if (!TextUtils.isEmpty(from)) {
            // Example: roomB@service/bob gives fromJID roomB@service and userJid bob. A sender
            // without a slash leaves userJid empty.
            String[] res = from.split("/");
            fromJID = res[0];
            if (res.length > 1) {
                userJid = res[1];
            }
        }
        Log4j.debug("~~~~ fromJID=" + fromJID + ",  userJid=" + userJid);
        // A delay timestamp marks history or offline delivery. Rooms replay history when this
        // account joins, so such messages may already be stored and are checked below.
        String remoteTime = XmppMessageUtil.parseDelayTimestamp(message);
        // 漫游消息
        if (!TextUtils.isEmpty(remoteTime)) {
            // A delayed message with no body has nothing to store and is dropped.
            if (TextUtils.isEmpty(message.getBody())) {
                Log4j.debug("~~~~ return for empty chatMessage ");
                return;
            }
            // cm_jid is stored encrypted, so the room id is encrypted before comparing. The packet
            // id is stored in clear, so it is compared as received.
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
        int cmType = SEIMMessage.MSG_TYPE_TEXT;
        // Defaults used when the extra extension is missing or incomplete: text type, the room id
        // as the room name, and a persistent room.
        String roomName = fromJID;
        String isPersistent = Boolean.toString(Boolean.TRUE);
        try {
            MessageExtraExtension packetExtension = XmppMessageUtil.parseExtraInfo(message);
            if (packetExtension != null) {
                // The extra's timestamp is used only when no delay timestamp exists. If both are
                // missing, the local clock supplies the send time.
                if (TextUtils.isEmpty(remoteTime)) {
                    // The extra carries no timestamp when the sender wrote none, as sendMucMessage does.
                    Date date = TextUtils.isEmpty(packetExtension.getTimestamp()) ? null
                            : XmppDateTime.parseDate(packetExtension.getTimestamp());
                    if (date == null) {
                        remoteTime = DateUtil.date2Str(Calendar.getInstance());
                    } else {
                        remoteTime = DateUtil.date2Str(date);
                    }
                }
                if (!TextUtils.isEmpty(packetExtension.getType())) {
                    // A non-numeric type throws into the catch below. That keeps the text type and
                    // also skips the room name and room type read after it.
                    cmType = Integer.parseInt(packetExtension.getType());
                }

                // The sender's room name replaces the room id as the display name.
                if (!TextUtils.isEmpty(packetExtension.getRoomName())) {
                    roomName = packetExtension.getRoomName();
                }

                // Room type 0 means persistent and 1 temporary, matching what sendMucMessage and
                // sendFileTransferMessage write. Any other value keeps the default.
                if (!TextUtils.isEmpty(packetExtension.getRoomtype())) {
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
        // The plain login name. The join paths use it as the nickname, so it identifies this
        // account's own occupant.
        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
        // 过滤自己从其他手机端等发送的消息
        if (loginUserName.equals(userJid)) {
            // Own messages echoed back by the room, including those sent from another device of
            // this account, are not stored again.
            return;
        }
        // An empty sender leaves no room id to file the message under.
        if (TextUtils.isEmpty(fromJID)) {
            return;
        }
        // A MUC status (307 means the current user was kicked) is reported to the discussion
        // listener as TYPE_DICSUSSION_CONFIGRATION_CHANGE. It is never stored as a message.
        MUCUser mucUser = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
        if (mucUser != null) {
            MUCUser.Status status = mucUser.getStatus();
            //status=307:当前用户被踢出聊天室
            if (status != null) {
                // The SEIMStatus handed to the listener carries the room, the sender's nickname
                // and the code string.
                Log4j.debug("~~~~ status.getCode()=" + status.getCode());
                if (mDiscussionListener != null) {
                    SEIMMUCUser.SEIMStatus imStatus = new SEIMMUCUser.SEIMStatus(fromJID, userJid, status.getCode());
                    mDiscussionListener.response(SEIMDiscussionListener.TYPE_DICSUSSION_CONFIGRATION_CHANGE, imStatus);
                }
                return;
            }
            // A decline of this user's invitation (sent by the room as a normal message) goes
            // to the listener as TYPE_DICSUSSION_DECLINE on the handler's thread.
            MUCUser.Decline decline = mucUser.getDecline();
            // Only reached when the MUC extension carries no status.
            if (decline != null) {
                // obtainMessage with what 8 and sendToTarget posts to discussionManagerHandler.
                // decline.getFrom names the user who declined.
                discussionManagerHandler.obtainMessage(8, new SEIMMUCUser.SEIMDecline(fromJID, decline.getFrom(), decline.getReason())).sendToTarget();
                return;
            }
        }
        boolean cahtActivity = false;
        // 朋友交谈窗口签名
        String chatActivityClassName = SEIMSdk.getInstance().getProperty("key_chat_activity_classname");
        // True when the configured chat screen is in front. This drives both the read status below
        // and whether newMessageNotify shows a notification.
        if (SEIMSdkHelper.isTopActivity(seIMService, chatActivityClassName)) {
            cahtActivity = true;
        }
        ContentValues value = new ContentValues();

        // Every row from this path is filed under the discussion category.
        value.put("cm_category", SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG);
        try {
            // The location, link and command checks run in this order. Each one found sets cm_type
            // and the param columns it uses, so a message carrying several keeps the type of the
            // last one found.
            LocationMessageExtension packetExtension = (LocationMessageExtension) message.getExtension("location", "http://www.solveren.com/message-extension-location");
            if (packetExtension != null) {
                cmType = SEIMMessage.MSG_TYPE_LOCATION;
                // Location text goes to param_1 to param_3, and longitude and latitude to param_4
                // and param_5.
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
                cmType = SEIMMessage.MSG_TYPE_LINK;
                // A link uses param_1 to param_4 for image URL, title, description and URL.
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
                cmType = SEIMMessage.MSG_TYPE_COMMAND;
                // A command uses param_1 to param_4 for title, description, reference and
                // operation.
                value.put("param_1", packetExtension.getTitle());
                value.put("param_2", packetExtension.getDescription());
                value.put("param_3", packetExtension.getRef());
                value.put("param_4", packetExtension.getOperation());
            }
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
        // Written after the extension checks so any override is included.
        value.put("cm_type", cmType);
        value.put("cm_direction", SEIMMessage.MSG_DIRECTION_RECEIVE);
        // Room id, sender, body and subject are encrypted, so lookups such as
        // queryMessageByMessagePacketId encrypt their arguments too.
        value.put("cm_jid", AESUtil.encryptPassword(fromJID));
        value.put("cm_user_jid", AESUtil.encryptPassword(userJid));
        value.put("cm_body", AESUtil.encryptPassword(message.getBody()));
        value.put("cm_subject", AESUtil.encryptPassword(message.getSubject()));
        // The owner is the encrypted login name, the same value every query here filters on, which
        // keeps rows separate per account.
        value.put("cm_owner", loginUserName());
        // Kept in clear so the packet-id duplicate check can match it directly.
        value.put("cm_packetid", message.getPacketID());

        String userName = "";
        String friendNickName = "";
        try {
            // 取得用户昵称
            UserInfoExt userInfoExtExtension = (UserInfoExt) message.getExtension("userinfo", "http://wwww.solveren.com/user-info");
            // Without the userinfo extension, both name columns store an encrypted empty string.
            if (userInfoExtExtension != null) {
                userName = userInfoExtExtension.getName();
                friendNickName = userInfoExtExtension.getNickName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // extra holds the sender's display name from the userinfo extension.
        value.put("extra", AESUtil.encryptPassword(userName));
        value.put("friendNickName", AESUtil.encryptPassword(friendNickName));
        // The room name and the persistence flag travel with each message row, so the session list
        // can show them without a room lookup.
        value.put("roomName", AESUtil.encryptPassword(roomName));
        value.put("isPersistent", isPersistent);

        // A message counts as read only when the chat screen is in front and either no current
        // conversation is recorded or that conversation is this room. Example: with the screen
        // open on roomA, a message from roomB is unread; with the screen open and no recorded
        // room, it is read.
        int status = SEIMMessage.MSG_STATUS_UNREAD;
        if (cahtActivity) {
            status = SEIMMessage.MSG_STATUS_READ;
            String currentChatUserJid = SEIMSdk.getInstance().getProperty("key_chat_current_userjid");
            if (!TextUtils.isEmpty(currentChatUserJid)) {
                if (!fromJID.equals(currentChatUserJid)) {
                    status = SEIMMessage.MSG_STATUS_UNREAD;
                }
            }

        }
        value.put("cm_status", status);
        // sendtime is the delay stamp, then the extra's timestamp, then now, in that order of
        // preference.
        value.put("sendtime", remoteTime);
        try {
            Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
            // The provider packs two numbers into the returned id. Example: an id printed as
            // 1000300042 splits into 10003, from which MAX_NEWMESG_COUNT is subtracted to give the
            // count, and 00042, from which MAX_MESG_INDEX is subtracted to give the row index. An
            // id with fewer than six digits makes substring or parseLong throw into the catch, so
            // the row exists but no notification follows.
            long id = ContentUris.parseId(uri);

            String resString = String.valueOf(id);
            newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;
            Log4j.debug("~~~~~~  after insert newMesgCount=" + newMesgCount);

            long lastMsgIndex = Long.parseLong(resString.substring(5));
            Log4j.debug("~~~~~~  lastMsgIndex=" + (lastMsgIndex - ProviderConfig.MAX_MESG_INDEX));
            // The notification shows the body for text, and a bracketed label for location, link
            // and command messages.
            String notifyContent = message.getBody();
            if (cmType == SEIMMessage.MSG_TYPE_LOCATION) {
                notifyContent = "[位置]";
            } else if (cmType == SEIMMessage.MSG_TYPE_LINK) {
                notifyContent = "[链接]";
            } else if (cmType == SEIMMessage.MSG_TYPE_COMMAND) {
                notifyContent = "[指令]";
            }
            // The index passed on is the decoded row index, the same value the update methods
            // below use as _id.
            newMessageNotify(fromJID, roomName, notifyContent, SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG, lastMsgIndex - ProviderConfig.MAX_MESG_INDEX, cahtActivity);
        } catch (Exception e) {
            Log4j.printStackTrace(e);
        }
    }


    /**
     * 处理文件传输消息
     */
    private void fileTransferMessageHandle(org.jivesoftware.smack.packet.Message message, SEIMFileTransferInfo messageFileTransfer) {
        // Stores or updates the row for a file-transfer message and then tells imMessageListener.
        // A transfer with no local message id becomes a new received row; one with an id updates
        // the columns that its status carries. The listener is told after either path, even when
        // storage failed, but not when the info is null or the message is this account's own.
        if (messageFileTransfer == null) {
            return;
        }
        // One try covers parsing and both database paths, so any failure is logged and the
        // listener call below still runs.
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
                // Own echoes return from inside the try, before the listener call at the end.
                return;
            }
            // Same time rules as chatMessageHandle: delay stamp first, then the extra's timestamp,
            // then now.
            String remoteTime = XmppMessageUtil.parseDelayTimestamp(message);
            String roomName = "";
            // Empty means unknown. If the extra gives no room type, the transfer info's own flag
            // fills it in later.
            String isPersistent = "";

            MessageExtraExtension packetExtension = XmppMessageUtil.parseExtraInfo(message);
            if (packetExtension != null) {
                if (TextUtils.isEmpty(remoteTime)) {
                    // The extra carries no timestamp when the sender wrote none, as sendMucMessage does.
                    Date date = TextUtils.isEmpty(packetExtension.getTimestamp()) ? null
                            : XmppDateTime.parseDate(packetExtension.getTimestamp());
                    if (date == null) {
                        remoteTime = DateUtil.date2Str(Calendar.getInstance());
                    } else {
                        remoteTime = DateUtil.date2Str(date);
                    }
                }

                // The extra's room name has first priority in the fallback chain below.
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
            // By default the row is the one this device created when the transfer arrived. For
            // accept, offline and error, the sender's messageId is used instead. Example: a first
            // ask arrives with no messageIdForReceive, so a new row is inserted and its index is
            // written back into messageIdForReceive.
            String localMessageId = messageFileTransfer.messageIdForReceive;
            if (SEIMFileTransferInfo.Status.accept == messageFileTransfer.status || SEIMFileTransferInfo.Status.offline == messageFileTransfer.status || SEIMFileTransferInfo.Status.error == messageFileTransfer.status) {
                localMessageId = messageFileTransfer.messageId;
            }

            // No local id means this transfer is seen for the first time, so a full received row
            // is inserted.
            if (TextUtils.isEmpty(localMessageId)) {
                Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId is empty ~~~~~~~~");
                value.put("cm_category", SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG);
                // cm_type comes from the MIME type through MimeTypeUtil. It selects the image or
                // voice extras below and the notification label.
                int cmType = MimeTypeUtil.convertToCmType(messageFileTransfer.mimeType);
                value.put("cm_type", cmType);
                value.put("cm_direction", SEIMMessage.MSG_DIRECTION_RECEIVE);
                value.put("cm_jid", AESUtil.encryptPassword(fromJID));
                value.put("cm_user_jid", AESUtil.encryptPassword(userJid));
                value.put("cm_body", AESUtil.encryptPassword(message.getBody()));
                value.put("cm_subject", AESUtil.encryptPassword(message.getSubject()));
                value.put("cm_owner", loginUserName());
                value.put("cm_packetid", message.getPacketID());
                // Same read rule as chatMessageHandle.
                int status = SEIMMessage.MSG_STATUS_UNREAD;
                if (cahtActivity) {
                    status = SEIMMessage.MSG_STATUS_READ;
                    String currentChatUserJid = SEIMSdk.getInstance().getProperty("key_chat_current_userjid");
                    if (!TextUtils.isEmpty(currentChatUserJid)) {
                        if (!fromJID.equals(currentChatUserJid)) {
                            status = SEIMMessage.MSG_STATUS_UNREAD;
                        }
                    }

                }
                value.put("cm_status", status);
                // The send time follows the rules applied to remoteTime above.
                value.put("sendtime", remoteTime);
                // 语音消息的送达状态记为1，其他为0
                if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                    // Voice messages start with the unread delivery status, and all other files
                    // with read.
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_UNREAD);
                } else {
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_READ);
                }
                // The sender's display names come from the transfer info here, not from a userinfo
                // extension.
                value.put("extra", AESUtil.encryptPassword(messageFileTransfer.extra));
                value.put("friendNickName", AESUtil.encryptPassword(messageFileTransfer.friendNickName));
                // Room name fallback order: the extra, the transfer info, the room cache, then the
                // room id itself.
                if (TextUtils.isEmpty(roomName)) {
                    roomName = messageFileTransfer.roomName;
                }
                if (TextUtils.isEmpty(roomName)) {
                    SEIMRoomInfo roomInfo = RoomInfoMemoryCache.getInstance().get(fromJID);
                    if (roomInfo != null && !TextUtils.isEmpty(roomInfo.roomName)) {
                        roomName = roomInfo.roomName;
                    } else {
                        roomName = fromJID;
                    }
                }
                value.put("roomName", AESUtil.encryptPassword(roomName));
                // Falls back to the transfer info's flag, written as the text true or false like
                // the values taken from the extra.
                if (TextUtils.isEmpty(isPersistent)) {
                    isPersistent = Boolean.toString(messageFileTransfer.isPersistent);
                }
                value.put("isPersistent", isPersistent);

                // The file columns are copied as received. file_status stores the text of the
                // status enum.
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
                // The column is named file_downloadURLL in every write to this table in this
                // class, so the key must stay as written.
                value.put("file_downloadURLL", messageFileTransfer.downloadURL);
                value.put("file_status", messageFileTransfer.status.toString());
                value.put("file_errorInfo", messageFileTransfer.errorInfo);
                // 图片消息
                if (cmType == SEIMMessage.MSG_TYPE_IMAGE) {
                    // Images keep width and height in param_1 and param_2. Voice keeps its length
                    // in param_1.
                    value.put("param_1", messageFileTransfer.imgWidth);
                    value.put("param_2", messageFileTransfer.imgHeight);
                }
                // 语音消息
                if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                    value.put("param_1", messageFileTransfer.voiceLength);
                }
                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
                    long id = ContentUris.parseId(uri);

                    String resString = String.valueOf(id);
                    // Same id packing as in chatMessageHandle.
                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;
                    Log4j.debug("~~~~~~  after insert newMesgCount=" + newMesgCount);
                    long lastMsgIndex = Long.parseLong(resString.substring(5));
                    Log4j.debug("~~~~~~  lastMsgIndex=" + (lastMsgIndex - ProviderConfig.MAX_MESG_INDEX));
                    // Recording the local index on the info lets a later accept from this device
                    // find this row, since saveFileTransferInfoToDB uses messageIdForReceive for
                    // accept.
                    messageFileTransfer.messageIdForReceive = String.valueOf(lastMsgIndex - ProviderConfig.MAX_MESG_INDEX);
                    // Label shown in the notification. Types other than image, file and voice fall
                    // back to the file label.
                    String fileType = "[文件]";
                    if (cmType == SEIMMessage.MSG_TYPE_IMAGE) {
                        fileType = "[图片]";
                    } else if (cmType == SEIMMessage.MSG_TYPE_FILE) {
                        fileType = "[文件]";
                    } else if (cmType == SEIMMessage.MSG_TYPE_VOICE) {
                        fileType = "[语音]";
                    }
                    newMessageNotify(fromJID, roomName, fileType, SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG, lastMsgIndex - ProviderConfig.MAX_MESG_INDEX, cahtActivity);
                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            } else {
                // A local id with no matching row in the table is logged, and nothing is written.
                Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId=" + localMessageId);
                // 本地已经保存该消息
                if (queryMessageByMessageId(localMessageId)) {
                    Log4j.debug("~~~~~~ fileTransferMessageHandle localMessageId areadly in message table ~~~~~~~");
                    // Each status writes only the columns it brings. Accept and download add keys,
                    // URLs and error text; reject, offline, complete and error set only the
                    // status.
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
                    // Reset so the observer's report for this update does not repeat the last
                    // insert's count.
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


        // Runs after the try, so the listener hears about the transfer even when storing it threw.
        // The info it receives may now carry a messageIdForReceive set above.
        if (imMessageListener != null) {
            SEIMSdk.SEIMMessageListener.MessageResponse response = new SEIMSdk.SEIMMessageListener.MessageResponse(SEIMSdk.SEIMMessageListener.TYPE_CHAT_DISCUSSION, SEIMSdk.SEIMMessageListener.TYPE_MESSAGE_FILETRANSFER, messageFileTransfer);
            imMessageListener.messageNotify(response);
        }
    }

    /**
     * 收到新消息后发出铃声、振动及通知栏提示
     */
    private void newMessageNotify(final String userJid, final String userName, final String content, final int type, final long messageId, final boolean cahtActivity) {
        // Sound, vibration and notification after a stored message. It returns at once when
        // notifications are off or the category is filtered, and otherwise posts the rest to
        // discussionManagerHandler, so it runs on the manager's thread rather than the packet
        // thread.
        boolean messageNotifyNo = SEIMSdk.getConfigInstance().isMessageNotifyOn();
        Log4j.debug("~~~~ messageNotifyNo=" + messageNotifyNo);
        if (!messageNotifyNo) {
            return;
        }

        int filterMessageCategory = SEIMSdk.getConfigInstance().getFilterMessageCategory();
        // The filter is a category set tested with SEIMMessage.containCategory. A message whose
        // category is in it gets no ring, vibration or notification.
        if (SEIMMessage.containCategory(filterMessageCategory, type)) {
            return;
        }

        discussionManagerHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean systemRingMute = false;
                boolean attachSystemRing = SEIMSdk.getConfigInstance().isAttachSystemRing();
                // With attachSystemRing on, a system stream volume of 0 is treated as silent and
                // suppresses the ring, but not the vibration.
                if (attachSystemRing && mAudioManager != null) {
                    int systemVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    if (systemVolume == 0) {
                        systemRingMute = true;
                    }
                }

                if (!systemRingMute) {
                    // A true isSlientNotify suppresses the ring. The ring plays only when that
                    // flag is false and a positive resource id is configured.
                    boolean ringPlay = SEIMSdk.getConfigInstance().isSlientNotify();
                    Log4j.debug("~~~~ ringPlay=" + ringPlay);
                    if (!ringPlay) {
                        int ringResid = SEIMSdk.getConfigInstance().getNotifyRingResid();
                        if (ringResid > 0) {
                            SEIMNotifyManager.playRing(seIMService, ringResid);
                        }
                    }
                }
                boolean vibraNotify = SEIMSdk.getConfigInstance().isVibraNotify();
                Log4j.debug("~~~~ vibraNotify=" + vibraNotify);

                if (vibraNotify && mVibrator != null) {
                    // Vibration depends only on its own setting and on a vibrator being present.
                    mVibrator.vibrate(400);
                }

                // The notification is skipped whenever the chat screen is in front, whichever room
                // that screen shows.
                if (!cahtActivity) {
                    String uName = userName;
                    // A cached roster entry for this id with a non-empty remark name replaces the
                    // displayed name.
                    SEIMUserInfo userInfo = RosterUserInfoMemoryCache.getInstance().get(userJid);
                    if (userInfo != null) {
                        Log4j.debug("~~~~~~ " + userJid + "--用户信息 userName=" + userInfo.userName + ",  remarkName=" + userInfo.remarkName + "  entryTypeName=" + userInfo.entryTypeName + ",  userInfo=" + userInfo);
                        if (!TextUtils.isEmpty(userInfo.remarkName)) {
                            uName = userInfo.remarkName;
                        }
                    }

                    // messageId is the decoded row index of the stored message.
                    SEIMNotifyManager.getInstance(seIMService).notifyClient(userJid, uName, content, type, messageId);
                }
            }
        });
    }

    /**
     * 播放铃声
     *
     * @param ringResid
     */
    public void ringtone(int ringResid) {
        // Plays a raw resource as a ringtone. Any failure, including getRingtone returning null,
        // is caught and printed.
        try {
            Uri notification = Uri.parse("android.resource://" + this.seIMService.getPackageName() + "/" + ringResid);
            Ringtone r = RingtoneManager.getRingtone(this.seIMService.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送文件传输xml消息。
     *
     * @param fileInfo 文件信息
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo) {
        // Sends and records the transfer in the database. The two-argument form lets the
        // auto-accept reply skip the database.
        this.sendFileTransferMessage(fileInfo, true);
    }

    /**
     * 发送文件传输消息的具体实现，多了一个是否更新数据库的参数
     *
     * @param fileInfo
     * @param updateToDB
     */
    public void sendFileTransferMessage(final SEIMFileTransferInfo fileInfo, final boolean updateToDB) {
        // Builds and sends the groupchat file-transfer message on a new thread. With updateToDB
        // the row is inserted or updated first, and after the send its cm_sent_status is set to
        // sent, or to failed when the connection is down.
        Log4j.debug("~~~~~~~sendAskForFileTransfer to=" + fileInfo.to+",  updateToDB=" + updateToDB);
        Thread sendFileTransferMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 remains when updateToDB is false, and also when saveFileTransferInfoToDB
                // found an id with no matching row.
                long messageId = -1;
                if (updateToDB) {
                    messageId = saveFileTransferInfoToDB(fileInfo);
                    Log4j.debug("~~~~~~~ after messageId=" + messageId +"~~~~~~~~");
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e1) {
                    Log4j.printStackTrace(e1);
                }
                try {
                    // fileInfo.to is the room address. The groupchat type makes the room pass the
                    // message on to its occupants.
                    org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(fileInfo.to,
                            org.jivesoftware.smack.packet.Message.Type.groupchat);
                    // The body is a fixed placeholder. Receivers take the details from the file
                    // extension, and fileTransferMessageHandle stores this body as cm_body.
                    message.setBody("file transfer default content");
                    message.addExtension(new PacketExtension() {
                        @Override
                        public CharSequence toXML() {
                            // The transfer details travel as the info's own XML.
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
                    // A second extension carries the room type and name, so receivers can fill
                    // roomName and isPersistent the same way chatMessageHandle and
                    // fileTransferMessageHandle read them.
                    message.addExtension(new PacketExtension() {
                        @Override
                        public CharSequence toXML() {
                            MessageExtraExtension msgExtra = new MessageExtraExtension();
                            // Persistent rooms are tagged 0 and temporary ones 1.
                            msgExtra.roomtype=fileInfo.isPersistent ? "0" : "1";
                            msgExtra.roomName=fileInfo.roomName;
                            return msgExtra.toXML();
                        }

                        @Override
                        public String getNamespace() {
                            return "http://www.solveren.com/message-extra";
                        }

                        @Override
                        public String getElementName() {
                            return "extra";
                        }
                    });
                    seIMService.getXmppConnection().sendPacket(message);
                    Log4j.debug("~~~~~~~ send success ~~~~~~~~");
                    // Only the saved path updates a row. The auto-accept reply has no row of its
                    // own.
                    if (updateToDB) {
                        ContentValues errorContentValues = new ContentValues();
                        errorContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SEND);
                        // The id is concatenated into the selection. With -1 the update matches no
                        // row written by these paths.
                        mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, errorContentValues, "_id=" + messageId, null);

                        newMesgCount = defaultValue;
                        Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
                    }
                } catch (SmackException.NotConnectedException e) {
                    // A lost connection marks the saved row as failed.
                    Log4j.printStackTrace(e);
                    if (updateToDB) {
                        Log4j.debug("~~~~userJid=" + fileInfo.to + "  filetransfer message send fail ~~~~error.info=" + e.getLocalizedMessage());
                        ContentValues errorContentValues = new ContentValues();
                        errorContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_FAIL);
                        mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, errorContentValues, "_id=" + messageId, null);
                        newMesgCount = defaultValue;
                        Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
                    }
                }
            }
        });
        sendFileTransferMessageThread.start();
    }

    /**
     * 保存文件传输信息到数据库。也是依赖于messageId。只有messageId不为空才会去更新数据库
     *
     * @param fileInfo
     */
    private long saveFileTransferInfoToDB(SEIMFileTransferInfo fileInfo) {
        // Inserts or updates the row for an outgoing transfer and returns its message index. It
        // returns -1 for a null info, for an id with no matching row, or when the insert's id
        // cannot be decoded.
        long lastMsgIndex = -1;
        if (fileInfo != null) {
            String msgId = fileInfo.messageId;
            // An accept refers to the row created when the transfer was received, so the
            // receive-side id is used.
            if (SEIMFileTransferInfo.Status.accept == fileInfo.status) {
                msgId = fileInfo.messageIdForReceive;
            }
            //如果messageId不为空，则去查询数据库中对应消息是否存在，存在则更新
            if (!TextUtils.isEmpty(msgId)) {
                Log4j.debug("~~~~ messageId is not empty msgId=" + msgId);
                //存在该条消息，进行更新
                if (queryMessageByMessageId(msgId)) {
                    Log4j.debug("~~~~ 原来已经存在该消息 messageId=" + msgId);
                    // For an existing row the stored id itself is returned, so the caller updates
                    // that row after sending.
                    lastMsgIndex = Long.parseLong(msgId);
                    // A download refreshes sizes and status and marks the row as sending again.
                    if (SEIMFileTransferInfo.Status.download == fileInfo.status) {
                        ContentValues value = new ContentValues();
                        value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);
                        value.put("file_fileSize", fileInfo.fileSize);
                        value.put("file_thumbnailSize", fileInfo.thumbnailSize);
                        value.put("file_status", fileInfo.status.toString());
                        Log4j.debug("~~~~ test before index=" + msgId);
                        // The returned count is only logged.
                        int index = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value, "_id=" + msgId, null);
                        Log4j.debug("~~~~ test before index=" + index);
                        newMesgCount = defaultValue;
                    } else if (SEIMFileTransferInfo.Status.ask == fileInfo.status && fileInfo.doResend) {
                        ContentValues value = new ContentValues();
                        value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);
                        mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value, "_id=" + msgId, null);
                        newMesgCount = defaultValue;
                    }
                } else {
                    Log4j.debug("~~~~ 本地数据库中不存在id为" + msgId + "的消息~~~~");
                }
            } else {//否则去插入
                // No id yet: the file is new, so a full outgoing row is inserted.
                Log4j.debug("~~~~ 原来不存在该消息 messageId=" + msgId);
                ContentValues value = new ContentValues();
                value.put("cm_category", SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG);
                // cm_type is derived from the MIME type, the same way the receive path does it.
                int mimeType = MimeTypeUtil.convertToCmType(fileInfo.mimeType);
                value.put("cm_type", mimeType);
                value.put("cm_direction", SEIMMessage.MSG_DIRECTION_SEND);
                // cm_jid is the encrypted room address, the same key that received messages for
                // that room use.
                value.put("cm_jid", AESUtil.encryptPassword(fileInfo.to));
                String loginUserName=SEIMSdk.getInstance().getProperty("loginUserName");
                // The sender column holds this account's encrypted login name.
                value.put("cm_user_jid", AESUtil.encryptPassword(loginUserName));
                value.put("cm_body", "");
                //新增字段的加入
                if(!TextUtils.isEmpty(fileInfo.extra)) {
                    value.put("extra", AESUtil.encryptPassword(fileInfo.extra));
                }
                if(!TextUtils.isEmpty(fileInfo.friendNickName)) {
                    value.put("friendNickName", AESUtil.encryptPassword(fileInfo.friendNickName));
                }
                if(!TextUtils.isEmpty(fileInfo.roomName)) {
                    value.put("roomName", AESUtil.encryptPassword(fileInfo.roomName));
                }
                // Stored as the text true or false.
                value.put("isPersistent",Boolean.toString(fileInfo.isPersistent));

                value.put("cm_owner", loginUserName());
                // Own messages are stored as read.
                value.put("cm_status", SEIMMessage.MSG_STATUS_READ);
                    // The same timestamp fills sendtime and file_date.
                    String message_date = DateUtil.date2Str(Calendar.getInstance());
                    value.put("sendtime", message_date);
                    // New outgoing rows start as sending, and sendFileTransferMessage later sets
                    // sent or failed.
                    value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);
                    value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_READ);
                    value.put("file_name", fileInfo.name);
                    value.put("file_mimeType", fileInfo.mimeType);
                    value.put("file_fileSize", fileInfo.fileSize);
                    value.put("file_thumbnailSize", fileInfo.thumbnailSize);
                    value.put("file_path", fileInfo.path);
                    value.put("file_fileLocalPath", fileInfo.fileLocalPath);
                    value.put("file_thumbnail_fileLocalPath", fileInfo.thumbnailFileLocalPath);
                    value.put("file_desc", fileInfo.desc);
                    value.put("file_date", message_date);
                    value.put("file_offline", fileInfo.offline);
                    value.put("file_createThumbnail", fileInfo.createThumbnail);
                    value.put("file_status", fileInfo.status.toString());
                    // Keys and URLs are written only when present, since an ask usually goes out
                    // before the upload.
                    if (!TextUtils.isEmpty(fileInfo.key)) {
                        value.put("file_key", fileInfo.key);
                    }
                    if(!TextUtils.isEmpty(fileInfo.key2)) {
                        value.put("file_key2", fileInfo.key2);
                    }
                    if(!TextUtils.isEmpty(fileInfo.uploadURL)) {
                        value.put("file_uploadURL", fileInfo.uploadURL);
                    }
                    if(!TextUtils.isEmpty(fileInfo.downloadURL)) {
                        value.put("file_downloadURLL", fileInfo.downloadURL);
                    }
                    // Image size and voice length use the same param columns as received rows.
                    if (mimeType ==SEIMMessage.MSG_TYPE_IMAGE) {
                        value.put("param_1", fileInfo.imgWidth);
                        value.put("param_2", fileInfo.imgHeight);
                    } else if (mimeType ==SEIMMessage.MSG_TYPE_VOICE) {
                        value.put("param_1", fileInfo.voiceLength);
                    }
                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
                    long uriId = ContentUris.parseId(uri);
                    String resString = String.valueOf(uriId);
                    // Same id packing as for received messages.
                    newMesgCount = Long.parseLong(resString.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;
                    Log4j.debug("~~~~~~  save fileTransfer message newMesgCount=" + newMesgCount);
                    // The decoded index is stored in fileInfo.messageId, so later calls for this
                    // transfer take the update branch instead of inserting again.
                    lastMsgIndex = Long.parseLong(resString.substring(5)) - ProviderConfig.MAX_MESG_INDEX;
                    //需要更新下消息的id
                    fileInfo.messageId = String.valueOf(lastMsgIndex);

                      Log4j.debug("~~~~~~  save fileTransfer message lastMsgIndex=" + lastMsgIndex);

                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
            }
        }
        return lastMsgIndex;
    }
    /**
     * Lists the rooms hosted on the conference service, joins each one, caches its details, and
     * posts the list as TYPE_QUERY_JOINED_ROOMS_LIST. Everything runs sequentially on one worker
     * thread, with a join and a disco query per room, so the time taken grows with the number of
     * rooms.
     */
    public void getJoinedRoomsList(SEIMSdk.SEIMOperationCallback seimOperationCallback) {
        this.getJoinedRoomsListCallback = seimOperationCallback;
        Thread getJoinedRoomsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The handler always receives TYPE_QUERY_JOINED_ROOMS_LIST, even after a Smack
                // error. obj is the room list (possibly empty) on success and null when the
                // connection is missing, the service is not enabled, or a call failed.
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what=SEIMOperationCallback.TYPE_QUERY_JOINED_ROOMS_LIST;
                try {
                    String loginUserName= SEIMSdk.getInstance().getProperty("loginUserName");
                    // identityArg is the login name with the configured identity as resource. It
                    // is the address whose MUC support is checked.
                    String  identityArg=loginUserName+"/"+ SEIMSdk.getConfigInstance().getIdentity();
                    if (seIMService.getXmppConnection() != null) {
                        // This check is the gate: without MUC support the posted list is null
                        // rather than empty.
                        boolean isServiceEnabled = MultiUserChat.isServiceEnabled(seIMService.getXmppConnection(),identityArg);
                        if(isServiceEnabled) {
                            // Service names come from a disco query on the connection.
                            Collection<String> serviceNameList = MultiUserChat.getServiceNames(seIMService.getXmppConnection());
                            String serviceName = "conference."+ SEIMSdk.getConfigInstance().getServerHostName();
                            if (serviceNameList != null&& serviceNameList.size()>0) {
                                // The first discovered conference service wins.
                                // "conference.<server host name>" is used only when discovery returns
                                // nothing.
                                serviceName = (String) serviceNameList.toArray()[0];
                            }
                            //打印空行
                            System.out.println(" ");
                            System.out.println(" ");
                            // Filled only on the success path, so it is posted even when the
                            // service hosts no rooms.
                            List<SEIMRoomInfo> imRoomInfos=new ArrayList<SEIMRoomInfo>();
                            Log4j.debug("~~~~~~~  serviceName="+serviceName);
                            // Hosted rooms come from a disco items query on the chosen service.
                            Collection<HostedRoom> hosterRooms = MultiUserChat.getHostedRooms(seIMService.getXmppConnection(), serviceName);
                            if(hosterRooms!=null&&hosterRooms.size()>0){
                                Log4j.debug("~~~~~~~  服务器上所有的讨论组列表信息 数量=" + hosterRooms.size());
                                System.out.println(" ");
                                for (HostedRoom room : hosterRooms) {
                                    SEIMRoomInfo roomInfo = new SEIMRoomInfo();
                                    Log4j.debug("~~~~~~~  room.getJid=" + room.getJid());
                                    Log4j.debug("~~~~~~~ room.getName=" + room.getName());
                                    // The room id is the full room address reported by the
                                    // service.
                                    roomInfo.roomId=room.getJid();
                                    roomInfo.roomName=room.getName();
                                    // Joins with history requested from one second after a stored
                                    // message's time for that room, or from now when none is
                                    // stored.
                                    saftyJoinDiscussion(room.getJid(), true);
                                    //这里最好请求下服务器，弄了更详细的讨论组信息
                                    RoomInfo2 roomInfo2=null;
                                    // Details come from a disco info query. Without them the entry
                                    // keeps only its id and name.
                                    if(seIMService.getXmppConnection()!=null&&!TextUtils.isEmpty(room.getJid())) {
                                          roomInfo2 = fetchRoomInfoByRoomId(seIMService.getXmppConnection(), room.getJid());
                                    }
                                    if (roomInfo2!=null) {
                                        roomInfo.subject=roomInfo2.getSubject();
                                        roomInfo.description=roomInfo2.getDescription();
                                        roomInfo.occupantsCount = roomInfo2.getOccupantsCount();
                                        roomInfo.isMembersOnly=roomInfo2.isMembersOnly();
                                        roomInfo.isNonanonymous=roomInfo2.isNonanonymous();
                                        roomInfo.isPasswordProtected = roomInfo2.isPasswordProtected();
                                        Log4j.debug("~~~~~~~ roomInfo.isPersistent="+roomInfo2.isPersistent());
                                        // roomType is taken as text so the same 0 and 1 checks as
                                        // elsewhere apply.
                                        roomInfo.roomType = String.valueOf(roomInfo2.getRoomType());
                                        // Type 1 maps to temporary and 0 to persistent. Other
                                        // values leave isPersistent at the SEIMRoomInfo default.
                                        if("1".equals(roomInfo.roomType)){
                                            roomInfo.isPersistent=false;
                                        }else if("0".equals(roomInfo.roomType)){
                                            roomInfo.isPersistent=true;
                                        }
                                        // Creation date, avatar and member count also come from
                                        // the disco details.
                                        roomInfo.roomTime=roomInfo2.getCreateDate();
                                        roomInfo.roomAvatar = roomInfo2.getRoomAvatar();
                                        roomInfo.membersCount = roomInfo2.getRoomMemberCount();

                                        Log4j.debug("~~~~~~~ roomInfo.roomName2=" + roomInfo2.getRoomName());
                                        Log4j.debug("~~~~~~~ roomInfo.subject=" + roomInfo.subject);
                                        Log4j.debug("~~~~~~~ roomInfo.description=" + roomInfo.description);
                                        Log4j.debug("~~~~~~~ roomInfo.occupantsCount=" + roomInfo.occupantsCount);
                                        Log4j.debug("~~~~~~~ roomInfo.isMembersOnly=" + roomInfo.isMembersOnly);
                                        Log4j.debug("~~~~~~~ roomInfo.isNonanonymous=" + roomInfo.isNonanonymous);
                                        Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected=" + roomInfo.isPasswordProtected);
                                        Log4j.debug("~~~~~~~ roomInfo.isPersistent2=" + roomInfo.isPersistent);
                                        Log4j.debug("~~~~~~~ roomInfo.roomType=" + roomInfo.roomType);
                                        Log4j.debug("~~~~~~~ roomInfo.createDate=" + roomInfo.roomTime);
                                        Log4j.debug("~~~~~~~ roomInfo.avatar=" + roomInfo.roomAvatar);
                                        Log4j.debug("~~~~~~~ roomInfo.membersCount=" + roomInfo.membersCount);
                                    }
                                    //重新放入讨论组信息缓存
                                    RoomInfoMemoryCache.getInstance().remove(roomInfo.roomId);
                                    // The cache ends up holding this fetch's entry for the room.
                                    RoomInfoMemoryCache.getInstance().put(roomInfo.roomId,roomInfo);
                                    imRoomInfos.add(roomInfo);
                                }
                            }else {
                                Log4j.debug("~~~~~~~  服务器上暂无任何讨论组列表信息 ~~~~~~~~");
                            }
                            System.out.println(" ");
                            System.out.println(" ");
                            // On success obj is the list, possibly empty.
                            msg.obj=imRoomInfos;
                        }else{
                            /**
                             * 服务器没有开通或者没有部署多人聊天的模块，或者没权限
                             */
                            Log4j.debug("~~~~~~~  当前用户不支持多人聊天协议 ~~~~~~~~~~");
                            // No MUC support: obj stays null.
                            msg.obj=null;
                        }
                    }else {
                        Log4j.debug("~~~~~~~  xmppConnection is null");
                        // No connection: obj stays null.
                        msg.obj=null;
                    }
                } catch (SmackException.NoResponseException e) {
                    Log4j.debug("~~~~~~~ getJoinedRoomsList NoResponseException errorMsg="+e.getLocalizedMessage());

                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.debug("~~~~~~~ getJoinedRoomsList XMPPErrorException errorMsg="+e.getLocalizedMessage());

                } catch (SmackException.NotConnectedException e) {
                    Log4j.debug("~~~~~~~ getJoinedRoomsList NotConnectedException errorMsg="+e.getLocalizedMessage());

                }

                discussionManagerHandler.sendMessage(msg);
            }
        });
        getJoinedRoomsThread.start();
    }

    /**
     * 获取某个房间的详细信息
     * @param connection
     * @param roomId
     * @return
     */
    private RoomInfo2 fetchRoomInfoByRoomId(XMPPConnection connection,String roomId){
        // Wraps a disco info query on the room in RoomInfo2. Any of the three Smack failures
        // yields null, which every caller treats as details being unavailable.
        RoomInfo2 roomInfo=null;
        try {
            ServiceDiscoveryManager serviceDiscoveryManager = ServiceDiscoveryManager
                    .getInstanceFor(connection);
            // Blocks until the room answers or the reply timeout passes.
            DiscoverInfo dInfo = serviceDiscoveryManager.discoverInfo(roomId);
            roomInfo = new RoomInfo2(dInfo);
        } catch (SmackException.NoResponseException e1) {
            e1.printStackTrace();
        } catch (XMPPException.XMPPErrorException e1) {
            e1.printStackTrace();
        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();
        }
        return roomInfo;
    }
    /**
     * 重连成功后，重新加入数据库中保存的所有讨论组
     *
     */
    public void checkJoinAfterReconnected() {
        // Rejoins run on their own thread per call. Any exception, including one from the database
        // query, stops the remaining rejoins and is logged.
        Thread checkJoinThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log4j.debug("~~~~~~~ reconnection successful , do join discussion check");
                try {
                    // Reads this account's room rows and joins each one, requesting history since
                    // the last stored message for that room.
                    List<SEIMRoomInfo> roomInfos = queryDiscussionInfoFromDB();
                    if (roomInfos != null && roomInfos.size() > 0) {
                        for (SEIMRoomInfo roomInfo : roomInfos) {
                            // Rooms already answering the member query are skipped by
                            // saftyJoinDiscussion.
                            saftyJoinDiscussion(roomInfo.roomId, true);
                        }
                    }
                } catch (Exception ex) {
                    Log4j.printStackTrace(ex);
                }
            }

        });
        checkJoinThread.start();
    }

    /**
     * 创建讨论组并提交配置，按需邀请用户，结果通过 handler 发送
     *
     * @param discussionConfiguration 讨论组配置类
     * @param callback                讨论组操作回调
     */
    public void createDiscussion(final DiscussionConfiguration discussionConfiguration, final SEIMSdk.SEIMOperationCallback callback) {
        // Creates a room, submits its configuration form and invites the listed users, posting one
        // SEIMResponse. The steps must run in this order: the room exists only after create, and
        // the configuration form can only be fetched for a room this account created.
        createDiscussionCallback = callback;
        final Thread createDiscussionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_CREATE_DISCUSSION;
                // Built before the try, so a SEIMResponse is posted whether creation succeeds or
                // fails.
                SEIMResponse seIMResponse = new SEIMResponse();
                try {

                    // Without an identity a generated one is used, so each such call names a new
                    // room.
                    String beforeAppendConference = discussionConfiguration.getRoomIdentity();
                    if (TextUtils.isEmpty(beforeAppendConference)) {
                        beforeAppendConference = SEIMSdkHelper.generateRoomIdentity();
                    }
                    // 追加讨论组的服务名
                    final String afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity(beforeAppendConference);
                    // afterAppendConference is the full room address used for every step below and
                    // returned on success.
                    Log4j.debug("~~~~~~~ afterAppendConference=" + afterAppendConference);

                    // 创建一个多人聊天会议
                    MultiUserChat muc2 = new MultiUserChat(seIMService.getXmppConnection(), afterAppendConference);
                    // 为会议创建者创建一个昵称
                    String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
                    // The creator's nickname in the room is the configured one if set, otherwise
                    // the login name.
                    String nickName = loginUserName;
                    if (!TextUtils.isEmpty(discussionConfiguration.getNickName()))
                        nickName = discussionConfiguration.getNickName();

                    Log4j.debug("~~~~~~~ Nickname=" + nickName);

                    // Smack's create fails with the missing-acknowledge message handled in the
                    // catch when the room already exists.
                    muc2.create(nickName);
                    // The form comes from the server, so the fields available depend on the
                    // server's room configuration.
                    Form form = muc2.getConfigurationForm();
                    Form submitForm = form.createAnswerForm();
                    List<FormField> formFields = form.getFields();
                    for (FormField formFied : formFields) {
                        // Starts the answer from the server's default for every visible field, so
                        // fields not set below keep the server's values.
                        if (!"hidden".equals(formFied.getType())
                                && formFied.getVariable() != null) {
                            submitForm.setDefaultAnswer(formFied.getVariable());
                        }
                    }

                    List<String> owners = discussionConfiguration.getOwners();
                    // With no owners given, the creator's full connection address becomes the only
                    // owner.
                    if (owners.size() == 0) {
                        owners.add(seIMService.getXmppConnection().getUser());
                    }
                    Log4j.debug("~~~~~~~ owners=" + owners);
                    submitForm.setAnswer("muc#roomconfig_roomowners", owners);
                    // 创建时房间总是持久的，持久与否由房间类型区分
                    Log4j.debug("~~~~~~~ isPersistentroom=" + discussionConfiguration.isPersistentroom());
                    // Example: isPersistentroom false still submits persistentroom true, together
                    // with room type 1, which every reader here maps to a temporary room.
                    submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                    // 房间类型
                    String roomType = discussionConfiguration.isPersistentroom() ? "0" : "1";
                    Log4j.debug("~~~~~~~ roomType=" + roomType);
                    // Room type 0 is persistent and 1 temporary, the same coding the message
                    // extras use.
                    submitForm.setAnswer("muc#roomconfig_roomtype", roomType);
                    // 房间仅对成员开放
                    Log4j.debug("~~~~~~~ isMembersonly=" + discussionConfiguration.isMembersonly());
                    submitForm.setAnswer("muc#roomconfig_membersonly", discussionConfiguration.isMembersonly());
                    // 允许占有者邀请其他人
                    Log4j.debug("~~~~~~~ isAllowinvites=" + discussionConfiguration.isAllowinvites());
                    submitForm.setAnswer("muc#roomconfig_allowinvites", discussionConfiguration.isAllowinvites());
                    // 登录房间对话是否可记录
                    Log4j.debug("~~~~~~~ isEnablelogging=" + discussionConfiguration.isEnablelogging());
                    submitForm.setAnswer("muc#roomconfig_enablelogging", discussionConfiguration.isEnablelogging());
                    // 仅允许注册的昵称登录
                    Log4j.debug("~~~~~~~ isLoginRestrictedToNickname=" + discussionConfiguration.isLoginRestrictedToNickname());
                    submitForm.setAnswer("x-muc#roomconfig_reservednick", discussionConfiguration.isLoginRestrictedToNickname());
                    // 允许使用者修改昵称
                    Log4j.debug("~~~~~~~ isCanChangeNickname=" + discussionConfiguration.isCanChangeNickname());
                    submitForm.setAnswer("x-muc#roomconfig_canchangenick", discussionConfiguration.isCanChangeNickname());
                    // 设置房间名称
                    Log4j.debug("~~~~~~~ getRoomName=" + discussionConfiguration.getRoomName());
                    // A null or empty room name falls back to the room's identity, the generated
                    // one when the configuration gave none.
                    submitForm.setAnswer("muc#roomconfig_roomname", (TextUtils.isEmpty(discussionConfiguration.getRoomName())) ? beforeAppendConference : discussionConfiguration.getRoomName());
                    // 设置房间描述
                    Log4j.debug("~~~~~~~ getRoomDesc=" + discussionConfiguration.getRoomDesc());
                    submitForm.setAnswer("muc#roomconfig_roomdesc", discussionConfiguration.getRoomDesc());
                    // 允许占有者修改主题
                    Log4j.debug("~~~~~~~ isChangesubject=" + discussionConfiguration.isChangesubject());
                    submitForm.setAnswer("muc#roomconfig_changesubject", discussionConfiguration.isChangesubject());
                    // 加入房间人数限制
                    List<String> listmaxusers = new ArrayList<String>();
                    Log4j.debug("~~~~~~~ getMaxusers=" + discussionConfiguration.getMaxusers());
                    // The max-users field takes a list, so the single number is wrapped as one
                    // string.
                    listmaxusers.add(Integer.toString(discussionConfiguration.getMaxusers()));
                    submitForm.setAnswer("muc#roomconfig_maxusers", listmaxusers);
                    // 设置广播哪些角色的出席信息
                    if (discussionConfiguration.getPresencebroadcast().size() > 0) {
                        Log4j.debug("~~~~~~~ getPresencebroadcast=" + discussionConfiguration.getPresencebroadcast());
                        // Left at the server default when the list is empty.
                        submitForm.setAnswer("muc#roomconfig_presencebroadcast", discussionConfiguration.getPresencebroadcast());
                    }
                    // 是否为受主持人管理的房间
                    Log4j.debug("~~~~~~~ isModeratedroom=" + discussionConfiguration.isModeratedroom());
                    submitForm.setAnswer("muc#roomconfig_moderatedroom", discussionConfiguration.isModeratedroom());
                    // 谁可以发现真实 JID
                    List<String> whois = discussionConfiguration.getCanAnyoneDiscoverJIDList();
                    // An empty whois list defaults to moderators, so only moderators see
                    // occupants' real addresses.
                    if (whois.size() == 0)
                        whois.add("moderators");
                    Log4j.debug("~~~~~~~ isCanAnyoneDiscoverJID=" + whois);
                    submitForm.setAnswer("muc#roomconfig_whois", whois);
                    // 该房间是否需要密码才能进入
                    Log4j.debug("~~~~~~~ isPasswordprotectedroom=" + discussionConfiguration.isPasswordprotectedroom());
                    submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", discussionConfiguration.isPasswordprotectedroom());
                    // The secret is sent only for protected rooms.
                    if (discussionConfiguration.isPasswordprotectedroom()) {
                        Log4j.debug("~~~~~~~ getRoomPassword=******");
                        submitForm.setAnswer("muc#roomconfig_roomsecret", discussionConfiguration.getRoomPassword());
                    }

                    // 是否允许注册房间
                    Log4j.debug("~~~~~~~ isRegistrationEnabled=" + discussionConfiguration.isRegistrationEnabled());
                    submitForm.setAnswer("x-muc#roomconfig_registration", discussionConfiguration.isRegistrationEnabled());

                    // 房间是否在目录中列出
                    Log4j.debug("~~~~~~~ isPublicRoom=" + discussionConfiguration.isPublicRoom());
                    submitForm.setAnswer("muc#roomconfig_publicroom", discussionConfiguration.isPublicRoom());

                    // If the server's form lacks a field answered above, setAnswer throws before
                    // this submit, after the room has been created, and the failure is reported as
                    // RESULT_FAIL.
                    muc2.sendConfigurationForm(submitForm);
                    // Success is recorded before the invites, so a failed invitation shows only in
                    // inviteResult.
                    seIMResponse.resultCode = SEIMResponse.RESULT_SUCCESS;
                    // The full room address is what callers use for every later operation on this
                    // room.
                    seIMResponse.object = afterAppendConference;
                    // 邀请用户
                    List<String> inviteUserJidList = discussionConfiguration.getInviteUserJidList();
                    if (inviteUserJidList.size() > 0) {
                        Map<String, Boolean> iviteResult = new HashMap<String, Boolean>();
                        for (String userJid : inviteUserJidList) {
                            SEIMMUCUser.SEIMInvite seIMInvite = new SEIMMUCUser.SEIMInvite(afterAppendConference, userJid, discussionConfiguration.getInviteReason());
                            // Each invite result is true when the packet was handed to the
                            // connection, not when the user joined.
                            iviteResult.put(userJid, inviteUserJoinDiscussion(seIMInvite));
                        }
                        seIMResponse.inviteResult = iviteResult;
                    }

                } catch (Exception e) {
                    // Any exception in the steps above turns the response into RESULT_FAIL with
                    // its message, even after success was recorded. In that case object may
                    // already hold the room address.
                    String errorInfo = e.getLocalizedMessage();
                    seIMResponse.message = errorInfo;
                    seIMResponse.resultCode = SEIMResponse.RESULT_FAIL;
                    if (!TextUtils.isEmpty(errorInfo)) {
                        // Smack reports an existing room with this text, which becomes
                        // RESULT_ALREADY_EXIST with a fixed message.
                        if (errorInfo.contains("Creation failed - Missing acknowledge of room creation")) {
                            seIMResponse.message = "创建失败,该讨论组已存在!";
                            seIMResponse.resultCode = SEIMResponse.RESULT_ALREADY_EXIST;
                        }
                    }
                    Log4j.debug("~~~~~~~ createDiscussion fail error.info=" + errorInfo);

                }
                msg.obj = seIMResponse;
                discussionManagerHandler.sendMessage(msg);
            }
        });
        createDiscussionThread.start();

    }

    /**
     * 修改讨论组配置
     *
     * @param discussionConfiguration 讨论组配置类
     * @param callback                讨论组操作回调
     */
    public void modifyDiscussionConfigration(final DiscussionConfiguration discussionConfiguration, final SEIMSdk.SEIMOperationCallback callback) {
        // Resubmits a full configuration for an existing room and posts a Boolean. Every field
        // answered below is set from the configuration object, so values it leaves at its defaults
        // overwrite the room's current ones.
        modifyDiscussionConfigrationCallback = callback;
        final Thread modifyDiscussionConfigrationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION;
                try {
                    String beforeAppendConference = discussionConfiguration.getRoomIdentity();
                    // Without an identity nothing is sent and msg.obj stays null, which the
                    // callback then receives.
                    if (!TextUtils.isEmpty(beforeAppendConference)) {
                        // 追加讨论组的服务名
                        final String afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity(discussionConfiguration.getRoomIdentity());
                        Log4j.debug("~~~~~~~ afterAppendConference=" + afterAppendConference);

                        // 创建一个多人聊天会议
                        MultiUserChat muc2 = new MultiUserChat(seIMService.getXmppConnection(), afterAppendConference);
                        // For an existing room the form's defaults are its current values, so the
                        // loop below starts from the room as it is.
                        Form form = muc2.getConfigurationForm();
                        Form submitForm = form.createAnswerForm();
                        List<FormField> formFields = form.getFields();
                        for (FormField formFied : formFields) {
                            if (!"hidden".equals(formFied.getType())
                                    && formFied.getVariable() != null) {
                                submitForm.setDefaultAnswer(formFied.getVariable());
                            }
                        }
                        List<String> owners = discussionConfiguration.getOwners();
                        if (owners.size() == 0) {
                            // As in creation, an empty owner list makes this connection's full
                            // address the owner.
                            owners.add(seIMService.getXmppConnection().getUser());
                        }
                        Log4j.debug("~~~~~~~ owners=" + owners);
                        submitForm.setAnswer("muc#roomconfig_roomowners", owners);
                        // 创建是否是持久性（永久聊天）的房间
                        Log4j.debug("~~~~~~~ isPersistentroom=" + discussionConfiguration.isPersistentroom());
                        // Here the persistent flag is sent as configured and no room type is
                        // answered, unlike createDiscussion.
                        submitForm.setAnswer("muc#roomconfig_persistentroom", discussionConfiguration.isPersistentroom());
                        // 房间仅对成员开放
                        Log4j.debug("~~~~~~~ isMembersonly=" + discussionConfiguration.isMembersonly());
                        submitForm.setAnswer("muc#roomconfig_membersonly", discussionConfiguration.isMembersonly());
                        // 允许占有者邀请其他人
                        Log4j.debug("~~~~~~~ isAllowinvites=" + discussionConfiguration.isAllowinvites());
                        submitForm.setAnswer("muc#roomconfig_allowinvites", discussionConfiguration.isAllowinvites());
                        // 登录房间对话是否可记录
                        Log4j.debug("~~~~~~~ isEnablelogging=" + discussionConfiguration.isEnablelogging());
                        submitForm.setAnswer("muc#roomconfig_enablelogging", discussionConfiguration.isEnablelogging());
                        // 仅允许注册的昵称登录
                        Log4j.debug("~~~~~~~ isLoginRestrictedToNickname=" + discussionConfiguration.isLoginRestrictedToNickname());
                        submitForm.setAnswer("x-muc#roomconfig_reservednick", discussionConfiguration.isLoginRestrictedToNickname());
                        // 允许使用者修改昵称
                        Log4j.debug("~~~~~~~ isCanChangeNickname=" + discussionConfiguration.isCanChangeNickname());
                        submitForm.setAnswer("x-muc#roomconfig_canchangenick", discussionConfiguration.isCanChangeNickname());
                        // 设置房间名称
                        Log4j.debug("~~~~~~~ getRoomName=" + discussionConfiguration.getRoomName());
                        // An empty name falls back to the identity, as in creation.
                        submitForm.setAnswer("muc#roomconfig_roomname", (TextUtils.isEmpty(discussionConfiguration.getRoomName())) ? discussionConfiguration.getRoomIdentity() : discussionConfiguration.getRoomName());
                        // 设置房间描述
                        Log4j.debug("~~~~~~~ getRoomDesc=" + discussionConfiguration.getRoomDesc());
                        submitForm.setAnswer("muc#roomconfig_roomdesc", discussionConfiguration.getRoomDesc());
                        // 允许占有者修改主题
                        Log4j.debug("~~~~~~~ isChangesubject=" + discussionConfiguration.isChangesubject());
                        submitForm.setAnswer("muc#roomconfig_changesubject", discussionConfiguration.isChangesubject());
                        // 加入房间人数限制
                        List<String> listmaxusers = new ArrayList<String>();
                        Log4j.debug("~~~~~~~ getMaxusers=" + discussionConfiguration.getMaxusers());
                        listmaxusers.add(Integer.toString(discussionConfiguration.getMaxusers()));
                        submitForm.setAnswer("muc#roomconfig_maxusers", listmaxusers);
                        // 设置广播哪些角色的出席信息
                        if (discussionConfiguration.getPresencebroadcast().size() > 0) {
                            Log4j.debug("~~~~~~~ getPresencebroadcast=" + discussionConfiguration.getPresencebroadcast());
                            submitForm.setAnswer("muc#roomconfig_presencebroadcast", discussionConfiguration.getPresencebroadcast());
                        }
                        // 是否为受主持人管理的房间
                        Log4j.debug("~~~~~~~ isModeratedroom=" + discussionConfiguration.isModeratedroom());
                        submitForm.setAnswer("muc#roomconfig_moderatedroom", discussionConfiguration.isModeratedroom());
                        // 谁可以发现真实 JID
                        List<String> whois = discussionConfiguration.getCanAnyoneDiscoverJIDList();
                        if (whois.size() == 0)
                            whois.add("moderators");
                        Log4j.debug("~~~~~~~ isCanAnyoneDiscoverJID=" + whois);
                        submitForm.setAnswer("muc#roomconfig_whois", whois);
                        // 该房间是否需要密码才能进入
                        Log4j.debug("~~~~~~~ isPasswordprotectedroom=" + discussionConfiguration.isPasswordprotectedroom());
                        submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", discussionConfiguration.isPasswordprotectedroom());
                        if (discussionConfiguration.isPasswordprotectedroom()) {
                            Log4j.debug("~~~~~~~ getRoomPassword=******");
                            submitForm.setAnswer("muc#roomconfig_roomsecret", discussionConfiguration.getRoomPassword());
                        }
                        // 是否允许注册房间
                        Log4j.debug("~~~~~~~ isRegistrationEnabled=" + discussionConfiguration.isRegistrationEnabled());
                        submitForm.setAnswer("x-muc#roomconfig_registration", discussionConfiguration.isRegistrationEnabled());
                        // 房间是否在目录中列出
                        Log4j.debug("~~~~~~~ isPublicRoom=" + discussionConfiguration.isPublicRoom());
                        submitForm.setAnswer("muc#roomconfig_publicroom", discussionConfiguration.isPublicRoom());
                        // 头像
                        if (!TextUtils.isEmpty(discussionConfiguration.getRoomAvatar())) {
                            // The avatar field is answered only when an avatar is given.
                            submitForm.setAnswer("muc#roomconfig_groupportrait", discussionConfiguration.getRoomAvatar());
                        }
                        muc2.sendConfigurationForm(submitForm);
                        msg.obj = true;
                    }

                } catch (Exception e) {
                    // Any failure, from fetching the form to submitting it, reports false.
                    Log4j.debug("~~~~~~~ modify discussion configration fail info=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        modifyDiscussionConfigrationThread.start();
    }

    /**
     * 同步讨论组成员
     *
     * @param roomId   讨论组ID
     * @param callback 同步讨论组成员结果回调监听
     */
    public void syncDiscussionMembers(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
        // Fetches members on a worker thread and posts them without touching the database. The
        // member table is written only by syncDiscussionInfoByRoomId.
        syncDiscussionMembersCallback = callback;
        final Thread syncDiscussionMemberThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID;

                // saveToDB false leaves the stored member rows as they are.
                msg.obj = syncDiscussionMembers(roomId, false);
                discussionManagerHandler.sendMessage(msg);
            }
        });

        syncDiscussionMemberThread.start();
    }

    /**
     * 同步讨论组成员
     *
     * @param roomId   讨论组ID
     * @param saveToDB 是否保存到数据库
     * @return 讨论组成员
     */
    private List<SEIMDiscussionMemberInfo> syncDiscussionMembers(String roomId, boolean saveToDB) {
        // Collects members by affiliation in the order owner, admin, member, outcast, none, with
        // one admin query each. A query that fails or returns nothing adds nothing, so the result
        // can be partial. Example: 1 owner and 3 members, with the other queries empty, give a
        // list of 4 with the owner first.
        Log4j.debug("~~~~ 同步讨论组成员 ~~~~~~~~");
        List<SEIMDiscussionMemberInfo> result = new ArrayList<SEIMDiscussionMemberInfo>();
        List<SEIMDiscussionMemberInfo> memberList = getMucOwnerList(roomId);

        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucAdminList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucMemberList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucOutcastList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);

        memberList = getMucNoneList(roomId);
        if (memberList != null && memberList.size() > 0)
            result.addAll(memberList);
        Log4j.debug("~~~~ 同步讨论组成员完成 result.size=" + result.size());
        // Old member rows are cleared only when the new list is non-empty, so a sync in which
        // every query failed leaves the stored members in place.
        if (saveToDB && result.size() > 0) {
            int clearResult = clearDiscussionMembers(roomId);
            Log4j.debug("~~~~ roomId=" + roomId + " clear old data=" + clearResult);
            // Saving replaces the room's rows with this list, retrying once if the bulk insert
            // reports no rows.
            saveDiscussionMembers(result);
        }
        return result;
    }

    /**
     * 获取管理员
     *
     * @param roomId   讨论组ID
     * @param callback 结果回调接口
     */
    public void getModerators(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
        // Posts the room's moderator items, or null, through the handler.
        getModeratorsCallback = callback;
        final Thread getModeratorsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_GET_MODERATORS;
                // Runs the role query on this worker thread, so the network wait stays off the
                // caller's thread.
                msg.obj = getModerators(roomId);
                discussionManagerHandler.sendMessage(msg);
            }
        });
        getModeratorsThread.start();
    }

    /**
     * 获取成员
     *
     * @param roomId   讨论组ID
     * @param callback 结果回调接口
     */
    public void getParticipants(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
        // Posts the room's participant items, or null, through the handler.
        getParticipantsCallback = callback;
        final Thread getParticipantsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_GET_PARTICIPANTS;
                msg.obj = getParticipants(roomId);
                discussionManagerHandler.sendMessage(msg);
            }
        });
        getParticipantsThread.start();
    }

    /**
     * 用 MUCOwner 的方式通过IQ销毁指定的讨论组
     *
     * @param roomId        讨论组ID
     * @param reason        销毁原因
     * @param alternateJID  销毁后要定向到的可替换的JID
     * @param seimOperationCallback 销毁结果回调
     */
    public void destroy(final String roomId, final String reason, final String alternateJID, final SEIMSdk.SEIMOperationCallback seimOperationCallback) {
        // Sends an owner destroy IQ and posts true only after the server's result. No local rows
        // are touched here; presenceProcessPacket removes the room row when a destroy presence
        // arrives.
        destroyDiscussionCallback = seimOperationCallback;
        final Thread destroyDiscussionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_DESTROY_DISCUSSION;
                try {
                    MUCOwner iq = new MUCOwner();
                    // The IQ goes to the room address itself.
                    iq.setTo(roomId);
                    iq.setType(IQ.Type.SET);

                    MUCOwner.Destroy destroy = new MUCOwner.Destroy();
                    // Reason and alternate address are optional and left out when empty.
                    if (!TextUtils.isEmpty(reason))
                        destroy.setReason(reason);
                    if (!TextUtils.isEmpty(alternateJID))
                        destroy.setJid(alternateJID);

                    Log4j.debug("~~~~ wait service to destroy discussion=" + roomId);
                    iq.setDestroy(destroy);

                    // Blocks for the reply up to the connection's reply timeout. An error reply
                    // arrives as XMPPErrorException.
                    seIMService.getXmppConnection().createPacketCollectorAndSend(iq).nextResultOrThrow();
                    Log4j.debug("~~~~ destroy success");
                    msg.obj = true;
                } catch (SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ destroy NoResponseException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ destroy XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ destroy NotConnectedException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);

            }
        });
        destroyDiscussionThread.start();
    }

    /**
     * Each of these five helpers asks for one affiliation; getAffiliatesByAdmin defines their null
     * and empty results.
     */
    private List<SEIMDiscussionMemberInfo> getMucOwnerList(String roomId) {
        return getAffiliatesByAdmin(roomId, "owner");
    }

    private List<SEIMDiscussionMemberInfo> getMucAdminList(String roomId) {
        return getAffiliatesByAdmin(roomId, "admin");
    }

    private List<SEIMDiscussionMemberInfo> getMucMemberList(String roomId) {
        return getAffiliatesByAdmin(roomId, "member");
    }

    private List<SEIMDiscussionMemberInfo> getMucOutcastList(String roomId) {
        return getAffiliatesByAdmin(roomId, "outcast");
    }

    private List<SEIMDiscussionMemberInfo> getMucNoneList(String roomId) {
        return getAffiliatesByAdmin(roomId, "none");
    }

	/** 按照用户所属的affiliation归属类型来获取对应的用户 */
	private List<SEIMDiscussionMemberInfo> getAffiliatesByAdmin(String roomId,
			String affiliation) {
		// Asks the room for every user with one affiliation through an admin GET. It returns an
		// empty list when the room has none, and null when there is no connection or the query
		// failed, so callers can tell a failure from an empty result. Example: two owners give two
		// entries with affiliation owner and this room id.
		try {

			if (seIMService.getXmppConnection() == null) {
				return null;
			}

			MUCAdmin iq = new MUCAdmin();
			iq.setTo(roomId);
			iq.setType(IQ.Type.GET);
			// Role is left null so the item filters by affiliation alone.
			MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
			iq.addItem(item);

			// Blocks until the room answers or the reply timeout passes. An error reply, for
			// example when this account may not list that affiliation, throws XMPPErrorException
			// and yields null.
			MUCAdmin answer = (MUCAdmin) seIMService.getXmppConnection()
					.createPacketCollectorAndSend(iq).nextResultOrThrow();

			List<MUCAdmin.Item> memberItems = answer.getItems();

			Log4j.debug("");

			List<SEIMDiscussionMemberInfo> memberInfos = new ArrayList<SEIMDiscussionMemberInfo>();
			if (memberItems.size() > 0) {
				for (MUCAdmin.Item memberItem : memberItems) {
					SEIMDiscussionMemberInfo info = new SEIMDiscussionMemberInfo();
					info.affiliation = memberItem.getAffiliation();
					info.roomId = roomId;
					// userJid is the address given in the server's item.
					info.userJid = memberItem.getJid();
					memberInfos.add(info);
				}
			}

			Log4j.debug("");

			return memberInfos;

		} catch (SmackException.NoResponseException e) {
			Log4j.printStackTrace(e);
			return null;
		} catch (XMPPException.XMPPErrorException e) {
			Log4j.printStackTrace(e);
			return null;
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);
			return null;
		} catch (NullPointerException e) {
			Log4j.printStackTrace(e);
			return null;
		}
	}

	/** 获取房间中角色为moderator的成员 */
	private List<MUCAdmin.Item> getModerators(String roomId) {

		return getOccupantsByRole(roomId, "moderator");
	}

	/** 获取房间中角色为participant的成员 */
	private List<MUCAdmin.Item> getParticipants(String roomId) {
		return getOccupantsByRole(roomId, "participant");
	}

	/** 按照成员的role角色来获取对应的成员 */
	private List<MUCAdmin.Item> getOccupantsByRole(String roomId, String role) {
		// Asks the room for occupants with one role through an admin GET and returns the server's
		// items unchanged, or null on a Smack failure.
		try {

			MUCAdmin iq = new MUCAdmin();
			iq.setTo(roomId);
			iq.setType(IQ.Type.GET);
			// Affiliation null with role set: the counterpart of the affiliation query.
			MUCAdmin.Item item = new MUCAdmin.Item(null, role);
			iq.addItem(item);

			MUCAdmin answer = (MUCAdmin) seIMService.getXmppConnection()
					.createPacketCollectorAndSend(iq).nextResultOrThrow();

			List<MUCAdmin.Item> memberItems = answer.getItems();

			Log4j.debug("");

			if (memberItems.size() > 0) {

				Log4j.debug("~~~~ sync Occupants By " + role + " result size="
						+ memberItems.size() + "~~~~~~~~");

				for (MUCAdmin.Item memberItem : memberItems) {

					Log4j.debug("~~~~ getOccupantsByRole Affiliation="
							+ memberItem.getAffiliation() + ", jid="
							+ memberItem.getJid() + ",  getActor="
							+ memberItem.getActor());

				}
			} else {

				Log4j.debug("~~~~ sync Occupants By " + role + " result size=0"
						+ "~~~~~~~~");

			}

			Log4j.debug("");

			// An empty list means the role has no occupants; null means the query failed.
			return memberItems;

		} catch (SmackException.NoResponseException e) {
			Log4j.printStackTrace(e);
		} catch (XMPPException.XMPPErrorException e) {
			Log4j.printStackTrace(e);
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);
		}

		return null;
	}

	/** 邀请指定成员加入多人聊天室 */
	public void inviteUserJoinDiscussion(final String roomId,
			final List<String> userJids, final String reason,
			final SEIMSdk.SEIMOperationCallback callback) {

		// Invites each user in turn and posts a map from user to whether the invitation was handed
		// to the connection, or null when the service is not authenticated. An empty user list
		// posts an empty map.
		inviteUserJoinCallback = callback;

		final Thread inviteUserJoinThread = new Thread(new Runnable() {
			public void run() {

				Message msg = discussionManagerHandler.obtainMessage();
				msg.what = SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION;

				// The service-level check decides between a map and null before anything is sent.
				if (seIMService.isAuthenticated()) {

					Map<String, Boolean> result = new HashMap<String, Boolean>();

					for (String userJid : userJids) {

						SEIMMUCUser.SEIMInvite invite = new SEIMMUCUser.SEIMInvite(
								roomId, userJid, reason);
						boolean v = inviteUserJoinDiscussion(invite);
						result.put(userJid, v);
					}

					msg.obj = result;

				} else {
					msg.obj = null;
				}

				discussionManagerHandler.sendMessage(msg);
			}
		});
		inviteUserJoinThread.start();
	}

	/** 邀请指定成员加入多人聊天室 */
	private boolean inviteUserJoinDiscussion(SEIMMUCUser.SEIMInvite seIMInvite) {
		// Sends a mediated invitation: the message goes to seIMInvite.from, and its MUC user
		// extension names seIMInvite.to as invitee and the login name as inviter. Returns false
		// only when the connection is down.
		try {
			org.jivesoftware.smack.packet.Message inviteMessage = new org.jivesoftware.smack.packet.Message();
			inviteMessage.setTo(seIMInvite.from);

			MUCUser mucUser = new MUCUser();
			MUCUser.Invite invite = new MUCUser.Invite();
			String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
			invite.setFrom(loginUserName);
			invite.setTo(seIMInvite.to);
			// The reason may be null and is passed to Smack as given.
			invite.setReason(seIMInvite.reason);
			mucUser.setInvite(invite);
			inviteMessage.addExtension(mucUser);

			Log4j.debug("~~~~~~~ inviteUserJoinDiscussion to=" + seIMInvite.to);

			seIMService.getXmppConnection().sendPacket(inviteMessage);

			// True means sent, not accepted. Acceptance shows up later as that user's presence in
			// the room.
			return true;
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);

			Log4j.debug("~~~~~~~ inviteUserJoinDiscussion fail error.info="
					+ e.getLocalizedMessage());

			return false;
		}
	}

	/** 拒绝加入房间 */
	public boolean decline(final String room, final String inviter,
			final String reason) {

		// Returns true as soon as the send is scheduled on a worker thread. A send failure there
		// is only logged, and false means no authenticated connection existed.
		if (seIMService.getXmppConnection() != null
				&& seIMService.getXmppConnection().isAuthenticated()) {

			Thread declineJoinThread = new Thread(new Runnable() {

				public void run() {
					try {
						// The decline is addressed to the room, which passes it on to the inviter
						// named inside.
						org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
								room);
						MUCUser mucUser = new MUCUser();
						MUCUser.Decline decline = new MUCUser.Decline();
						decline.setTo(inviter);
						decline.setReason(reason);
						mucUser.setDecline(decline);
						message.addExtension(mucUser);
						seIMService.getXmppConnection().sendPacket(message);
					} catch (SmackException.NotConnectedException e) {
						Log4j.printStackTrace(e);
					}
				}
			});
			declineJoinThread.start();

			return true;
		}
		return false;
	}

	/** 加入多人聊天室 */
	public void joinDiscussion(String discussionRoomId,
			SEIMSdk.SEIMOperationCallback callBack) {
		// Joins by room id with no password or inviter. The result reaches callBack as
		// TYPE_JOIN_DISCUSSION.
		joinDiscussionBlock(discussionRoomId, "", "", "", callBack);
	}

	/** 加入多人聊天室 */
	private void joinDiscussion(XMPPConnection conn, final String roomId,
			final String inviter, final String reason, final String password) {

		// Auto-join for a received invitation. After a join attempt that returns or throws a Smack
		// exception, the handler gets TYPE_RECEIVED_INVITE_JOIN_DISCUSSION, with a SEIMInvite
		// naming the logged-in user on success and a null obj otherwise.
		final Thread joinDiscussionThread = new Thread(new Runnable() {
			public void run() {

				Message msg = discussionManagerHandler.obtainMessage();
				msg.what = TYPE_RECEIVED_INVITE_JOIN_DISCUSSION;

				try {

					// A null history makes joinDiscussionBlock request none.
					boolean result = joinDiscussionBlock(conn, roomId,
							inviter, reason, password, null);

					// 进入房间成功后，以当前登录者作为被邀请者返回
					if (result) {
                        // The invite handed on names the logged-in user as the one who joined.
                        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
						SEIMMUCUser.SEIMInvite invite = new SEIMMUCUser.SEIMInvite(
                                roomId, loginUserName, reason);
						msg.obj = invite;
					}

				} catch (SmackException.NoResponseException e) {
					Log4j.printStackTrace(e);

					Log4j.debug("~~~~~~~ joinDiscussion fail NoResponseException error.info="
							+ e.getLocalizedMessage());

				} catch (XMPPException.XMPPErrorException e) {
					Log4j.printStackTrace(e);

					String errorMesg = e.getLocalizedMessage();

					if (!TextUtils.isEmpty(errorMesg)) {

						// item-not-found means the room no longer exists. The reworded message is
						// only logged.
						if (errorMesg.contains("item-not-found")) {
							errorMesg = "房间roomId=" + roomId + " 已经不存在";
						}

						Log4j.debug("~~~~~~~ joinDiscussion fail XMPPErrorException error.info="
								+ errorMesg);

					}

				} catch (SmackException.NotConnectedException e) {
					Log4j.printStackTrace(e);

					Log4j.debug("~~~~~~~ joinDiscussion fail NotConnectedException error.info="
							+ e.getLocalizedMessage());

				} catch (SmackException e) {
					Log4j.printStackTrace(e);

					Log4j.debug("~~~~~~~ joinDiscussion fail SmackException error.info="
							+ e.getLocalizedMessage());

				}

				// Sent after every caught failure as well as after success.
				discussionManagerHandler.sendMessage(msg);
			}
		});
		joinDiscussionThread.start();
	}

	/**
	 * A limit of zero characters asks the room to send no past messages on join, as XEP-0045
	 * defines maxchars.
	 */
	private DiscussionHistory getNoDiscussionHistory() {
		DiscussionHistory history = new DiscussionHistory();
		history.setMaxChars(0);
		return history;
	}

	private DiscussionHistory getDefaultDiscussionHistory() {
		// Ten characters of history. XEP-0045 counts maxchars over the XML of the stanzas, not
		// over message bodies.
		return getMaxCharsOfHistory(10);
	}

	private DiscussionHistory getMaxCharsOfHistory(int maxChars) {
		DiscussionHistory history = new DiscussionHistory();
		history.setMaxChars(maxChars);
		return history;
	}

	/**
	 * 从本地查询到的消息发送时间之后一秒开始获取历史记录，查询不到时从当前时间开始
	 */
	private DiscussionHistory getHistorySineTime(String roomId) {
		// Builds a since-based history from this room's stored messages: the first row the offset
		// query returns, ordered by sendtime, plus one second. Any failure, including no stored
		// row, an unparsable time or a query error, leaves the since time at now, so no earlier
		// history is requested.
		DiscussionHistory history = new DiscussionHistory();
		Date sineDate = new Date();
		try {

			// Owner and room are encrypted and escaped as SQL literals, because this query's
			// selection args are used by the offset URI for paging.
			String selection = "cm_owner"
					+ "="
					+ DatabaseUtils.sqlEscapeString(loginUserName())
					+ " AND "
					+ "cm_jid"
					+ "="
					+ DatabaseUtils.sqlEscapeString(encrypt(roomId));

			// The args 0 and 1 go to CONTENT_URI_OFFSET the way doQueryChatMessageByLimit passes
			// index and loadSize, so this reads one row at offset 0.
			Cursor cursor = mContentResolver.query(
					ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_OFFSET, null,
					selection, new String[] { "0", "1" },
					"sendtime");

			List<SEIMMessage> messages = SEIMMessageManager.parseCursor(cursor);
			if (messages.size() > 0 && !TextUtils.isEmpty(messages.get(0).sendtime)) {

				Log4j.debug("~~~~~~ 准备进入房间roomId=" + roomId
						+ " 并且获取自从" + messages.get(0).sendtime + "以来的历史消息 (...]");

				// The stored text must match yyyy-MM-dd HH:mm:ss and is read in the device's
				// default time zone. Any other format throws into the catch.
				sineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.parse(messages.get(0).sendtime);

				Calendar c = Calendar.getInstance();
				c.setTime(sineDate);
				// One second is added so the message already stored is not delivered again.
				// Example: a stored time of 12:30:59 requests history since 12:31:00.
				c.add(Calendar.SECOND , 1);
				sineDate = c.getTime();
			}
		} catch (Exception e) {

		}
		history.setSince(sineDate);
		return history;
	}

	/**
	 * Joins using room details from disco. Members-only rooms are registered for first, with the
	 * login name as nickname. Open rooms are joined, cached and saved; password rooms are joined
	 * only with a non-empty password and are not cached or saved. Returns false without joining
	 * when disco fails or a protected room has no password. Smack errors from registration or join
	 * propagate to the caller.
	 */
	private boolean joinDiscussionBlock(XMPPConnection conn,
			final String roomId, final String inviter, final String reason,
			final String password, DiscussionHistory history)
			throws XMPPException.XMPPErrorException, SmackException {

		Log4j.debug("~~~~~~ joinDiscussionBlock roomId=" + roomId
				+ ",  inviter=" + inviter + ",  reason=" + reason
				+ ",  password=" + (TextUtils.isEmpty(password) ? "" : "******"));

		// The MultiUserChat is local to this call, and joining happens through it.
		MultiUserChat muc = new MultiUserChat(conn, roomId);

		Log4j.debug("~~~~~~ muc.isJoined=" + muc.isJoined());

		// The join decision rests on disco details. When disco fails, no join is attempted.
		RoomInfo2 info = fetchRoomInfoByRoomId(conn, roomId);

		if (info != null) {

            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");

			if (info.isMembersOnly()) {

				/** 进入群聊之前，先做群成员注册操作 */
				Log4j.debug("~~~~~~ 非public类型，需要先注册成为成员之后方可加入");

				// Registration comes before the join, since a members-only room refuses entry to a
				// non-member.
				Form registrationForm = muc.getRegistrationForm();

				Form answerForm = registrationForm.createAnswerForm();

				// The registered nickname is the login name, the same nickname the join below
				// uses.
				answerForm.setAnswer("muc#register_roomnick", loginUserName);

				muc.sendRegistrationForm(answerForm);

				Log4j.debug("~~~~~~ 注册成功");
			}

			if (!info.isPasswordProtected()) {

				// password may be empty here, because the room does not require one.
				muc.join(loginUserName, password, history == null ? getNoDiscussionHistory()
						: history, conn.getPacketReplyTimeout());

				Log4j.debug("~~~~~~~ joinDiscussion roomId=" + roomId
						+ " successful ~~~~~");

				Log4j.debug("~~~~~~~ 当前登录者被邀请加入房间=" + roomId
						+ "，需要保存当前房间信息~~~~~");

				SEIMRoomInfo roomInfo = new SEIMRoomInfo();
				roomInfo.roomId = roomId;
				// The name starts as the user part of the room address, and the disco room name
				// replaces it below when present.
				roomInfo.roomName = SEIMSdkHelper
						.getUserNameByJid(info.getRoom());
				roomInfo.subject = info.getSubject();
				roomInfo.description = info.getDescription();
				roomInfo.occupantsCount = info.getOccupantsCount();
				roomInfo.isMembersOnly = info.isMembersOnly();
				roomInfo.isNonanonymous = info.isNonanonymous();
				roomInfo.isPasswordProtected = info.isPasswordProtected();
				roomInfo.roomType = info.getRoomType();

				// Same 0 and 1 type mapping as the other readers of room details.
				if ("1".equals(roomInfo.roomType)) {
					roomInfo.isPersistent = false;
				} else if ("0".equals(roomInfo.roomType)) {
					roomInfo.isPersistent = true;
				}

				roomInfo.roomTime = info.getCreateDate();
				roomInfo.roomAvatar = info.getRoomAvatar();
				roomInfo.membersCount = info.getRoomMemberCount();

				if (!TextUtils.isEmpty(info.getRoomName())) {
					roomInfo.roomName = info.getRoomName();
				}

				Log4j.debug("~~~~~~~ roomInfo.roomId=" + roomInfo.roomId);
				Log4j.debug("~~~~~~~ roomInfo.roomName=" + info.getRoomName());
				Log4j.debug("~~~~~~~ roomInfo.subject=" + roomInfo.subject);
				Log4j.debug("~~~~~~~ roomInfo.description="
						+ roomInfo.description);
				Log4j.debug("~~~~~~~ roomInfo.occupantsCount="
						+ roomInfo.occupantsCount);
				Log4j.debug("~~~~~~~ roomInfo.isMembersOnly="
						+ roomInfo.isMembersOnly);
				Log4j.debug("~~~~~~~ roomInfo.isNonanonymous="
						+ roomInfo.isNonanonymous);
				Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected="
						+ roomInfo.isPasswordProtected);
				Log4j.debug("~~~~~~~ roomInfo.roomType=" + roomInfo.roomType);
				Log4j.debug("~~~~~~~ roomInfo.isPersistent="
						+ roomInfo.isPersistent);
				Log4j.debug("~~~~~~~ roomInfo.createDate=" + roomInfo.roomTime);
				Log4j.debug("~~~~~~~ roomInfo.avatar=" + roomInfo.roomAvatar);
				Log4j.debug("~~~~~~~ roomInfo.membersCount="
						+ roomInfo.membersCount);

				// Cache and database both receive the fresh details, the database through
				// saveRoomInfo's update-or-insert.
				RoomInfoMemoryCache.getInstance().remove(roomInfo.roomId);

				RoomInfoMemoryCache.getInstance()
						.put(roomInfo.roomId, roomInfo);

				saveRoomInfo(roomInfo);
				return true;
			} else {
				/** 进入房间需要提供密码 */
				Log4j.debug("~~~~~~ 进入房间需提供密码");
				// A protected room is joined only with a password. Its details are not cached or
				// saved on this path.
				if (!TextUtils.isEmpty(password)) {

					muc.join(loginUserName, password,
                            history == null ? getNoDiscussionHistory()
							: history, conn.getPacketReplyTimeout());

					Log4j.debug("~~~~~~~ joinDiscussion roomId=" + roomId
							+ " successful ~~~~~");

					return true;
				}
			}
		} else {
			Log4j.debug("~~~~~~~ joinDiscussion fail get roomInfo fail ~~~~~");
		}
		// Reached when disco failed, or when a protected room had no password.
		return false;
	}

	/** 根据房间Id获取群详情 */
	public void syncDiscussionInfoByRoomId(final String roomId,
			final SEIMSdk.SEIMOperationCallback callback) {

		// Fetches room details and members, refreshes the cache and the member rows, and posts the
		// room info. The handler then writes the room name locally before calling back.
		Log4j.debug("~~~~~~~ 根据房间Id获取房间详情信息 roomId=" + roomId);

		syncDiscussionByRoomIdCallback = callback;

		final Thread syncDiscussionInfoByRoomIdThread = new Thread(
				new Runnable() {
					public void run() {

						Message msg = discussionManagerHandler.obtainMessage();
						msg.what = SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID;

						SEIMRoomInfo roomInfo = null;

						try {
							// Created before any fetch, so the result holds at least the room id
							// when disco fails.
							roomInfo = new SEIMRoomInfo();

							roomInfo.roomId = roomId;

							RoomInfo2 info = fetchRoomInfoByRoomId(
									seIMService.getXmppConnection(), roomId);

							// Details are copied and cached only when disco answered.
							if (info != null) {
								roomInfo.isMembersOnly = info.isMembersOnly();
								roomInfo.isNonanonymous = info
										.isNonanonymous();
								roomInfo.isPasswordProtected = info
										.isPasswordProtected();
								// The disco room name goes into the result, and the handler stores
								// it locally.
								roomInfo.roomName = info.getRoomName();
								roomInfo.description = info.getDescription();
								roomInfo.subject = info.getSubject();
								roomInfo.occupantsCount = info
										.getOccupantsCount();

								roomInfo.roomType = info.getRoomType();

								if ("1".equals(roomInfo.roomType)) {
									roomInfo.isPersistent = false;
								} else if ("0".equals(roomInfo.roomType)) {
									roomInfo.isPersistent = true;
								}

								roomInfo.roomTime = info.getCreateDate();
								roomInfo.roomAvatar = info.getRoomAvatar();
								roomInfo.membersCount = info
										.getRoomMemberCount();

								Log4j.debug("~~~~~~~ roomInfo.roomId="
										+ roomInfo.roomId);
								Log4j.debug("~~~~~~~ roomInfo.roomName="
										+ info.getRoomName());
								Log4j.debug("~~~~~~~ roomInfo.subject="
										+ roomInfo.subject);
								Log4j.debug("~~~~~~~ roomInfo.description="
										+ roomInfo.description);
								Log4j.debug("~~~~~~~ roomInfo.occupantsCount="
										+ roomInfo.occupantsCount);
								Log4j.debug("~~~~~~~ roomInfo.isMembersOnly="
										+ roomInfo.isMembersOnly);
								Log4j.debug("~~~~~~~ roomInfo.isNonanonymous="
										+ roomInfo.isNonanonymous);
								Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected="
										+ roomInfo.isPasswordProtected);
								Log4j.debug("~~~~~~~ roomInfo.roomType="
										+ roomInfo.roomType);
								Log4j.debug("~~~~~~~ roomInfo.isPersistent="
										+ roomInfo.isPersistent);
								Log4j.debug("~~~~~~~ roomInfo.createDate="
										+ roomInfo.roomTime);
								Log4j.debug("~~~~~~~ roomInfo.avatar="
										+ roomInfo.roomAvatar);
								Log4j.debug("~~~~~~~ roomInfo.membersCount="
										+ roomInfo.membersCount);

								RoomInfoMemoryCache.getInstance().remove(
										roomInfo.roomId);

								RoomInfoMemoryCache.getInstance().put(
										roomInfo.roomId, roomInfo);
							}

							/** 同步房间成员信息 */
							syncDiscussionMembers(roomInfo.roomId, true);

							// Members were synced and saved above even when the detail fetch
							// failed. membersCount here is the disco value, not the size of the
							// synced list.
							Log4j.debug("~~~~~~~ membersCount="
									+ roomInfo.membersCount);

							msg.obj = roomInfo;

						} catch (NumberFormatException e) {
							Log4j.printStackTrace(e);
						}
						discussionManagerHandler.sendMessage(msg);
					}
				});
		syncDiscussionInfoByRoomIdThread.start();
	}

    /**
     * Stores the join callback and joins on a worker thread, posting the Boolean result.
     */
    private void joinDiscussionBlock(final String roomId, String inviter, String reason, String password, SEIMSdk.SEIMOperationCallback callBack){
        this.joinDiscussionCallback = callBack;
        // Without a connection the callback runs at once on the caller's thread, not through the
        // handler.
        if(seIMService.getXmppConnection() == null) {
            if(callBack != null)
                callBack.response(SEIMOperationCallback.TYPE_JOIN_DISCUSSION, false);
            return;
        }

        Thread joinDiscussionThread = new Thread(new Runnable() {
			@Override
			public void run() {
	            Message msg = discussionManagerHandler.obtainMessage();
	            msg.what = SEIMOperationCallback.TYPE_JOIN_DISCUSSION;
                // No history is requested for an explicit join.
                msg.obj = saftyJoinDiscussion(roomId, false);
	            discussionManagerHandler.sendMessage(msg);
			}
		});
        joinDiscussionThread.start();
    }

	/**
	 * Skips the join when the member-list query answers. Otherwise it enters with the login name
	 * as nickname and, when isFetchHistory is set, with history since the last stored message.
	 */
	private boolean saftyJoinDiscussion(String roomId, boolean isFetchHistory) {
		if (isJoin(roomId)) {
			Log4j.debug("~~~~~~~ 已经进入房间=" + roomId);
			return true;
		}
		String userJid = SEIMSdk.getInstance().getProperty("loginUserName");
        // The nickname is the login name, which is how chatMessageHandle and
        // fileTransferMessageHandle recognise this account's own messages.
        if (enter(roomId, userJid, null, (isFetchHistory ? getHistorySineTime(roomId) : null))) {
			Log4j.debug("~~~~~~~ 已经进入房间=" + roomId);
			return true;
		} else {
			Log4j.debug("~~~~~~~ 已经进入房间=" + roomId + "失败!");
			return false;
		}
	}

	/**
	 * Treats any answer to the member-affiliation query as joined: an empty list also returns
	 * true, and only the null from a failure or a missing connection returns false.
	 */
	public boolean isJoin(String roomId) {
		List<SEIMDiscussionMemberInfo> items = getMucMemberList(roomId);
		if (items != null) {
			return true;
		} else {
			return false;
		}
	}

    /**
     * Low-level join: sends an available presence to room/nickname with the MUC join extension and
     * waits for the room's presence from that full address. Returns true on any reply. A
     * registration-required or not-acceptable error is retried through joinDiscussionBlock, which
     * registers first for members-only rooms.
     */
    private boolean enter(String room, String nickname, String password, DiscussionHistory history) {
        Log4j.debug("~~~~ enter method ~~~~~");
        // Both parts of the occupant address are required.
        if (TextUtils.isEmpty(room) || TextUtils.isEmpty(nickname)) {
            Log4j.debug("~~~~ roomId or nickname must be not empty");
            return false;
        }
        else if (seIMService.getXmppConnection() == null) {
            return false;
        }
        else {
            try {
                Presence joinPresence = new Presence(Presence.Type.available);
                // The occupant address is room/nickname. The room answers from this same address.
                joinPresence.setTo(room + "/" + nickname);

                // A missing history becomes the zero-character history, so the server sends none.
                // This also means the extension below is attached on every call.
                if (history == null) {
                    history = getNoDiscussionHistory();
                }
                MUCInitialPresence mucInitialPresence = new MUCInitialPresence();

                boolean isSetExtesion = false;
                // A null password is left out of the extension entirely.
                if (password != null) {
                    mucInitialPresence.setPassword(password);
                    isSetExtesion = true;
                }
                if (history != null) {
                    isSetExtesion = true;
                    MUCInitialPresence.History mucHistory = new MUCInitialPresence.History();
                    // Negative values mean unset in DiscussionHistory, so only the limits that
                    // were actually set reach the packet.
                    if (history.getMaxChars() > -1) {
                        mucHistory.setMaxChars(history.getMaxChars());
                    }
                    if (history.getMaxStanzas() > -1) {
                        mucHistory.setMaxStanzas(history.getMaxStanzas());
                    }
                    if (history.getSeconds() > -1) {
                        mucHistory.setSeconds(history.getSeconds());
                    }
                    if (history.getSince() != null) {
                        mucHistory.setSince(history.getSince());
                    }
                    mucInitialPresence.setHistory(mucHistory);
                }

                if (isSetExtesion) {
                    Log4j.debug("~~~~ mucInitialPresence.toXML=" + mucInitialPresence.toXML());
                    joinPresence.addExtension(mucInitialPresence);
                }

                // The collector is created before sending, so the room's reply cannot arrive
                // before anything is listening for it.
                PacketFilter responseFilter = new AndFilter(FromMatchesFilter
                        .createFull(room + "/" + nickname),
                        new PacketTypeFilter(Presence.class));
                PacketCollector response = null;
                response = seIMService.getXmppConnection().createPacketCollector(responseFilter);

                Log4j.debug("~~~~ joinPresence.toXML=" + joinPresence.toXML());

                try {
                    seIMService.getXmppConnection().sendPacket(joinPresence);
                } catch (SmackException.NotConnectedException e) {
                    // A failed send cancels the collector before rethrowing, so it stops
                    // collecting.
                    response.cancel();
                    throw e;
                }

                // Waits up to the connection's reply timeout. An error presence throws
                // XMPPErrorException.
                Presence presence = (Presence) response.nextResultOrThrow(seIMService.getXmppConnection().getPacketReplyTimeout());
                MUCUser mucUser = getMUCUserExtension(presence);

                // Status codes are only logged. Any reply counts as a successful join.
                if (mucUser != null && mucUser.getStatus() != null) {
                    Log4j.debug("~~~~ statusCode=" + mucUser.getStatus().getCode());

                    if ("201".equals(mucUser.getStatus().getCode())) {
                        Log4j.debug("~~~~ enter 201 switch block");
                    }
                    else if ("407".equals(mucUser.getStatus().getCode())) {
                        Log4j.debug("~~~~ do registration");
                    }
                    else {
                        Log4j.debug("~~~~ enter other block");
                    }
                }

                SEIMRoomInfo roomInfo = RoomInfoMemoryCache.getInstance().get(room);
                if (roomInfo == null) {
                    Log4j.debug("~~~~ 进入房间成功，进行获取房间信息 roomId=" + room);
                    RoomInfo2 tmp = fetchRoomInfoByRoomId(seIMService.getXmppConnection(), room);
                    if (tmp != null) {
                        roomInfo = new SEIMRoomInfo();
                        roomInfo.roomId = room;
                        roomInfo.roomName = tmp.getRoomName();
                        roomInfo.subject = tmp.getSubject();
                        roomInfo.description = tmp.getDescription();
                        roomInfo.occupantsCount = tmp.getOccupantsCount();
                        roomInfo.isMembersOnly = tmp.isMembersOnly();
                        roomInfo.isNonanonymous = tmp.isNonanonymous();
                        roomInfo.isPasswordProtected = tmp.isPasswordProtected();
                        Log4j.debug("~~~~~~~ roomInfo.isPersistent=" + tmp.isPersistent());
                        roomInfo.roomType = String.valueOf(tmp.getRoomType());
                        //roomType 1为临时讨论组，0为持久性讨论组
                        if("1".equals(roomInfo.roomType)){
                            roomInfo.isPersistent = false;
                        }
                        else if("0".equals(roomInfo.roomType)){
                            roomInfo.isPersistent = true;
                        }
                        roomInfo.roomTime = tmp.getCreateDate();
                        roomInfo.roomAvatar = tmp.getRoomAvatar();
                        roomInfo.membersCount = tmp.getRoomMemberCount();

                        Log4j.debug("~~~~~~~ roomInfo.roomName=" + roomInfo.roomName);
                        Log4j.debug("~~~~~~~ roomInfo.subject=" + roomInfo.subject);
                        Log4j.debug("~~~~~~~ roomInfo.description=" + roomInfo.description);
                        Log4j.debug("~~~~~~~ roomInfo.occupantsCount=" + roomInfo.occupantsCount);
                        Log4j.debug("~~~~~~~ roomInfo.isMembersOnly=" + roomInfo.isMembersOnly);
                        Log4j.debug("~~~~~~~ roomInfo.isNonanonymous=" + roomInfo.isNonanonymous);
                        Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected=" + roomInfo.isPasswordProtected);
                        Log4j.debug("~~~~~~~ roomInfo.isPersistent2=" + roomInfo.isPersistent);
                        Log4j.debug("~~~~~~~ roomInfo.roomType=" + roomInfo.roomType);
                        Log4j.debug("~~~~~~~ roomInfo.createDate=" + roomInfo.roomTime);
                        Log4j.debug("~~~~~~~ roomInfo.avatar=" + roomInfo.roomAvatar);
                        Log4j.debug("~~~~~~~ roomInfo.membersCount=" + roomInfo.membersCount);
                    }
                }
                Log4j.debug("~~~~ 已成功加入房间roomId=" + room);
                // Success is reported once the room has answered, regardless of the status codes.
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log4j.printStackTrace(e);
                Log4j.debug("~~~~ enter NotConnectedException errorInfo=" + e.getLocalizedMessage());
                return false;
            } catch (SmackException.NoResponseException e) {
                Log4j.printStackTrace(e);
                Log4j.debug("~~~~ enter NoResponseException errorInfo=" + e.getLocalizedMessage());
                return false;
            } catch (XMPPException.XMPPErrorException e) {
                Log4j.printStackTrace(e);
                String errorMsg = e.getLocalizedMessage();
                Log4j.debug("~~~~ enter XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                if (TextUtils.isEmpty(errorMsg)) {
                    return false;
                }
                else {
                    // These two errors get one retry through joinDiscussionBlock, which registers
                    // for members-only rooms and joins with the same password and history.
                    if (errorMsg.contains("registration-required") || errorMsg.contains("not-acceptable")) {
                        try {
                            return joinDiscussionBlock(seIMService.getXmppConnection(), room, "", "", password, history);
                        } catch (XMPPException.XMPPErrorException e1) {
                            e1.printStackTrace();
                            return false;
                        } catch (SmackException e1) {
                            e1.printStackTrace();
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Looks the extension up by element name and namespace. A null packet gives null.
     */
    private MUCUser getMUCUserExtension(Packet packet) {
        if (packet != null) {
            return (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
        }
        return null;
    }

	/**
	 * Records an outgoing room message, then sends it on a worker thread, rejoining first when the
	 * member query fails. Returns false only for a null message. true means the send was started;
	 * with doSave the outcome is written to cm_sent_status.
	 */
	public boolean safetySendMucMessage(final SEIMMessage message) {
		if(message == null)
			return false;
        long newMesgIndex = -1;
        // Category defaults to discussion when unset.
        int msgCategory = message.cmCategory > 0 ? message.cmCategory : SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG;
        if(message.doSave){
        	// A resend reuses the existing row. messageId must be numeric, since parseLong here is
        	// not guarded, and the row's status and send time are refreshed.
        	if(message.doResend){
                newMesgIndex = Long.parseLong(message.messageId);
        		ContentValues  offlineContentValues = new ContentValues();
        		offlineContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);
                offlineContentValues.put("sendtime", DateUtil.date2Str(Calendar.getInstance()));
        		mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, offlineContentValues, "_id=" + newMesgIndex, null);
                newMesgCount = defaultValue;
                Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
        	}
        	else{
        		// A new message gets a full outgoing row, marked read and sending.
        		ContentValues value = new ContentValues();
                value.put("cm_category", msgCategory); //消息大类
                value.put("cm_type", message.cmType > 0 ? message.cmType : SEIMMessage.MSG_TYPE_TEXT);
                // Location fields are stored only for location messages. Longitude and latitude
                // are written for them in every case, the text fields only when non-empty.
                if (message.cmType == SEIMMessage.MSG_TYPE_LOCATION){
                	if (!TextUtils.isEmpty(message.city)){
                		value.put("param_1", message.city);
                	}
                	if (!TextUtils.isEmpty(message.street)){
                		value.put("param_2", message.street);
                	}
                	if (!TextUtils.isEmpty(message.building)){
                		value.put("param_3", message.building);
                	}
                	value.put("param_4", message.longitude);
                	value.put("param_5", message.latitude);
                }
                value.put("cm_direction", SEIMMessage.MSG_DIRECTION_SEND);
                // cm_jid is the encrypted room address, matching received rows for the same room.
                value.put("cm_jid", AESUtil.encryptPassword(message.to));
                String userJid = SEIMSdk.getInstance().getProperty("loginUserName");
                value.put("cm_user_jid", AESUtil.encryptPassword(userJid));
                value.put("cm_body", AESUtil.encryptPassword(message.cmBody));
                if(!TextUtils.isEmpty(message.extra))
                	value.put("extra", AESUtil.encryptPassword(message.extra));
                if(!TextUtils.isEmpty(message.friendNickName))
                    value.put("friendNickName", AESUtil.encryptPassword(message.friendNickName));
                if(!TextUtils.isEmpty(message.roomName))
                    value.put("roomName", AESUtil.encryptPassword(message.roomName));

                // Stored as the text true or false.
                value.put("isPersistent", Boolean.toString(message.isPersistent));

                value.put("cm_owner", loginUserName());
                value.put("cm_status", SEIMMessage.MSG_STATUS_READ);
                String str = DateUtil.date2Str(Calendar.getInstance());
                value.put("sendtime", str);
                value.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SENDING);
                value.put("cm_delivery_status", SEIMMessage.MSG_DELIVERY_STATUS_READ);
                Log4j.debug("~~~~ message sending roomName="+message.roomName);

                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
                    long uriId = ContentUris.parseId(uri);
                    // the returned id packs the message count (first 5 digits) and the row id (the rest)
                    String index = String.valueOf(uriId);
                    newMesgCount = Long.parseLong(index.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;
                    Log4j.debug("~~~~~~  send message newMesgCount=" + newMesgCount);
                    newMesgIndex = Long.parseLong(index.substring(5)) - ProviderConfig.MAX_MESG_INDEX;
                    Log4j.debug("~~~~~~  send message lastMsgIndex=" + newMesgIndex);
                }
                catch (Exception e){
                    Log4j.printStackTrace(e);
                }
            }
        }
        // -1 remains when doSave is false or the insert failed, and the status updates below use
        // it as the row id.
        final long messageId = newMesgIndex;
		Thread sendMucMessageThread = new Thread(new Runnable() {
			@Override
			public void run() {
	            try {
	                try {
	                    Thread.sleep(300);
	                } catch (InterruptedException e) {
	                    Log4j.printStackTrace(e);
	                }
	                Log4j.debug("~~ roomId=" + message.to);
	
					// An answer to the member query counts as joined, so the message goes out
					// without a rejoin.
					if (isJoin(message.to)) {
						sendMucMessage(message);
						if (message.doSave) {
							ContentValues offlineContentValues = new ContentValues();
							offlineContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SEND);
							Log4j.debug("~~~~userJid=" + message.to + "  message send success ~~~~");
							mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
													 offlineContentValues,
													 "_id=" + messageId,
													 null);
	
							newMesgCount = defaultValue;
							Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
						}
					} else {
						Log4j.debug("~~ 您已经退出该房间了 ");
	
						// For a temporary room with no local row, the room is created again before
						// the rejoin.
						if (!message.isPersistent) {
								List<SEIMRoomInfo> roomInfo = queryDiscussionInfoByRoomId(message.cmJid);
								if (roomInfo == null || roomInfo.size() <= 0) {
									reCreateGroup(message.to, message.roomName);
								}
						}
	
						String userJid = SEIMSdk.getInstance().getProperty("loginUserName");
                        // Rejoin without history, then send again.
                        if (enter(message.to, userJid, null, null)) {
							Log4j.debug("~~~~~~~ already joined " + "and reSend MucMessage...");
							sendMucMessage(message);
							if (message.doSave) {
								ContentValues offlineContentValues = new ContentValues();
								offlineContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_SEND);
								Log4j.debug("~~~~userJid=" + message.to + "  message send success ~~~~");
								mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
														 offlineContentValues,
														 "_id=" + messageId,
														 null);
								newMesgCount = defaultValue;
								Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
							}
	
							isJoin(message.to);
						} else {
							// The rejoin failed, so the saved row is marked failed.
							if (message.doSave) {
								Log4j.debug("~~~~userJid=" + message.to + " message send fail xmppConnection is unvalid~~~~");
								ContentValues offlineContentValues = new ContentValues();
								offlineContentValues
										.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_FAIL);
								mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
														 offlineContentValues,
														 "_id=" + messageId,
														 null);
								newMesgCount = defaultValue;
								Log4j.debug("~~~~~~  message send fail xmppConnection is unvalid doSave after update newMesgCount=" + newMesgCount);
							}
	
						}
					}
	            } catch (SmackException.NotConnectedException e) {
	                // A lost connection during either send marks the saved row as failed.
	                Log4j.printStackTrace(e);
	                Log4j.debug("~~ sendMucMessage NotConnectedException errorMsg="+ e.getLocalizedMessage());
	                if(message.doSave) {
	                    ContentValues offlineContentValues = new ContentValues();
	                    offlineContentValues.put("cm_sent_status", SEIMMessage.MSG_SEND_STATUS_FAIL);
	                    mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, offlineContentValues, "_id=" + messageId, null);
	                    newMesgCount = defaultValue;
	                    Log4j.debug("~~~~~~  sendMucMessage NotConnectedException doSave after update newMesgCount=" + newMesgCount);
	                }
	            }
			}
		});
        sendMucMessageThread.start();
		return true;
	}


    /***
     * 强制更新用户群组名称
     *
     * @param roomJid
     * @param roomName
     */
    private void reCreateGroup(String roomJid, String roomName) {
        // Creates the room again from its own address with a temporary configuration and the given
        // name, using the same form steps as createDiscussion. Errors are only printed, so the
        // caller goes on to the join in either case.
        DiscussionConfiguration config = new DiscussionConfiguration();
        // The identity is the user part of the room address, turned back into a full address
        // below.
        String pref = SEIMSdkHelper.getUserNameByJid(roomJid);
        config.setRoomIdentity(pref);
        config.setRoomName(roomName);
        config.setRoomDesc(roomName);
        // Marked temporary. This form sets persistentroom false and answers no room type.
        config.setPersistentroom(false);
        try {
            String afterAppendConference = config.getRoomIdentity();
            if (TextUtils.isEmpty(afterAppendConference)) {
                afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity
                        (SEIMSdkHelper.generateRoomIdentity());
            } else {
                afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity
                        (config.getRoomIdentity());
            }
            Log4j.debug("~~~~~~~ afterAppendConference=" + afterAppendConference);
            MultiUserChat multiUserChat = new MultiUserChat(seIMService.getXmppConnection(),
                    afterAppendConference);
            //创建一个多聊
            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
            // The nickname is the login name, since the new configuration sets none.
            String loginMe = !TextUtils.isEmpty(config.getNickName()) ? config.getNickName() : loginUserName;
            Log4j.debug("~~~~~~~ Nickname=" + loginMe);
            // Fails if the room already exists, which the catch below only prints.
            multiUserChat.create(loginMe);
            Form submitForm;
            /** 获取会议室的配置表单 */
            Form form = multiUserChat.getConfigurationForm();
            /**根据原始表单创建一个要提交的新表单 */
            submitForm = form.createAnswerForm();
            /**向要提交的表单添加默认答复 */
            List<FormField> fields = form.getFields();
            for (FormField field : fields) {
                // Same default-answer pass as createDiscussion, using the library constant for
                // hidden fields.
                if (!FormField.TYPE_HIDDEN.equals(field.getType()) &&
                        field.getVariable() != null) {
                    /** 设置默认值作为答复 */
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }

            List<String> owners = config.getOwners();
            if (owners.size() == 0) {
                // The creator's full connection address becomes the owner.
                owners.add(seIMService.getXmppConnection().getUser());
            }
            Log4j.debug("~~~~~~~ owners=" + owners);
            /** 设置聊天室的新拥有者 */
            submitForm.setAnswer("muc#roomconfig_roomowners", owners);
            Log4j.debug("~~~~~~~ isPersistentroom=" + config.isPersistentroom());
            /** 设置是否持久聊天室 */
            submitForm.setAnswer("muc#roomconfig_persistentroom", config.isPersistentroom());
            Log4j.debug("~~~~~~~ isMembersonly=" + config.isMembersonly());
            /** 房间仅对成员开放 */
            submitForm.setAnswer("muc#roomconfig_membersonly", config.isMembersonly());
            Log4j.debug("~~~~~~~ isAllowinvites=" + config.isAllowinvites());
            /** 允许占有者邀请其他人 */
            submitForm.setAnswer("muc#roomconfig_allowinvites", config.isAllowinvites());
            Log4j.debug("~~~~~~~ isEnablelogging=" + config.isEnablelogging());
            /** 登录房间对话 */
            submitForm.setAnswer("muc#roomconfig_enablelogging", config.isEnablelogging());
            Log4j.debug("~~~~~~~ isLoginRestrictedToNickname=" + config.isLoginRestrictedToNickname());
            /** 仅允许注册的昵称登录 */
            submitForm.setAnswer("x-muc#roomconfig_reservednick", config.isLoginRestrictedToNickname());
            Log4j.debug("~~~~~~~ isCanChangeNickname=" + config.isCanChangeNickname());
            /** 允许使用者修改昵称 */
            submitForm.setAnswer("x-muc#roomconfig_canchangenick", config.isCanChangeNickname());
            Log4j.debug("~~~~~~~ getRoomName=" + config.getRoomName());
            /** 设置名称 */
            submitForm.setAnswer("muc#roomconfig_roomname",
                    !TextUtils.isEmpty(config.getRoomName()) ? config.getRoomName() : config.getRoomIdentity());
            Log4j.debug("~~~~~~~ getRoomDesc=" + config.getRoomDesc());
            /** 设置描述 */
            submitForm.setAnswer("muc#roomconfig_roomdesc", config.getRoomDesc());
            Log4j.debug("~~~~~~~ isChangesubject=" + config.isChangesubject());
            /** 允许占有者更改主题 */
            submitForm.setAnswer("muc#roomconfig_changesubject", config.isChangesubject());
            // Set the maximum number of users
            List<String> maxUsersList = new ArrayList<String>();
            Log4j.debug("~~~~~~~ getMaxusers=" + config.getMaxusers());
            maxUsersList.add(Integer.toString(config.getMaxusers()));
            // The configuration's default maximum is sent as a one-item list.
            submitForm.setAnswer("muc#roomconfig_maxusers", maxUsersList);
            if (config.getPresencebroadcast().size() > 0) {
                /**允许向占有者广播的角色*/
                Log4j.debug("~~~~~~~ getPresencebroadcast=" + config.getPresencebroadcast());
                submitForm.setAnswer("muc#roomconfig_presencebroadcast", config.getPresencebroadcast());
            }
            Log4j.debug("~~~~~~~ isModeratedroom=" + config.isModeratedroom());
            /** 仅允许参与者发言 */
            submitForm.setAnswer("muc#roomconfig_moderatedroom", config.isModeratedroom());
            List<String> canAnyoneDiscoverJIDList = config.getCanAnyoneDiscoverJIDList();
            if (canAnyoneDiscoverJIDList.size() == 0) {
                canAnyoneDiscoverJIDList.add("moderators");
            }
            Log4j.debug("~~~~~~~ isCanAnyoneDiscoverJID=" + canAnyoneDiscoverJIDList);
            submitForm.setAnswer("muc#roomconfig_whois", canAnyoneDiscoverJIDList);
            Log4j.debug("~~~~~~~ isPasswordprotectedroom=" + config.isPasswordprotectedroom());
            submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", config.isPasswordprotectedroom());
            if (config.isPasswordprotectedroom()) {
                Log4j.debug("~~~~~~~ getRoomPassword set");
                submitForm.setAnswer("muc#roomconfig_roomsecret", config.getRoomPassword());
            }
            Log4j.debug("~~~~~~~ isRegistrationEnabled=" + config.isRegistrationEnabled());
            submitForm.setAnswer("x-muc#roomconfig_registration", config.isRegistrationEnabled());
            Log4j.debug("~~~~~~~ isPublicRoom=" + config.isPublicRoom());
            /** 公开房间存在 */
            submitForm.setAnswer("muc#roomconfig_publicroom", config.isPublicRoom());
            //完成配置存储
            multiUserChat.sendConfigurationForm(submitForm);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a groupchat message whose extra element is written by hand with type, room name and
     * persistence flag. The send may throw NotConnectedException, which is passed to the caller.
     */
    public void sendMucMessage(String roomId, String message, final int messageType, final String roomName, final Boolean isPersistent) throws SmackException.NotConnectedException {

        org.jivesoftware.smack.packet.Message mucMessage = new org.jivesoftware.smack.packet.Message(roomId, org.jivesoftware.smack.packet.Message.Type.groupchat);
        mucMessage.setBody(message);
        mucMessage.addExtension(new PacketExtension() {

            @Override
            public CharSequence toXML() {
                StringBuilder sb = new StringBuilder();
                // Opens the extra element with the namespace returned by getNamespace.
                sb.append("<").append("extra").append(" xmlns='").append(getNamespace()).append("'>");

                int cmType = SEIMMessage.MSG_TYPE_TEXT;
                // Types of 0 or less fall back to text.
                if (messageType > 0) {
                    cmType = messageType;
                }
                sb.append("<").append("type").append(">").
                        append(cmType).append("</").append("type").append(" >");
                // The room name is escaped for XML. The type is a number and the flag a boolean
                // word, so they need no escaping.
                sb.append("<").append("roomName").append(">").
                        append(StringUtils.escapeForXML(roomName)).append("</").append("roomName").append(" >");
                // isPersistent is a boxed Boolean, printed as true or false.
                sb.append("<").append("isPersistent").append(">").
                        append(Boolean.toString(isPersistent)).append("</").append("isPersistent").append(" >");

                sb.append("</").append("extra").append(">");
                return sb.toString();
            }

            @Override
            public String getNamespace() {
                return "http://www.solveren.com/message-extra";
            }

            @Override
            public String getElementName() {
                return "extra";
            }
        });
        seIMService.getXmppConnection().sendPacket(mucMessage);
    }


    /***
     * 发送群讨论组消息
     */
    public void sendMucMessage(final SEIMMessage seimMessage) throws SmackException.NotConnectedException {

        // Sends the room message with its extras built by MessageExtraExtension, followed by a
        // location element for location messages and any raw extension text. All of it is returned
        // from one toXML, so the pieces are placed one after another in the stanza.
        org.jivesoftware.smack.packet.Message mucMessage = new org.jivesoftware.smack.packet.Message(seimMessage.to, org.jivesoftware.smack.packet.Message.Type.groupchat);
        mucMessage.setBody(seimMessage.cmBody);
        mucMessage.addExtension(new PacketExtension() {

            @Override
            public CharSequence toXML() {
                StringBuffer sb = new StringBuffer();
                // The extra carries the type, room name, persistence text and room type, the
                // fields chatMessageHandle reads on arrival.
                MessageExtraExtension extraExtension = new MessageExtraExtension();
                int cmType = SEIMMessage.MSG_TYPE_TEXT;
                if (seimMessage.cmType > 0) {
                    cmType = seimMessage.cmType;
                }
                extraExtension.type = String.valueOf(cmType);
                extraExtension.roomName = seimMessage.roomName;
                extraExtension.isPersistent = Boolean.toString(seimMessage.isPersistent);
                // Room type 0 or 1 mirrors isPersistent, and receivers use it to set their
                // isPersistent column.
                if (seimMessage.isPersistent) {
                    extraExtension.roomtype = "0";
                } else {
                    extraExtension.roomtype = "1";
                }

                sb.append(extraExtension.toXML());

                // 位置消息
                if (cmType == SEIMMessage.MSG_TYPE_LOCATION) {
                    // Only location messages add the location element. Longitude and latitude are
                    // set in every case, the text fields only when non-empty.
                    LocationMessageExtension locationMessageExtension = new LocationMessageExtension();
                    if (!TextUtils.isEmpty(seimMessage.city)) {
                        locationMessageExtension.setCity(seimMessage.city);
                    }
                    if (!TextUtils.isEmpty(seimMessage.street)) {
                        locationMessageExtension.setStreet(seimMessage.street);
                    }
                    if (!TextUtils.isEmpty(seimMessage.building)) {
                        locationMessageExtension.setBuilding(seimMessage.building);
                    }

                    locationMessageExtension.setLongitude(seimMessage.longitude);
                    locationMessageExtension.setLatitude(seimMessage.latitude);

                    sb.append(locationMessageExtension.toXML());
                }

                // extentionStr is appended unescaped, so it must already be well-formed XML.
                if (!TextUtils.isEmpty(seimMessage.extentionStr)) {
                    sb.append(seimMessage.extentionStr);
                }
                return sb.toString();
            }

            @Override
            public String getNamespace() {
                return "http://www.solveren.com/message-extra";
            }

            @Override
            public String getElementName() {
                return "extra";
            }
        });
        seIMService.getXmppConnection().sendPacket(mucMessage);
    }

    /***
     * 修改群成员的昵称
     * @param roomId	群讨论组的ID
     * @param nickname  新昵称
     * @param callback
     */
    public void changeNickname(final String roomId, final String nickname, SEIMSdk.SEIMOperationCallback callback) {
        changeNicknameCallback = callback;
        Thread changeNicknameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes to the handler with TYPE_CHANGE_NICKNAME and a Boolean in obj. It
                // is sent on the success path and on each of the three caught failures.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                // 修改群成员的昵称
                msg.what = SEIMOperationCallback.TYPE_CHANGE_NICKNAME;
                // Changing the nickname in MUC means sending an available presence to the new
                // occupant address. The room answers from that address, and the filter waits for
                // that answer.
                try {
                    Presence changeNicknamePresence = new Presence(Presence.Type.available);
                    changeNicknamePresence.setTo(roomId + "/" + nickname);
                    PacketFilter responseFilter =
                            new AndFilter(
                                    FromMatchesFilter.createFull(roomId + "/" + nickname),
                                    new PacketTypeFilter(Presence.class));
                    // The collector is created before sending so the reply cannot be missed.
                    PacketCollector response = seIMService.getXmppConnection().createPacketCollector(responseFilter);
                    Log4j.debug("~~~~ changeNicknamePresence=" + changeNicknamePresence.toXML());
                    try {
                        seIMService.getXmppConnection().sendPacket(changeNicknamePresence);
                    } catch (SmackException.NotConnectedException e) {
                        // A failed send cancels the collector before the exception reaches the
                        // catch below.
                        response.cancel();
                        throw e;
                    }
                    // Waits up to the default reply timeout. A conflict or other error reply
                    // throws XMPPErrorException and reports false.
                    MUCUser mucUser = getMUCUserExtension(response.nextResultOrThrow());
                    if (mucUser != null) {
                        MUCUser.Status status = mucUser.getStatus();
                        Log4j.debug("~~~ statusCode=" + status.getCode());
                    }
                    // Any reply from the new address counts as success. Its status is only logged.
                    msg.obj = true;
                } catch (final SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname NotConnectedException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (final SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname NoResponseException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (final XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        changeNicknameThread.start();
    }


    /***
     * 踢出一个群成员
     * @param roomId   群讨论组的ID
     * @param nickname 被踢的人名称
     * @param reason   踢人的原因
     * @param callback
     */
    public void kickParticipant(final String roomId, final String nickname, final String reason, SEIMSdk.SEIMOperationCallback callback) {
        // Removes an occupant by nickname through changeAffiliation with affiliation none, and
        // posts a Boolean.
        kickParticipantCallback = callback;
        Thread kickParticipantThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The result goes to the handler with TYPE_KICK_PARTICIPANT and a Boolean in obj.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                // 踢人
                msg.what = SEIMOperationCallback.TYPE_KICK_PARTICIPANT;
                try {
                    Log4j.debug("~~~~ kickParticipant roomId=" + roomId + ",   nickname=" + nickname + ",  reason=" + reason);
                    // Affiliation none with role none takes away membership and removes the
                    // occupant from the room.
                    changeAffiliation(roomId, nickname, "none", reason);
                    msg.obj = true;
                } catch (final SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname NoResponseException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (final XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("~~~~ changeNickname XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);

            }
        });
        kickParticipantThread.start();
    }

    /***
     * 修改成员的 affiliation，角色设为 none
     * @param roomId	群讨论组的ID
     * @param nickname  成员的昵称
     * @param affiliation 要更改的 affiliation
     * @param reason	原因，可为空
     */
    private void changeAffiliation(final String roomId, final String nickname, final String affiliation, final String reason) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        // Sends one admin SET item that names the occupant by nickname, with the given affiliation
        // and role none, and blocks for the server's result. Failures are thrown to the caller.
        MUCAdmin adminIQ = new MUCAdmin();
        adminIQ.setTo(roomId);
        adminIQ.setType(IQ.Type.SET);
        MUCAdmin.Item itemAdmin = new MUCAdmin.Item(affiliation, "none");
        itemAdmin.setNick(nickname);
        // The reason is optional.
        if (!TextUtils.isEmpty(reason)) {
            itemAdmin.setReason(reason);
        }

        adminIQ.addItem(itemAdmin);
        Log4j.debug("~~~~ MUCAdmin iq.xml=" + adminIQ.toXML());
        // An error reply, for example for lacking rights, arrives as XMPPErrorException.
        seIMService.getXmppConnection().createPacketCollectorAndSend(adminIQ).nextResultOrThrow();
    }

    /***
     * 保存或者更新成员信息
     *
     * @param memberInfo
     */
    public void saveDiscussionMemberInfo(final SEIMDiscussionMemberInfo memberInfo) {
        // Inserts a member row and recounts the room's members on a worker thread, then posts
        // TYPE_MEMBER_JOIN. It does no duplicate check itself; presenceProcessPacket checks before
        // calling it.
        if (memberInfo == null) {
            return;
        }
        Thread saveDiscussionMemberInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {


                android.os.Message msg = discussionManagerHandler.obtainMessage();
                //保存群讨论组成员信息
                msg.what = SEIMDiscussionListener.TYPE_MEMBER_JOIN;
                // The join object is built before the database write and is sent even when the
                // write fails. For TYPE_MEMBER_JOIN, obj is therefore always a SEIMJoin, never a
                // Boolean.
                SEIMMUCUser.SEIMJoin join = new SEIMMUCUser.SEIMJoin();
                join.roomId = memberInfo.roomId;
                join.joinedUserJid = memberInfo.userJid;
                join.affiliation = memberInfo.affiliation;

                try {
                    ContentValues cvalue = new ContentValues();
                    // Room id, user, name, avatar and affiliation are all encrypted here, so
                    // queries on this table encrypt their arguments too.
                    cvalue.put("roomId", AESUtil.encryptPassword(memberInfo.roomId));
                    cvalue.put("owner", loginUserName());
                    cvalue.put("userJid", AESUtil.encryptPassword(memberInfo.userJid));
                    cvalue.put("userName", AESUtil.encryptPassword(memberInfo.userName));
                    cvalue.put("userAvatarUrl", AESUtil.encryptPassword(memberInfo.userAvatarUrl));
                    cvalue.put("affiliation", AESUtil.encryptPassword(memberInfo.affiliation));

                    Log4j.debug("");
                    Log4j.debug("");
                    Log4j.debug("~~~~ saveDiscussionMemberInfo memberInfo ~~~~~");
                    Log4j.debug("~~~~ memberInfo.roomId=" + memberInfo.roomId);
                    Log4j.debug("~~~~ memberInfo.userJid=" + memberInfo.userJid);
                    Log4j.debug("~~~~ memberInfo.userName=" + memberInfo.userName);
                    Log4j.debug("~~~~ memberInfo.userAvatarUrl=" + memberInfo.userAvatarUrl);
                    Log4j.debug("~~~~ memberInfo.affiliation=" + memberInfo.affiliation);
                    Log4j.debug("");
                    Log4j.debug("");

                    ContentResolver notesResolver = mContentResolver;
                    notesResolver.insert(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, cvalue);
                    // The count is recomputed from the table rather than incremented, so it equals
                    // the number of stored rows.
                    List<SEIMDiscussionMemberInfo> memberInfos = queryDiscussionMembersByRoomId(memberInfo.roomId);
                    updateDiscussionMembersCount(memberInfo.roomId, memberInfos.size());
                } catch (Exception e) {
                    Log4j.printStackTrace(e);
                }
                msg.obj = join;
                discussionManagerHandler.sendMessage(msg);
            }
        });
        saveDiscussionMemberInfoThread.start();
    }


    /***
     * 修改群头像
     *
     * @param roomId
     * @param avatarUrl
     * @param callback
     */
    public void changeRoomAvatar(final String roomId, final String avatarUrl, SEIMSdk.SEIMOperationCallback callback) {
        changeRoomAvatarCallback = callback;
        Thread changeRoomAvatarThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes to the handler with TYPE_CHANGE_ROOM_AVATAR and a Boolean in obj.
                // Every exception is caught, so a message is always sent.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                //修改群头像
                msg.what = SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR;
                // Rebuilds the room address from its user part and answers only the avatar field
                // of the configuration form.
                try {
                    // An id with an empty user part reports false without sending a request.
                    String pref = SEIMSdkHelper.getUserNameByJid(roomId);
                    if (!TextUtils.isEmpty(pref)) {
                        String afterAppendConference = SEIMSdkHelper.getConferenceFromIdentity(pref);
                        Log4j.debug("~~~~~~~ changeRoomAvatar  roomIdentity=" + afterAppendConference);
                        MultiUserChat muc = new MultiUserChat(seIMService.getXmppConnection(), afterAppendConference);
                        Form form = muc.getConfigurationForm();
                        Form submitForm = form.createAnswerForm();
                        submitForm.setAnswer("muc#roomconfig_groupportrait", avatarUrl); //头像

                        muc.sendConfigurationForm(submitForm);
                        msg.obj = true;

                    } else {
                        msg.obj = false;
                    }
                } catch (Exception e) {
                    Log4j.debug("~~~~~~~ changeRoomAvatar fail info=" + e.getLocalizedMessage());
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        changeRoomAvatarThread.start();
    }



    /**
     * 向群讨论组发送配置变更的通知
     *
     * @param roomId:   群讨论组的ID
     * @param statusCode 状态码
     * @param callback
     */
    public void sendNotificationOfConfigrationChange(final String roomId, final String statusCode, SEIMSdk.SEIMOperationCallback callback) {
        sendNotificationOfConfigrationChangeCallback = callback;
        Thread sendNotificationOfConfigrationChangeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result goes to the handler with TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED.
                // obj is false only when the connection is not connected at send time.
                android.os.Message msg = discussionManagerHandler.obtainMessage();
                //变更群配置的广播
                msg.what = SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED;
                // A groupchat message to the room whose MUC user element carries only the status
                // code. On receiving devices, chatMessageHandle reports such a status as
                // TYPE_DICSUSSION_CONFIGRATION_CHANGE and stores nothing.
                org.jivesoftware.smack.packet.Message packet = new org.jivesoftware.smack.packet.Message(roomId, org.jivesoftware.smack.packet.Message.Type.groupchat);
                packet.addExtension(new PacketExtension() {
                    @Override
                    public CharSequence toXML() {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<").append("x").append(" xmlns='").append(getNamespace()).append("'>");
                        // The code is escaped before it goes into the attribute.
                        sb.append("<status code='").append(StringUtils.escapeForXML(statusCode)).append("' />");
                        sb.append("</").append("x").append(">");
                        return sb.toString();
                    }

                    @Override
                    public String getNamespace() {
                        return "http://jabber.org/protocol/muc#user";
                    }

                    @Override
                    public String getElementName() {
                        return "x";
                    }
                });

                try {
                    seIMService.getXmppConnection().sendPacket(packet);
                    msg.obj = true;
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    msg.obj = false;
                }
                discussionManagerHandler.sendMessage(msg);
            }
        });
        sendNotificationOfConfigrationChangeThread.start();
    }
	
	/**
	 * Writes many room rows in one provider call on a worker thread. Nothing is reported back, and
	 * failures are only logged.
	 */
	public void bulkInsert(final List<SEIMRoomInfo> roomInfos){
		
		if (roomInfos == null || roomInfos.size() <= 0) {
			return;
		}
		
		Thread bulkInsertThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SEIMRoomInfo roomInfo;
					ContentValues cvs;

					ContentValues[] values = new ContentValues[roomInfos.size()];
					for (int i = 0; i < values.length; i++) {
						roomInfo = roomInfos.get(i);
						cvs = new ContentValues();
						// roomId is stored in clear in the room table, unlike the member table
						// where it is encrypted. Queries on each table follow that table's form.
						cvs.put("roomId", roomInfo.roomId);
						// Text fields are encrypted; flags and counts are stored as given.
						cvs.put("roomName", AESUtil.encryptPassword(roomInfo.roomName));
						cvs.put("description", AESUtil.encryptPassword(roomInfo.description));
						cvs.put("roomType", roomInfo.roomType);
						cvs.put("roomTime", roomInfo.roomTime);
						cvs.put("subject", AESUtil.encryptPassword(roomInfo.subject));
						cvs.put("roomOwner", loginUserName());
						cvs.put("isNonanonymous", roomInfo.isNonanonymous);
						cvs.put("isMembersOnly", roomInfo.isMembersOnly);
						cvs.put("isPasswordProtected", roomInfo.isPasswordProtected);
						cvs.put("isPersistent", roomInfo.isPersistent);
						cvs.put("occupantsCount", roomInfo.occupantsCount);
						cvs.put("membersCount", roomInfo.membersCount);
						cvs.put("roomAvatar", roomInfo.roomAvatar);
						values[i] = cvs;
					}

					// No check for existing rows is made here, unlike saveRoomInfo.
					mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, values);

				} catch (Exception e) {
					Log4j.printStackTrace(e);
					Log4j.debug( "~~~~~~~ discussion bulkInsert error.info="+e.getLocalizedMessage());
				}
			}
		});
		bulkInsertThread.start();
	}

	public boolean saveRoomInfo(SEIMRoomInfo roomInfo) {
		
		// Returns true when the write ran without an exception, however many rows it touched.
		boolean result = false;
		
		try {
			ContentValues cvs = new ContentValues();
			cvs.put("roomName", AESUtil.encryptPassword(roomInfo.roomName));
			cvs.put("description", AESUtil.encryptPassword(roomInfo.description));
			cvs.put("roomType", roomInfo.roomType);
			cvs.put("roomTime", roomInfo.roomTime);
			cvs.put("subject", AESUtil.encryptPassword(roomInfo.subject));
			cvs.put("roomOwner", loginUserName());
			cvs.put("isNonanonymous", roomInfo.isNonanonymous);
			cvs.put("isMembersOnly", roomInfo.isMembersOnly);
			cvs.put("isPasswordProtected", roomInfo.isPasswordProtected);
			cvs.put("isPersistent", roomInfo.isPersistent);
			cvs.put("occupantsCount", roomInfo.occupantsCount);
			cvs.put("membersCount", roomInfo.membersCount);
			cvs.put("roomAvatar", roomInfo.roomAvatar);
			
			// Update this account's row when one exists for roomId, else insert. roomId is put
			// only on insert because the update already matches on it. hasDiscussion returns 0 on
			// any error, so a failed lookup falls through to an insert.
			if(hasDiscussion(roomInfo.roomId) > 0) {
				Log4j.debug("~~~~~~~  update roomInfo ~~~~~~~~~");
				mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, cvs,
						"roomOwner" + "=? AND " + "roomId" + "=?", new String[] {loginUserName(), roomInfo.roomId});
			} else {
				cvs.put("roomId", roomInfo.roomId);
				Log4j.debug("~~~~~~~  insert roomInfo ~~~~~~~~~");
				mContentResolver.insert(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, cvs);
			}
			result = true;
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}
		
		return result;
	}

	/**
	 * Updates only the name of this account's row for the room. Returns false when no row matched.
	 */
	private boolean updateRoomInfo(SEIMRoomInfo roomInfo) {
		String roomJid = roomInfo.roomId;
		ContentValues contentValues = new ContentValues();
		contentValues.put("roomName", AESUtil.encryptPassword(roomInfo.roomName));
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, contentValues,
				"roomOwner" + "=? AND " + "roomId" + "=?", new String[] {loginUserName(), roomJid});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads this account's room rows on a worker thread and posts them. An exception leaves obj
	 * null.
	 */
	public void queryDiscussionList(final SEIMSdk.SEIMOperationCallback callback) {
		queryDiscussionListCallback = callback;
		Thread queryDiscussionThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = discussionManagerHandler.obtainMessage();
			    msg.what = SEIMOperationCallback.TYPE_QUERY_DISCUSSION_LIST;
			    
				try {
					msg.obj = queryDiscussionInfoFromDB();
				} catch (Exception e) {
					Log4j.printStackTrace(e);
				}
				discussionManagerHandler.sendMessage(msg);
			}
		});
		queryDiscussionThread.start();
		
	}
	
	/**
	 * Posts the first matching room row, or null when none matched or the query failed.
	 */
	public void queryDiscussionInfoByRoomId(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
		queryDiscussionByRoomIdCallback = callback;
		Thread queryDiscussionThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = discussionManagerHandler.obtainMessage();
			    msg.what = SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID;
			    
				try {
					List<SEIMRoomInfo> roomInfo = queryDiscussionInfoByRoomId(roomId);
					// queryDiscussionInfoByRoomId returns an empty list, not null, when no rows
					// match.
					Log4j.debug("~~~queryDiscussionInfoByRoomId roomInfo.size="+roomInfo.size());
					if (roomInfo.size() > 0) {
						msg.obj = roomInfo.get(0);
					}
				} catch (Exception e) {
					Log4j.debug("~~~queryDiscussionInfoByRoomId fail errorInfo="+e.getLocalizedMessage());
				}
				discussionManagerHandler.sendMessage(msg);
			}
		});
		queryDiscussionThread.start();
		
	}

	/**
	 * Deletes this account's room row with the given _id. Returns true when a row was removed.
	 */
	public boolean deleteDiscussionById(int discussionId) {
		String selection = "roomOwner" + "='" + loginUserName() + "' AND " + "_id" + "="+ discussionId+"";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, selection, null);
		if (result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Matches the plain room id, as room rows store it. Returns true when a row was removed.
	 */
	public boolean deleteDiscussionByRoomId(String roomId) {
		String selection = "roomOwner" + "=? AND " + "roomId" + "=?";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, selection, new String[] {loginUserName(), roomId});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * All room rows for this account, decoded by parseDiscussionCursor. Returns an empty list when
	 * there are none.
	 */
	public List<SEIMRoomInfo> queryDiscussionInfoFromDB(){
		
		String selection = "roomOwner" + "='" + loginUserName() + "' " ;
		
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null,
				 selection, null, null);
		return parseDiscussionCursor(cursor);
	}
	
	/**
	 * saveRoomInfo keeps one row per room for an account by updating an existing one, so this
	 * usually returns at most one entry.
	 */
	public List<SEIMRoomInfo> queryDiscussionInfoByRoomId(String roomId){
		
		String selection = "roomOwner" + "=? AND " + "roomId" + "=?" ;
		
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null,
				 selection, new String[] {loginUserName(), roomId}, null);
		return parseDiscussionCursor(cursor);
	}
	
	/**
	 * 判断讨论组是否已经存在表中
	 */
	private int hasDiscussion(String roomId) {
		// Counts this account's rows for the room. Any exception counts as 0, which makes
		// saveRoomInfo insert.
		try {
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null, 
				"roomOwner"+ " = ? AND "+"roomId"+ " = ? ", new String[] {loginUserName(), roomId}, null);
		return SEIMMessageManager.getCursorCount(cursor);
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Deletes every room row owned by this account. Member and message rows are left as they are.
	 */
	public void clearDiscussionData() {
		try {
			int res = mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, "roomOwner" + "='" + loginUserName() + "'", null);
			Log4j.debug( "~~~~~~~ clearDiscussionData size "+ res);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			Log4j.debug( "~~~~~~~ clearDiscussionData error.info="+e.getLocalizedMessage());
		}
	}
	
	/**
	 * 查询指定消息
	 */
	private boolean queryMessageByMessageId(String messageId) {
		// True when this account owns a message row with that _id. It uses the condition URI and
		// treats errors as not found.
		try {
			Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null, 
					"cm_owner"+ " = ? AND "+"_id"+ " = ? ", new String[] {loginUserName(), messageId}, null);
		    int count = SEIMMessageManager.getCursorCount(cursor);	
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	/**
	 * dicussionId must already be encrypted, as cm_jid is stored that way, and chatMessageHandle
	 * passes it so. Errors count as not found, so the message is stored.
	 */
	private boolean queryMessageByMessagePacketId(String dicussionId,String packetId) {
		try {
			Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null, 
					"cm_owner"+ " = ? AND "+"cm_jid"+ " = ?"
							+" AND "+"cm_packetid"+ " = ? ", new String[] {loginUserName(), dicussionId, packetId}, null);
		    int count = SEIMMessageManager.getCursorCount(cursor);	
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	/**
	 * 查询用户聊天记录
	 * @param userJid 消息所属用户
	 * @param index 第几条
	 * @param loadSize 每次查找数量
	 */
	public void queryChatMessageByLimit(final String userJid, final int index, final int loadSize, final SEIMSdk.SEIMOperationCallback callback) {
		// Loads one page of a room's messages and posts it. Avatars are filled from the vCard
		// cache where present, and obj stays null for an empty page.
		chatMsgListCallback = callback;
		Thread queryChatMessageByLimitThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = discussionManagerHandler.obtainMessage();
				msg.what = SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST;
				msg.obj = null;
				List<SEIMMessage> messages = doQueryChatMessageByLimit(userJid, index, loadSize);
				if (messages != null && messages.size() > 0) {
					for (SEIMMessage msginfo : messages) {
						// Only cached vCards are used; no request is made here.
						if(VCardMemoryCache.getInstance().containsKey(msginfo.cmUserJid)) {
							SEIMVCard vCard = VCardMemoryCache.getInstance().get(msginfo.cmUserJid);
							msginfo.avatarUrl = vCard.avatarUrl;
						}
					}
					msg.obj = messages;
				}
				discussionManagerHandler.sendMessage(msg);
			}
		});
		queryChatMessageByLimitThread.start();
	}
	
	/**
	 * 查询用户聊天记录
	 * @param userJid 消息所属用户
	 */
	private List<SEIMMessage> doQueryChatMessageByLimit(String userJid, int index, int loadSize) {
		// index and loadSize go to the offset URI as selection args, while the filter itself is
		// built into the selection. The room id is encrypted to match cm_jid.
		String selection = "cm_owner"+ "='" + loginUserName() + "' AND " + "cm_jid"+ "='" + encrypt(userJid) + "'";
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_OFFSET, null,
				selection, new String[] {index+"", loadSize+""}, "sendtime");
		List<SEIMMessage> messages = SEIMMessageManager.parseCursor(cursor);
		
		return messages;
	}
	
	/**
	 * 存储消息
	 */
	public void saveMessageToDB(final SEIMMessage message) {
		// Stores a prepared message on a worker thread, with no result reported.
		Thread saveMessageToDBThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				doSaveMessageToDB(message);
			}
		});
		saveMessageToDBThread.start();
	}
	
	/**
	 * 设置消息：已读
	 * @param msgCategory 消息类型
	 */
	public boolean setMessageStatusRead(int msgCategory) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_status", SEIMMessage.MSG_STATUS_READ);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner"+ "='" + loginUserName() + "' AND " + "cm_category"+ "=" + 32, null);
		Log4j.debug("~~~~~~ setMessageStatusRead msgCategory="+msgCategory+", avaliableCount="+result);
		if (result > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 设置消息：已读
	 * @param userJid 消息所属用户
	 * @param msgCategory 消息类型
	 */
	public boolean setMessageStatusRead(String userJid, int msgCategory) {
		// Marks one room's messages of a category as read for this account through the status URI.
		// True when any row changed.
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_status", SEIMMessage.MSG_STATUS_READ);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner"+ "=? AND " + "cm_jid"+ "=? AND " + "cm_category"+ "=" + msgCategory, new String[] {loginUserName(), encrypt(userJid)});
		Log4j.debug("~~~~~~ setMessageStatusRead userJid="+userJid+", msgCategory="+msgCategory+", avaliableCount="+result);
		if (result > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 设置消息：收发状态
	 * @param messageId 消息ID
	 * @param deliveryStatus 状态
	 */
	public boolean setMessageDeliveryStatusByMsgId(String messageId, int deliveryStatus) {
		// Sets the delivery status of one message. Unlike the send-status update, it leaves
		// newMesgCount unchanged.
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_delivery_status", deliveryStatus);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner"+ "=? AND " + "_id"+ "=?", new String[] {loginUserName(), messageId});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置消息：发送状态
	 * @param messageId 消息ID
	 * @param chatType 聊天类型
	 * @param sendStatus 状态
	 */
	public boolean setMessageSendStatusByMsgId(String messageId, int chatType, int sendStatus) {
		// Forwards to the discussion send-status update with messageId and sendStatus.
		return setDiscussionMessageSendStatusByMsgId(messageId, sendStatus);
	}
	
	/**
	 * 设置讨论消息：发送状态
	 * @param messageId 消息ID
	 * @param status 状态
	 */
	public boolean setDiscussionMessageSendStatusByMsgId(String messageId, int status) {
		// Sets cm_sent_status for one of this account's messages. When a row changed, newMesgCount
		// is reset, so the observer reports 0 for this update.
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_sent_status", status);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues,
				"cm_owner"+ "=? AND " + "_id"+ "=?", new String[] {loginUserName(), messageId});
		
		if (result > 0) {
			newMesgCount = defaultValue;
			Log4j.debug( "~~~~~~  setDiscussionMessageSendStatusByMsgId after update newMesgCount="+newMesgCount);
		}
		
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置文件本地路径
	 * @param messageId 消息ID
	 * @param fileLocalPath 本地路径
	 */
	public boolean setMessageFileLocalPath(String messageId, String fileLocalPath) {
		// Records where a file was saved locally, with the same count reset on success.
		ContentValues contentValues = new ContentValues();
		contentValues.put("file_fileLocalPath", fileLocalPath);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues,
				"cm_owner"+ "=? AND " + "_id"+ "=?", new String[] {loginUserName(), messageId});
		
		if (result > 0) {
			newMesgCount = defaultValue;
			Log4j.debug( "~~~~~~  setMessageFileLocalPath after update newMesgCount="+newMesgCount);
		}
		
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes the member count into this account's room row, matching the room id in clear.
	 */
	public boolean updateDiscussionMembersCount(String roomId, int membersCount) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("membersCount", membersCount);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, contentValues, 
				"roomOwner" + "=? AND " + "roomId" + "=?", new String[] {loginUserName(), roomId});
		if (result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * True when this account has a member row for the room and user. Both are encrypted to match
	 * the stored values.
	 */
	public boolean queryDiscussionMemberByUserJid(String roomId, String userJid) {
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, null, 
				"owner" + " = ? AND "
				+"roomId"+ " = ? AND "
				+"userJid"+ " = ?", new String[] {loginUserName(), encrypt(roomId), encrypt(userJid)}, null);
		int count = SEIMMessageManager.getCursorCount(cursor);
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts this account's messages with the packet id in the room, encrypting the room id to
	 * match cm_jid. Errors give 0.
	 */
	private int getMessageByPacketId(String packetId, String roomId) {
		try {
			Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null, 
					"cm_owner"+ " = ? AND "
							+"cm_packetid"+ " = ? AND "
									+ "cm_jid" + "=?", new String[] {loginUserName(), packetId, AESUtil.encryptPassword(roomId)}, null);
			return SEIMMessageManager.getCursorCount(cursor);
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Stored members of a room for this account, decoded by
	 * SEIMDiscussionMembersManager.parseCursor.
	 */
	private List<SEIMDiscussionMemberInfo> queryDiscussionMembersByRoomId(String roomId) {
		
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, null, 
				"owner" + " = ? AND "
				+"roomId"+ " = ? ", new String[] {loginUserName(), encrypt(roomId)}, null);
		return SEIMDiscussionMembersManager.parseCursor(cursor);
	}
	
	/**
	 * Turns room rows into SEIMRoomInfo objects, decrypting name, description and subject, and
	 * parsing the flag columns from text. Returns an empty list for a null cursor. An error stops
	 * at the rows read so far, which are still returned.
	 */
	public static List<SEIMRoomInfo> parseDiscussionCursor(Cursor cursor) {
		
		List<SEIMRoomInfo> roomInfos = new ArrayList<SEIMRoomInfo>();
		
		try {
		    if (cursor != null) {
		    	while (cursor.moveToNext()) {
		    		SEIMRoomInfo info = new SEIMRoomInfo();
		    		info.id = cursor.getInt(cursor.getColumnIndex("_id"));
		    		info.roomId  = cursor.getString(cursor.getColumnIndex("roomId"));
		    		info.roomName = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("roomName")));
		    		info.description = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("description")));
		    		info.roomType = cursor.getString(cursor.getColumnIndex("roomType"));
		    		info.roomTime = cursor.getString(cursor.getColumnIndex("roomTime"));
		    		info.subject = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("subject")));
		    		info.roomOwner = cursor.getString(cursor.getColumnIndex("roomOwner"));
					// Flags were written as booleans and are read back as text through
					// SEIMSdkHelper.parseBoolean.
					info.isNonanonymous = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isNonanonymous")));
					info.isMembersOnly = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isMembersOnly")));
					info.isPasswordProtected = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isPasswordProtected")));
					info.isPersistent = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isPersistent")));
					info.occupantsCount = cursor.getInt(cursor.getColumnIndex("occupantsCount"));
					info.membersCount = cursor.getInt(cursor.getColumnIndex("membersCount"));
					info.roomAvatar = cursor.getString(cursor.getColumnIndex("roomAvatar"));

					roomInfos.add(info);
		    	}
		    	// The cursor is closed after the last row has been read.
		    	if(cursor != null) {
					cursor.close();
				}
		    }
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			Log4j.debug( "~~~~ parseCursor error.info="+e.getLocalizedMessage());
		}
		
		return roomInfos;
	}

	/**
	 * Deletes all of this account's member rows for the room and returns how many were removed.
	 */
	public int clearDiscussionMembers(String roomId) {
		String selection = "owner" + "=? AND "
				+ "roomId" + "=?";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, selection, new String[] {loginUserName(), encrypt(roomId)});
		return result;
	}
	
	/**
	 * Deletes one member row, with room and user encrypted to match the stored values. True when a
	 * row was removed.
	 */
	public boolean deleteDiscussionMember( String roomId, String userJid){
		String selection = "owner" + "=? AND " + "roomId" + "=? AND "
				+ "userJid" + "=?";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, selection, new String[] {loginUserName(), encrypt(roomId), encrypt(userJid)});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**保存新消息到数据库*/
	private void doSaveMessageToDB(SEIMMessage message) {
		// Builds a row from the message's non-empty fields, encrypting addresses, texts and names,
		// and inserts it. The decoded count updates newMesgCount.
		if (message == null) {
			return;
		}

		ContentValues cv = new ContentValues();

		cv.put("cm_owner", loginUserName());
		if (!TextUtils.isEmpty(message.cmJid)) {
			cv.put("cm_jid",
					encrypt(message.cmJid));
		}
		if (!TextUtils.isEmpty(message.cmUserJid)) {
			cv.put("cm_user_jid",
					encrypt(message.cmUserJid));
		}

		// A missing send time becomes now.
		if (!TextUtils.isEmpty(message.sendtime)) {
			cv.put("sendtime", message.sendtime);
		} else {
			Calendar calendar = Calendar.getInstance();
			String sendTime = DateUtil.date2Str(calendar);
			cv.put("sendtime", sendTime);
		}
		// The category defaults to discussion when unset.
		if (message.cmCategory > 0) {
			cv.put("cm_category", message.cmCategory);
		} else {
			// 默认为32
			cv.put("cm_category", SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG);
		}
		if (message.cmType > 0) {
			cv.put("cm_type", message.cmType);
		}

		if (!TextUtils.isEmpty(message.extra)) {
			cv.put("extra",
					encrypt(message.extra));
		}

		if (!TextUtils.isEmpty(message.cmBody)) {
			cv.put("cm_body",
					encrypt(message.cmBody));
		}
		if (!TextUtils.isEmpty(message.cmSubject)) {
			cv.put("cm_subject",
					encrypt(message.cmSubject));
		}

		cv.put("inviteType", message.inviteType);
		if (!TextUtils.isEmpty(message.inviteExtra)) {
			cv.put("invite_extra",
					message.inviteExtra);
		}
		if (!TextUtils.isEmpty(message.inviteTimeStamp)) {
			cv.put("invite_timestamp",
					message.inviteTimeStamp);
		}
		cv.put("inviteStatus", message.inviteStatus);


		cv.put("cm_status", message.cmStatus);
		cv.put("cm_direction", message.cmDirection);
		cv.put("cm_sent_status", message.cmSentStatus);
		cv.put("cm_delivery_status",
				message.cmDeliveryStatus);
		if (!TextUtils.isEmpty(message.friendNickName)) {
			cv.put("friendNickName",
					encrypt(message.friendNickName));
		}
		if (!TextUtils.isEmpty(message.roomName)) {
			cv.put("roomName",
					encrypt(message.roomName));
		}
		// isPersistent is written as the text true or false, as on the other paths.
		cv.put("isPersistent",
				String.valueOf(message.isPersistent));

		if (!TextUtils.isEmpty(message.cmPacketid)) {
			cv.put("cm_packetid", message.cmPacketid);
		}
		if (!TextUtils.isEmpty(message.receivetime)) {
			cv.put("receivetime",
					message.receivetime);
		}

		cv.put("remove", message.removed);

		if (!TextUtils.isEmpty(message.name)) {
			cv.put("file_name", message.name);
		}
		if (!TextUtils.isEmpty(message.mimeType)) {
			cv.put("file_mimeType", message.mimeType);
		}
		if (message.fileSize > 0) {
			cv.put("file_fileSize", message.fileSize);
		}
		if (message.thumbnailSize > 0) {
			cv.put("file_thumbnailSize",
					message.thumbnailSize);
		}
		if (!TextUtils.isEmpty(message.path)) {
			cv.put("file_path", message.path);
		}
		if (!TextUtils.isEmpty(message.hash)) {
			cv.put("file_hash", message.hash);
		}
		if (!TextUtils.isEmpty(message.fileLocalPath)) {
			cv.put("file_fileLocalPath",
					message.fileLocalPath);
		}
		if (!TextUtils.isEmpty(message.thumbnailFileLocalPath)) {
			cv.put("file_thumbnail_fileLocalPath",
					message.thumbnailFileLocalPath);
		}

		if (!TextUtils.isEmpty(message.date)) {
			cv.put("file_date", message.date);
		}
		if (!TextUtils.isEmpty(message.desc)) {
			cv.put("file_desc", message.desc);
		}
		cv.put("file_offline", message.offline);

		cv.put("file_createThumbnail",
				message.createThumbnail);

		if (!TextUtils.isEmpty(message.key)) {
			cv.put("file_key", message.key);
		}
		if (!TextUtils.isEmpty(message.key2)) {
			cv.put("file_key2", message.key2);
		}
		if (!TextUtils.isEmpty(message.uploadURL)) {
			cv.put("file_uploadURL", message.uploadURL);
		}
		if (!TextUtils.isEmpty(message.downloadURL)) {
			cv.put("file_downloadURLL",
					message.downloadURL);
		}
		if (message.status != null) {
			cv.put("file_status",
					message.status.toString());
		}

		if (!TextUtils.isEmpty(message.errorInfo)) {
			cv.put("file_errorInfo", message.errorInfo);
		}

		Log4j.debug("~~~~ enter doSaveMessageToDB method ~~~~"
				+ "loginUserName=" + loginUserName());
		long lastMsgIndex = -1L;
		try {
			Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
					cv);
			// Same id packing as the other inserts. A decoding failure is logged and leaves
			// newMesgCount unchanged.
			long messageId = ContentUris.parseId(uri);
			String messageIdStr = String.valueOf(messageId);
			// 返回的id中前5位为新消息数, 其余位为消息索引
			newMesgCount = Long.parseLong(messageIdStr.substring(0, 5)) - ProviderConfig.MAX_NEWMESG_COUNT;
			Log4j.debug("~~~~~~  doSaveMessageToDB newMesgCount="
					+ newMesgCount);
			lastMsgIndex = Long.parseLong(messageIdStr.substring(5)) - ProviderConfig.MAX_MESG_INDEX;
			Log4j.debug("~~~~~~  doSaveMessageToDB lastMsgIndex="
					+ lastMsgIndex);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}

	}
	
	
	
	/**保存群成员到数据库*/
	private int saveDiscussionMembers(List<SEIMDiscussionMemberInfo> members) {
		// Bulk-inserts members. When the provider reports 0 rows, the room's rows are cleared and
		// the insert is tried once more. Returns the inserted count, or -1 for an empty list or an
		// exception.
		int ret = -1;
		if(members == null || members.size() == 0) {
			return ret;
		}
		try {
			ret = doBulkInsert(members);
			
			if (ret == 0) {
				// 如果批量插入失败，删除同roomId的所有成员后重试
				Log4j.debug("~~~~~~~ bulkInsert fail " );
				// The first member's room stands for the whole list, so all members passed here
				// must belong to one room.
				int deleteNum = clearDiscussionMembers(members.get(0).roomId);
				Log4j.debug("~~~~~~~ 共删除"+deleteNum + "条成员数据, try bulk insert agin...");
				ret = doBulkInsert(members);
			}
			
			Log4j.debug("~~~~~~~sync saveDiscussionMembers result=" + ret);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			ret = -1;
			Log4j.debug("~~~~~~~ saveDiscussionMembers bulkInsert error.info=" + e.getLocalizedMessage());
		}
		return ret;
	}

	/**
	 * Encrypts every member field and hands the array to the provider's bulkInsert, returning its
	 * count.
	 */
	private int doBulkInsert(List<SEIMDiscussionMemberInfo> members) {
		ContentValues cvs[] = new ContentValues[members.size()];
		Log4j.debug("~~~~~~~ bulkInsert has "+ cvs.length
				+ " number member well be insert");
		for (int i = 0; i < cvs.length; i++) {
			SEIMDiscussionMemberInfo info = members.get(i);

			ContentValues cv = new ContentValues();
			cv.put("roomId",
					encrypt(info.roomId));
			cv.put("owner", loginUserName());
			cv.put("userJid",
					encrypt(info.userJid));
			cv.put("userName",
					encrypt(info.userName));
			cv.put("userAvatarUrl",
					encrypt(info.userAvatarUrl));
			cv.put("affiliation",
					encrypt(info.affiliation));

			cvs[i] = cv;
		}
		return mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI,
				cvs);
	}

	/**
	 * The encrypted login name, used as owner in every table. Queries compare it with stored
	 * values, so lookups find rows only as long as AESUtil gives the same output for the same
	 * input.
	 */
	private String loginUserName() {
		return encrypt(SEIMSdk.getInstance().getProperty("loginUserName"));
	}
	/**
	 * Shared by every column that stores encrypted text and by every lookup on those columns.
	 */
	private String encrypt(String content) {
		return AESUtil.encryptPassword(content);
	}


}
