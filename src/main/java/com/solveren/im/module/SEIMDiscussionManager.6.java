package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.RoomInfoMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.RoomInfo2;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.packet.MUCInitialPresence;
import org.jivesoftware.smackx.muc.packet.MUCUser;

public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener {
	private int defaultValue = 0;
	private long newMesgCount = defaultValue;
    private SEIMService seIMService;

    private SEIMSdk.SEIMOperationCallback joinDiscussionCallback;

    private final ContentResolver mContentResolver;

    /**
     * Only the most recent callback is kept. A second call before the first result arrives
     * replaces the earlier callback.
     */
    private void joinDiscussionBlock(final String roomId, String inviter, String reason, String password, SEIMSdk.SEIMOperationCallback callBack){
        this.joinDiscussionCallback = callBack;
        if(seIMService.getXmppConnection() == null) {
            if(callBack != null)
                callBack.response(24, false);
            return;
        }

        Thread joinDiscussionThread = new Thread(new Runnable() {
			@Override
			public void run() {
	            Message msg = discussionManagerHandler.obtainMessage();
	            msg.what = 24;
                // Joins without requesting history since the last message. The boolean result
                // travels to the handler in msg.obj.
                msg.obj = saftyJoinDiscussion(roomId, false);
	            discussionManagerHandler.sendMessage(msg);
			}
		});
        joinDiscussionThread.start();
    }

	private boolean saftyJoinDiscussion(String roomId, boolean isFetchHistory) {
		// If the user already appears joined, this returns true without sending a new join
		// presence.
		if (isJoin(roomId)) {
			Log4j.debug("~~~~~~~ 已经进入房间=" + roomId);
			return true;
		}
		String userJid = SEIMSdk.getInstance().getProperty("loginUserName");
        // A since-time history is computed only when isFetchHistory is true. Otherwise enter
        // substitutes its own default history.
        if (enter(roomId, userJid, null, (isFetchHistory ? getHistorySineTime(roomId) : null))) {
			Log4j.debug("~~~~~~~ 已经进入房间=" + roomId);
			return true;
		} else {
			Log4j.debug("~~~~~~~ 已经进入房间=" + roomId + "失败!");
			return false;
		}
	}

	/**
	 * Any non-null member list counts as joined, even an empty one. Only a null result means not
	 * joined.
	 */
	public boolean isJoin(String roomId) {
		List<SEIMDiscussionMemberInfo> items = getMucMemberList(roomId);
		if (items != null) {
			return true;
		} else {
			return false;
		}
	}

    private boolean enter(String room, String nickname, String password, DiscussionHistory history) {
        Log4j.debug("~~~~ enter method ~~~~~");
        if (TextUtils.isEmpty(room) || TextUtils.isEmpty(nickname)) {
            Log4j.debug("~~~~ roomId or nickname must be not empty");
            return false;
        }
        else if (seIMService.getXmppConnection() == null) {
            return false;
        }
        else {
            try {
                Presence joinPresence = new Presence(Presence.Type.available);
                joinPresence.setTo(room + "/" + nickname);

                // A null history is replaced here. The history element is therefore normally
                // present, and the extension gets attached even without a password.
                if (history == null) {
                    history = getNoDiscussionHistory();
                }
                MUCInitialPresence mucInitialPresence = new MUCInitialPresence();

                boolean isSetExtesion = false;
                if (password != null) {
                    mucInitialPresence.setPassword(password);
                    isSetExtesion = true;
                }
                if (history != null) {
                    isSetExtesion = true;
                    MUCInitialPresence.History mucHistory = new MUCInitialPresence.History();
                    // A value of -1 means unset. Only fields the caller set are copied into the
                    // history element.
                    if (history.getMaxChars() > -1) {
                        mucHistory.setMaxChars(history.getMaxChars());
                    }
                    if (history.getMaxStanzas() > -1) {
                        mucHistory.setMaxStanzas(history.getMaxStanzas());
                    }
                    if (history.getSeconds() > -1) {
                        mucHistory.setSeconds(history.getSeconds());
                    }
                    if (history.getSince() != null) {
                        mucHistory.setSince(history.getSince());
                    }
                    mucInitialPresence.setHistory(mucHistory);
                }

                if (isSetExtesion) {
                    Log4j.debug("~~~~ mucInitialPresence.toXML=" + mucInitialPresence.toXML());
                    joinPresence.addExtension(mucInitialPresence);
                }

                // The collector is registered before the presence is sent, so the room's reply
                // cannot arrive unobserved. The filter matches only presences from our own full
                // occupant JID.
                PacketFilter responseFilter = new AndFilter(FromMatchesFilter
                        .createFull(room + "/" + nickname),
                        new PacketTypeFilter(Presence.class));
                PacketCollector response = null;
                response = seIMService.getXmppConnection().createPacketCollector(responseFilter);

                Log4j.debug("~~~~ joinPresence.toXML=" + joinPresence.toXML());

                seIMService.getXmppConnection().sendPacket(joinPresence);

                // Throws NoResponseException when no presence arrives within the reply timeout.
                // Throws XMPPErrorException when the reply is an error presence.
                Presence presence = (Presence) response.nextResultOrThrow(seIMService.getXmppConnection().getPacketReplyTimeout());
                MUCUser mucUser = getMUCUserExtension(presence);

                // Status codes are only logged. Any non-error reply, with or without a status, is
                // treated as a successful join.
                if (mucUser != null && mucUser.getStatus() != null) {
                    Log4j.debug("~~~~ statusCode=" + mucUser.getStatus().getCode());

                    if ("201".equals(mucUser.getStatus().getCode())) {
                        Log4j.debug("~~~~ enter 201 switch block");
                    }
                    else if ("407".equals(mucUser.getStatus().getCode())) {
                        Log4j.debug("~~~~ do registration");
                    }
                    else {
                        Log4j.debug("~~~~ enter other block");
                    }
                }

                // The room is looked up remotely only when it is missing from the memory cache. A
                // cached room skips the fetch entirely.
                SEIMRoomInfo roomInfo = RoomInfoMemoryCache.getInstance().get(room);
                if (roomInfo == null) {
                    Log4j.debug("~~~~ 进入房间成功，进行获取房间信息 roomId=" + room);
                    RoomInfo2 tmp = fetchRoomInfoByRoomId(seIMService.getXmppConnection(), room);
                    if (tmp != null) {
                        roomInfo = new SEIMRoomInfo();
                        roomInfo.roomId = room;
                        roomInfo.roomName = tmp.getRoomName();
                        roomInfo.subject = tmp.getSubject();
                        roomInfo.description = tmp.getDescription();
                        roomInfo.occupantsCount = tmp.getOccupantsCount();
                        roomInfo.isMembersOnly = tmp.isMembersOnly();
                        roomInfo.isNonanonymous = tmp.isNonanonymous();
                        roomInfo.isPasswordProtected = tmp.isPasswordProtected();
                        Log4j.debug("~~~~~~~ roomInfo.isPersistent=" + tmp.isPersistent());
                        roomInfo.roomType = String.valueOf(tmp.getRoomType());
                        //roomType 1为临时讨论组，0为持久性讨论组
                        if("1".equals(roomInfo.roomType)){
                            roomInfo.isPersistent = false;
                        }
                        else if("0".equals(roomInfo.roomType)){
                            roomInfo.isPersistent = true;
                        }
                        roomInfo.roomTime = tmp.getCreateDate();
                        roomInfo.roomAvatar = tmp.getRoomAvatar();
                        roomInfo.membersCount = tmp.getRoomMemberCount();

                        Log4j.debug("~~~~~~~ roomInfo.roomName=" + roomInfo.roomName);
                        Log4j.debug("~~~~~~~ roomInfo.subject=" + roomInfo.subject);
                        Log4j.debug("~~~~~~~ roomInfo.description=" + roomInfo.description);
                        Log4j.debug("~~~~~~~ roomInfo.occupantsCount=" + roomInfo.occupantsCount);
                        Log4j.debug("~~~~~~~ roomInfo.isMembersOnly=" + roomInfo.isMembersOnly);
                        Log4j.debug("~~~~~~~ roomInfo.isNonanonymous=" + roomInfo.isNonanonymous);
                        Log4j.debug("~~~~~~~ roomInfo.isPasswordProtected=" + roomInfo.isPasswordProtected);
                        Log4j.debug("~~~~~~~ roomInfo.isPersistent2=" + roomInfo.isPersistent);
                        Log4j.debug("~~~~~~~ roomInfo.roomType=" + roomInfo.roomType);
                        Log4j.debug("~~~~~~~ roomInfo.createDate=" + roomInfo.roomTime);
                        Log4j.debug("~~~~~~~ roomInfo.avatar=" + roomInfo.roomAvatar);
                        Log4j.debug("~~~~~~~ roomInfo.membersCount=" + roomInfo.membersCount);
                    }
                }
                Log4j.debug("~~~~ 已成功加入房间roomId=" + room);
                return true;
            } catch (SmackException.NotConnectedException e) {
                Log4j.printStackTrace(e);
                Log4j.debug("~~~~ enter NotConnectedException errorInfo=" + e.getLocalizedMessage());
                return false;
            } catch (SmackException.NoResponseException e) {
                Log4j.printStackTrace(e);
                Log4j.debug("~~~~ enter NoResponseException errorInfo=" + e.getLocalizedMessage());
                return false;
            } catch (XMPPException.XMPPErrorException e) {
                Log4j.printStackTrace(e);
                String errorMsg = e.getLocalizedMessage();
                Log4j.debug("~~~~ enter XMPPErrorException errorInfo=" + e.getLocalizedMessage());
                if (TextUtils.isEmpty(errorMsg)) {
                    return false;
                }
                else {
                    // Matches on the text of the localized error message. Only these two
                    // conditions trigger the retry; every other error returns false.
                    if (errorMsg.contains("registration-required") || errorMsg.contains("not-acceptable")) {
                        try {
                            return joinDiscussionBlock(seIMService.getXmppConnection(), room, "", "", password, history);
                        } catch (XMPPException.XMPPErrorException e1) {
                            e1.printStackTrace();
                            return false;
                        } catch (SmackException e1) {
                            e1.printStackTrace();
                            return false;
                        }
                    }
                    else {
                        return false;
                    }
                }
            }
        }
    }

    private MUCUser getMUCUserExtension(Packet packet) {
        if (packet != null) {
            // This is the XEP-0045 muc#user extension. The result is null when the packet is null
            // or carries no such extension.
            return (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
        }
        return null;
    }

	public boolean safetySendMucMessage(final SEIMMessage message) {
		if(message == null)
			return false;
        long newMesgIndex = -1;
        // A non-positive category falls back to 32. A non-positive type falls back to 1 on the
        // next line.
        int msgCategory = message.cmCategory > 0 ? message.cmCategory : 32;
        if(message.doSave){
        	if(message.doResend){
                // On resend, messageId must hold the decimal row id. A non-numeric value throws
                // here, on the caller's thread, before any send is attempted.
                newMesgIndex = Long.parseLong(message.messageId);
        		ContentValues  offlineContentValues = new ContentValues();
        		// cm_sent_status is 1 while sending, 0 after a successful send and 2 on failure. A
        		// resend first moves the existing row back to 1 and refreshes its sendtime.
        		offlineContentValues.put("cm_sent_status", 1);
                String str2 = DateUtil.date2Str(Calendar.getInstance());
                offlineContentValues.put("sendtime", str2);
        		mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, offlineContentValues, "_id=" + newMesgIndex, null);
                // The count parsed from the insert id is reset to 0 after every status update.
                newMesgCount = defaultValue;
                Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
        	}
        	else{
        		ContentValues value = new ContentValues();
                value.put("cm_category", msgCategory); //消息大类
                value.put("cm_type", message.cmType > 0 ? message.cmType : 1);
                // Type 13 carries a location. Empty address parts are left out, but longitude and
                // latitude are always written.
                if (message.cmType == 13){
                	if (!TextUtils.isEmpty(message.city)){
                		value.put("param_1", message.city);
                	}
                	if (!TextUtils.isEmpty(message.street)){
                		value.put("param_2", message.street);
                	}
                	if (!TextUtils.isEmpty(message.building)){
                		value.put("param_3", message.building);
                	}
                	value.put("param_4", message.longitude);
                	value.put("param_5", message.latitude);
                }
                value.put("cm_direction", 1);
                // Addresses, body, extra, nickname and room name are stored encrypted through
                // AESUtil.
                value.put("cm_jid", AESUtil.encryptPassword(message.to));
                String userJid = SEIMSdk.getInstance().getProperty("loginUserName");
                value.put("cm_user_jid", AESUtil.encryptPassword(userJid));
                value.put("cm_body", AESUtil.encryptPassword(message.cmBody));
                if(!TextUtils.isEmpty(message.extra))
                	value.put("extra", AESUtil.encryptPassword(message.extra));
                if(!TextUtils.isEmpty(message.friendNickName))
                    value.put("friendNickName", AESUtil.encryptPassword(message.friendNickName));
                if(!TextUtils.isEmpty(message.roomName))
                    value.put("roomName", AESUtil.encryptPassword(message.roomName));

                // Stored as the text "true" or "false", not as a numeric flag.
                value.put("isPersistent", Boolean.toString(message.isPersistent));

                value.put("cm_owner", loginUserName());
                value.put("cm_status", 0);
                String str = DateUtil.date2Str(Calendar.getInstance());
                value.put("sendtime", str);
                value.put("cm_sent_status", 1);
                value.put("cm_delivery_status", 0);
                Log4j.debug("~~~~ message sending roomName="+message.roomName);

                try {
                    Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, value);
                    long uriId = ContentUris.parseId(uri);
                    // the returned id packs the message count (first 5 digits) and the row id (the rest)
                    String index = String.valueOf(uriId);
                    // Worked example: an id of 10003100000042 splits into "10003" minus 10000,
                    // giving a count of 3, and "100000042" minus 100000000, giving a row id of 42.
                    // An id shorter than 5 digits, or a null uri, throws. The catch below swallows
                    // it, so newMesgIndex stays -1.
                    newMesgCount = Long.parseLong(index.substring(0, 5)) - 10000;
                    Log4j.debug("~~~~~~  send message newMesgCount=" + newMesgCount);
                    newMesgIndex = Long.parseLong(index.substring(5)) - 100000000;
                    Log4j.debug("~~~~~~  send message lastMsgIndex=" + newMesgIndex);
                }
                catch (Exception e){
                    Log4j.printStackTrace(e);
                }
            }
        }
        // Copied into a final local so the worker thread updates the row that this call inserted
        // or resent.
        final long messageId = newMesgIndex;
		Thread sendMucMessageThread = new Thread(new Runnable() {
			@Override
			public void run() {
	            try {
	                try {
	                    // The membership check runs 300 ms after the thread starts. An interrupt
	                    // is only logged, and the send still proceeds.
	                    Thread.sleep(300);
	                } catch (InterruptedException e) {
	                    Log4j.printStackTrace(e);
	                }
	                Log4j.debug("~~ roomId=" + message.to);
	
					if (isJoin(message.to)) {
						sendMucMessage(message);
						if (message.doSave) {
							ContentValues offlineContentValues = new ContentValues();
							offlineContentValues.put("cm_sent_status", 0);
							Log4j.debug("~~~~userJid=" + message.to + "  message send success ~~~~");
							mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
													 offlineContentValues,
													 "_id=" + messageId,
													 null);
	
							newMesgCount = defaultValue;
							Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
						}
					} else {
						Log4j.debug("~~ 您已经退出该房间了 ");
	
						// For a temporary room with no local info under cmJid, the group is
						// recreated before the re-entry attempt.
						if (!message.isPersistent) {
								List<SEIMRoomInfo> roomInfo = queryDiscussionInfoByRoomId(message.cmJid);
								if (roomInfo == null || roomInfo.size() <= 0) {
									reCreateGroup(message.to, message.roomName);
								}
						}
	
						String userJid = SEIMSdk.getInstance().getProperty("loginUserName");
                        // Re-enters with the default history. If this fails, the row is marked 2
                        // (failed) rather than retried.
                        if (enter(message.to, userJid, null, null)) {
							Log4j.debug("~~~~~~~ already joined " + "and reSend MucMessage...");
							sendMucMessage(message);
							if (message.doSave) {
								ContentValues offlineContentValues = new ContentValues();
								offlineContentValues.put("cm_sent_status", 0);
								Log4j.debug("~~~~userJid=" + message.to + "  message send success ~~~~");
								mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
														 offlineContentValues,
														 "_id=" + messageId,
														 null);
								newMesgCount = defaultValue;
								Log4j.debug("~~~~~~  after update newMesgCount=" + newMesgCount);
							}
	
							isJoin(message.to);
						} else {
							if (message.doSave) {
								Log4j.debug("~~~~userJid=" + message.to + " message send fail xmppConnection is unvalid~~~~");
								ContentValues offlineContentValues = new ContentValues();
								offlineContentValues
										.put("cm_sent_status", 2);
								mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
														 offlineContentValues,
														 "_id=" + messageId,
														 null);
								newMesgCount = defaultValue;
								Log4j.debug("~~~~~~  message send fail xmppConnection is unvalid doSave after update newMesgCount=" + newMesgCount);
							}
	
						}
					}
	            } catch (SmackException.NotConnectedException e) {
	                Log4j.printStackTrace(e);
	                Log4j.debug("~~ sendMucMessage NotConnectedException errorMsg="+ e.getLocalizedMessage());
	                // A lost connection during the send marks the saved row as failed (2).
	                if(message.doSave) {
	                    ContentValues offlineContentValues = new ContentValues();
	                    offlineContentValues.put("cm_sent_status", 2);
	                    mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, offlineContentValues, "_id=" + messageId, null);
	                    newMesgCount = defaultValue;
	                    Log4j.debug("~~~~~~  sendMucMessage NotConnectedException doSave after update newMesgCount=" + newMesgCount);
	                }
	            }
			}
		});
        sendMucMessageThread.start();
		// Returns true once the worker thread starts. The real outcome is only written to
		// cm_sent_status, and only when doSave is set.
		return true;
	}

}
