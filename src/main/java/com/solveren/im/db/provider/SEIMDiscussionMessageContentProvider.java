/*
 * Exposes the discussion_message table through a content provider, matching incoming URIs to one
 * of six operation codes. Plain reads go through SQLiteQueryBuilder and get a notification URI.
 * The conversation summary, paging, count and condition reads build raw SQL, and their
 * selectionArgs must line up with its placeholders. A single insert returns a URI whose id packs a
 * running insert counter together with the row id, and it schedules one coalesced change
 * notification through a Handler instead of notifying per row. Bulk inserts, deletes and most
 * updates notify the request URI directly, while status updates notify nobody.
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

public class SEIMDiscussionMessageContentProvider extends AbstractContentProvider  {

    /**
     * Codes returned by sUriMatcher; each query, update, delete and getType branch depends on the
     * code a path maps to.
     */
    protected static final int TYPE_CM = 1;
    protected static final int TYPE_CM_ID = 2;
    protected static final int TYPE_CM_LIMIT = 3;
    protected static final int TYPE_CM_COUNT = 4;
    protected static final int TYPE_CM_STATUS = 5;
    protected static final int TYPE_CM_CONDITION = 6;
    protected static final UriMatcher sUriMatcher;
    /**
     * Identity mapping of every discussion_message column, applied only on the builder-based
     * TYPE_CM and TYPE_CM_ID reads. A column added to the table must also be added here to be
     * selectable on those paths.
     */
    protected static final HashMap<String, String> messageProjectionMap;
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.solveren.shanglong.provider.DicussionMessageProvider", "discussion_message", TYPE_CM);
        sUriMatcher.addURI("com.solveren.shanglong.provider.DicussionMessageProvider", "discussion_message/#", TYPE_CM_ID);
        // Literal paths such as getScrollData do not collide with discussion_message/#, because #
        // matches only digits.
        sUriMatcher.addURI("com.solveren.shanglong.provider.DicussionMessageProvider", "discussion_message/getScrollData", TYPE_CM_LIMIT);
        sUriMatcher.addURI("com.solveren.shanglong.provider.DicussionMessageProvider", "discussion_message/getCount", TYPE_CM_COUNT);
        sUriMatcher.addURI("com.solveren.shanglong.provider.DicussionMessageProvider", "discussion_message/status", TYPE_CM_STATUS);
        sUriMatcher.addURI("com.solveren.shanglong.provider.DicussionMessageProvider", "discussion_message/condition", TYPE_CM_CONDITION);
        
        //列映射
        messageProjectionMap = new HashMap<String,String>();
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
        messageProjectionMap.put("roomName", "roomName");
        messageProjectionMap.put("isPersistent", "isPersistent");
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
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("discussion_message");
        String where = "";
        String sqlStr = "";
        switch (sUriMatcher.match(uri)) {
        case TYPE_CM:
            // Non-null selectionArgs turn TYPE_CM into the conversation list. Subquery a counts
            // rows with cm_status 1 per cm_jid and cm_category pair. Subquery b keeps the
            // highest-_id row per pair for the owner in selectionArgs[0], skipping rows whose
            // remove is 1. The join yields one latest message plus an unread count per
            // conversation. selectionArgs must hold exactly one value, for the single placeholder.
            if(selectionArgs != null){
            	sqlStr = "select * from (select cm_jid,cm_category, sum(case when cm_status=1 then 1 else 0 end) unread from "
    					+" discussion_message group by cm_jid,cm_category) a"
    					 +" inner join (select * from discussion_message where _id in "
    					 +"(select max(_id) from discussion_message where cm_owner=? and remove !=1 group by cm_jid,cm_category)"
    					 +" order by sendtime desc) b"
    					 +" on a.cm_jid=b.cm_jid and a.cm_category=b.cm_category";
    			Log4j.debug("~~~ loginName="+selectionArgs[0]);
    			Log4j.debug("~~~ sqlStr="+sqlStr);
            	// This raw cursor gets no notification URI, so it does not refresh itself on later
            	// changes.
            	return db.rawQuery(sqlStr, selectionArgs);
            }
            // With null selectionArgs, the request falls through to the builder query below and
            // uses the caller's selection and sortOrder.
            qb.setProjectionMap(messageProjectionMap);
            break;
        case TYPE_CM_ID:
            qb.setProjectionMap(messageProjectionMap);
            // The id is the second path segment; for example, discussion_message/42 restricts the
            // builder to _id=42.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        case TYPE_CM_LIMIT://按照指定大小分页加载数据
        	where = selection==null?where:" where "+selection;
        	String orderBy = "";
        	// sortOrder here is a bare column expression, because desc is appended to it. For
        	// example, sendtime becomes order by sendtime desc, while passing sendtime desc would
        	// produce desc twice.
        	orderBy = sortOrder==null?orderBy:" order by "+sortOrder + " desc";
        	// The last two selectionArgs fill limit ?,? as offset and then row count. For example,
        	// with selection cm_jid=?, the args jid, 20, 20 load the second page of 20.
        	sqlStr = "select * from discussion_message" + where  +orderBy +" limit ?,?";
        	Log4j.debug("~~~ sqlStr=" + sqlStr);
        	return db.rawQuery(sqlStr, selectionArgs);
        case TYPE_CM_COUNT:
        	where = selection==null?where:" where "+selection;
        	// Returns a single-row cursor whose only column is _count.
        	sqlStr = "select count(_id) _count from discussion_message" + where;
        	return db.rawQuery(sqlStr, selectionArgs);
        case TYPE_CM_CONDITION:  //不带limit的数据查询
        	where = selection==null?where:" where "+selection;
        	sqlStr = "select * from discussion_message" + where;
        	return db.rawQuery(sqlStr, selectionArgs);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Only TYPE_CM without selectionArgs and TYPE_CM_ID reach this point. The notification URI
        // ties the cursor to the request URI, so a change notified on that URI refreshes it.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);  
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only the list and single-row paths have MIME types; the paging, count, status and
        // condition paths throw here.
        switch (sUriMatcher.match(uri)) {
        case TYPE_CM:
            return "vnd.android.cursor.dir/vnd.solveren.discussion_message";
        case TYPE_CM_ID:
            return "vnd.android.cursor.item/vnd.solveren.discussion_message";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Inserts are accepted only on the base table path.
        if (sUriMatcher.match(uri) != TYPE_CM) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues values;
        if (initialValues != null) {
            // The copy lets defaults be added without altering the caller's ContentValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        Long now = Long.valueOf(System.currentTimeMillis());
        // Fills in missing columns. sendtime and param_1 to param_5 get empty strings, and
        // receivetime gets the current epoch milliseconds, stored into a TEXT column.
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
        long rowId = db.insert("discussion_message",null, values);
        // db.insert returns -1 on failure, which leads to the SQLException below.
        if (rowId > 0) {
            // The counter is bumped before the URI is built, so the first insert after a delivered
            // notification encodes 1.
            this.delayCount ++;
        	Log4j.debug("~~~~ ContentUris.withAppendedId ~~~delayCount="+this.delayCount);
        	// The id in the returned URI is not the row id. Callers must undo
        	// joinDelayCountAndRowId to recover the row id.
        	Uri rowUri = ContentUris.withAppendedId(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, joinDelayCountAndRowId(this.delayCount,rowId));
            notifyChange();
            return rowUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int bulkInsert(Uri uri,ContentValues[] values){
    	// The target table is whatever SqlArguments derives from the URI; sUriMatcher is not
    	// consulted here.
    	final SqlArguments args = new SqlArguments(uri);
    	final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
    	int len = values.length;
    	try{
	    	db.beginTransaction();
	    	for( int i = 0; i < len; i++){
	    		long result = db.insert(args.table,null, values[i]);
	    		// Returning here skips setTransactionSuccessful. The finally block then rolls back
	    		// every row already inserted in this batch, and no notification is sent.
	    		if(result<0){ return 0;}
	    	}
	    	db.setTransactionSuccessful();
    	}finally{
    		db.endTransaction();
    	}
    	// Reached only when every row was inserted, so the returned count is the array length.
    	sendNotify(uri);
      return values.length;
    }
    
    protected void sendNotify(Uri uri) {
        // A notify query parameter that is absent or exactly true sends the change; any other
        // value, such as false, suppresses it.
        String notify = uri.getQueryParameter("notify");
        if (null == notify || "true".equals(notify)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case TYPE_CM:
            count = db.delete("discussion_message", where, whereArgs);
            break;

        case TYPE_CM_ID:
            // The path id is combined with the caller's where, which is wrapped in parentheses so
            // an OR inside it cannot widen the match beyond that _id.
            String id = uri.getPathSegments().get(1);
            count = db.delete("discussion_message",
                    "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies even when count is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
        case TYPE_CM:
            count = db.update("discussion_message", values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        case TYPE_CM_ID:
            String id = uri.getPathSegments().get(1);
            count = db.update("discussion_message", values,
            "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            break;
        // Status updates write the same way as TYPE_CM but send no change notification, so open
        // cursors are not refreshed by them.
        case TYPE_CM_STATUS:
            count = db.update("discussion_message", values, where, whereArgs);
            break;
        default:
        	throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * Created during field initialisation, so its callbacks run on the looper of the thread that
     * constructs the provider.
     */
    private Handler mNotifyHandler = new Handler();
    /**
     * Time of the previous notifyChange call. It starts at 0, so the first call always takes the
     * short delay.
     */
    private long lastNotify = 0;
    /**
     * Counts inserts since the last delivered notification; insert increments it and mNotifyChange
     * resets it to 0.
     */
    private int delayCount = 0;
    private Runnable mNotifyChange = new Runnable() {
    	
        @Override
        public void run() {
        	Log4j.debug("~~~~ notifying change ~~~delayCount=" + delayCount);
            getContext().getContentResolver().notifyChange(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null);
            // Resetting after the broadcast starts the count again for the next batch.
            delayCount = 0;
        }
    };

    /**
     * 延迟合并讨论组消息变化通知
     */
    private void notifyChange() {
        // Cancelling the pending notification collapses a burst into one. A call more than 500 ms
        // after the previous call posts with a 200 ms delay, otherwise with 500 ms. For example,
        // calls at t=1000 and t=1100 first post for 1200, then replace that with 1600, so one
        // notification fires at 1600.
        mNotifyHandler.removeCallbacks(mNotifyChange);

        long ts = System.currentTimeMillis();
        if (ts>lastNotify+500)
            mNotifyHandler.postDelayed(mNotifyChange, 200);
        else
            mNotifyHandler.postDelayed(mNotifyChange, 500);
        // Updated on every call, so a steady stream of inserts keeps taking the 500 ms branch and
        // postpones the notification until the stream pauses.
        lastNotify = ts;
    }
    
    /**
     * Offsets both values by ProviderConfig constants and concatenates their decimal digits. For
     * example, delayCount 2 and rowId 57 yield the digits of 2 + MAX_NEWMESG_COUNT followed by
     * those of 57 + MAX_MESG_INDEX. Long.parseLong throws NumberFormatException if the joined
     * digits exceed the long range.
     */
    public long joinDelayCountAndRowId(long delayCount, long rowId){
		delayCount+= ProviderConfig.MAX_NEWMESG_COUNT;
		rowId+= ProviderConfig.MAX_MESG_INDEX;
		return Long.parseLong(delayCount + "" + rowId);
	}
}
