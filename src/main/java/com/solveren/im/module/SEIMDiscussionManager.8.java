package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Message;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.SEIMSdkHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组消息列表管理类
 * 
 */
public class SEIMDiscussionManager implements SEIMChatManager.SEIMMucUserListener{
	
	
	private final ContentResolver mContentResolver;
	
	private int defaultValue = 0;
	
	/**
	 * Starts at defaultValue and is reset to it after successful message updates.
	 */
	private long newMesgCount = defaultValue;
	
	private SEIMSdk.SEIMOperationCallback chatMsgListCallback;
	
	private SEIMSdk.SEIMOperationCallback queryDiscussionListCallback;
	
	private SEIMSdk.SEIMOperationCallback queryDiscussionByRoomIdCallback;
	
	/**
	 * Writes all rooms in one bulkInsert on a new thread and returns before it finishes. A null or
	 * empty list does nothing, and failures are only logged.
	 */
	public void bulkInsert(final List<SEIMRoomInfo> roomInfos){
		
		if (roomInfos == null || roomInfos.size() <= 0) {
			return;
		}
		
		Thread bulkInsertThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					SEIMRoomInfo rims;
					ContentValues cvs;

					ContentValues[] values = new ContentValues[roomInfos.size()];
					for (int i = 0; i < values.length; i++) {
						rims = roomInfos.get(i);
						cvs = new ContentValues();
						cvs.put("roomId", rims.roomId);
						// roomName, description and subject are stored encrypted.
						// parseDiscussionCursor decrypts exactly these three, so the two lists
						// must change together.
						cvs.put("roomName", AESUtil.encryptPassword(rims.roomName));
						cvs.put("description", AESUtil.encryptPassword(rims.description));
						cvs.put("roomType", rims.roomType);
						cvs.put("roomTime", rims.roomTime);
						cvs.put("subject", AESUtil.encryptPassword(rims.subject));
						// roomOwner holds the logged-in account, not the room's owner. Every query
						// and delete in this class filters on it, so each account sees only its
						// own rows.
						cvs.put("roomOwner", loginUserName());
						cvs.put("isNonanonymous", rims.isNonanonymous);
						cvs.put("isMembersOnly", rims.isMembersOnly);
						cvs.put("isPasswordProtected", rims.isPasswordProtected);
						cvs.put("isPersistent", rims.isPersistent);
						cvs.put("occupantsCount", rims.occupantsCount);
						cvs.put("membersCount", rims.membersCount);
						cvs.put("roomAvatar", rims.roomAvatar);
						values[i] = cvs;
					}

					mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, values);

				} catch (Exception e) {
					Log4j.printStackTrace(e);
					Log4j.debug( "~~~~~~~ discussion bulkInsert error.info="+e.getLocalizedMessage());
				}
			}
		});
		bulkInsertThread.start();
	}

	public boolean saveRoomInfo(SEIMRoomInfo roomInfo) {
		
		boolean result = false;
		
		try {
			ContentValues cvs = new ContentValues();
			cvs.put("roomName", AESUtil.encryptPassword(roomInfo.roomName));
			cvs.put("description", AESUtil.encryptPassword(roomInfo.description));
			cvs.put("roomType", roomInfo.roomType);
			cvs.put("roomTime", roomInfo.roomTime);
			cvs.put("subject", AESUtil.encryptPassword(roomInfo.subject));
			cvs.put("roomOwner", loginUserName());
			cvs.put("isNonanonymous", roomInfo.isNonanonymous);
			cvs.put("isMembersOnly", roomInfo.isMembersOnly);
			cvs.put("isPasswordProtected", roomInfo.isPasswordProtected);
			cvs.put("isPersistent", roomInfo.isPersistent);
			cvs.put("occupantsCount", roomInfo.occupantsCount);
			cvs.put("membersCount", roomInfo.membersCount);
			cvs.put("roomAvatar", roomInfo.roomAvatar);
			
			// Update when a row for this account and roomId exists, else insert. roomId is put
			// only on insert because the update already matches on it. hasDiscussion returns 0 on
			// any error, so a failed lookup falls through to an insert.
			if(hasDiscussion(roomInfo.roomId) > 0) {
				Log4j.debug("~~~~~~~  update roomInfo ~~~~~~~~~");
				mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, cvs, "roomId" + "=?", new String[] {roomInfo.roomId});
			} else {
				cvs.put("roomId", roomInfo.roomId);
				Log4j.debug("~~~~~~~  insert roomInfo ~~~~~~~~~");
				mContentResolver.insert(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, cvs);
			}
			result = true;
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}
		
		return result;
	}

	/**
	 * Changes roomName only on this account's row for the room. Returns true when at least one row
	 * was updated.
	 */
	private boolean updateRoomInfo(SEIMRoomInfo roomInfo) {
		String roomJid = roomInfo.roomId;
		ContentValues contentValues = new ContentValues();
		contentValues.put("roomName", roomInfo.roomName);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, contentValues,
				"roomOwner" + "=? AND " + "roomId" + "=?", new String[] {loginUserName(), roomJid});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads on a new thread and posts what=20. The message is sent even on failure, with obj left
	 * null. Each call replaces the stored callback.
	 */
	public void queryDiscussionList(final SEIMSdk.SEIMOperationCallback callback) {
		queryDiscussionListCallback = callback;
		Thread queryDiscussionThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = discussionManagerHandler.obtainMessage();
			    msg.what = 20;
			    
				try {
					msg.obj = queryDiscussionInfoFromDB();
				} catch (Exception e) {
					Log4j.printStackTrace(e);
				}
				discussionManagerHandler.sendMessage(msg);
			}
		});
		queryDiscussionThread.start();
		
	}
	
	/**
	 * Posts what=21 with only the first matching row. obj is null when no row matches or the query
	 * fails.
	 */
	public void queryDiscussionInfoByRoomId(final String roomId, final SEIMSdk.SEIMOperationCallback callback) {
		queryDiscussionByRoomIdCallback = callback;
		Thread queryDiscussionThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = discussionManagerHandler.obtainMessage();
			    msg.what = 21;
			    
				try {
					List<SEIMRoomInfo> roomInfo = queryDiscussionInfoByRoomId(roomId);
					Log4j.debug("~~~queryDiscussionInfoByRoomId roomInfo.size="+roomInfo.size());
					if (roomInfo.size() > 0) {
						msg.obj = roomInfo.get(0);
					}
				} catch (Exception e) {
					Log4j.debug("~~~queryDiscussionInfoByRoomId fail errorInfo="+e.getLocalizedMessage());
				}
				discussionManagerHandler.sendMessage(msg);
			}
		});
		queryDiscussionThread.start();
		
	}

	/**
	 * Deletes by local _id, not by roomId, and only among this account's rooms.
	 */
	public boolean deleteDiscussionById(int discussionId) {
		String selection = "roomOwner" + "='" + loginUserName() + "' AND " + "_id" + "="+ discussionId+"";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, selection, null);
		if (result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Deletes by server roomId within this account. Returns true if any row was removed.
	 */
	public boolean deleteDiscussionByRoomId(String roomId) {
		String selection = "roomOwner" + "=? AND " + "roomId" + "=?";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, selection, new String[] {loginUserName(), roomId});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs synchronously on the calling thread and returns every room of this account, possibly
	 * empty.
	 */
	public List<SEIMRoomInfo> queryDiscussionInfoFromDB(){
		
		String selection = "roomOwner" + "='" + loginUserName() + "' " ;
		
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null,
				 selection, null, null);
		List<SEIMRoomInfo> rl = parseDiscussionCursor(cursor);
		return rl;
	}
	
	public List<SEIMRoomInfo> queryDiscussionInfoByRoomId(String roomId){
		
		String selection = "roomOwner" + "=? AND " + "roomId" + "=?" ;
		
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null,
				 selection, new String[] {loginUserName(), roomId}, null);
		List<SEIMRoomInfo> rl = parseDiscussionCursor(cursor);
		return rl;
	}
	
	/**
	 * 判断讨论组是否已经存在表中
	 */
	private int hasDiscussion(String roomId) {
		try {
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null, 
				"roomOwner"+ " = ? AND "+"roomId"+ " = ? ", new String[] {loginUserName(), roomId}, null);
		return SEIMMessageManager.getCursorCount(cursor);
		} catch (Exception e) {
		}
		return 0;
	}
	
	/**
	 * Removes only this account's rooms. The deleted count is logged and errors are swallowed.
	 */
	public void clearDiscussionData() {
		try {
			int res = mContentResolver.delete(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, "roomOwner" + "='" + loginUserName() + "'", null);
			Log4j.debug( "~~~~~~~ clearDiscussionData size "+ res);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			Log4j.debug( "~~~~~~~ clearDiscussionData error.info="+e.getLocalizedMessage());
		}
	}
	
	/**
	 * 查询指定消息
	 */
	private boolean queryMessageByMessageId(String messageId) {
		try {
			Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null, 
					"cm_owner"+ " = ? AND "+"_id"+ " = ? ", new String[] {loginUserName(), messageId}, null);
		    int count = SEIMMessageManager.getCursorCount(cursor);	
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	/**
	 * Matches by room jid and packet id within this account. Any error yields false.
	 */
	private boolean queryMessageByMessagePacketId(String dicussionId,String packetId) {
		try {
			Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null, 
					"cm_owner"+ " = ? AND "+"cm_jid"+ " = ?"
							+" AND "+"cm_packetid"+ " = ? ", new String[] {loginUserName(), dicussionId, packetId}, null);
		    int count = SEIMMessageManager.getCursorCount(cursor);	
			if (count > 0) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	/**
	 * 查询用户聊天记录
	 * @param userJid 消息所属用户
	 * @param index 第几条
	 * @param loadSize 每次查找数量
	 */
	public void queryChatMessageByLimit(final String userJid, final int index, final int loadSize, final SEIMSdk.SEIMOperationCallback callback) {
		chatMsgListCallback = callback;
		Thread queryChatMessageByLimitThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = discussionManagerHandler.obtainMessage();
				msg.what = 3;
				msg.obj = null;
				List<SEIMMessage> messages = doQueryChatMessageByLimit(userJid, index, loadSize);
				if (messages != null && messages.size() > 0) {
					for (SEIMMessage msginfo : messages) {
						// avatarUrl is filled only from the in-memory vCard cache. Messages whose
						// sender is not cached keep their current avatarUrl.
						if(VCardMemoryCache.getInstance().containsKey(msginfo.cmUserJid)) {
							SEIMVCard vCard = VCardMemoryCache.getInstance().get(msginfo.cmUserJid);
							msginfo.avatarUrl = vCard.avatarUrl;
						}
					}
					msg.obj = messages;
				}
				discussionManagerHandler.sendMessage(msg);
			}
		});
		queryChatMessageByLimitThread.start();
	}
	
	/**
	 * 查询用户聊天记录
	 * @param userJid 消息所属用户
	 */
	private List<SEIMMessage> doQueryChatMessageByLimit(String userJid, int index, int loadSize) {
		// cm_jid is stored encrypted, so userJid is encrypted before comparing. The selection has
		// no placeholders, so index and loadSize reach CONTENT_URI_OFFSET only as selection args.
		// Rows are sorted by sendtime.
		String selection = "cm_owner"+ "='" + loginUserName() + "' AND " + "cm_jid"+ "='" + encry(userJid) + "'";
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_OFFSET, null,
				selection, new String[] {index+"", loadSize+""}, "sendtime");
		List<SEIMMessage> messages = SEIMMessageManager.parseCursor(cursor);
		
		return messages;
	}
	
	/**
	 * 存储消息
	 */
	public void saveMessageToDB(final SEIMMessage message) {
		// Saves on a new thread and returns at once, so callers cannot learn whether the save
		// succeeded.
		Thread saveMessageToDBThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				doSaveMessageToDB(message);
			}
		});
		saveMessageToDBThread.start();
	}
	
	/**
	 * 设置消息：已读
	 * @param msgCategory 消息类型
	 */
	public boolean setMessageStatusRead(int msgCategory) {
		// Sets cm_status to 0 on every message of this account whose cm_category is 32.
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_status", 0);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner"+ "='" + loginUserName() + "' AND " + "cm_category"+ "=" + 32, null);
		Log4j.debug("~~~~~~ setMessageStatusRead msgCategory="+msgCategory+", avaliableCount="+result);
		if (result > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 设置消息：已读
	 * @param userJid 消息所属用户
	 * @param msgCategory 消息类型
	 */
	public boolean setMessageStatusRead(String userJid, int msgCategory) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_status", 0);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner"+ "=? AND " + "cm_jid"+ "=? AND " + "cm_category"+ "=" + msgCategory, new String[] {loginUserName(), encry(userJid)});
		Log4j.debug("~~~~~~ setMessageStatusRead userJid="+userJid+", msgCategory="+msgCategory+", avaliableCount="+result);
		if (result > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * 设置消息：收发状态
	 * @param messageId 消息ID
	 * @param deliveryStatus 状态
	 */
	public boolean setMessageDeliveryStatusByMsgId(String messageId, int deliveryStatus) {
		// Targets a message by its local _id within this account. Returns true only if a row
		// changed.
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_delivery_status", deliveryStatus);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner"+ "=? AND " + "_id"+ "=?", new String[] {loginUserName(), messageId});
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置消息：发送状态
	 * @param messageId 消息ID
	 * @param chatType 聊天类型
	 * @param sendStatus 状态
	 */
	public boolean setMessageSendStatusByMsgId(String messageId, int chatType, int sendStatus) {
		// Forwards to the discussion variant. The same update applies whatever chatType is passed.
		return setDiscussionMessageSendStatusByMsgId(messageId, sendStatus);
	}
	
	/**
	 * 设置讨论消息：发送状态
	 * @param messageId 消息ID
	 * @param status 状态
	 */
	public boolean setDiscussionMessageSendStatusByMsgId(String messageId, int status) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_sent_status", status);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues,
				"cm_owner"+ "=? AND " + "_id"+ "=?", new String[] {loginUserName(), messageId});
		
		// After a successful update, newMesgCount is reset to defaultValue, which is 0.
		if (result > 0) {
			newMesgCount = defaultValue;
			Log4j.debug( "~~~~~~  setDiscussionMessageSendStatusByMsgId after update newMesgCount="+newMesgCount);
		}
		
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置文件本地路径
	 * @param messageId 消息ID
	 * @param fileLocalPath 本地路径
	 */
	public boolean setMessageFileLocalPath(String messageId, String fileLocalPath) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("file_fileLocalPath", fileLocalPath);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues,
				"cm_owner"+ "=? AND " + "_id"+ "=?", new String[] {loginUserName(), messageId});
		
		if (result > 0) {
			// As with the send-status update, a successful change resets newMesgCount to 0.
			newMesgCount = defaultValue;
			Log4j.debug( "~~~~~~  setMessageFileLocalPath after update newMesgCount="+newMesgCount);
		}
		
		if (result > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * roomId is matched as given here because the room table stores it unencrypted. The member
	 * table and the message cm_jid column store it encrypted.
	 */
	public boolean updateDiscussionMembersCount(String roomId, int membersCount) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("membersCount", membersCount);
		int result = mContentResolver.update(ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, contentValues, 
				"roomOwner" + "=? AND " + "roomId" + "=?", new String[] {loginUserName(), roomId});
		if (result > 0) {
			return true;
		}
		return false;
	}

	/**
	 * roomId and userJid are encrypted to match the stored form. Returns true if at least one
	 * member row matches.
	 */
	public boolean queryDiscussionMemberByUserJid(String roomId, String userJid) {
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, null, 
				"owner" + " = ? AND "
				+"roomId"+ " = ? AND "
				+"userJid"+ " = ?", new String[] {loginUserName(), encry(roomId), encry(userJid)}, null);
		int count = SEIMMessageManager.getCursorCount(cursor);
		if (count > 0) {
			return true;
		}
		return false;
	}

	private int getMessageByPacketId(String packetId, String roomId) {
		try {
			// roomId is encrypted with AESUtil directly to match the stored cm_jid. Returns the
			// match count, or 0 on error.
			Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, null, 
					"cm_owner"+ " = ? AND "
							+"cm_packetid"+ " = ? AND "
									+ "cm_jid" + "=?", new String[] {loginUserName(), packetId, AESUtil.encryptPassword(roomId)}, null);
			return SEIMMessageManager.getCursorCount(cursor);
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * roomId is encrypted to match the member table's stored form.
	 */
	private List<SEIMDiscussionMemberInfo> queryDiscussionMembersByRoomId(String roomId) {
		
		Cursor cursor = mContentResolver.query(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, null, 
				"owner" + " = ? AND "
				+"roomId"+ " = ? ", new String[] {loginUserName(), encry(roomId)}, null);
		List<SEIMDiscussionMemberInfo> rl = SEIMDiscussionMembersManager.parseCursor(cursor);
		return rl;
	}
	
	/**
	 * A null cursor yields an empty list. The cursor is closed after it is fully read. If a row
	 * throws, the rows parsed before it are still returned. Boolean columns are read as strings
	 * and converted by SEIMSdkHelper.parseBoolean.
	 */
	public static List<SEIMRoomInfo> parseDiscussionCursor(Cursor cursor) {
		
		List<SEIMRoomInfo> roomInfos = new ArrayList<SEIMRoomInfo>();
		
		try {
		    if (cursor != null) {
		    	while (cursor.moveToNext()) {
		    		SEIMRoomInfo info = new SEIMRoomInfo();
		    		info.id = cursor.getInt(cursor.getColumnIndex("_id"));
		    		info.roomId  = cursor.getString(cursor.getColumnIndex("roomId"));
		    		info.roomName = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("roomName")));
		    		info.description = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("description")));
		    		info.roomType = cursor.getString(cursor.getColumnIndex("roomType"));
		    		info.roomTime = cursor.getString(cursor.getColumnIndex("roomTime"));
		    		info.subject = AESUtil.decryptPassword(cursor.getString(cursor.getColumnIndex("subject")));
		    		info.roomOwner = cursor.getString(cursor.getColumnIndex("roomOwner"));
					info.isNonanonymous = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isNonanonymous")));
					info.isMembersOnly = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isMembersOnly")));
					info.isPasswordProtected = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isPasswordProtected")));
					info.isPersistent = SEIMSdkHelper.parseBoolean(cursor.getString(cursor.getColumnIndex("isPersistent")));
					info.occupantsCount = cursor.getInt(cursor.getColumnIndex("occupantsCount"));
					info.membersCount = cursor.getInt(cursor.getColumnIndex("membersCount"));
					info.roomAvatar = cursor.getString(cursor.getColumnIndex("roomAvatar"));

					roomInfos.add(info);
		    	}
		    	if(cursor != null) {
					cursor.close();
				}
		    }
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			Log4j.debug( "~~~~ parseCursor error.info="+e.getLocalizedMessage());
		}
		
		return roomInfos;
	}

	/**
	 * Returns how many member rows were removed, which is 0 when none matched.
	 */
	public int clearDiscussionMembers(String roomId) {
		String selection = "owner" + "=? AND "
				+ "roomId" + "=?";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, selection, new String[] {loginUserName(), encry(roomId)});
		return result;
	}
	
	/**
	 * Both keys are encrypted before matching. Returns true if at least one member row was
	 * deleted.
	 */
	public boolean deleteDiscussionMember( String roomId, String userJid){
		String selection = "owner" + "=? AND " + "roomId" + "=? AND "
				+ "userJid" + "=?";
		int result = mContentResolver.delete(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI, selection, new String[] {loginUserName(), encry(roomId), encry(userJid)});
		if (result > 0) {
			return true;
		}
		return false;
	}

}
