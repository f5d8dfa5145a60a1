/*
 * Caches discussion group members per logged-in user in a content provider, passing every stored
 * column through AESUtil.encryptPassword and decrypting it on read. Filters compare against
 * encrypted values, which match only if encryptPassword returns the same output for the same
 * input. Queries and bulk inserts run on new threads and post results to a Handler, which routes
 * them by message type to the callback saved by the latest call. Deletes run synchronously on the
 * caller's thread. Rows are scoped by an owner column holding the encrypted login user name read
 * from SEIMSdk.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组成员信息缓存管理
 */
public class SEIMDiscussionMembersManager {
    private static SEIMDiscussionMembersManager imDiscussionMembersManager;

    /**
     * Taken from the service once in the constructor and used for every query, insert and delete.
     */
    private final ContentResolver mContentResolver;
    /**
     * Replaced by each query call, so overlapping queries both report to the last callback set.
     */
    private SEIMSdk.SEIMOperationCallback queryDiscussionMembersByRoomIdCallback;
    private SEIMService seIMService;
    /**
     * Set by each bulkInsert call, even when the list is null or empty and no result will be
     * posted.
     */
    private SEIMSdk.SEIMOperationCallback saveDiscussionMembersCallback;
    /**
     * Bound to the looper of the constructing thread. TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID goes to
     * the query callback and TYPE_SAVE_DISCUSSION_MEMBERS to the bulk insert callback.
     */
    private Handler discussionMembersManagerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID:
                    if (null != queryDiscussionMembersByRoomIdCallback) {
                        queryDiscussionMembersByRoomIdCallback.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID, msg.obj);
                    }
                    break;
                case SEIMOperationCallback.TYPE_SAVE_DISCUSSION_MEMBERS:
                    if (null != saveDiscussionMembersCallback) {
                        saveDiscussionMembersCallback.response(SEIMOperationCallback.TYPE_SAVE_DISCUSSION_MEMBERS, msg.obj);
                    }
                    break;
            }
        }
    };


    private SEIMDiscussionMembersManager(SEIMService service) {
        seIMService = service;
        mContentResolver = service.getContentResolver();
    }

    /**
     * The service argument is used only when no instance exists; later calls return the existing
     * instance whatever service they pass.
     */
    public static SEIMDiscussionMembersManager getInstance(SEIMService service) {
        if (null == imDiscussionMembersManager){
            imDiscussionMembersManager = new SEIMDiscussionMembersManager(service);
        }
        return imDiscussionMembersManager;
    }

    public static synchronized void release() {
        imDiscussionMembersManager = null;
    }

    /**
     * 根据讨论组ID查询成员信息
     * @param roomId 讨论组ID
     * @param callBack 结果查询回调接口
     */
    public void queryDiscussionMembersByRoomId(final String roomId, SEIMSdk.SEIMOperationCallback callBack) {
        queryDiscussionMembersByRoomIdCallback = callBack;
        Thread queryDiscussionMembersThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = discussionMembersManagerHandler.obtainMessage();
                msg.what = SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID;
                // Runs the database query on this worker thread, then overlays names and avatars
                // from the in-memory VCard cache for members that have a cached card.
                List<SEIMDiscussionMemberInfo> memberInfos = queryDiscussionMembersByRoomId(roomId);
                for (SEIMDiscussionMemberInfo member : memberInfos) {
                    if (VCardMemoryCache.getInstance().containsKey(member.userJid)) {
                        SEIMVCard vCard = VCardMemoryCache.getInstance().get(member.userJid);
                        // A cached card always replaces the avatar. The name is replaced by
                        // nickName, else by firstName, and keeps the database value if both are
                        // empty. Example: nickName "" and firstName "A" give userName "A".
                        member.userAvatarUrl = vCard.avatarUrl;
                        if (!TextUtils.isEmpty(vCard.nickName)) {
                            member.userName = vCard.nickName;
                        } else if (!TextUtils.isEmpty(vCard.firstName)) {
                            member.userName = vCard.firstName;
                        }
                    }
                }
                msg.obj = memberInfos;
                discussionMembersManagerHandler.sendMessage(msg);
            }
        });
        queryDiscussionMembersThread.start();
    }

    /**
     * 删除讨论组某一成员
     * @param roomId 讨论组ID
     * @param userJid 成员JID
     * @return true：成功，false：失败
     */
    public boolean deleteDiscussionMember(String roomId, String userJid) {
        // Matches owner, room and user together, each compared in encrypted form. Returns true if
        // at least one row was deleted, so a member that is not cached gives false.
        String selection = "owner" + "='" + loginUserName() + "' AND " + "roomId" + "='" + encry(roomId) + "' AND " + "userJid" + "='" + encry(userJid) + "'";
        int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, selection, null);
        if (result > 0) {
            return true;
        }
        return false;
    }

    /**
     * 清除讨论组全部成员
     * @param roomId 讨论组ID
     * @return true：成功，false：失败
     */
    public boolean clearDiscussionMembers(String roomId) {
        // Deletes every member row of the room for the current owner; a room with no cached rows
        // returns false.
        String selection = "owner" + "='" + loginUserName() + "' AND " + "roomId" + "='" + encry(roomId) + "'";
        int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, selection, null);
        if (result > 0) {
            return true;
        }
        return false;
    }

    private List<SEIMDiscussionMemberInfo> queryDiscussionMembersByRoomId(String roomId) {
        // A null projection returns all columns; parseCursor reads them and closes the cursor
        // before returning.
        Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, null, "owner" + " = '" + loginUserName() + "' AND " + "roomId" + " = '" + encry(roomId) + "' ", null, null);
        return parseCursor(cursor);
    }

    /**
     * synchronized covers only saving the callback and starting the thread; the insert itself runs
     * later on the new thread.
     */
    public synchronized void bulkInsert(final List<SEIMDiscussionMemberInfo> memberInfos, SEIMSdk.SEIMOperationCallback callBack) {
        saveDiscussionMembersCallback = callBack;
        // A null or empty list starts no thread and posts nothing, so the callback is not called
        // for it.
        if (null != memberInfos && memberInfos.size() > 0) {
            Thread bulkInsertThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = discussionMembersManagerHandler.obtainMessage();
                    msg.what = SEIMOperationCallback.TYPE_SAVE_DISCUSSION_MEMBERS;
                    try {
                        int result = doBulkInsert(memberInfos);
                        // A count of 0 is treated as a failed insert: this owner's rows for the
                        // room are cleared, using the first member's roomId, and the insert is
                        // tried once more. The posted obj is the final inserted row count, or -1
                        // if an exception is thrown.
                        if (result == 0) {
                            Log4j.debug("~~~~~~~ bulkInsert fail ");
                            clearDiscussionMembers(memberInfos.get(0).roomId);
                            result = doBulkInsert(memberInfos);
                        }
                        msg.obj = result;
                        Log4j.debug("~~~~~~~ " + result + " members was Inserted ");
                    } catch (Exception e) {
                        Log4j.printStackTrace(e);
                        Log4j.debug("~~~~~~~ discussionMembersInfo bulkInsert error." + "info=" + e.getLocalizedMessage());
                        msg.obj = -1;
                    }
                    discussionMembersManagerHandler.sendMessage(msg);
                }
            });
            bulkInsertThread.start();
        }
    }

    /**
     * Builds one ContentValues per member, using the same column names that parseCursor reads and
     * encrypting each value, then returns the count reported by the provider's bulkInsert.
     */
    private int doBulkInsert(List<SEIMDiscussionMemberInfo> memberInfos) {
        ContentValues[] values = new ContentValues[memberInfos.size()];
        Log4j.debug("~~~~~~~ bulkInsert has " + memberInfos.size() + " number member well be insert");
        for (int i = 0; i < values.length; i++) {
            SEIMDiscussionMemberInfo memberInfo = memberInfos.get(i);
            ContentValues cvs = new ContentValues();
            cvs.put("roomId", AESUtil.encryptPassword(memberInfo.roomId));
            // loginUserName already returns the encrypted name, so owner is not passed to AESUtil
            // a second time.
            cvs.put("owner", loginUserName());
            cvs.put("userJid", AESUtil.encryptPassword(memberInfo.userJid));
            cvs.put("userName", AESUtil.encryptPassword(memberInfo.userName));
            cvs.put("userAvatarUrl", AESUtil.encryptPassword(memberInfo.userAvatarUrl));
            cvs.put("affiliation", AESUtil.encryptPassword(memberInfo.affiliation));
            values[i] = cvs;
        }
        return mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, values);
    }

    /**
     * Public and static so that other code can turn a member cursor into a list; a null cursor
     * gives an empty list. Each column value is decrypted, and id is set only when the rowid
     * column is not null.
     */
    public static List<SEIMDiscussionMemberInfo> parseCursor(Cursor cursor) {
        List<SEIMDiscussionMemberInfo> infos = new ArrayList<SEIMDiscussionMemberInfo>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SEIMDiscussionMemberInfo info = new SEIMDiscussionMemberInfo();
                if (!cursor.isNull(cursor.getColumnIndex("rowid"))) {
                    info.id = cursor.getString(cursor.getColumnIndex("rowid"));
                }
                info.roomId = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("roomId")));
                info.owner = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("owner")));
                info.userJid = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("userJid")));
                info.userName = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("userName")));
                info.userAvatarUrl = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("userAvatarUrl")));
                info.affiliation = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("affiliation")));
                infos.add(info);
            }
            // The cursor is closed after all rows are read, so callers must not use it again after
            // this returns.
            if (cursor != null) {
                cursor.close();
            }
            return infos;
        }
        return infos;
    }

    private String loginUserName() {
        // Reads the login user name from the SDK on every call, so reads, writes and deletes
        // follow whoever is logged in at that moment.
        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
        return AESUtil.encryptPassword(loginUserName);
    }

    private String encry(String roomId) {
        return AESUtil.encryptPassword(roomId);
    }
}
