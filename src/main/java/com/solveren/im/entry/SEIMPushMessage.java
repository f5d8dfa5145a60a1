/*
 * Plain holder for a push message's type, data, extra, sender JID and avatar.
 */
package com.solveren.im.entry;

public class SEIMPushMessage {
	public int type;
	public String data;
	public String extra;
	public String userJid;
	public String userAvatar;
}
