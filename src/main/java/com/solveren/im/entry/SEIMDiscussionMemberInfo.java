/*
 * Serializable record of one discussion member's identity, room and affiliation, as public string
 * fields.
 */
package com.solveren.im.entry;

import java.io.Serializable;

public class SEIMDiscussionMemberInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String id; 
	public String userJid;
	public String userName;
	public String roomId;
	public String affiliation;
    public String owner;
    public String userAvatarUrl;
}
