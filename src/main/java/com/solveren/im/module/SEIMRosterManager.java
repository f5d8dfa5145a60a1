/*
 * Keeps an in-memory copy of the XMPP roster, presence and vCards in step with a Smack Roster, and
 * answers asynchronous queries about them. registerRosterListener attaches a RosterListener whose
 * callbacks rebuild or patch shared caches and forward changes to the app's SEIMRosterListener.
 * The caches are RosterMemoryCache for groups, UserGroupMapCache from jid to group,
 * RosterUserInfoMemoryCache, PresenceMemoryCache and VCardMemoryCache. Most public operations
 * start a worker thread, do the network or cache work there, and post a Message to
 * rosterManagerHandler, which calls the callback stored for that kind of request. Roster calls
 * need registerRosterListener to have set mRoster first; until then they return early.
 */
package com.solveren.im.module;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMException;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.cache.memory.PresenceMemoryCache;
import com.solveren.im.cache.memory.RosterMemoryCache;
import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.cache.memory.UserGroupMapCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.entry.SEIMGroup;
import com.solveren.im.entry.SEIMPresence;
import com.solveren.im.entry.SEIMRosterEntry;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.enumm.PresenceStatus;
import com.solveren.im.service.SEIMService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Process-wide singleton reached through getInstance. Its fields hold the current roster, the
 * attached listener and the latest callback of each request kind, and all worker threads of one
 * instance share them.
 */
public class SEIMRosterManager {

    /**
     * Source of the XMPP connection and of the authentication state checked before vCard work.
     */
    private SEIMService seIMService;
    /**
     * Set only by registerRosterListener and null until then. addToCache, convertToRosterInfo,
     * renameRosterItem, getRosterEntryName and removeRosterUser bail out while it is null.
     */
    private Roster mRoster;
    /**
     * These private what codes share one switch with the SEIMOperationCallback TYPE_ constants, so
     * all of them must stay distinct; the compiler rejects duplicate case labels.
     */
    private final int HANDLER_SYNC_ROSTER_LIST = 1;
    private final int HANDLER_QUERY_ROSTER_LIST = 2;
    private final int HANDLER_SYNC_VCARD_LIST = 3;
    private final int HANDLER_QUERY_ALLCONTACT_LIST = 4;
    /**
     * Kept so the same listener object can be detached again by a later registerRosterListener or
     * by release.
     */
    private RosterListener mRosterListener;
    private SEIMSdk.SEIMSyncRosterCallback syncRosterCallback;
    /**
     * Shared by queryRosterList and queryAllContactList. Starting one of them replaces the
     * callback of the other, so both results then reach whichever caller came last.
     */
    private SEIMSdk.SEIMOperationCallback operationCallback;
    private SEIMSdk.SEIMOperationCallback syncVCardCallback;
    private SEIMSdk.SEIMOperationCallback saveVCardCallback;//保存个人vCard
    private SEIMSdk.SEIMOperationCallback isFriendsCheckCallback;
    private SEIMSdk.SEIMOperationCallback removeRosterUserCallback;
    private SEIMSdk.SEIMOperationCallback renameRosterItemCallback;
    private SEIMSdk.SEIMOperationCallback queryRosterEntryNameCallback;
    /**
     * Cleared by release, so the next getInstance builds a new manager bound to the service it is
     * given.
     */
    private static SEIMRosterManager seIMRosterManager;
    /**
     * Public flag. The first non-empty entriesAdded batch clears it and triggers a full rebuild,
     * and later batches update only their own jids. Nothing in this class sets it back to true.
     */
    public boolean firstSyncRosterList = true;

    // Throttles presence callbacks: run at once if the last one is older than 500 ms, otherwise defer by 200 ms
    private void notifyChange() {
        // Removing the pending run first keeps at most one deferred callback queued. lastCallback
        // is updated on every call, not only when the callback runs. With events at t, t+100 and
        // t+250, the first runs at once, the second is queued for t+300 and the third replaces it
        // at t+450. A steady stream spaced under 500 ms keeps deferring.
        callBackHandler.removeCallbacks(callBackOperation);
        long ts = System.currentTimeMillis();
        if (ts > lastCallback + 500) {
            // The immediate path runs on the calling thread, which for presence events is the
            // Smack listener thread, while the deferred path runs on callBackHandler's looper.
            callBackOperation.run();
        } else {
            callBackHandler.postDelayed(callBackOperation, 200);
        }
        lastCallback = ts;
    }

    /**
     * Delivers worker-thread results on this handler's looper. The SEIMOperationCallback what codes
     * must match those set by the methods below. Each callback field holds only the latest
     * registration, so overlapping calls of one kind all answer the newest callback.
     */
    private Handler rosterManagerHandler = new Handler() {
        // This Handler was built with no Looper argument, so it runs on the looper of the thread
        // that constructed the manager, which is the first caller of getInstance.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // SUCCESS is reported in every case, even when addToCache found no roster and
                // cached nothing.
                case (HANDLER_SYNC_ROSTER_LIST):
                    if (syncRosterCallback != null) {
                        SEIMSdk.SEIMSyncRosterCallback.ErrorCode errorCode = SEIMSdk.SEIMSyncRosterCallback.ErrorCode.SUCCESS;
                        syncRosterCallback.response(errorCode);
                    }
                    break;
                // msg.obj is whatever RosterMemoryCache returned, possibly null, and is passed
                // through unchecked.
                case (HANDLER_QUERY_ROSTER_LIST):
                    if (operationCallback != null) {
                        operationCallback.response(SEIMOperationCallback.TYPE_QUERY_ROSTERLIST, msg.obj);
                    }
                    break;
                // Background vCard refresh from syncVCardInfo. The converted card is stored under
                // vCard.getTo() and no callback is called. A failed load arrives as null and
                // leaves any earlier cached card in place.
                case (HANDLER_SYNC_VCARD_LIST):
                    VCard vCard = (VCard) msg.obj;
                    if (vCard != null) {
                        SEIMVCard imVCard = SEIMVCard.convertToSEIMVCard(vCard);
                        VCardMemoryCache.getInstance().remove(vCard.getTo());
                        VCardMemoryCache.getInstance().put(vCard.getTo(), imVCard);
                    }
                    break;
                case (HANDLER_QUERY_ALLCONTACT_LIST):
                    if (operationCallback != null) {
                        operationCallback.response(SEIMOperationCallback.TYPE_QUERY_CONTACTLIST, msg.obj);
                    }
                    break;
                // Unlike the background refresh above, this path does not store the card in
                // VCardMemoryCache. On a failed load the callback receives null.
                case SEIMOperationCallback.TYPE_SYNC_VCARD:
                    VCard card = (VCard) msg.obj;
                    SEIMVCard imVCard = null;
                    if (card != null) {
                        Log4j.debug("~~~ sync vCard  jid=" + card.getTo() + "  end ~~");
                        imVCard = SEIMVCard.convertToSEIMVCard(card);
                    }
                    if (syncVCardCallback != null) {
                        syncVCardCallback.response(SEIMOperationCallback.TYPE_SYNC_VCARD, imVCard);
                    }
                    break;
                case SEIMOperationCallback.TYPE_SAVE_VCARD:
                    if (saveVCardCallback != null) {
                        saveVCardCallback.response(SEIMOperationCallback.TYPE_SAVE_VCARD, msg.obj);
                    }
                    break;
                case SEIMOperationCallback.TYPE_IS_FRIENDS:
                    if (isFriendsCheckCallback != null) {
                        isFriendsCheckCallback.response(SEIMOperationCallback.TYPE_IS_FRIENDS, msg.obj);
                    }
                    break;
                case SEIMOperationCallback.TYPE_REMOVE_ROSTER_ITEM:
                    if (removeRosterUserCallback != null) {
                        removeRosterUserCallback.response(SEIMOperationCallback.TYPE_REMOVE_ROSTER_ITEM, msg.obj);
                    }
                    break;
                case SEIMOperationCallback.TYPE_RENAME_ROSTER_ITEM:
                    if (renameRosterItemCallback != null) {
                        renameRosterItemCallback.response(SEIMOperationCallback.TYPE_RENAME_ROSTER_ITEM, msg.obj);
                    }
                    break;
                case SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME:
                    if (queryRosterEntryNameCallback != null) {
                        queryRosterEntryNameCallback.response(SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME, msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Also built without a Looper, so deferred presence callbacks run on the thread that created
     * the manager.
     */
    private Handler callBackHandler = new Handler();
    /**
     * Reports only that some presence changed. The details are in PresenceMemoryCache, keyed by
     * bare jid.
     */
    private Runnable callBackOperation = new Runnable() {
        @Override
        public void run() {
            Log4j.debug("~~~ callBack headler callBackOperation ~~");
            if (rosterListener != null) {
                rosterListener.presenceChanged();
            }
        }
    };

    /**
     * Epoch milliseconds of the last notifyChange call. Starting at 0 makes the first call always
     * run at once.
     */
    long lastCallback = 0;
    public SEIMSdk.SEIMRosterListener rosterListener;

    public void setRosterListener(SEIMSdk.SEIMRosterListener rosterListener) {
        this.rosterListener = rosterListener;
    }

    /**
     * 单例模式
     */
    private SEIMRosterManager(SEIMService seIMService) {
        this.seIMService = seIMService;
    }

    /**
     * 单例模式 （线程安全）
     */
    public static synchronized SEIMRosterManager getInstance(SEIMService seIMService) {
        if (seIMRosterManager == null) {
            seIMRosterManager = new SEIMRosterManager(seIMService);
        }
        return seIMRosterManager;
    }

    /**
     * Detaches the listener only when both the roster and the listener were set. mRoster, the
     * callbacks and the handlers of this instance are left as they are, and worker threads already
     * started can still post results to them.
     */
    public void release() {
        seIMRosterManager = null;
        if (mRoster != null && mRosterListener != null) {
            Log4j.debug("---SEIMService mXMPPConnection removeRosterListener -----");
            mRoster.removeRosterListener(mRosterListener);
        }
    }

    /**
     * Reads the roster from the current connection and swaps in a fresh listener. Removing the old
     * one first means repeated calls, for example after a reconnect, leave only one listener
     * attached.
     */
    public synchronized void registerRosterListener() {
        if (seIMService.getXmppConnection() == null) {
            Log4j.debug("---set registerRosterListener failed , XmppConnection is null---");
            return;
        }
        mRoster = seIMService.getXmppConnection().getRoster();
        if (mRoster == null) {
            Log4j.debug("---set registerRosterListener failed , mRoster is null---");
            return;
        }
        if (mRosterListener != null) {
            mRoster.removeRosterListener(mRosterListener);
        }
        mRosterListener = new RosterListener() {

            @Override
            public void entriesAdded(Collection<String> entries) {
                Log4j.debug("---RosterListener entriesAdded , entries.size=" + entries.size() + "---entries=" + entries);
                if (entries.size() > 0) {
                    if (!firstSyncRosterList) {
                        Log4j.debug("--- 非第一次---");
                        for (String id : entries) {
                            addToCache(id);
                        }
                    } else {
                        Log4j.debug("--- 第一次 初始化 花名册 列表信息---");
                        firstSyncRosterList = false;
                        addToCache();
                    }
                }
                if (rosterListener != null) {
                    rosterListener.onChanged(SEIMSdk.SEIMRosterListener.ActionCode.ADD, entries);
                }
            }

            @Override
            public void entriesDeleted(Collection<String> entries) {
                Log4j.debug("---RosterListener entriesDeleted , entries.size=" + entries.size() + "---entries=" + entries);
                for (String id : entries) {
                    deleteCacheByJid(id);
                }
                if (rosterListener != null) {
                    rosterListener.onChanged(SEIMSdk.SEIMRosterListener.ActionCode.DELETE, entries);
                }
            }

            @Override
            public void entriesUpdated(Collection<String> entries) {
                Log4j.debug("---RosterListener entriesUpdated , entries.size=" + entries.size() + "---entries=" + entries);
                for (String id : entries) {
                    addToCache(id);
                }
                if (rosterListener != null) {
                    rosterListener.onChanged(SEIMSdk.SEIMRosterListener.ActionCode.UPDATE, entries);
                }
            }

            @Override
            public void presenceChanged(Presence presence) {
                String from = presence.getFrom();
                String jid = from;
                String identityName = "";
                // Splits at the first '/'. For example "alice@host/phone" gives jid "alice@host"
                // and identityName "phone". A jid without a resource keeps identityName empty.
                if (jid.contains("/")) {
                    jid = jid.substring(0, jid.indexOf("/"));
                    identityName = from.substring(from.indexOf("/") + 1);
                }
                Log4j.debug("---RosterListener presenceChanged from=" + presence.getFrom() + ",  presence=" + presence + "---mode=" + presence.getMode() + ", identityName=" + identityName);
                SEIMPresence imPresence = new SEIMPresence();
                imPresence.presence = presence.getType().name();
                // The mode is optional in a presence, so null becomes "" and later code never sees
                // a null mode.
                imPresence.mode = presence.getMode() != null ? presence.getMode().name() : "";
                imPresence.identityName = identityName;
                PresenceMemoryCache.getInstance().put(jid, imPresence);
                // Every available presence starts a background vCard refresh for that jid, so
                // repeated available presences fetch the card again each time.
                if (presence.isAvailable()) {
                    Log4j.debug("---RosterListener presenceChanged  isAvailable=true");
                    syncVCardInfo(jid);
                } else {
                    Log4j.debug("---RosterListener presenceChanged  isAvailable=false");
                }
                notifyChange();
            }
        };
        mRoster.addRosterListener(mRosterListener);
        Log4j.debug("---SEIMSdk registerRosterListener success---");
    }

    /**
     * Sends a fixed available presence with mode available and priority 0; no configuration is
     * read here. Mode.valueOf("available") resolves because Smack's Presence.Mode has a constant
     * with that name. A NotConnectedException is only logged.
     */
    public void setStatusFromConfig() {
        String status = "available";
        Presence presence = new Presence(Presence.Type.available);
        Presence.Mode mode = Presence.Mode.valueOf(status);
        presence.setMode(mode);
        presence.setStatus(PresenceStatus.statusMsgMap.get(status));
        presence.setPriority(0);
        try {
            seIMService.getXmppConnection().sendPacket(presence);
        } catch (SmackException.NotConnectedException e) {
            Log4j.printStackTrace(e);
        }
    }

    /**
     * Takes no action; the overload with a callback performs the sync.
     */
    public synchronized void syncXmppRosterInfo() {
    }

    /**
     * synchronized covers only storing the callback and starting the thread. The rebuild itself
     * runs unsynchronized on the worker, so overlapping syncs can rebuild the caches at the same
     * time.
     */
    public synchronized void syncXmppRosterInfo(SEIMSdk.SEIMSyncRosterCallback callback) {
        this.syncRosterCallback = callback;
        Thread syncXmppRosterInfoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The full rebuild runs before the message is sent, so the SUCCESS callback fires
                // after the caches are filled.
                addToCache();
                rosterManagerHandler.sendEmptyMessage(HANDLER_SYNC_ROSTER_LIST);
            }
        });
        syncXmppRosterInfoThread.start();
    }

    /**
     * Incremental path for one jid, used for later roster additions and for updates.
     */
    private void addToCache(final String userid) {
        convertToRosterInfo(userid);
    }

    /**
     * Removes the jid from its roster group and from the four jid-keyed caches.
     */
    private void deleteCacheByJid(String userid) {
        // The group is found through the jid-to-group map, and the member removed is the object
        // stored in RosterUserInfoMemoryCache, matched by List.remove through equals. Both lookups
        // need the maps still intact, so they must happen before the removals below.
        SEIMGroup group = RosterMemoryCache.getInstance().get(UserGroupMapCache.getInstance().get(userid));
        if (group != null) {
            group.userInfos.remove(RosterUserInfoMemoryCache.getInstance().get(userid));
        }
        PresenceMemoryCache.getInstance().remove(userid);
        UserGroupMapCache.getInstance().remove(userid);
        VCardMemoryCache.getInstance().remove(userid);
        RosterUserInfoMemoryCache.getInstance().remove(userid);
    }

    /**
     * Full rebuild. Each group is stored under its name with put, replacing the earlier object of
     * that name. Nothing is cleared first, so a cached group that no longer exists in the roster
     * stays cached.
     */
    private void addToCache() {
        if (mRoster == null) {
            return;
        }
        // Building the SEIMRosterEntry also fills UserGroupMapCache and RosterUserInfoMemoryCache
        // as a side effect; only the group objects are stored here.
        SEIMRosterEntry rosterInfo = convertToRosterInfo();
        for (SEIMGroup group : rosterInfo.groups) {
            RosterMemoryCache.getInstance().put(group.groupName, group);
        }
    }

    /**
     * Returns the name of the first group the iteration yields, or "" when the entry has none. A
     * jid in groups "a" and "b" is treated as belonging to whichever comes first.
     */
    private String getGroup(Collection<RosterGroup> groups) {
        //目前只限定为取得一组，暂不考虑其他情况
        //有可能会出现 不仅只有 一组 的情况
        for (RosterGroup group : groups) {
            return group.getName();
        }
        return "";
    }

    /**
     * Moves one jid to its current group and then rebuilds that whole group from the roster,
     * replacing the cached group. For example, when alice moves from "work" to "family", the map
     * still says "work", so she is removed from the cached "work" list. "family" is then rebuilt
     * with her in it and the map now points to "family". The old group's counts are not
     * recomputed.
     */
    private void convertToRosterInfo(String userid) {
        if (mRoster == null) {
            return;
        }
        RosterEntry rosterEntry = mRoster.getEntry(userid);
        String groupName = getGroup(rosterEntry.getGroups());
        // The "block" group is cached under its label 黑名单, as the full rebuild stores it.
        String cachedGroupName = "block".equals(groupName) ? "黑名单" : groupName;
        Log4j.debug("\n\n--- 用户=" + userid + " 所在组名:" + (TextUtils.isEmpty(groupName) ? "空" : groupName));
        if (!TextUtils.isEmpty(groupName)) {
            String oldgroupName = UserGroupMapCache.getInstance().get(userid);
            // The comparison uses the cached label, so an entry in "block" that is already mapped
            // to 黑名单 is not treated as having moved.
            if (!cachedGroupName.equals(oldgroupName)) {
                SEIMGroup oldGroup = RosterMemoryCache.getInstance().get(oldgroupName);
                if (oldGroup != null) {
                    List<SEIMUserInfo> userInfos = oldGroup.userInfos;
                    // The loop stops right after the removal, so the iteration never advances over
                    // the changed list and no ConcurrentModificationException is thrown.
                    for (SEIMUserInfo ui : userInfos) {
                        if (userid.equals(ui.userJid)) {
                            Log4j.debug("~~ 用户=" + userid + " 已从原来组=" + oldgroupName + ",移除");
                            userInfos.remove(ui);
                            break;
                        }
                    }
                }
            }
        } else {
            String oldgroupName = UserGroupMapCache.getInstance().get(userid);
            SEIMGroup oldGroup = RosterMemoryCache.getInstance().get(oldgroupName);
            if (oldGroup != null) {
                List<SEIMUserInfo> userInfos = oldGroup.userInfos;
                for (SEIMUserInfo ui : userInfos) {
                    if (userid.equals(ui.userJid)) {
                        Log4j.debug("~~ 用户=" + userid + " 已从原来组=" + oldgroupName + ",移除");
                        userInfos.remove(ui);
                        break;
                    }
                }
            }
            UserGroupMapCache.getInstance().remove(userid);
        }

        if (TextUtils.isEmpty(groupName)) {
            // With a null SEIMRosterEntry, doUnfiledEntries stores the rebuilt friends and
            // stranger groups straight into RosterMemoryCache.
            doUnfiledEntries(null);
        } else {
            RosterGroup rosterGroup = mRoster.getGroup(groupName);
            // Returning here leaves the jid out of its old group's list without adding it to any
            // other cached group.
            if (rosterGroup == null) {
                Log4j.debug("~~获取组信息失败~~");
                return;
            }
            // A fresh group object replaces the cached one. Unlike the full rebuild, this path
            // starts no vCard refresh for the members.
            SEIMGroup group = new SEIMGroup();
            group.groupName = cachedGroupName;
            group.entrySize = rosterGroup.getEntryCount();
            int onlineFriendsCount = 0;
            List<SEIMUserInfo> friendsUserInfos = new ArrayList<>();
            Collection<RosterEntry> gpEntries = rosterGroup.getEntries();
            Log4j.debug("\n\n--- 该所在组名有" + gpEntries.size() + "个成员");
            if (gpEntries.size() > 0) {
                for (RosterEntry entry : gpEntries) {
                    SEIMUserInfo userInfo = new SEIMUserInfo();
                    userInfo.userJid = entry.getUser();
                    UserGroupMapCache.getInstance().put(userInfo.userJid, group.groupName);
                    userInfo.userName = getName(entry);
                    userInfo.remarkName = entry.getName();
                    userInfo.entryTypeName = entry.getType().name();
                    // Only a cached type of "available" counts as online. Any other type is stored
                    // as "unavailable", and a jid with no cached presence is unavailable with mode
                    // "".
                    final SEIMPresence imPresence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                    if (imPresence != null) {
                        String presence = imPresence.presence;
                        if (!"available".equals(presence)) {
                            presence = Presence.Type.unavailable.name();
                        } else {
                            onlineFriendsCount++;
                        }
                        userInfo.presence = presence;
                        userInfo.mode = imPresence.mode;
                    } else {
                        userInfo.presence = Presence.Type.unavailable.name();
                        userInfo.mode = "";
                    }
                    friendsUserInfos.add(userInfo);/*装载组内所有人信息*/
                    RosterUserInfoMemoryCache.getInstance().put(userInfo.userJid, userInfo);
                }
            }
            group.onlineUserCount = onlineFriendsCount;
            group.userInfos.addAll(friendsUserInfos);
            RosterMemoryCache.getInstance().put(group.groupName, group);
        }

    }

    /**
     * Builds one SEIMGroup per roster group plus the friends and stranger groups for unfiled
     * entries, and leaves storing the groups to the caller. Each member's jid-to-group mapping and
     * user info are written to their caches on the way.
     */
    private SEIMRosterEntry convertToRosterInfo() {
        SEIMRosterEntry rosterInfo = new SEIMRosterEntry();
        Collection<RosterGroup> rosterGroups = mRoster.getGroups();
        for (RosterGroup rosterGroup : rosterGroups) {
            SEIMGroup group = new SEIMGroup();
            group.groupName = rosterGroup.getName();
            // The "block" group is renamed before its name is written to UserGroupMapCache, so
            // both caches agree on the label 黑名单.
            if ("block".equals(rosterGroup.getName())) {
                group.groupName = "黑名单";
            }
            group.entrySize = rosterGroup.getEntryCount();
            int onlineFriendsCount = 0;
            List<SEIMUserInfo> friendsUserInfos = new ArrayList<>();
            Collection<RosterEntry> gpEntries = rosterGroup.getEntries();
            if (gpEntries.size() > 0) {
                for (RosterEntry entry : gpEntries) {
                    SEIMUserInfo userInfo = new SEIMUserInfo();
                    userInfo.userJid = entry.getUser();
                    UserGroupMapCache.getInstance().put(userInfo.userJid, group.groupName);
                    userInfo.userName = getName(entry);
                    userInfo.remarkName = entry.getName();
                    userInfo.entryTypeName = entry.getType().name();
                    final SEIMPresence imPresence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                    if (imPresence != null) {
                        String presence = imPresence.presence;
                        if (!"available".equals(presence)) {
                            presence = Presence.Type.unavailable.name();
                        } else {
                            onlineFriendsCount++;
                        }
                        userInfo.presence = presence;
                        userInfo.mode = imPresence.mode;
                    } else {
                        userInfo.presence = Presence.Type.unavailable.name();
                        userInfo.mode = "";
                    }
                    // Starts one background vCard thread per member, so a roster of 200 entries
                    // starts 200 threads when the session is authenticated.
                    syncVCardInfo(userInfo.userJid);
                    friendsUserInfos.add(userInfo);/*装载组内所有人信息*/
                    RosterUserInfoMemoryCache.getInstance().put(userInfo.userJid, userInfo);
                }
            }
            group.userInfos.addAll(friendsUserInfos);
            group.onlineUserCount = onlineFriendsCount;
            Log4j.debug("\n\n--- 我的" + group.groupName + "组，人数:" + onlineFriendsCount + "/" + friendsUserInfos.size() + " ");
            rosterInfo.groups.add(group);
        }
        doUnfiledEntries(rosterInfo);

        return rosterInfo;
    }

    /**
     * Splits unfiled entries into the friends and stranger groups and skips the login user's own
     * entry. With a SEIMRosterEntry the two groups are appended to it; with null they are stored
     * in RosterMemoryCache. When there are no unfiled entries nothing happens, and previously
     * cached friends and stranger groups stay as they were.
     */
    private void doUnfiledEntries(SEIMRosterEntry rosterInfo) {
        Collection<RosterEntry> unFiledRosterEntries = mRoster.getUnfiledEntries();
        if (unFiledRosterEntries.size() > 0) {
            /*未分组：双向订阅=>我的好友，其他=>陌生人*/
            int friendsCount = 0;
            int onlineFriendsCount = 0;
            SEIMGroup friendsGroup = new SEIMGroup();
            friendsGroup.groupName = SEIMGroup.GroupType.FRIEND.getMessage();//我的好友组
            List<SEIMUserInfo> friendsUserInfos = new ArrayList<>();

            int strangerCount = 0;
            int onlineStrangerCount = 0;
            SEIMGroup strangerGroup = new SEIMGroup();
            strangerGroup.groupName = SEIMGroup.GroupType.NONE.getMessage();//陌生人组
            List<SEIMUserInfo> strangerUserInfos = new ArrayList<>();

            // The local part of each jid is compared with this property. For example
            // "bob@host/res" parses to "bob", so that entry is skipped when loginUserName is
            // "bob".
            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
            for (RosterEntry entry : unFiledRosterEntries) {
                SEIMUserInfo userInfo = new SEIMUserInfo();
                userInfo.userJid = entry.getUser();
                if (loginUserName.equals(StringUtils.parseName(userInfo.userJid))) {
                    continue;
                }
                userInfo.userName = getName(entry);
                userInfo.remarkName = entry.getName();
                userInfo.entryTypeName = entry.getType().name();
                final SEIMPresence imPresence = PresenceMemoryCache.getInstance().get(userInfo.userJid);
                // Unlike the filed groups, the cached presence type is kept as it is here. Only a
                // missing presence or an empty type falls back to "unavailable".
                String presence = Presence.Type.unavailable.name();
                if (imPresence != null) {
                    presence = imPresence.presence;
                    if (TextUtils.isEmpty(presence)) {
                        presence = Presence.Type.unavailable.name();
                    }
                    userInfo.mode = imPresence.mode;
                } else {
                    userInfo.mode = "";
                }
                userInfo.presence = presence;
                //当两个用户互为朋友的时候，那么他们之间的订阅状态就是双向订阅BOTH；如果只有一方向另一方关注，则是单向订阅FROM或者TO。
                if (RosterPacket.ItemType.both == entry.getType()) {
                    UserGroupMapCache.getInstance().put(userInfo.userJid, friendsGroup.groupName);
                    friendsUserInfos.add(userInfo);
                    syncVCardInfo(userInfo.userJid);
                    if (presence == Presence.Type.available.name()) {
                        onlineFriendsCount++;
                    }
                    friendsCount++;
                } else {
                    UserGroupMapCache.getInstance().put(userInfo.userJid, strangerGroup.groupName);
                    strangerUserInfos.add(userInfo);
                    syncVCardInfo(userInfo.userJid);
                    if (presence == Presence.Type.available.name()) {
                        onlineStrangerCount++;
                    }
                    strangerCount++;
                }
                RosterUserInfoMemoryCache.getInstance().put(userInfo.userJid, userInfo);
            }
            friendsGroup.entrySize = friendsCount;
            Log4j.debug("\n\n--- 我的好友组，人数:" + onlineFriendsCount + "/" + friendsUserInfos.size() + " ");
            friendsGroup.onlineUserCount = onlineFriendsCount;

            strangerGroup.entrySize = strangerCount;
            Log4j.debug("\n\n--- 陌生人组，人数:" + onlineStrangerCount + "/" + strangerUserInfos.size() + " ");
            strangerGroup.onlineUserCount = onlineStrangerCount;

            friendsGroup.userInfos.addAll(friendsUserInfos);
            strangerGroup.userInfos.addAll(strangerUserInfos);
            if (rosterInfo != null) {
                rosterInfo.groups.add(friendsGroup);
                rosterInfo.groups.add(strangerGroup);
            } else {
                RosterMemoryCache.getInstance().put(friendsGroup.groupName, friendsGroup);
                RosterMemoryCache.getInstance().put(strangerGroup.groupName, strangerGroup);
            }
        }
    }

    /**
     * Display name fallback: the roster name if non-empty, else the local part of the jid, else
     * the whole jid. For example, an entry with no name and user "carol@host" yields "carol".
     */
    private String getName(RosterEntry rosterEntry) {
        String name = rosterEntry.getName();
        if (name != null && name.length() > 0) {
            return name;
        }
        name = StringUtils.parseName(rosterEntry.getUser());
        if (name.length() > 0) {
            return name;
        }
        return rosterEntry.getUser();
    }

    /**
     * 重新设置好友备注
     *
     * @param userJid  用户jid
     * @param remark   修改备注名
     * @param callback 回调
     */
    public boolean renameRosterItem(final String userJid, final String remark, SEIMSdk.SEIMOperationCallback callback) {
        // Returning true only means the worker thread started. The outcome arrives as a boolean
        // under TYPE_RENAME_ROSTER_ITEM. It is false when the entry is missing or the connection
        // drops. An empty remark clears the name, and a success triggers a full cache rebuild.
        // When no roster is set, false is returned and the callback is not invoked.
        this.renameRosterItemCallback = callback;
        if (mRoster == null) {
            Log4j.debug("--- renameRosterItem failed , mRoster is null---");
            return false;
        }
        // The rename runs on a worker thread, and the full rebuild also runs there before the
        // message is sent, so the callback sees caches that already hold the new name.
        Thread renameRosterItemThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The result starts as false and is set to true only after setName returns, so a
                // missing entry or a NotConnectedException both report false.
                final Message msg = rosterManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_RENAME_ROSTER_ITEM;
                msg.obj = false;
                RosterEntry rosterEntry = mRoster.getEntry(userJid);
                try {
                    if (rosterEntry != null) {
                        if (TextUtils.isEmpty(remark)) {
                            rosterEntry.setName("");
                        } else {
                            rosterEntry.setName(remark);
                        }
                        msg.obj = true;
                        addToCache();//更新好友列表信息
                    }
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        renameRosterItemThread.start();
        return true;
    }

    /**
     * 获取好友备注名称
     *
     * @param userJid  用户jid
     * @param callback 回调
     */
    public void getRosterEntryName(final String userJid, SEIMSdk.SEIMOperationCallback callback) {
        this.queryRosterEntryNameCallback = callback;
        if (mRoster == null) {
            Log4j.debug("--- getRosterEntryName failed , mRoster is null---");
            if (callback != null) {
                callback.response(SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME, "");
            }
            return;
        }
        Thread queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Message msg = rosterManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME;
                msg.obj = "";
                RosterEntry rosterEntry = mRoster.getEntry(userJid);
                if (rosterEntry != null) {
                    String remark = rosterEntry.getName();
                    if (!TextUtils.isEmpty(remark)) {
                        msg.obj = remark;
                    }
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        queryThread.start();
        return;
    }

    /**
     * 从个人好友列表中删除该用户
     *
     * @param userJid  用户jid
     * @param callback 回调
     */
    public boolean removeRosterUser(final String userJid, SEIMSdk.SEIMOperationCallback callback) {
        // The result under TYPE_REMOVE_ROSTER_ITEM is true only when the entry exists and
        // removeEntry returned without an exception. Caches are not changed here; deleteCacheByJid
        // runs from entriesDeleted.
        this.removeRosterUserCallback = callback;
        // Without a roster the method returns false and the callback is never called.
        if (mRoster == null) {
            Log4j.debug("--- removeRosterUser failed , mRoster is null---");
            return false;
        }
        Thread removeRosterUserThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Message msg = rosterManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_REMOVE_ROSTER_ITEM;
                msg.obj = false;
                RosterEntry rosterEntry;
                try {
                    rosterEntry = mRoster.getEntry(userJid);
                    if (rosterEntry != null) {
                        // removeEntry waits for the server's reply. Each of the four caught
                        // exceptions leaves the result false and is only logged.
                        mRoster.removeEntry(rosterEntry);
                        msg.obj = true;
                    }
                } catch (SmackException.NotLoggedInException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser NotLoggedInException errorInfo=" + e.getLocalizedMessage());
                } catch (SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser NoResponseException errorInfo=" + e.getLocalizedMessage());
                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    Log4j.debug("--- removeRosterUser NotConnectedException errorInfo=" + e.getLocalizedMessage());
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });
        removeRosterUserThread.start();
        return true;
    }

    /**
     * Background vCard refresh with no callback; the result lands in VCardMemoryCache through the
     * HANDLER_SYNC_VCARD_LIST case. It returns silently when not authenticated. synchronized
     * guards only starting the thread, not the load.
     */
    private synchronized void syncVCardInfo(final String jid) {
        if (!seIMService.isAuthenticated()) {
            return;
        }
        Thread syncVCardThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = HANDLER_SYNC_VCARD_LIST;
                VCard vCard = loadVCard(jid);
                msg.obj = vCard;

                rosterManagerHandler.sendMessage(msg);
            }
        });
        syncVCardThread.start();
    }

    /**
     * Reports TYPE_SYNC_VCARD with an SEIMVCard, or null on failure. When not authenticated, the
     * callback runs synchronously with null.
     */
    public void syncVCardByJid(final String jid, SEIMSdk.SEIMOperationCallback callback) {

        this.syncVCardCallback = callback;
        if (!seIMService.isAuthenticated()) {
            Log4j.debug("~~~ sync vCard  authenticated is false");
            if (callback != null) {
                callback.response(SEIMOperationCallback.TYPE_SYNC_VCARD, null);
            }
            return;
        }
        Log4j.debug("~~~ sync vCard  jid=" + jid + "  begin ~~~");

        // The load runs off the caller's thread because VCard.load waits for the server's reply;
        // the handler then converts the card for the callback.
        Thread syncVCardThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_SYNC_VCARD;
                VCard vCard = loadVCard(jid);
                msg.obj = vCard;

                rosterManagerHandler.sendMessage(msg);
            }
        });
        syncVCardThread.start();
    }

    /**
     * Returns the loaded VCard, or null when one of the three caught exceptions is thrown, so
     * callers must handle null.
     */
    private VCard loadVCard(String userJid) {
        VCard vCard = new VCard();
        try {
            vCard.load(seIMService.getXmppConnection(), userJid);
        } catch (XMPPException.XMPPErrorException e) {
            Log4j.printStackTrace(e);
            vCard = null;
            Log4j.debug("~~~ sync vCard  XMPPErrorException userJid=" + userJid + "  errorInfo=" + e.getLocalizedMessage());
        } catch (SmackException.NoResponseException e) {
            Log4j.printStackTrace(e);
            vCard = null;
            Log4j.debug("~~~ sync vCard  NoResponseException userJid=" + userJid + "  errorInfo=" + e.getLocalizedMessage());
        } catch (SmackException.NotConnectedException e) {
            Log4j.printStackTrace(e);
            vCard = null;
            Log4j.debug("~~~ sync vCard  NotConnectedException userJid=" + userJid + "  errorInfo=" + e.getLocalizedMessage());
        }
        return vCard;
    }

    /**
     * 保存个人vCard到服务器
     *
     * @param imVCard  个人vcard对象
     * @param callback 回调
     */
    public void saveVCardByJid(final SEIMVCard imVCard, SEIMSdk.SEIMOperationCallback callback) {
        this.saveVCardCallback = callback;
        if (seIMService.getXmppConnection() == null || !seIMService.getXmppConnection().isAuthenticated()) {
            if (callback != null) {
                callback.response(SEIMOperationCallback.TYPE_SAVE_VCARD, false);
            }
            return;
        }
        Thread saveVCardThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log4j.debug("~~~ do save vCard  action ~~~~");
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_SAVE_VCARD;
                VCard vCard = SEIMVCard.convertToVCard(imVCard);
                try {
                    vCard.save(seIMService.getXmppConnection());
                    msg.obj = true;
                } catch (SmackException.NoResponseException e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                    Log4j.debug("~~~ save vCard  fail NoResponseException errorInfo=" + e.getLocalizedMessage());
                } catch (XMPPException.XMPPErrorException e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                    Log4j.debug("~~~ save vCard  fail XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                } catch (SmackException.NotConnectedException e) {
                    Log4j.printStackTrace(e);
                    msg.obj = false;
                    Log4j.debug("~~~ save vCard  fail NotConnectedException errorInfo=" + e.getLocalizedMessage());
                }

                rosterManagerHandler.sendMessage(msg);
            }
        });
        saveVCardThread.start();
    }

    /**
     * Reads only the cached groups, with no network request, so the result reflects the last
     * rebuild or incremental update. It arrives through operationCallback under
     * TYPE_QUERY_ROSTERLIST.
     */
    public void queryRosterList(SEIMSdk.SEIMOperationCallback callBack) throws SEIMException {
        this.operationCallback = callBack;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<SEIMGroup> rosterGroups = RosterMemoryCache.getInstance().getRosterEntries();
                if (rosterGroups != null) {

                    rosterGroups.size();
                }
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = HANDLER_QUERY_ROSTER_LIST;
                msg.obj = rosterGroups;
                rosterManagerHandler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Same cache-only pattern as queryRosterList, but returns the flat contact list under
     * TYPE_QUERY_CONTACTLIST through the shared operationCallback.
     */
    public void queryAllContactList(SEIMSdk.SEIMOperationCallback callBack) throws SEIMException {
        this.operationCallback = callBack;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<SEIMUserInfo> rostAllContactLists = RosterMemoryCache.getInstance().getAllContactList();
                if (rostAllContactLists != null) {

                    rostAllContactLists.size();
                }
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = HANDLER_QUERY_ALLCONTACT_LIST;
                msg.obj = rostAllContactLists;
                rosterManagerHandler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * 检测是否为好友
     *
     * @param userJid  用户jid
     * @param callBack 回调
     */
    public boolean isFriends(final String userJid, SEIMSdk.SEIMOperationCallback callBack) {
        this.isFriendsCheckCallback = callBack;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = rosterManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_IS_FRIENDS;
                msg.obj = false;
                List<SEIMUserInfo> rostAllContactLists = RosterMemoryCache.getInstance().getAllContactList();
                if (rostAllContactLists.size() > 0) {
                    for (SEIMUserInfo userInfo : rostAllContactLists) {
                        if (userInfo.userJid.equals(userJid)) {
                            if (userInfo.entryTypeName.equals(RosterPacket.ItemType.both.name())) {
                                msg.obj = true;
                            }
                            break;
                        }
                    }
                }
                rosterManagerHandler.sendMessage(msg);
            }
        });

        thread.start();
        return true;
    }
}
