/*
 * Binds the generic table provider to the discussion table's authority and name, keyed by its _ID
 * column, and adds no behavior of its own.
 */
package com.solveren.im.db.provider;

import com.solveren.im.db.ProviderConfig.SEIMDiscussionConfig;

/**
 * 讨论组表的contentProvider
 */
public class SEIMDiscussionContentProvider extends TableContentProvider {

	public SEIMDiscussionContentProvider() {
		super(SEIMDiscussionConfig.DISCUSSION_AUTHORITY, SEIMDiscussionConfig.DISCUSSION_TABLE_NAME, SEIMDiscussionConfig._ID);
	}
}
