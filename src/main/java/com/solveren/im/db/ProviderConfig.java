/*
 * Defines the names that code talking to the app's content providers relies on: each nested static
 * class pairs one table's provider authority, table name, MIME types and content URIs with the
 * column-name strings for that table. The friends and discussion message holders both extend
 * SEIMMessageConfig, so the two message tables share one set of message and file column names and
 * add only their own URIs and extras. Each holder also offers the same helpers: a per-row URI
 * carrying a notify query flag, and two ways to append a path name to a base URI. Nothing here
 * holds mutable state, so no call order matters.
 */
package com.solveren.im.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * ProviderConfig
 * <p/>
 * 统一管理
 */
public class ProviderConfig {

    /**
     * 系统消息操作标志
     */
    public static final int NUMBER = 5;

    /**
     * 最大接受消息缓存室
     */
    public static final long MAX_NEWMESG_COUNT = 10000;
    /**
     * Long constant equal to ten thousand times MAX_NEWMESG_COUNT (100000000 / 10000 = 10000).
     */
    public static final long MAX_MESG_INDEX = 100000000;

    /**
     * 消息抽象表
     */
    public static class SEIMMessageConfig implements BaseColumns {
        /**
         * 拥有者
         */
        public static final String CM_OWNER = "cm_owner";
        /**
         * JId
         */
        public static final String CM_JID = "cm_jid";
        /**
         * User JId
         */
        public static final String CM_USER_JID = "cm_user_jid";
        /**
         * 发送时间
         */
        public static final String CM_SEND_TIME = "sendtime";
        /**
         * 聊天消息类型（NORMAL,GROUCHAT,CHATROOM）
         */
        public static final String CM_CATEGORY = "cm_category";
        /**
         * 类型(MSG,NOTIFY,INVITE)
         */
        public static final String CM_TYPE = "cm_type";
        /**
         * 消息内容
         */
        public static final String CM_BODY = "cm_body";
        /**
         * 主题
         */
        public static final String CM_SUBJECT = "cm_subject";
        /**
         * 邀请信息类型
         */
        public static final String CM_INVITE_TYPE = "inviteType";
        /**
         * 邀请扩展信息
         */
        public static final String CM_INVITE_EXTRA = "invite_extra";
        /**
         * 邀请信息类型时间
         */
        public static final String CM_INVITE_TIMESTAMP = "invite_timestamp";

        /**
         * 处理(拒绝/同意)状态（INVITE/PENDING/REJECT/ACCEPT）
         */
        public static final String CM_INVITE_STATUS = "inviteStatus";
        /**
         * 状态（OWNER,FROM,TO）
         */
        public static final String CM_STATUS = "cm_status";
        /**
         * 方向(INCOMING INCOMINGVIDEO , OUTGOING,INCOMINGGROUPCHAT
         * ,OUTGOINGGROUPCHAT)
         */
        public static final String CM_DIRECTION = "cm_direction";
        /**
         * 发送状态
         */
        public static final String CM_SENT_STATUS = "cm_sent_status";
        /**
         * 传递状态
         */
        public static final String CM_DELIVERY_STATUS = "cm_delivery_status";
        /**
         * 消息ID
         */
        public static final String CM_PACKET_ID = "cm_packetid";
        /**
         * 接收时间
         */
        public static final String CM_RECEIVE_TIME = "receivetime";

        /**
         * Column name for a friend nickname kept with a message; unlike most message columns its
         * value carries no cm_ prefix, so the string must be used exactly as given.
         */
        public static final String CM_FRIEND_NICK_NAME = "friendNickName";
        /**
         * 未阅读
         */
        public static final String UNREAD = "unread";
        /**
         * 扩展信息
         */
        public static final String CM_EXTRA = "extra";
        /**
         * 是否隐藏消息
         */
        public static final String CM_REMOVE = "remove";

        // 文件路径
        public static final String FILE_PATH = "file_path";
        // 文件名称
        public static final String FILE_NAME = "file_name";
        // 文件MIME类型
        public static final String FILE_MIME_TYPE = "file_mimeType";
        // 文件大小
        public static final String FILE_FILE_SIZE = "file_fileSize";
        // 文件缩略图大小
        public static final String FILE_THUMBNAIL_SIZE = "file_thumbnailSize";
        // 文件本地路径
        public static final String FILE_LOCAL_PATH = "file_fileLocalPath";
        // 文件缩略图本地路径
        public static final String FILE_THUMBNAIL_LOCAL_PATH = "file_thumbnail_fileLocalPath";
        // 文件HASH值
        public static final String FILE_HASH = "file_hash";
        // 文件日期
        public static final String FILE_DATE = "file_date";
        // 文件备注
        public static final String FILE_DESC = "file_desc";
        // 是不是离线消息
        public static final String FILE_OFFLINE = "file_offline";
        // 是否生成缩略图
        public static final String FILE_CREATE_THUMBNAIL = "file_createThumbnail";
        // key
        public static final String FILE_KEY = "file_key";
        // key2
        public static final String FILE_KEY2 = "file_key2";
        // 上传地址
        public static final String FILE_UPLOAD_URL = "file_uploadURL";
        // 下载地址
        public static final String FILE_DOWNLOAD_URL = "file_downloadURLL";
        // 文件状态
        public static final String FILE_STATUS = "file_status";
        // 异常信息
        public static final String FILE_ERROR_INFO = "file_errorInfo";

        /**
         * Five generic columns, param_1 to param_5, that both message holders inherit along with
         * every other name in this class; the shown code gives them no fixed meaning.
         */
        public static final String PARAM_1="param_1";
        public static final String PARAM_2="param_2";
        public static final String PARAM_3="param_3";
        public static final String PARAM_4="param_4";
        public static final String PARAM_5="param_5";

    }

    /**
     * 消息表
     */
    public static class SEIMFriendsMessageConfig extends SEIMMessageConfig implements BaseColumns {

        /**
         * authority
         */
        public static final String CHAT_MESSAGE_AUTHORITY = "com.solveren.shanglong.provider.ChatMessageProvider";

        /**
         * 消息表名
         */
        public static final String CHAT_MESSAGE_TABLE_NAME = "friends_message";

        /**
         * MIME type for a result of many rows; the vnd.android.cursor.dir prefix is the Android
         * convention for a set of rows, as opposed to CONTENT_ITEM_TYPE below.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.friends_message";

        /**
         * MIME type for a single row, using the Android vnd.android.cursor.item prefix; the
         * subtype after the slash ends with the table name friends_message.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.friends_message";

        /**
         * CONTENT_URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                + CHAT_MESSAGE_TABLE_NAME);

        // 滚动URL
        public static final Uri CONTENT_URI_OFFSET = Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                + CHAT_MESSAGE_TABLE_NAME + "/getScrollData");

        // 数量URL
        public static final Uri CONTENT_URI_COUNT = Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                + CHAT_MESSAGE_TABLE_NAME + "/getCount");

        // 更新状态
        public static final Uri CONTENT_URI_STATUS = Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                + CHAT_MESSAGE_TABLE_NAME + "/status");

        // 查询条件
        public static final Uri CONTENT_URI_CONDITION = Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                + CHAT_MESSAGE_TABLE_NAME + "/condition");

        /**
         * Path variant ending in /category; the discussion message holder declares no such URI, so
         * this one exists for the friends table only.
         */
        public static final Uri CONTENT_URI_CATEGORY = Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/"
                + CHAT_MESSAGE_TABLE_NAME + "/category");

        /**
         * Builds the URI of one row by id with a notify query parameter; for id 42 and notify
         * false the result ends in /friends_message/42?notify=false.
         */
        public static Uri getContentUri(long id, boolean notify) {
            // The text is rebuilt from the authority and table constants rather than from
            // CONTENT_URI, so it matches CONTENT_URI only while both use those same constants; a
            // boolean concatenates as true or false, and a negative id keeps its minus sign.
            return Uri.parse("content://" + CHAT_MESSAGE_AUTHORITY + "/" + CHAT_MESSAGE_TABLE_NAME + "/" + id + "?"
                    + "notify" + "=" + notify);
        }

        /**
         * Appends name as a path beneath any base URI through Uri.withAppendedPath, returning a
         * new Uri and leaving the immutable base as it was.
         */
        public static Uri getUriFor(Uri base, String name) {
            return Uri.withAppendedPath(base, name);
        }

        /**
         * Shortcut that appends name to this class's own CONTENT_URI; getUriFor("getCount") yields
         * the same string as CONTENT_URI_COUNT, since both end in /friends_message/getCount.
         */
        public static Uri getUriFor(String name) {
            return getUriFor(CONTENT_URI, name);
        }
    }

    /**
     * 群组表
     */
    public static class SEIMDiscussionConfig implements BaseColumns {

        /**
         * authority
         */
        public static final String DISCUSSION_AUTHORITY = "com.solveren.shanglong.provider.DiscussionProvider";
        /**
         * 群组表名
         */
        public static final String DISCUSSION_TABLE_NAME = "discussion";

        /**
         * MIME type for a set of discussion rows, following the same dir convention as the message
         * holders.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.discussion";

        /**
         * MIME type for one discussion row, the item counterpart of CONTENT_TYPE.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.discussion";

        /**
         * CONTENT_URI
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + DISCUSSION_AUTHORITY + "/" + DISCUSSION_TABLE_NAME);

        /**
         * Room identifier column; the member table uses the same string roomId in DMEMBER_ROOM_ID.
         */
        public static final String DIS_ROOM_ID = "roomId";

        /**
         * Same string roomName as CM_DISCUSSION_ROOM_NAME in the discussion message holder.
         */
        public static final String DIS_ROOM_NAME = "roomName";

        public static final String DIS_DESCRIPTION = "description";

        public static final String DIS_ROOM_TYPE = "roomType";

        /**
         * Column named roomTime; the stored format is not set by this class.
         */
        public static final String DIS_ROOM_TIME = "roomTime";

        public static final String DIS_SUBJECT = "subject";

        public static final String DIS_ROOM_OWNER = "roomOwner";

        /**
         * Flag-named columns such as this one and the next three only name their columns; the
         * value type stored is decided by whatever creates the table.
         */
        public static final String DIS_IS_NONANONYMOUS = "isNonanonymous";

        public static final String DIS_IS_MEMBERSONLY = "isMembersOnly";

        public static final String DIS_IS_PASSWORDPROTECTED = "isPasswordProtected";

        /**
         * Same string isPersistent as CM_DISCUSSION_IS_PERSISTENT in the discussion message
         * holder.
         */
        public static final String DIS_IS_PERSISTENT = "isPersistent";

        /**
         * Occupant count, kept in a separate column from the member count that follows.
         */
        public static final String DIS_OCCUPANTSCOUNT = "occupantsCount";

        public static final String DIS_MEMBERSCOUNT = "membersCount";

        public static final String DIS_ROOM_AVATAR = "roomAvatar";

        /**
         * Per-row URI for a discussion; id 7 with notify true gives a URI ending in
         * /discussion/7?notify=true.
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + DISCUSSION_AUTHORITY + "/" + DISCUSSION_TABLE_NAME + "/" + id + "?"
                    + "notify" + "=" + notify);
        }

        /**
         * Appends name beneath any base URI, the same as the message holders' version.
         */
        public static Uri getUriFor(Uri base, String name) {
            return Uri.withAppendedPath(base, name);
        }

        /**
         * Appends name to the discussion CONTENT_URI, so getUriFor("x") ends in /discussion/x.
         */
        public static Uri getUriFor(String name) {
            return getUriFor(CONTENT_URI, name);
        }
    }

    /**
     * 名片表
     */
    public static class SEIMVCardConfig implements BaseColumns {
        /**
         * authority
         */
        public static final String VCARD_AUTHORITY = "com.solveren.shanglong.provider.VCardProvider";
        /**
         * 名片表名
         */
        public static final String VCARD_TABLE_NAME = "vcard";

        /**
         * MIME type for a set of vcard rows.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.vcard";

        /**
         * MIME type for one vcard row.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.vcard";

        /**
         * CONTENT_URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + VCARD_AUTHORITY + "/" + VCARD_TABLE_NAME);

        /**
         * Same string userJid as DMEMBER_USER_JID in the member table.
         */
        public static final String VC_USER_JID = "userJid";

        /**
         * Same string owner as DMEMBER_OWNER; the message tables name their owner column cm_owner
         * instead.
         */
        public static final String VC_OWNER = "owner";

        // 姓
        public static final String VC_FIRST_NAME = "firstName";
        // 中间名
        public static final String VC_MIDDLE_NAME = "middleName";
        // 名字
        public static final String VC_LAST_NAME = "lastName";
        // 昵称
        public static final String VC_NICK_NAME = "nickName";

        // 头像URL
        public static final String VC_AVATAR_URL = "avatarUrl";

        // 身份
        public static final String VC_TITLE = "title";
        // 出生日期
        public static final String VC_BDAY = "bday";
        // 网址
        public static final String VC_URL = "url";
        // 性别
        public static final String VC_SEX = "sex";
        // 描述
        public static final String VC_DESC = "desc";

        // 手机
        public static final String VC_MOBILE = "mobile";
        // 家庭邮箱
        public static final String VC_EMAIL_HOME = "emailHome";
        // 工作邮箱
        public static final String VC_EMAIL_WORK = "emailWork";

        /**
         * Per-row URI for a vcard; id 3 with notify false gives a URI ending in
         * /vcard/3?notify=false.
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + VCARD_AUTHORITY + "/" + VCARD_TABLE_NAME + "/" + id + "?" + "notify" + "="
                    + notify);
        }

        /**
         * Appends name beneath any base URI with Uri.withAppendedPath.
         */
        public static Uri getUriFor(Uri base, String name) {
            return Uri.withAppendedPath(base, name);
        }

        /**
         * Appends name to the vcard CONTENT_URI.
         */
        public static Uri getUriFor(String name) {
            return getUriFor(CONTENT_URI, name);
        }
    }

    /**
     * 群成员表
     */
    public static class SEIMDiscussionMemberInfoConfig implements BaseColumns {
        /**
         * authority
         */
        public static final String DISCUSSION_MEMBERINFO_AUTHORITY = "com.solveren.shanglong.provider.DicussionMemberInfoProvider";
        /**
         * 群成员表名
         */
        public static final String DISCUSSION_MEMBERINFO_TABLE_NAME = "discussion_memberinfo";

        /**
         * MIME type for a set of member rows.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.discussion_memberinfo";

        /**
         * MIME type for one member row.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.discussion_memberinfo";

        /**
         * CONTENT_URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + DISCUSSION_MEMBERINFO_AUTHORITY + "/"
                + DISCUSSION_MEMBERINFO_TABLE_NAME);

        /**
         * Its value is rowid, not the _id string that BaseColumns supplies to this class as _ID,
         * so code must pick the constant that matches the column it queries.
         */
        public static final String DMEMBER_PRIMARY_ID = "rowid";

        public static final String DMEMBER_ROOM_ID = "roomId";

        public static final String DMEMBER_OWNER = "owner";

        public static final String DMEMBER_USER_JID = "userJid";

        public static final String DMEMBER_USER_NAME = "userName";

        public static final String DMEMBER_USER_AVATAR_URL = "userAvatarUrl";

        /**
         * Column named affiliation; the allowed values are not listed in this class.
         */
        public static final String DMEMBER_AFFILIATION = "affiliation";

        /**
         * Per-row URI for a member; id 5 with notify true gives a URI ending in
         * /discussion_memberinfo/5?notify=true.
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + DISCUSSION_MEMBERINFO_AUTHORITY + "/" + DISCUSSION_MEMBERINFO_TABLE_NAME
                    + "/" + id + "?" + "notify" + "=" + notify);
        }

        /**
         * Appends name beneath any base URI.
         */
        public static Uri getUriFor(Uri base, String name) {
            return Uri.withAppendedPath(base, name);
        }

        /**
         * Appends name to the member CONTENT_URI.
         */
        public static Uri getUriFor(String name) {
            return getUriFor(CONTENT_URI, name);
        }
    }

    /**
     * 群消息表
     */
    public static class SEIMDiscussionMessageConfig extends SEIMMessageConfig implements BaseColumns {
        /**
         * authority
         */
        public static final String DISCUSSION_MESSAGE_AUTHORITY = "com.solveren.shanglong.provider.DicussionMessageProvider";
        /**
         * 群消息表名
         */
        public static final String DISCUSSION_MESSAGE_TABLE_NAME = "discussion_message";

        /**
         * MIME type for a set of discussion message rows.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.solveren.discussion_message";

        /**
         * MIME type for one discussion message row.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.solveren.discussion_message";

        /**
         * CONTENT_URI
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME);
        // 滚动URL
        public static final Uri CONTENT_URI_OFFSET = Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/getScrollData");

        // 数量URL
        public static final Uri CONTENT_URI_COUNT = Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/getCount");

        // 更新状态
        public static final Uri CONTENT_URI_STATUS = Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/status");

        // 查询条件
        public static final Uri CONTENT_URI_CONDITION = Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/"
                + DISCUSSION_MESSAGE_TABLE_NAME + "/condition");

        /**
         * 房间名
         */
        public static final String CM_DISCUSSION_ROOM_NAME = "roomName";

        /**
         * 是否持久化
         */
        public static final String CM_DISCUSSION_IS_PERSISTENT = "isPersistent";

        /**
         * Per-row URI for a discussion message, built the same way as the friends version but with
         * this class's authority and table name.
         */
        public static Uri getContentUri(long id, boolean notify) {
            return Uri.parse("content://" + DISCUSSION_MESSAGE_AUTHORITY + "/" + DISCUSSION_MESSAGE_TABLE_NAME + "/"
                    + id + "?" + "notify" + "=" + notify);
        }

        /**
         * Appends name beneath any base URI.
         */
        public static Uri getUriFor(Uri base, String name) {
            return Uri.withAppendedPath(base, name);
        }

        /**
         * Static methods are bound by the class they are called through, so this one resolves
         * against the discussion message CONTENT_URI rather than the friends one, even though both
         * classes extend SEIMMessageConfig.
         */
        public static Uri getUriFor(String name) {
            return getUriFor(CONTENT_URI, name);
        }
    }
}
