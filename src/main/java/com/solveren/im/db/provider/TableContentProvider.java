/*
 * Maps two URI shapes to SQL against a single table. whereFor turns a row URI into a key condition
 * joined with any caller selection, and query, update and delete all pass through it. Every write
 * then calls notifyChange so that cursors registered by query reload. Subclasses supply the
 * authority, table and key column through the constructor and may widen the default projection.
 * The database comes from the open helper held by the parent class.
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
import android.text.TextUtils;

import com.solveren.im.db.SqlArguments;

/**
 * A content provider over one of DBHelper's tables: content://authority/table for the rows and
 * content://authority/table/# for one row by its key column.
 */
public abstract class TableContentProvider extends AbstractContentProvider {
	/**
	 * Match codes that uriMatcher returns: TYPE_ROWS for the table URI and TYPE_ROW_ID for the
	 * table URI followed by a numeric segment.
	 */
	protected static final int TYPE_ROWS = 1;
	protected static final int TYPE_ROW_ID = 2;

	private final String table;
	private final String keyColumn;
	private final Uri contentUri;
	private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	protected TableContentProvider(String authority, String table, String keyColumn) {
		this.table = table;
		this.keyColumn = keyColumn;
		// Base for the row URIs that insert hands back, so they always have the TYPE_ROW_ID shape.
		this.contentUri = Uri.parse("content://" + authority + "/" + table);
		uriMatcher.addURI(authority, table, TYPE_ROWS);
		// "#" matches only digits, so the ContentUris.parseId call in whereFor always finds a
		// number in the last segment.
		uriMatcher.addURI(authority, table + "/#", TYPE_ROW_ID);
	}

	/** The columns a query without a projection returns. */
	protected String[] defaultProjection() {
		// A null projection selects every column; subclasses override this to add columns that "*"
		// leaves out.
		return null;
	}

	/**
	 * Every read, update and delete passes through here, so an unmatched URI throws before any SQL
	 * runs.
	 */
	private String whereFor(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case TYPE_ROWS:
			return selection;
		case TYPE_ROW_ID:
			return keyColumn + "=" + ContentUris.parseId(uri) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(table);
		// groupBy and having are not used; selectionArgs bind to the "?" marks in the caller's
		// selection, and the key value is written inline.
		Cursor c = qb.query(mOpenHelper.getReadableDatabase(), projection == null ? defaultProjection() : projection,
				whereFor(uri, selection), selectionArgs, null, null, sortOrder);
		// setNotificationUri also listens for descendant URIs, so a cursor over the table URI
		// reloads when insert notifies a single row's URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		// Follows Android's dir/item MIME convention, with the table name as suffix: a row of
		// table t is vnd.android.cursor.item/vnd.solveren.t.
		switch (uriMatcher.match(uri)) {
		case TYPE_ROWS:
			return "vnd.android.cursor.dir/vnd.solveren." + table;
		case TYPE_ROW_ID:
			return "vnd.android.cursor.item/vnd.solveren." + table;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table URI accepts inserts; a row URI is rejected because the rowid is chosen by
		// SQLite.
		if (uriMatcher.match(uri) != TYPE_ROWS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		long rowId = mOpenHelper.getWritableDatabase().insert(table, null, values);
		// insert returns -1 when no row is written, and that case ends in the SQLException below.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(contentUri, rowId);
			// Observers of the table URI hear this only if they registered for descendants;
			// query's cursors do.
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * All rows or none: a row the table refuses or ignores rolls the others back, and 0 is
	 * returned.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		// The target table is read from the URI's first path segment through SqlArguments, not
		// from the table field.
		SqlArguments args = new SqlArguments(uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		try {
			// endTransaction in finally commits only if setTransactionSuccessful was reached, so
			// the early return of 0 leaves the transaction uncommitted.
			db.beginTransaction();
			for (ContentValues value : values) {
				if (db.insert(args.table, null, value) < 0) {
					return 0;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// This is reached only after a commit; an empty array commits nothing, still notifies and
		// returns 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return values.length;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(table, whereFor(uri, selection), selectionArgs);
		// Notifies the URI passed in even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update(table, values, whereFor(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
