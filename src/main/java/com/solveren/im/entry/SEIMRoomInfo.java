/*
 * Serializable snapshot of a room: its ids, counts, access flags, description, subject, time
 * string, name, owner, type and avatar.
 */
package com.solveren.im.entry;

import java.io.Serializable;

public class SEIMRoomInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	
    public int id;
    public int occupantsCount;
    public int membersCount;
    public boolean isNonanonymous;
    public boolean isMembersOnly;
    public boolean isPasswordProtected;
    public boolean isPersistent;
    public String roomId; 
    public String description;
    public String subject;
    public String roomTime;
    public String roomName;
    public String roomOwner;
    public String roomType;
    public String roomAvatar;
}
