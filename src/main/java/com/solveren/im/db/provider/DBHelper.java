/*
 * Defines and versions the SQLite schema that the content providers read and write through
 * mOpenHelper. SQLiteOpenHelper opens the database lazily. onCreate runs once, on the first
 * getReadableDatabase or getWritableDatabase call when no database file exists yet, and builds all
 * five tables in one pass. When the stored version is lower than DATABASE_VERSION, onUpgrade
 * discards every table and calls onCreate again. The schema is therefore always the one written in
 * onCreate, and no data survives a version change.
 */
package com.solveren.im.db.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	private static final String TAG = DBHelper.class.getSimpleName();
	
    public static final String DATABASE_NAME = "seimsdk.db";
    /**
     * Raising this number makes every existing install run onUpgrade on its next open, which
     * erases all stored messages, discussions, members and vcards.
     */
    public static final int DATABASE_VERSION = 3;
    
    /**
     * Package-private, so only classes in this package, such as AbstractContentProvider, can
     * construct the helper. The null argument selects the default cursor factory.
     */
    DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Column names here must match the keys used by the providers' ContentValues and projection
     * maps. friends_message and discussion_message share one layout, except that
     * discussion_message adds roomName and isPersistent. In both message tables remove defaults to
     * -2 when an insert omits it, and the discussion list query treats only the value 1 as
     * removed, so a new row stays visible.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表
    	db.execSQL("CREATE TABLE friends_message ("
                + "_id INTEGER PRIMARY KEY,"
                + "cm_owner TEXT,"
                + "sendtime TEXT,"
                + "cm_category INTEGER,"
                + "cm_type INTEGER,"
                + "extra TEXT,"
                + "cm_body TEXT,"
                + "cm_subject TEXT,"
                + "inviteType INTEGER,"
                + "invite_extra TEXT,"
                + "invite_timestamp TEXT,"
                + "inviteStatus INTEGER,"
                + "cm_status INTEGER,"
                + "cm_direction INTEGER,"
                + "cm_jid TEXT,"
                + "cm_user_jid TEXT,"
                + "cm_sent_status INTEGER,"
                + "cm_delivery_status INTEGER,"
                + "cm_packetid TEXT,"
                + "friendNickName TEXT,"
                + "receivetime TEXT,"
                + "remove INTEGER DEFAULT -2,"
                + "file_name TEXT,"
                + "file_mimeType TEXT,"
                + "file_fileSize INTEGER,"
                + "file_thumbnailSize INTEGER,"
                + "file_path TEXT,"
                + "file_fileLocalPath TEXT,"
                + "file_thumbnail_fileLocalPath TEXT,"
                + "file_hash TEXT,"
                + "file_date TEXT,"
                + "file_desc TEXT,"
                + "file_offline TEXT,"
                + "file_createThumbnail TEXT,"
                + "file_key TEXT,"
                + "file_key2 TEXT,"
                + "file_uploadURL TEXT,"
                + "file_downloadURLL TEXT,"
                + "file_status TEXT,"
                + "file_errorInfo TEXT,"
                + "param_1 TEXT,"
                + "param_2 TEXT,"
                + "param_3 TEXT,"
                + "param_4 TEXT,"
                + "param_5 TEXT"
                + ");");
    	
    	db.execSQL("CREATE TABLE discussion ("
                + "_id INTEGER PRIMARY KEY,"
                + "roomId TEXT,"
                + "roomName TEXT,"
                + "description TEXT,"
                + "roomType TEXT,"
                + "roomTime TEXT,"
                + "subject TEXT,"
                + "roomOwner TEXT,"
                + "isNonanonymous TEXT,"
                + "isMembersOnly TEXT,"
                + "isPasswordProtected TEXT,"
                + "isPersistent TEXT,"
                + "roomAvatar TEXT,"
                + "occupantsCount INTEGER,"
                + "membersCount INTEGER"
                + ");");
    	
    	db.execSQL("CREATE TABLE discussion_message ("
                + "_id INTEGER PRIMARY KEY,"
                + "cm_owner TEXT,"
                + "sendtime TEXT,"
                + "cm_category INTEGER,"
                + "cm_type INTEGER,"
                + "extra TEXT,"
                + "cm_body TEXT,"
                + "cm_subject TEXT,"
                + "inviteType INTEGER,"
                + "invite_extra TEXT,"
                + "invite_timestamp TEXT,"
                + "inviteStatus INTEGER,"
                + "cm_status INTEGER,"
                + "cm_direction INTEGER,"
                + "cm_jid TEXT,"
                + "cm_user_jid TEXT,"
                + "cm_sent_status INTEGER,"
                + "cm_delivery_status INTEGER,"
                + "cm_packetid TEXT,"
                + "friendNickName TEXT,"
                + "roomName TEXT,"
                + "isPersistent TEXT,"
                + "receivetime TEXT,"
                + "remove INTEGER DEFAULT -2,"
                + "file_name TEXT,"
                + "file_mimeType TEXT,"
                + "file_fileSize INTEGER,"
                + "file_thumbnailSize INTEGER,"
                + "file_path TEXT,"
                + "file_fileLocalPath TEXT,"
                + "file_thumbnail_fileLocalPath TEXT,"
                + "file_hash TEXT,"
                + "file_date TEXT,"
                + "file_desc TEXT,"
                + "file_offline TEXT,"
                + "file_createThumbnail TEXT,"
                + "file_key TEXT,"
                + "file_key2 TEXT,"
                + "file_uploadURL TEXT,"
                + "file_downloadURLL TEXT,"
                + "file_status TEXT,"
                + "file_errorInfo TEXT,"
                + "param_1 TEXT,"
                + "param_2 TEXT,"
                + "param_3 TEXT,"
                + "param_4 TEXT,"
                + "param_5 TEXT"
                + ");");
    	
    	// There is no _id column. Rows are keyed by the triple of roomId, userJid and owner, and
    	// ON CONFLICT IGNORE makes a duplicate insert leave the existing row in place instead of
    	// failing.
    	db.execSQL("CREATE TABLE discussion_memberinfo ("
                + "roomId TEXT,"
                + "owner TEXT,"
                + "userJid TEXT,"
                + "userName TEXT,"
                + "userAvatarUrl TEXT,"
                + "affiliation TEXT, primary key (roomId,userJid,owner) ON CONFLICT IGNORE "
                + ");");
    	
    	// Unlike the member table, nothing here stops two rows with the same userJid and owner.
    	db.execSQL("CREATE TABLE vcard ("
                + "_id INTEGER PRIMARY KEY,"
                + "userJid TEXT,"
                + "owner TEXT,"
                + "firstName TEXT,"
                + "middleName TEXT,"
                + "lastName TEXT,"
                + "nickName TEXT,"
                + "avatarUrl TEXT,"
                + "title TEXT,"
                + "bday TEXT,"
                + "url TEXT,"
                + "sex TEXT,"
                + "desc TEXT,"
                + "mobile TEXT,"
                + "emailHome TEXT,"
                + "emailWork TEXT"
                + ");");
    }

	/**
	 * oldVersion and newVersion are only logged, and every upgrade path is the same full rebuild.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(TAG,
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS friends_message");
        db.execSQL("DROP TABLE IF EXISTS discussion");
        db.execSQL("DROP TABLE IF EXISTS discussion_message");
        db.execSQL("DROP TABLE IF EXISTS discussion_memberinfo");
        db.execSQL("DROP TABLE IF EXISTS vcard");
        // Must follow the drops, because each CREATE TABLE in onCreate fails if its table still
        // exists.
        onCreate(db);
	}
}
