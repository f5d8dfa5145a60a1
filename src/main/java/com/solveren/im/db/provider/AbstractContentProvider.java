/*
 * Gives every provider that extends this class a shared DBHelper, created when the platform calls
 * onCreate.
 */
package com.solveren.im.db.provider;

import android.content.ContentProvider;

public abstract class AbstractContentProvider extends ContentProvider {

    protected DBHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new DBHelper(getContext());
        return true;
    }
}
