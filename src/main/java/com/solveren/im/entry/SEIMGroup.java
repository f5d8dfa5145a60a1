/*
 * Groups user infos under a numbered, named group; GroupType maps integer codes to the three group
 * kinds and their display labels.
 */
package com.solveren.im.entry;

import java.util.ArrayList;
import java.util.List;

public class SEIMGroup {
	/**
	 * Starts as an empty list, so it is never null until reassigned.
	 */
	public List<SEIMUserInfo> userInfos = new ArrayList<SEIMUserInfo>();
	public int onlineUserCount;
	public int entrySize;
	public int gid;
	public String groupName;

	// the group type(0:friend, 1:stranger, -1:block)
	public static enum GroupType {
		FRIEND(0, "我的好友"), NONE(1, "陌生人"), BLOCK(-1, "黑名单");

		private int code;
		private String msg;

		GroupType(int code, String msg) {
			this.code = code;
			this.msg = msg;
		}

		public int getValue() {
			return code;
		}

		public String getMessage() {
			return msg;
		}

		public static GroupType setValue(int value) {
			for (GroupType c : GroupType.values()) {
				if (value == c.getValue()) {
					return c;
				}
			}
			// Any unmatched code falls back to FRIEND, so setValue(5) returns FRIEND.
			return FRIEND;
		}
	}
}
