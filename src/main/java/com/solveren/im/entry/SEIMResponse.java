/*
 * Generic result carrier: a RESULT_ code, a message, an arbitrary payload object and a
 * string-to-boolean invite result map.
 */
package com.solveren.im.entry;

import java.util.Map;

public class SEIMResponse {
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAIL = 1;
	public static final int RESULT_ALREADY_EXIST = 2;

	public int resultCode;
	public String message;
	public Object object;
	public Map<String, Boolean> inviteResult;
}
