/*
 * Binds the generic table provider to the discussion member table and widens the default
 * projection so the rowid key comes back with every query.
 */
package com.solveren.im.db.provider;

import com.solveren.im.db.ProviderConfig.SEIMDiscussionMemberInfoConfig;

/**
 * 讨论组成员表的contentProvider. The table's key is its rowid, which a query without a projection
 * returns beside the columns.
 */
public class SEIMDiscussionMemberInfoContentProvider extends TableContentProvider {

	public SEIMDiscussionMemberInfoContentProvider() {
		super(SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_AUTHORITY,
				SEIMDiscussionMemberInfoConfig.DISCUSSION_MEMBERINFO_TABLE_NAME,
				SEIMDiscussionMemberInfoConfig.DMEMBER_PRIMARY_ID);
	}

	@Override
	protected String[] defaultProjection() {
		// SQLite leaves rowid out of "*" unless a column aliases it, so naming the key column
		// first makes it appear in the cursor.
		return new String[] {SEIMDiscussionMemberInfoConfig.DMEMBER_PRIMARY_ID, "*"};
	}
}
