/*
 * Pulls the table name out of a content URI, so bulk SQL can run on it without a UriMatcher.
 */
package com.solveren.im.db;

import android.net.Uri;

/**
 * The table that a ProviderConfig URI names: its first path segment.
 */
public class SqlArguments {

    public final String table;

    public SqlArguments(Uri uri) {
        table = uri.getPathSegments().get(0);
    }
}
