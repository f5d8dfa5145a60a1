/*
 * Holds the settings for creating a multi-user discussion room: name, identity, description,
 * password, member limit, a set of room policy flags, and several jid or role lists. Most flags
 * start as true, while public room, subject change and password protection start as false. Each
 * list field is created once and owned by the instance. Its setter copies the caller's elements
 * in, replacing the old ones, and ignores a null or empty argument. Its getter returns the owned
 * list itself, so edits made through the getter change the configuration directly.
 */
package com.solveren.im.module.config;

import java.util.ArrayList;
import java.util.List;

public class DiscussionConfiguration {
	
	private boolean isPublicRoom; //是否允许公开房间，true为公开房间
	
	private String roomIdentity;  //房间识别号	
	
	private String roomName;  //房间名称
	
	private String nickName;  //自己的昵称
	
	/**
	 * Public, unlike the other fields, so it can be read or set without the accessors.
	 */
	public String roomAvatar; //群组头像
	
	public String getRoomAvatar() {
		return roomAvatar;
	}

	public void setRoomAvatar(String roomAvatar) {
		this.roomAvatar = roomAvatar;
	}
	
	private String roomDesc;  //房间描述
		
	/**
	 * Defaults to 0 until it is set.
	 */
	private int maxusers ;  //限制房间的最大用户数，该变量表示为零时等于不限制
	
	/**
	 * Owned list that is never replaced, only cleared and refilled by setOwners.
	 */
	private List<String> owners = new ArrayList<String>();  //所有者为此房间设置的所有者
	
	private boolean   changesubject;  //任职者和成员是否允许更改房间的描述
	
	private boolean   persistentroom=true;  //创建者选择是否启用持久房间
	
	private boolean   moderatedroom=true;   //创建者选择是否封存房间，当封存房间时，只允许隶属于自己或者主持人以上
	
	private boolean   membersonly=true;   //创建者选择是否为隶属于自己的房间
	
	private boolean   allowinvites=true;   //该变量表示是否允许邀请
	
	/**
	 * Starts false, while most of the other policy flags default to true.
	 */
	private boolean passwordprotectedroom;  //是否有密码保护
	
	private boolean   enablelogging=true;   //该变量是否允许日志记录
	
	/**
	 * Stored separately from passwordprotectedroom; each is set on its own.
	 */
	private String roomPassword;
	
	/**
	 * The two constants below name its values; the list starts empty.
	 */
	private List<String> canAnyoneDiscoverJIDList = new ArrayList<String>();  //该变量是否允许通过Jid，取值：1、moderators 2.anyone  默认发现者为moderator
	
	public static final String DISCOVERJID_WHO_MODERATORS = "moderators";
	
	public static final String DISCOVERJID_WHO_ANYONE = "anyone";
	
	private  List<String> presencebroadcast = new ArrayList<String>(); //设置队列广播之间的用户和角色
	
	private boolean loginRestrictedToNickname=true;   //确定登录限制
	
	private boolean canChangeNickname=true;  //参与者是否可以更改昵称
	
	private boolean registrationEnabled=true; //启用注册参与者
	
	/**
	 * Filled only through setInviteUserJidList or by editing the list that getInviteUserJidList
	 * returns.
	 */
	private List<String> inviteUserJidList = new ArrayList<String>();  //邀请人Jid
	
	private String inviteReason;  //邀请原因

	/**
	 * 是否允许公开房间，true为公开房间
	 * @return
	 */
	public boolean isPublicRoom() {
		return isPublicRoom;
	}

	/**
	 * 是否允许公开房间，true为公开房间
	 * @param isPublicRoom
	 */
	public void setPublicRoom(boolean isPublicRoom) {
		this.isPublicRoom = isPublicRoom;
	}
	

	/**
	 * 房间识别号
	 * @return
	 */
	public String getRoomIdentity() {
		return roomIdentity;
	}

	/**
	 * 房间识别号
	 * @param roomIdentity
	 */
	public void setRoomIdentity(String roomIdentity) {
		this.roomIdentity = roomIdentity;
	}

	/**
	 * 房间名称
	 * @return
	 */
	public String getRoomName() {
		return roomName;
	}

	/**
	 * 房间名称
	 * @param roomName
	 */
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * 房间描述
	 * @return
	 */
	public String getRoomDesc() {
		return roomDesc;
	}

	/**
	 * 房间描述
	 * @param roomDesc
	 */
	public void setRoomDesc(String roomDesc) {
		this.roomDesc = roomDesc;
	}

	/**
	 * 限制房间的最大用户数，该变量表示为零时等于不限制
	 * @return
	 */
	public int getMaxusers() {
		return maxusers;
	}

	/**
	 * 限制房间的最大用户数，该变量表示为零时等于不限制
	 * @param maxusers
	 */
	public void setMaxusers(int maxusers) {
		this.maxusers = maxusers;
	}

	/**
	 * 所有者为此房间设置的所有者
	 * @return
	 */
	public List<String> getOwners() {
		// Returns the live list, not a copy, so adding to it changes the owners held here.
		return owners;
	}

	/**
	 * 所有者为此房间设置的所有者
	 * @param owners
	 */
	public void setOwners(List<String> owners) {
		// A null or empty list leaves the current owners in place, so this setter cannot clear
		// them. For example, setOwners(["a"]) followed by setOwners([]) still holds "a"; clearing
		// needs getOwners().clear().
		if(owners != null && owners.size()>0){
			
			this.owners.clear();
			// Elements are copied, so later changes to the caller's list do not reach this object.
			this.owners.addAll(owners);
		}
	}

	/**
	 * 任职者和成员是否允许更改房间的描述
	 * @return
	 */
	public boolean isChangesubject() {
		return changesubject;
	}

	/**
	 * 任职者和成员是否允许更改房间的描述
	 * @param changesubject
	 */
	public void setChangesubject(boolean changesubject) {
		this.changesubject = changesubject;
	}

	/**
	 * 创建者选择是否启用持久房间
	 * @return
	 */
	public boolean isPersistentroom() {
		return persistentroom;
	}

	/**
	 * 创建者选择是否启用持久房间
	 * @param persistentroom
	 */
	public void setPersistentroom(boolean persistentroom) {
		this.persistentroom = persistentroom;
	}

	/**
	 * 创建者选择是否封存房间，当封存房间时，只允许隶属于自己或者主持人以上
	 * @return
	 */
	public boolean isModeratedroom() {
		return moderatedroom;
	}

	/**
	 * 创建者选择是否封存房间，当封存房间时，只允许隶属于自己或者主持人以上
	 * @param moderatedroom
	 */
	public void setModeratedroom(boolean moderatedroom) {
		this.moderatedroom = moderatedroom;
	}

	/**
	 * 创建者选择是否为隶属于自己的房间
	 * @return
	 */
	public boolean isMembersonly() {
		return membersonly;
	}

	/**
	 * 创建者选择是否为隶属于自己的房间
	 * @param membersonly
	 */
	public void setMembersonly(boolean membersonly) {
		this.membersonly = membersonly;
	}

	/**
	 * 该变量表示是否允许邀请
	 * @return
	 */
	public boolean isAllowinvites() {
		return allowinvites;
	}

	/**
	 * 该变量表示是否允许邀请
	 * @param allowinvites
	 */
	public void setAllowinvites(boolean allowinvites) {
		this.allowinvites = allowinvites;
	}

	public boolean isPasswordprotectedroom() {
		return passwordprotectedroom;
	}

	/**
	 * 该变量是否允许有密码保护
	 * @param passwordprotectedroom
	 */
	public void setPasswordprotectedroom(boolean passwordprotectedroom) {
		this.passwordprotectedroom = passwordprotectedroom;
	}

	/**
	 * 该变量是否允许日志记录
	 * @return
	 */
	public boolean isEnablelogging() {
		return enablelogging;
	}

	/**
	 * 该变量是否允许日志记录
	 * @param enablelogging
	 */
	public void setEnablelogging(boolean enablelogging) {
		this.enablelogging = enablelogging;
	}

	public String getRoomPassword() {
		return roomPassword;
	}

	public void setRoomPassword(String roomPassword) {
		this.roomPassword = roomPassword;
	}

	/**
	 * 该变量是否允许通过Jid，取值：1、moderators 2.anyone  默认发现者为moderator
	 * @return
	 */
	public List<String> getCanAnyoneDiscoverJIDList() {
		// Live list; edits through it change the discovery setting directly.
		return canAnyoneDiscoverJIDList;
	}

	/**
	 * 该变量是否允许通过Jid，取值：1、moderators 2.anyone  默认发现者为moderator
	 * @param canAnyoneDiscoverJIDList
	 */
	public void setCanAnyoneDiscoverJIDList(List<String> canAnyoneDiscoverJIDList) {
		// Same copy-in rule as setOwners: null or empty input is ignored and the earlier entries
		// stay.
		if(canAnyoneDiscoverJIDList != null && canAnyoneDiscoverJIDList.size()>0){
			
			this.canAnyoneDiscoverJIDList.clear();
			this.canAnyoneDiscoverJIDList.addAll(canAnyoneDiscoverJIDList);
			if(canAnyoneDiscoverJIDList.size() == 0){
				
				canAnyoneDiscoverJIDList.add(DISCOVERJID_WHO_MODERATORS);
			}
		}
	}

	/**
	 * 设置队列广播之间的用户和角色
	 * @return
	 */
	public List<String> getPresencebroadcast() {
		// Live list, not a copy.
		return presencebroadcast;
	}

	/**
	 * 设置队列广播之间的用户和角色
	 * @param presencebroadcast
	 */
	public void setPresencebroadcast(List<String> presencebroadcast) {
		// Null or empty input keeps the previous entries; otherwise the given elements replace
		// them.
		if(presencebroadcast != null && presencebroadcast.size()>0){
			
			this.presencebroadcast.clear();
			this.presencebroadcast.addAll(presencebroadcast);
		}
	}

	/**
	 * 确定登录限制
	 * @return
	 */
	public boolean isLoginRestrictedToNickname() {
		return loginRestrictedToNickname;
	}

	/**
	 * 确定登录限制
	 * @param loginRestrictedToNickname
	 */
	public void setLoginRestrictedToNickname(boolean loginRestrictedToNickname) {
		this.loginRestrictedToNickname = loginRestrictedToNickname;
	}

	/**
	 * 参与者是否可以更改昵称
	 */
	public boolean isCanChangeNickname() {
		return canChangeNickname;
	}

	/**
	 * 参与者是否可以更改昵称
	 * @param canChangeNickname
	 */
	public void setCanChangeNickname(boolean canChangeNickname) {
		this.canChangeNickname = canChangeNickname;
	}

	/**
	 * 启用注册参与者
	 * @return
	 */
	public boolean isRegistrationEnabled() {
		return registrationEnabled;
	}

	/**
	 * 启用注册参与者
	 * @param registrationEnabled
	 */
	public void setRegistrationEnabled(boolean registrationEnabled) {
		this.registrationEnabled = registrationEnabled;
	}

	public List<String> getInviteUserJidList() {
		// Live list; callers can add invitees through it as well as through the setter.
		return inviteUserJidList;
	}

	public void setInviteUserJidList(List<String> inviteUserJidList) {
		// Null or empty input keeps the current invitees; otherwise they are replaced by copies of
		// the given jids.
		if(inviteUserJidList != null && inviteUserJidList.size()>0){
			
			this.inviteUserJidList.clear();
			this.inviteUserJidList.addAll(inviteUserJidList);
		}
	}

	public String getInviteReason() {
		return inviteReason;
	}

	public void setInviteReason(String inviteReason) {
		// Kept as given, including null.
		this.inviteReason = inviteReason;
	}
	
}
