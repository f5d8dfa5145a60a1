package com.solveren.im.module;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.RoomInfo2;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMUCUser;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.Form;

public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {

	private SEIMService seIMService;

	private SEIMSdk.SEIMOperationCallback inviteUserJoinCallback;

	private SEIMSdk.SEIMOperationCallback syncDiscussionByRoomIdCallback;

	private final ContentResolver mContentResolver;

	/** 按照用户所属的affiliation归属类型来获取对应的用户 */
	private List<SEIMDiscussionMemberInfo> getAffiliatesByAdmin(String roomId,
			String affiliation) {
		try {

			if (seIMService.getXmppConnection() == null) {
				return null;
			}

			MUCAdmin iq = new MUCAdmin();
			iq.setTo(roomId);
			iq.setType(IQ.Type.GET);
			MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
			iq.addItem(item);

			MUCAdmin answer = (MUCAdmin) seIMService.getXmppConnection()
					.createPacketCollectorAndSend(iq).nextResultOrThrow();

			List<MUCAdmin.Item> memberItems = answer.getItems();

			Log4j.debug("");

			List<SEIMDiscussionMemberInfo> memberInfos = new ArrayList<SEIMDiscussionMemberInfo>();
			if (memberItems.size() > 0) {
				for (MUCAdmin.Item memberItem : memberItems) {
					SEIMDiscussionMemberInfo info = new SEIMDiscussionMemberInfo();
					info.affiliation = memberItem.getAffiliation();
					info.roomId = roomId;
					info.userJid = memberItem.getJid();
					memberInfos.add(info);
				}
			}

			Log4j.debug("");

			return memberInfos;

		} catch (SmackException.NoResponseException e) {
			Log4j.printStackTrace(e);
			return null;
		} catch (XMPPException.XMPPErrorException e) {
			Log4j.printStackTrace(e);
			return null;
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);
			return null;
		} catch (NullPointerException e) {
			Log4j.printStackTrace(e);
			return null;
		}
	}

	/** 获取房间中角色为moderator的成员 */
	private List<MUCAdmin.Item> getModerators(String roomId) {

		return getOccupantsByRole(roomId, "moderator");
	}

	/** 获取房间中角色为participant的成员 */
	private List<MUCAdmin.Item> getParticipants(String roomId) {
		return getOccupantsByRole(roomId, "participant");
	}

	/** 按照成员的role角色来获取对应的成员 */
	private List<MUCAdmin.Item> getOccupantsByRole(String roomId, String role) {
		try {

			MUCAdmin iq = new MUCAdmin();
			iq.setTo(roomId);
			iq.setType(IQ.Type.GET);
			MUCAdmin.Item item = new MUCAdmin.Item(null, role);
			iq.addItem(item);

			MUCAdmin answer = (MUCAdmin) seIMService.getXmppConnection()
					.createPacketCollectorAndSend(iq).nextResultOrThrow();

			List<MUCAdmin.Item> memberItems = answer.getItems();

			Log4j.debug("");

			if (memberItems.size() > 0) {

				Log4j.debug("~~~~ sync Occupants By " + role + " result size="
						+ memberItems.size() + "~~~~~~~~");

				for (MUCAdmin.Item memberItem : memberItems) {

					Log4j.debug("~~~~ getOccupantsByRole Affiliation="
							+ memberItem.getAffiliation() + ", jid="
							+ memberItem.getJid() + ",  getActor="
							+ memberItem.getActor());

				}
			} else {

				Log4j.debug("~~~~ sync Occupants By " + role + " result size=0"
						+ "~~~~~~~~");

			}

			Log4j.debug("");

			return memberItems;

		} catch (SmackException.NoResponseException e) {
			Log4j.printStackTrace(e);
		} catch (XMPPException.XMPPErrorException e) {
			Log4j.printStackTrace(e);
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);
		}

		return null;
	}

	/** 邀请指定成员加入多人聊天室 */
	public void inviteUserJoinDiscussion(final String roomId,
			final List<String> userJids, final String reason,
			final SEIMSdk.SEIMOperationCallback callback) {

		inviteUserJoinCallback = callback;

		final Thread inviteUserJoinThread = new Thread(new Runnable() {
			public void run() {

				Message msg = discussionManagerHandler.obtainMessage();
				msg.what = 38;

				if (seIMService.getXmppConnection().isAuthenticated()) {

					Map<String, Boolean> result = new HashMap<String, Boolean>();

					for (String userJid : userJids) {

						SEIMMUCUser.SEIMInvite invite = new SEIMMUCUser.SEIMInvite(
								roomId, userJid, reason);
						boolean v = inviteUserJoinDiscussion(invite);
						result.put(userJid, v);
					}

					msg.obj = result;

				} else {
					msg.obj = null;
				}

				discussionManagerHandler.sendMessage(msg);
			}
		});
		inviteUserJoinThread.start();
	}

	/** 邀请指定成员加入多人聊天室 */
	private boolean inviteUserJoinDiscussion(SEIMMUCUser.SEIMInvite seIMInvite) {
		try {
			org.jivesoftware.smack.packet.Message inviteMessage = new org.jivesoftware.smack.packet.Message();
			inviteMessage.setTo(seIMInvite.from);

			MUCUser mucUser = new MUCUser();
			MUCUser.Invite invite = new MUCUser.Invite();
			String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
			invite.setFrom(loginUserName);
			invite.setTo(seIMInvite.to);
			invite.setReason(seIMInvite.reason);
			mucUser.setInvite(invite);
			inviteMessage.addExtension(mucUser);

			Log4j.debug("~~~~~~~ inviteUserJoinDiscussion to=" + seIMInvite.to);

			seIMService.getXmppConnection().sendPacket(inviteMessage);

			return true;
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);

			Log4j.debug("~~~~~~~ inviteUserJoinDiscussion fail error.info="
					+ e.getLocalizedMessage());

			return false;
		}
	}

	/** 拒绝加入房间 */
	public boolean decline(final String room, final String inviter,
			final String reason) {

		if (seIMService.getXmppConnection() != null
				&& seIMService.getXmppConnection().isAuthenticated()) {

			Thread declineJoinThread = new Thread(new Runnable() {

				public void run() {
					try {
						org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(
								room);
						MUCUser mucUser = new MUCUser();
						MUCUser.Decline decline = new MUCUser.Decline();
						decline.setTo(inviter);
						decline.setReason(reason);
						mucUser.setDecline(decline);
						message.addExtension(mucUser);
						seIMService.getXmppConnection().sendPacket(message);
					} catch (SmackException.NotConnectedException e) {
						Log4j.printStackTrace(e);
					}
				}
			});
			declineJoinThread.start();

			return true;
		}
		return false;
	}

	/** 加入多人聊天室 */
	public void joinDiscussion(String discussionRoomId,
			SEIMSdk.SEIMOperationCallback callBack) {
		joinDiscussionBlock(discussionRoomId, "", "", "", callBack);
	}

	/** 加入多人聊天室 */
	private void joinDiscussion(XMPPConnection conn, final String roomId,
			final String inviter, final String reason, final String password) {

		final Thread joinDiscussionThread = new Thread(new Runnable() {
			public void run() {

				Message msg = discussionManagerHandler.obtainMessage();
				msg.what = 1;

				try {

					boolean result = joinDiscussionBlock(conn, roomId,
							inviter, reason, password, null);

					// 进入房间成功后，以当前登录者作为被邀请者返回
					if (result) {
                        String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
						SEIMMUCUser.SEIMInvite invite = new SEIMMUCUser.SEIMInvite(
                                roomId, loginUserName, reason);
						msg.obj = invite;
					}

				} catch (SmackException.NoResponseException e) {
					Log4j.printStackTrace(e);

					Log4j.debug("~~~~~~~ joinDiscussion fail NoResponseException error.info="
							+ e.getLocalizedMessage());

				} catch (XMPPException.XMPPErrorException e) {
					Log4j.printStackTrace(e);

					String errorMesg = e.getLocalizedMessage();

					if (!TextUtils.isEmpty(errorMesg)) {

						if (errorMesg.contains("item-not-found")) {
							errorMesg = "房间roomId=" + roomId + " 已经不存在";
						}

						Log4j.debug("~~~~~~~ joinDiscussion fail XMPPErrorException error.info="
								+ errorMesg);

					}

				} catch (SmackException.NotConnectedException e) {
					Log4j.printStackTrace(e);

					Log4j.debug("~~~~~~~ joinDiscussion fail NotConnectedException error.info="
							+ e.getLocalizedMessage());

				} catch (SmackException e) {
					Log4j.printStackTrace(e);

					Log4j.debug("~~~~~~~ joinDiscussion fail SmackException error.info="
							+ e.getLocalizedMessage());

				}

				discussionManagerHandler.sendMessage(msg);
			}
		});
		joinDiscussionThread.start();
	}

	private DiscussionHistory getNoDiscussionHistory() {
		DiscussionHistory history = new DiscussionHistory();
		history.setMaxChars(0);
		return history;
	}

	private DiscussionHistory getDefaultDiscussionHistory() {
		return getMaxCharsOfHistory(10);
	}

	private DiscussionHistory getMaxCharsOfHistory(int maxChars) {
		DiscussionHistory history = new DiscussionHistory();
		history.setMaxChars(maxChars);
		return history;
	}

	/**
	 * 从本地查询到的消息发送时间之后一秒开始获取历史记录，查询不到时从当前时间开始
	 */
	private DiscussionHistory getHistorySineTime(String roomId) {
		DiscussionHistory history = new DiscussionHistory();
		Date sineDate = new Date();
		try {

			String selection = "cm_owner"
					+ "="
					+ DatabaseUtils.sqlEscapeString(loginUserName())
					+ " AND "
					+ "cm_jid"
					+ "="
					+ DatabaseUtils.sqlEscapeString(encry(roomId));

			Cursor cursor = mContentResolver.query(
					ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_OFFSET, null,
					selection, new String[] { "0", "1" },
					"sendtime");

			List<SEIMMessage> messages = SEIMMessageManager.parseCursor(cursor);
			if (messages.size() > 0 && !TextUtils.isEmpty(messages.get(0).sendtime)) {

				Log4j.debug("~~~~~~ 准备进入房间roomId=" + roomId
						+ " 并且获取自从" + messages.get(0).sendtime + "以来的历史消息 (...]");

				sineDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.parse(messages.get(0).sendtime);

				Calendar c = Calendar.getInstance();
				c.setTime(sineDate);
				c.add(Calendar.SECOND , 1);
				sineDate = c.getTime();
			}
		} catch (Exception e) {

		}
		history.setSince(sineDate);
		return history;
	}

	private boolean joinDiscussionBlock(XMPPConnection conn,
			final String roomId, final String inviter, final String reason,
			final String password, DiscussionHistory history)
			throws XMPPException.XMPPErrorException, SmackException {

		Log4j.debug("~~~~~~ joinDiscussionBlock roomId=" + roomId
				+ ",  inviter=" + inviter + ",  reason=" + reason
				+ ",  password=" + (TextUtils.isEmpty(password) ? "" : "******"));

		MultiUserChat muc = new MultiUserChat(conn, roomId);

		Log4j.debug("~~~~~~ muc.isJoined=" + muc.isJoined());

		RoomInfo2 info = fetchRoomInfoByRoomId(conn, roomId);

		if (info != null) {

            String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");

			if (info.isMembersOnly()) {

				/** 进入群聊之前，先做群成员注册操作 */
				Log4j.debug("~~~~~~ 非public类型，需要先注册成为成员之后方可加入");

				Form registrationForm = muc.getRegistrationForm();

				Form answerForm = registrationForm.createAnswerForm();

				answerForm.setAnswer("muc#register_roomnick", loginUserName);

				muc.sendRegistrationForm(answerForm);

				Log4j.debug("~~~~~~ 注册成功");
			}

			if (!info.isPasswordProtected()) {

				muc.join(loginUserName, password, history == null ? getNoDiscussionHistory()
						: history, conn.getPacketReplyTimeout());

				Log4j.debug("~~~~~~~ joinDiscussion roomId=" + roomId
						+ " successful ~~~~~");

				Log4j.debug("~~~~~~~ 当前登录者被邀请加入房间=" + roomId
						+ "，需要保存当前房间信息~~~~~");

				SEIMRoomInfo roomInfo = new SEIMRoomInfo();
				roomInfo.roomId = roomId;
				roomInfo.roomName = SEIMSdkHelper
						.getUserNameByJid(info.getRoom());
				roomInfo.subject = info.getSubject();
				roomInfo.description = info.getDescription();
				roomInfo.occupantsCount = info.getOccupantsCount();
				roomInfo.isMembersOnly = info.isMembersOnly();
				roomInfo.isNonanonymous = info.isNonanonymous();
				roomInfo.isPasswordProtected = info.isPasswordProtected();
				roomInfo.roomType = info.getRoomType();

				if ("1".equals(roomInfo.roomType)) {
					roomInfo.isPersistent = false;
				} else if ("0".equals(roomInfo.roomType)) {
					roomInfo.isPersistent = true;
				}

				roomInfo.roomTime = info.getCreateDate();
				roomInfo.roomAvatar = info.getRoomAvatar();
				roomInfo.membersCount = info.getRoomMemberCount();

				if (!TextUtils.isEmpty(info.getRoomName())) {
					roomInfo.roomName = info.getRoomName();
				}

				Log4j.debug("~~~~~~~ roomInfo.roomId=" + roomInfo.roomId);
				Log4j.debug("~~~~~~~ roomInfo.roomName=" + info.getRoomName());
				Log4j.debug("~~~~~~~ roomInfo.subject=" + roomInfo.subject);
				Log4j.debug("~~~~~~~ roomInfo.description="
						+ roomInfo.description);
				Log4j.debug("~~~~~~~ roomInfo.occupantsCount="
						+ roomInfo.occupantsCount);
				Log4j.debug("~~~~~~~ roomInfo.isMembersOnly="
						+ roomInfo.isMembersOnly);
				Log4j.debug("~~~~~~~ roomInfo.isNonanonymous="
						+ roomInfo.isNonanonymous);
				Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected="
						+ roomInfo.isPasswordProtected);
				Log4j.debug("~~~~~~~ roomInfo.roomType=" + roomInfo.roomType);
				Log4j.debug("~~~~~~~ roomInfo.isPersistent="
						+ roomInfo.isPersistent);
				Log4j.debug("~~~~~~~ roomInfo.createDate=" + roomInfo.roomTime);
				Log4j.debug("~~~~~~~ roomInfo.avatar=" + roomInfo.roomAvatar);
				Log4j.debug("~~~~~~~ roomInfo.membersCount="
						+ roomInfo.membersCount);

				RoomInfoMemoryCache.getInstance().remove(roomInfo.roomId);

				RoomInfoMemoryCache.getInstance()
						.put(roomInfo.roomId, roomInfo);

				saveRoomInfo(roomInfo);
				return true;
			} else {
				/** 进入房间需要提供密码 */
				Log4j.debug("~~~~~~ 进入房间需提供密码");
				if (!TextUtils.isEmpty(password)) {

					muc.join(loginUserName, password,
                            history == null ? getNoDiscussionHistory()
							: history, conn.getPacketReplyTimeout());

					Log4j.debug("~~~~~~~ joinDiscussion roomId=" + roomId
							+ " successful ~~~~~");

					return true;
				}
			}
		} else {
			Log4j.debug("~~~~~~~ joinDiscussion fail get roomInfo fail ~~~~~");
		}
		return false;
	}

	/** 根据房间Id获取群详情 */
	public void syncDiscussionInfoByRoomId(final String roomId,
			final SEIMSdk.SEIMOperationCallback callback) {

		Log4j.debug("~~~~~~~ 根据房间Id获取房间详情信息 roomId=" + roomId);

		syncDiscussionByRoomIdCallback = callback;

		final Thread syncDiscussionInfoByRoomIdThread = new Thread(
				new Runnable() {
					public void run() {

						Message msg = discussionManagerHandler.obtainMessage();
						msg.what = 55;

						SEIMRoomInfo roomInfo = null;

						try {
							roomInfo = new SEIMRoomInfo();

							roomInfo.roomId = roomId;

							RoomInfo2 info = fetchRoomInfoByRoomId(
									seIMService.getXmppConnection(), roomId);

							if (info != null) {
								roomInfo.isMembersOnly = info.isMembersOnly();
								roomInfo.isNonanonymous = info
										.isNonanonymous();
								roomInfo.isPasswordProtected = info
										.isPasswordProtected();
								roomInfo.roomName = info.getRoomName();
								roomInfo.description = info.getDescription();
								roomInfo.subject = info.getSubject();
								roomInfo.occupantsCount = info
										.getOccupantsCount();

								roomInfo.roomType = info.getRoomType();

								if ("1".equals(roomInfo.roomType)) {
									roomInfo.isPersistent = false;
								} else if ("0".equals(roomInfo.roomType)) {
									roomInfo.isPersistent = true;
								}

								roomInfo.roomTime = info.getCreateDate();
								roomInfo.roomAvatar = info.getRoomAvatar();
								roomInfo.membersCount = info
										.getRoomMemberCount();

								Log4j.debug("~~~~~~~ roomInfo.roomId="
										+ roomInfo.roomId);
								Log4j.debug("~~~~~~~ roomInfo.roomName="
										+ info.getRoomName());
								Log4j.debug("~~~~~~~ roomInfo.subject="
										+ roomInfo.subject);
								Log4j.debug("~~~~~~~ roomInfo.description="
										+ roomInfo.description);
								Log4j.debug("~~~~~~~ roomInfo.occupantsCount="
										+ roomInfo.occupantsCount);
								Log4j.debug("~~~~~~~ roomInfo.isMembersOnly="
										+ roomInfo.isMembersOnly);
								Log4j.debug("~~~~~~~ roomInfo.isNonanonymous="
										+ roomInfo.isNonanonymous);
								Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected="
										+ roomInfo.isPasswordProtected);
								Log4j.debug("~~~~~~~ roomInfo.roomType="
										+ roomInfo.roomType);
								Log4j.debug("~~~~~~~ roomInfo.isPersistent="
										+ roomInfo.isPersistent);
								Log4j.debug("~~~~~~~ roomInfo.createDate="
										+ roomInfo.roomTime);
								Log4j.debug("~~~~~~~ roomInfo.avatar="
										+ roomInfo.roomAvatar);
								Log4j.debug("~~~~~~~ roomInfo.membersCount="
										+ roomInfo.membersCount);

								RoomInfoMemoryCache.getInstance().remove(
										roomInfo.roomId);

								RoomInfoMemoryCache.getInstance().put(
										roomInfo.roomId, roomInfo);
							}

							/** 同步房间成员信息 */
							syncDiscussionMembers(roomInfo.roomId, true);

							Log4j.debug("~~~~~~~ membersCount="
									+ roomInfo.membersCount);

							msg.obj = roomInfo;

						} catch (NumberFormatException e) {
							Log4j.printStackTrace(e);
						}
						discussionManagerHandler.sendMessage(msg);
					}
				});
		syncDiscussionInfoByRoomIdThread.start();
	}

}
