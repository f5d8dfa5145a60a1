/*
 * Contact entry holding identity, group id, naming, presence and an optional vCard.
 */
package com.solveren.im.entry;

public class SEIMUserInfo {
	public String userJid;
	public String remarkName;
	public String entryTypeName;
	public int gid;
	public int uid;
	public String userName;
	public String presence;
	public String mode; // 状态类别
	public String identityName;
	public SEIMVCard imVCard;
}
