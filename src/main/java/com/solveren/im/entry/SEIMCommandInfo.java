/*
 * Holds a command's outcome fields and two static helpers that split comma-separated strings, one
 * of them into a JID-to-presence map.
 */
package com.solveren.im.entry;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SEIMCommandInfo {
	public static final String COMMAND_REMOVE_ROOM_MEMBER = "removeRoomMember";
	public static final String COMMAND_GET_PRESENCE = "getPresence";

	public String command;
	public String status;
	public String errorInfo;
	public String roomJID;
	public String[] userJID;
	public Map<String, String> presence;

	// 格式为：userJid:presence,userJid:presence
	public static Map<String, String> getPresenceMap(String userJid, String presence) {
		Map<String, String> result = new HashMap<String, String>();

		// Null or empty input yields an empty, mutable map rather than null.
		if (TextUtils.isEmpty(presence)) {
			return result;
		}

		// 按逗号分隔
		String[] spliteByDH = presence.split(",");
		for (String temp : spliteByDH) {
			String[] spliteByFH = temp.split(":");
			// "a:on,b:away" gives {a=on, b=away}; a repeated JID keeps its last value.
			if (spliteByFH.length > 1) {
				result.put(spliteByFH[0], spliteByFH[1]);
			} else {
				if (!TextUtils.isEmpty(userJid)) {
					result.put(userJid, presence);
				}
			}
		}

		return result;
	}
	
	public static String[] spliteByFH(String jsonString) {
		// Returns null, not an empty array, for null or empty input.
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}

		// 按逗号分隔
		String[] spliteByFH = jsonString.split(",");
		return spliteByFH;
	}
}
