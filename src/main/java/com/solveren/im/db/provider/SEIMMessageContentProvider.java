/*
 * Exposes the friends_message chat table through an Android content provider, routing each URI
 * through sUriMatcher to a query, insert, update or delete branch. Most query branches build raw
 * SQL and return the cursor directly, while the plain list, single-row and fallback category paths
 * go through SQLiteQueryBuilder and register a notification URI. Single inserts defer their change
 * notification through a shared Handler so a burst of inserts produces one notification, and
 * delayCount, shared by insert and the posted Runnable, counts the inserts since the last one
 * fired. Deletes and most updates notify at once on the URI they were given.
 */
package com.solveren.im.db.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.db.SqlArguments;

import java.util.HashMap;

/**
 * 消息表的contentProvider
 */
public class SEIMMessageContentProvider extends AbstractContentProvider {
	protected static final int TYPE_CM = 1;
	protected static final int TYPE_CM_ID = 2;
	protected static final int TYPE_CM_LIMIT = 3;
	protected static final int TYPE_CM_COUNT = 4;
	protected static final int TYPE_CM_STATUS = 5;
	protected static final int TYPE_CM_CONDITION = 6;
	protected static final int TYPE_CM_CATEGORY = 7;
	protected static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Every entry maps a column to itself, so the map only limits builder queries to these names
	 * and gives checkSortColumns its list of allowed sort columns.
	 */
	protected static final HashMap<String, String> messageProjectionMap;

	static {
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message", TYPE_CM);
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message/#", TYPE_CM_ID);
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message/getScrollData", TYPE_CM_LIMIT);
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message/getCount", TYPE_CM_COUNT);
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message/status", TYPE_CM_STATUS);
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message/condition", TYPE_CM_CONDITION);
		sUriMatcher.addURI("com.solveren.shanglong.provider.ChatMessageProvider", "friends_message/category",TYPE_CM_CATEGORY);
		messageProjectionMap = new HashMap<String, String>();
		messageProjectionMap.put("_id", "_id");
		messageProjectionMap.put("cm_owner", "cm_owner");
		messageProjectionMap.put("cm_jid", "cm_jid");
		messageProjectionMap.put("cm_user_jid", "cm_user_jid");
		messageProjectionMap.put("sendtime", "sendtime");
		messageProjectionMap.put("cm_category", "cm_category");
		messageProjectionMap.put("cm_type", "cm_type");
		messageProjectionMap.put("extra", "extra");
		messageProjectionMap.put("cm_body", "cm_body");
		messageProjectionMap.put("cm_subject", "cm_subject");
		messageProjectionMap.put("inviteType", "inviteType");
		messageProjectionMap.put("invite_extra", "invite_extra");
		messageProjectionMap.put("invite_timestamp", "invite_timestamp");
		messageProjectionMap.put("inviteStatus", "inviteStatus");
		
		messageProjectionMap.put("cm_status", "cm_status");
		messageProjectionMap.put("cm_direction", "cm_direction");
		messageProjectionMap.put("cm_sent_status", "cm_sent_status");
		messageProjectionMap.put("cm_delivery_status", "cm_delivery_status");
		messageProjectionMap.put("cm_packetid", "cm_packetid");
		
		messageProjectionMap.put("friendNickName", "friendNickName");
		messageProjectionMap.put("receivetime", "receivetime");
		messageProjectionMap.put("remove", "remove");
		
		messageProjectionMap.put("file_name", "file_name");
		messageProjectionMap.put("file_mimeType", "file_mimeType");
		messageProjectionMap.put("file_fileSize", "file_fileSize");
		messageProjectionMap.put("file_thumbnailSize", "file_thumbnailSize");
		messageProjectionMap.put("file_path", "file_path");
		messageProjectionMap.put("file_fileLocalPath", "file_fileLocalPath");
		messageProjectionMap.put("file_thumbnail_fileLocalPath", "file_thumbnail_fileLocalPath");
		messageProjectionMap.put("file_hash", "file_hash");
		messageProjectionMap.put("file_date", "file_date");
		messageProjectionMap.put("file_desc", "file_desc");
		messageProjectionMap.put("file_offline", "file_offline");
		messageProjectionMap.put("file_createThumbnail", "file_createThumbnail");
		messageProjectionMap.put("file_key", "file_key");
		messageProjectionMap.put("file_key2", "file_key2");
		messageProjectionMap.put("file_uploadURL", "file_uploadURL");
		messageProjectionMap.put("file_downloadURLL", "file_downloadURLL");
		messageProjectionMap.put("file_status", "file_status");
		messageProjectionMap.put("file_errorInfo", "file_errorInfo");
		
		
		messageProjectionMap.put("param_1", "param_1");
		messageProjectionMap.put("param_2", "param_2");
		messageProjectionMap.put("param_3", "param_3");
		messageProjectionMap.put("param_4", "param_4");
		messageProjectionMap.put("param_5", "param_5");
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each case either returns its own rawQuery cursor early or breaks to the shared builder
		// query at the end, and only that shared path sets a notification URI.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("friends_message");
		Cursor c = null;
		String where = "";
		String sqlStr = "";
		// Groups rows by (cm_jid, cm_category) and joins each group's unread count (rows with
		// cm_status=1, over all rows) to its newest row, the max _id among rows of the owner bound
		// to the single ? that are not marked remove=1.
		String queryTemp="select * from (select cm_jid,cm_category," + "sum(case when cm_status=1 then 1 " + "else 0 end) unread from  friends_message group by " + "cm_jid,cm_category)"
				+ " a inner join (select * from friends_message where _id in (" + "select max(_id) from friends_message where cm_owner=? and remove !=1" + " group by cm_jid,cm_category) "
				+ "order by sendtime desc) b on a.cm_jid=b.cm_jid and a.cm_category=b.cm_category";
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			// With arguments, the conversation-summary SQL runs with selectionArgs[0] as cm_owner,
			// and projection, selection and sortOrder are not used.
			if (selectionArgs != null) {
				sqlStr=queryTemp;
				Log4j.debug("~~~ loginName=" + selectionArgs[0]);
				Log4j.debug("~~~ sqlStr=" + sqlStr);
				c = db.rawQuery(sqlStr, selectionArgs);
				return c;
			} else {
				qb.setProjectionMap(messageProjectionMap);
			}
			break;
		case TYPE_CM_ID:
			qb.setProjectionMap(messageProjectionMap);
			// The # pattern only matches digits, so segment 1 (after friends_message) is always
			// numeric here.
			qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));
			break;
		case TYPE_CM_LIMIT:	//分页查询
			where = selection == null ? where : " where " + selection;
			String orderBy = "";
			// Each comma-separated entry must be exactly a map key, so "sendtime desc" is
			// rejected, and " desc" applies only to the last column: "sendtime,_id" sorts sendtime
			// ascending and _id descending.
			checkSortColumns(sortOrder);
			orderBy = sortOrder == null ? orderBy : " order by " + sortOrder + " desc";
			// The last two selectionArgs must be the offset and row count, placed after any
			// arguments used by selection.
			String limit = " limit ?,?";
			sqlStr = "select * from " + "friends_message" + where + orderBy + limit;
			Log4j.debug("~~~ sqlStr=" + sqlStr);
			c = db.rawQuery(sqlStr, selectionArgs);
			return c;
		case TYPE_CM_COUNT:
			where = selection == null ? where : " where " + selection;
			// Returns one row whose single column is named _count.
			sqlStr = "select count(_id) _count from " + "friends_message" + where;
			c = db.rawQuery(sqlStr, selectionArgs);
			return c;
		case TYPE_CM_CONDITION:
			where = selection == null ? where : " where " + selection;
			sqlStr = "select * from " + "friends_message" + where;
			c = db.rawQuery(sqlStr, selectionArgs);
			return c;
		case TYPE_CM_CATEGORY:
			if (selectionArgs != null) {
				// selectionArgs[0] is the owner and selectionArgs[1] a comma list of categories; "
				// 'a', b" gives placeholders "?,?" and args [owner, "a", "b"]. An empty list still
				// yields one "?" bound to "".
				String[] categories = selectionArgs[1].split(",");
				String[] args = new String[categories.length + 1];
				args[0] = selectionArgs[0];
				StringBuilder placeholders = new StringBuilder();
				for (int i = 0; i < categories.length; i++) {
					if (i > 0) {
						placeholders.append(',');
					}
					placeholders.append('?');
					args[i + 1] = unquote(categories[i].trim());
				}
				sqlStr = "select * from (select cm_jid,cm_category," + "sum(case when cm_status=1 then 1 " + "else 0 end) unread from  friends_message group by " + "cm_jid,cm_category)"
						+ " a inner join (select * from friends_message where _id in (" + "select max(_id) from friends_message where cm_owner=? and remove !=1"
						+ " group by cm_jid,cm_category) and cm_category in ("+placeholders+") "
						+ "order by sendtime desc) b on a.cm_jid=b.cm_jid and a.cm_category=b.cm_category";
				Log4j.debug("~~~ sqlStr=" + sqlStr);
				c = db.rawQuery(sqlStr, args);
				return c;
			} else {
				qb.setProjectionMap(messageProjectionMap);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only the base URI inserts; the copy below keeps the caller's ContentValues unchanged by
		// the defaults added next.
		if (sUriMatcher.match(uri) != TYPE_CM) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		// Missing sendtime and param columns default to empty strings, and a missing receivetime
		// is set to the current time in milliseconds.
		Long now = Long.valueOf(System.currentTimeMillis());
		if (values.containsKey("sendtime") == false) {
			values.put("sendtime", "");
		}
		if (values.containsKey("receivetime") == false) {
			values.put("receivetime", now);
		}
		if (values.containsKey("param_1") == false) {
			values.put("param_1", "");
		}
		if (values.containsKey("param_2") == false) {
			values.put("param_2", "");
		}
		if (values.containsKey("param_3") == false) {
			values.put("param_3", "");
		}
		if (values.containsKey("param_4") == false) {
			values.put("param_4", "");
		}
		if (values.containsKey("param_5") == false) {
			values.put("param_5", "");
		}
		
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert("friends_message", null, values);
		// db.insert returns -1 on failure, which falls through to the SQLException.
		if (rowId > 0) {
			delayCount += 1;
			Log4j.debug("~~~~ ContentUris.withAppendedId ~~~delayCount=" + delayCount);
			// The returned URI carries the combined delay/row value, not the bare row id, and
			// observers are told later by the debounced notifyChange rather than now.
			Uri cmUri = ContentUris.withAppendedId(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, joinDelayCountAndRowId(delayCount,rowId));
			notifyChange();
			return cmUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// The target table comes from SqlArguments for this URI, not from a fixed table name.
		SqlArguments args = new SqlArguments(uri);
		int numValues = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try {
			// All rows share one transaction: if any insert fails the method returns 0 before
			// setTransactionSuccessful, so endTransaction rolls back every row and no notification
			// is sent.
			db.beginTransaction();
			numValues = values.length;
			for (int i = 0; i < numValues; i++) {
				long result = db.insert(args.table, null, values[i]);
				if (result < 0) {
					return 0;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notifies unless the URI's notify parameter is present with a value other than "true".
		sendNotify(uri);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		String where = "";
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			where = selection;
			count = db.delete("friends_message", where, selectionArgs);
			break;
		case TYPE_CM_ID:
			String cmId = uri.getPathSegments().get(1);
			where = "_id" + "=" + cmId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
			count = db.delete("friends_message", where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			count = db.update("friends_message", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case TYPE_CM_ID:
			String cmId = uri.getPathSegments().get(1);
			count = db.update("friends_message", values, "_id" + "=" + cmId + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		// Status updates run the caller's selection without sending any change notification.
		case TYPE_CM_STATUS:
			count = db.update("friends_message", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Only the list and single-row URIs report a MIME type; every other matched pattern also
		// throws.
		switch (sUriMatcher.match(uri)) {
		case TYPE_CM:
			return "vnd.android.cursor.dir/vnd.solveren.friends_message";
		case TYPE_CM_ID:
			return "vnd.android.cursor.item/vnd.solveren.friends_message";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Sends a change notification to any cursors observers of the given
	 * <code>url</code>, unless its <code>notify</code> query parameter is
	 * set to something other than "true".
	 */
	protected void sendNotify(Uri uri) {
		String notify = uri.getQueryParameter("notify");
		if (notify == null || "true".equals(notify)) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Time in milliseconds of the last notifyChange call, compared against the 500 ms window.
	 */
	private long lastNotify = 0;
	/**
	 * Incremented by each successful insert and reset to 0 when the posted notification runs.
	 */
	private int delayCount = 0;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs the
	 * provider, and mNotifyChange runs there.
	 */
	private Handler mNotifyHandler = new Handler();
	/**
	 * Notifies the base content URI rather than the per-row URIs handed out by insert.
	 */
	private Runnable mNotifyChange = new Runnable() {
		@Override
		public void run() {
			Log4j.debug("~~~~ notifying change ~~~delayCount=" + delayCount);
			getContext().getContentResolver().notifyChange(ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, null);
			delayCount = 0;
		}
	};

	// 消息延迟更新
	private void notifyChange() {
		// Cancelling the pending run first means a steady stream of inserts keeps pushing the
		// single notification back.
		mNotifyHandler.removeCallbacks(mNotifyChange);
		long ts = System.currentTimeMillis();
		// An insert more than 500 ms after the previous one notifies after 200 ms; inserts closer
		// together wait 500 ms, so inserts at 0, 300 and 600 ms produce one notification at about
		// 1100 ms.
		if (ts > (lastNotify + 500L)) {
			mNotifyHandler.postDelayed(mNotifyChange, 200L);
		} else {
			mNotifyHandler.postDelayed(mNotifyChange, 500L);
		}
		lastNotify = ts;

	}
	/**
	 * Strips one pair of surrounding single quotes and collapses doubled quotes, so "'it''s'"
	 * becomes "it's"; values shorter than 2 or not quoted on both ends are returned as is.
	 */
	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
			return value.substring(1, value.length() - 1).replace("''", "'");
		}
		return value;
	}

	private static void checkSortColumns(String sortOrder) {
		if (sortOrder == null) {
			return;
		}
		for (String column : sortOrder.split(",")) {
			if (!messageProjectionMap.containsKey(column.trim())) {
				throw new IllegalArgumentException("Invalid sort order " + sortOrder);
			}
		}
	}

	/**
	 * Adds the configured offsets to each value and joins their decimal digits, so sums of 1003
	 * and 20042 give 100320042. Long.parseLong throws NumberFormatException if the joined digits
	 * exceed the long range.
	 */
	public long joinDelayCountAndRowId(long delayCount,long rowId){
		long delay=delayCount+ProviderConfig.MAX_NEWMESG_COUNT;
		long row=rowId+ProviderConfig.MAX_MESG_INDEX;
		return Long.parseLong(delay + "" + row);
	}
}
