/*
 * Reads, counts, deletes and updates the login user's chat messages in two provider tables, one
 * for friend chats and one for discussion (room) chats, and loads XMPP vCards for the peers seen
 * in them. Owner and jid conditions compare against AESUtil.encryptPassword output, since
 * parseCursor shows those columns are stored encrypted. Each asynchronous query runs on a new
 * thread and posts its result to messageManagerHandler, which passes it to the callback field
 * saved by the call that started it. syncVCardBeforeQuerySessionMessage fills VCardMemoryCache,
 * which the session list and keyword searches read for avatar URLs, so avatars appear only for
 * jids synced before those calls.
 */
package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.SEIMSdk.SEIMOperationCallback;
import com.solveren.im.cache.memory.RosterMemoryCache;
import com.solveren.im.cache.memory.VCardMemoryCache;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMMessageCompareAsc;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import com.solveren.im.utils.SEIMSdkHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * 消息管理
 * 
 */
public class SEIMMessageManager {
	/**
	 * Resolver taken from the service at construction; every query, delete and update in this
	 * class goes through it.
	 */
	private final ContentResolver mContentResolver;
	private SEIMService seIMService;
	/**
	 * Single shared instance; it keeps the service passed to the first getInstance call until
	 * release clears it.
	 */
	private static SEIMMessageManager imMessageManager;
	/**
	 * Each of these four callback fields holds the callback of the most recent call of its method;
	 * a later call replaces it, so a result still in flight is delivered to the newer callback.
	 */
	private SEIMOperationCallback sessionMsgListCallback;
	private SEIMOperationCallback queryMsgByKeywordCallback;
	private SEIMOperationCallback queryMsgByTypeAndKeywordCallback;
	private SEIMOperationCallback syncVCardBeforeQueryMessageCallback;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs the manager, and every callback below runs on that thread rather than on the
	 * worker threads that post the messages.
	 */
	private Handler messageManagerHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.what selects which saved callback receives msg.obj; when that callback is null
			// the result is simply dropped.
			switch (msg.what) {
			case SEIMOperationCallback.TYPE_QUERY_SESSION_MESSAGELIST:
				if (sessionMsgListCallback != null) {
					sessionMsgListCallback.response(SEIMOperationCallback.TYPE_QUERY_SESSION_MESSAGELIST, msg.obj);
				}
				break;

			case SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD:
				if (queryMsgByTypeAndKeywordCallback != null) {
					queryMsgByTypeAndKeywordCallback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD, msg.obj);
				}
				break;

			case SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_KEYWORD:
				if (queryMsgByKeywordCallback != null) {
					queryMsgByKeywordCallback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_KEYWORD, msg.obj);
				}
				break;

			case SEIMOperationCallback.TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE: {
				@SuppressWarnings("unchecked")
				Map<String, VCard> vcardMap = (Map<String, VCard>) msg.obj;
				if (vcardMap != null && vcardMap.size() > 0) {
					// Cache writes happen here on the handler thread before the callback fires, so
					// the callback can read the cache right away.
					for (String key : vcardMap.keySet()) {
						VCard vcard = vcardMap.get(key);
						VCardMemoryCache.getInstance().put(key,
								SEIMVCard.convertToSEIMVCard(vcard));
					}
				}
				// Reports true whenever the worker finished, even when no vCard could be loaded at
				// all.
				if (syncVCardBeforeQueryMessageCallback != null) {
					syncVCardBeforeQueryMessageCallback.response(SEIMOperationCallback.TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE, true);
				}
			}
				break;
			}
		}
	};

	/**
	 * Private so instances come only from getInstance; the resolver is fetched once here and
	 * reused.
	 */
	private SEIMMessageManager(SEIMService service) {
		this.seIMService = service;
		mContentResolver = seIMService.getContentResolver();
	}

	/**
	 * Synchronized so two threads cannot both create an instance; the service argument is ignored
	 * once an instance exists.
	 */
	public static synchronized SEIMMessageManager getInstance(SEIMService service) {
		if (imMessageManager == null) {
			imMessageManager = new SEIMMessageManager(service);
		}
		return imMessageManager;
	}

	/**
	 * Drops the shared instance; the next getInstance builds a new one with its own handler and
	 * resolver.
	 */
	public static synchronized void release() {
		imMessageManager = null;
	}

	/**
	 * Loads the vCard of each friend session peer and each discussion sender, then caches them
	 * through the handler. When the service is not authenticated it answers false at once on the
	 * caller's thread and starts no thread.
	 */
	public void syncVCardBeforeQuerySessionMessage(
			final SEIMOperationCallback callback) {
		// Saved before the auth check so the handler path and the early reply use the same
		// callback.
		syncVCardBeforeQueryMessageCallback = callback;
		if (!seIMService.isAuthenticated()) {
			Log4j.debug("~~~ sync vCard  authenticated is false");
			if (callback != null) {
				callback.response(SEIMOperationCallback.TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE, false);
			}
			return;
		}
		Thread syncVCardThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The Message is obtained from the handler up front and sent only once all loads
				// are done.
				Message msg = messageManagerHandler.obtainMessage();
				msg.what = SEIMOperationCallback.TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE;
				long startTime = System.currentTimeMillis();
				Map<String, VCard> vcardMap = new HashMap<String, VCard>();
				// Friend sessions key by cmJid, the peer; discussion sessions below key by
				// cmUserJid, the sender, because their cmJid is the room.
				List<SEIMMessage> friendsMessages = doQueryFriendsChatSessionMessageList();

				for (SEIMMessage message : friendsMessages) {
					// Loads run one after another over the network; a null result (empty jid, no
					// connection or a caught error) is left out of the map. A jid seen in several
					// sessions is loaded each time and the last load wins.
					VCard vCard = loadVCard(message.cmJid);
					if (vCard != null) {
						Log4j.debug("~~~ sync vCard  jid=" + message.cmJid
								+ "  end ~~");
						vcardMap.put(message.cmJid, vCard);
					}
				}

				List<SEIMMessage> discussionMessages = doQueryDiscussionChatSessionMessageList();
				for (SEIMMessage message : discussionMessages) {
					VCard vCard = loadVCard(message.cmUserJid);
					if (vCard != null) {
						Log4j.debug("~~~ sync vCard  jid=" + message.cmUserJid
								+ "  end ~~");
						vcardMap.put(message.cmUserJid, vCard);
					}
				}

				long endTime = System.currentTimeMillis();
				// Elapsed time converted to whole seconds by DateUtil for the log line below.
				long duration = DateUtil.duration(startTime, endTime, DateUtil.UNIT_SECOND);
				Log4j.debug("~~~ "
						+ (friendsMessages.size() + discussionMessages.size())
						+ " vCards sync end , cost " + duration + " seconds ");
				// The map is attached only after every load finishes, so the handler sees one
				// complete batch.
				msg.obj = vcardMap;
				messageManagerHandler.sendMessage(msg);
			}
		});

		syncVCardThread.start();
	}

	/**
	 * Returns null for an empty jid, a missing connection, or an XMPP error, no-response or
	 * not-connected exception; any other exception from the load is not caught here.
	 */
	private VCard loadVCard(String userJid) {
		if (TextUtils.isEmpty(userJid)) {
			return null;
		}
		Log4j.debug("~~~ sync vCard  userJid=" + userJid + "  begin ~~~");
		// Created first because VCard.load fills this object in place; each failure path replaces
		// it with null.
		VCard vCard = new VCard();
		try {
			if (seIMService.getXmppConnection() != null) {
				vCard.load(seIMService.getXmppConnection(), userJid);
			} else {
				vCard = null;
			}
		} catch (XMPPException.XMPPErrorException e) {
			Log4j.printStackTrace(e);
			vCard = null;
			Log4j.debug("~~~ sync vCard  XMPPErrorException userJid=" + userJid
					+ "  errorInfo=" + e.getLocalizedMessage());
		} catch (SmackException.NoResponseException e) {
			Log4j.printStackTrace(e);
			vCard = null;
			Log4j.debug("~~~ sync vCard  NoResponseException userJid=" + userJid
					+ "  errorInfo=" + e.getLocalizedMessage());
		} catch (SmackException.NotConnectedException e) {
			Log4j.printStackTrace(e);
			vCard = null;
			Log4j.debug("~~~ sync vCard  NotConnectedException userJid="
					+ userJid + "  errorInfo=" + e.getLocalizedMessage());
		}
		return vCard;
	}

	/**
	 * Counts unread rows (cm_status equal to MSG_STATUS_UNREAD). MSG_CATEGORY_ALL counts both
	 * tables in full; any other value counts friend rows whose cm_category is in the list
	 * parseCategory builds, and adds all unread discussion rows when the discussion bit is set.
	 * For example, 0x21 & 0x20 = 0x20, so discussion rows are added; 0x01 & 0x20 = 0, so they are
	 * not.
	 */
	public int queryAllUnReadMessageCount(int category) {
		int totalUnReadMsgCount = 0;
		if (category == SEIMMessage.MSG_CATEGORY_ALL) {
			totalUnReadMsgCount = doQueryFriendsUnReadMsgCount()
					+ doQueryDiscussionUnReadMsgCount();
		} else {
			totalUnReadMsgCount = doQueryFriendsUnReadMsgCount(category);
			// bit 0x20 marks discussion (room) messages
			boolean queryDiscussionData = (category & SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG) == SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG;
			if (queryDiscussionData) {
				totalUnReadMsgCount += doQueryDiscussionUnReadMsgCount();
			}
		}
		return totalUnReadMsgCount;
	}

	/**
	 * 查询会话列表
	 * 
	 * @param callback
	 *            会话列表存入 Message的obj中
	 */
	public void querySessionMessageList(final int chatType,
			final int category, SEIMOperationCallback callback) {
		// Builds the session list on a worker thread: friend sessions, all or by category, then
		// discussion sessions, each given an avatar URL from VCardMemoryCache when present,
		// merged, sorted with SEIMMessageCompareAsc and posted as a List of SEIMMessage.
		sessionMsgListCallback = callback;
		Thread querySessionMessageListThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = messageManagerHandler.obtainMessage();
				msg.what = SEIMOperationCallback.TYPE_QUERY_SESSION_MESSAGELIST;
				msg.obj = null;
				List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
				List<SEIMMessage> friendsMessages = new ArrayList<SEIMMessage>();
				if (category == SEIMMessage.MSG_CATEGORY_ALL) {
					friendsMessages
							.addAll(doQueryFriendsChatSessionMessageList());
				} else {
					friendsMessages
							.addAll(doQueryFriendsChatSessionMessagesByCategory(category));
				}
				Log4j.debug("~~~~~friends querySessionMessageList size="
						+ friendsMessages.size());
				// Roster is read only when friend-session filtering is enabled; otherwise it stays
				// null and is never used.
				List<SEIMUserInfo> entries = null;
				if (SEIMSdk.getConfigInstance()
						.isFilterFriendSessionMessageEnable()) {
					entries = RosterMemoryCache.getInstance()
							.getAllContactList();
				}
				for (SEIMMessage friendsMsg : friendsMessages) {
					// Avatars come only from the cache, so peers whose vCards were never synced
					// keep the default avatarUrl.
					if (VCardMemoryCache.getInstance().containsKey(
							friendsMsg.cmJid)) {
						SEIMVCard vCard = VCardMemoryCache.getInstance().get(
								friendsMsg.cmJid);
						friendsMsg.avatarUrl = vCard.avatarUrl;
					}
					if (SEIMSdk.getConfigInstance()
							.isFilterFriendSessionMessageEnable()) {
						// With filtering on and a non-empty roster, a session is kept only for a
						// friend that isFriend accepts; any other session is deleted from the
						// friends table, not just hidden. A null or empty roster keeps every
						// session and deletes nothing.
						if (entries != null && entries.size() > 0) {
							if (isFriend(entries, friendsMsg.cmJid)) {
								messages.add(friendsMsg);
							} else {
								Log4j.debug("~~~~~删除一个非好友的会话消息 cmJid="
										+ friendsMsg.cmJid);
								doDeleteFriendsMessageByUserJid(friendsMsg.cmJid);
							}
						} else {
							messages.add(friendsMsg);
						}
					}
					Log4j.debug("~~~~~ SEIMSdk querySessionMessageList "
							+ "friendsMsg cmBody=" + friendsMsg.cmBody);
				}
				// With filtering off the loop above added nothing, so all friend sessions are
				// added here, after their avatars were set.
				if (!SEIMSdk.getConfigInstance()
						.isFilterFriendSessionMessageEnable()) {
					messages.addAll(friendsMessages);
				}
				// Discussion sessions are added when category is 0 or has bit 0x20; for example
				// 0x21 includes them, 0x01 does not.
				boolean queryDiscussionData = (category & SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG) == SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG;
				if (category == 0 || queryDiscussionData) {
					List<SEIMMessage> discussionMessages = doQueryDiscussionChatSessionMessageList();
					Log4j.debug("~~~~~SEIMSdk discussion querySessionMessageList size="
							+ discussionMessages.size());
					for (SEIMMessage discussionMessage : discussionMessages) {
						// Rows with no stored room name take it from the discussion table via
						// queryDiscussionInfoByRoomId, else from SEIMSdkHelper.getUserNameByJid on
						// the room jid; the name is set on the object only, not written back.
						if (TextUtils.isEmpty(discussionMessage.roomName)) {
							List<SEIMRoomInfo> roomInfos = queryDiscussionInfoByRoomId(discussionMessage.cmJid);
							if (roomInfos.size() > 0) {
								SEIMRoomInfo roomInfo = roomInfos.get(0);
								if (roomInfo != null) {
									discussionMessage.roomName = roomInfo.roomName;
								} else {
									discussionMessage.roomName = SEIMSdkHelper
											.getUserNameByJid(discussionMessage.cmJid);
								}
							} else {
								if (TextUtils.isEmpty(discussionMessage.roomName)) {
									discussionMessage.roomName = SEIMSdkHelper
											.getUserNameByJid(discussionMessage.cmJid);
								}
							}
						}
						// Discussion avatars use the sender's jid, matching the keys the vCard
						// sync stores.
						if (VCardMemoryCache.getInstance().containsKey(
								discussionMessage.cmUserJid)) {
							SEIMVCard vCard = VCardMemoryCache.getInstance()
									.get(discussionMessage.cmUserJid);
							discussionMessage.avatarUrl = vCard.avatarUrl;
						}
						Log4j.debug("~~~~~ SEIMSdk querySessionMessageList "
								+ "roomName=" + discussionMessage.roomName
								+ ", isPersistent="
								+ discussionMessage.isPersistent);
					}
					messages.addAll(discussionMessages);
				}
				// Friend and discussion sessions share one list here, so their relative order
				// comes only from SEIMMessageCompareAsc.
				Collections.sort(messages, new SEIMMessageCompareAsc());
				msg.obj = messages;
				messageManagerHandler.sendMessage(msg);
			}
		});
		querySessionMessageListThread.start();
	}

	/**
	 * Returns true only if some entry has an equal userJid and an entryTypeName of exactly "both";
	 * a matching entry of another type does not stop the search, and an empty list returns false.
	 */
	private boolean isFriend(List<SEIMUserInfo> entries, String userJid) {
		for (SEIMUserInfo userInfo : entries) {
			if (userJid.equals(userInfo.userJid)) {
				if (userInfo.entryTypeName.equals("both")) {
					return true;
				}
			}
		}
		return false;
	}

	public void queryMessageByKeyword(final String keyword,
			SEIMOperationCallback callback) {
		// Loads every row of the login user from both tables and keeps those whose decrypted
		// cmBody contains keyword, case-sensitive; an empty keyword keeps every row. Friend
		// matches come before discussion matches and the list is not sorted.
		queryMsgByKeywordCallback = callback;
		Thread queryMsgByKeywordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = messageManagerHandler.obtainMessage();
				msg.what = SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_KEYWORD;
				msg.obj = null;
				List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
				List<SEIMMessage> friendsMessages = doQueryFriendsChatMsgByKeyword();
				messages.addAll(filterMessageByKeyword(friendsMessages, keyword));
				List<SEIMMessage> discussionMessages = doQueryDiscussionChatMsgByKeyword();
				messages.addAll(filterMessageByKeyword(discussionMessages,
						keyword));
				msg.obj = messages;
				messageManagerHandler.sendMessage(msg);
			}
		});
		queryMsgByKeywordThread.start();
	}

	public void queryMessageByTypeAndKeyword(final int type,
			final String keyword, SEIMOperationCallback callback) {
		// Same flow as queryMessageByKeyword, but the database first narrows rows to cm_category
		// equal to type; the keyword is then matched in memory on bodies parseCursor has
		// decrypted.
		queryMsgByTypeAndKeywordCallback = callback;
		Thread queryMsgByTypeAndKeywordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = messageManagerHandler.obtainMessage();
				msg.what = SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD;
				msg.obj = null;
				List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
				List<SEIMMessage> friendsMessages = doQueryFriendsChatMsgByTypeAndKeyword(type);
				messages.addAll(filterMessageByKeyword(friendsMessages, keyword));
				List<SEIMMessage> discussionMessages = doQueryDiscussionChatMsgByTypeAndKeyword(type);
				messages.addAll(filterMessageByKeyword(discussionMessages,
						keyword));
				msg.obj = messages;
				messageManagerHandler.sendMessage(msg);
			}
		});
		queryMsgByTypeAndKeywordThread.start();
	}

	/**
	 * 通过消息ID 删除好友一对一聊天消息
	 */
	public boolean deleteChatMessageByMessageId(String messageId) {
		// messageId is the _id value parseCursor puts in SEIMMessage.messageId; the owner
		// condition keeps other users' rows out.
		return doDeleteFriendsMessageByMessageId(messageId);
	}

	/**
	 * 通过消息ID 删除群聊聊天消息
	 */
	public boolean deleteDiscussionMessageByMessageId(String messageId) {
		// Same as the friend delete but on the discussion table; a friend message id passed here
		// is matched only against discussion rows.
		return doDeleteDiscussionMessageByMessageId(messageId);
	}

	/**
	 * 通过userJid 删除所有消息
	 * 
	 * @param userJid
	 *            群聊组jid / 好友jid
	 */
	public boolean deleteMessageByUserJid(String userJid) {
		// SEIMSdkHelper.isRoomJid picks the table; every row for that jid is deleted, whatever its
		// category.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			return doDeleteDiscussionMessageByUserJid(userJid);
		} else {
			return doDeleteFriendsMessageByUserJid(userJid);
		}
	}

	/**
	 * 通过userJid 消息类型删除为传入类型的所有消息
	 * 
	 * @param userJid
	 *            群聊组jid / 好友jid
	 */
	public boolean deleteMessageByUserJidAndCategory(String userJid,
			int category) {
		// Deletes only rows whose cm_category equals category exactly, not a bit test as in the
		// count and session queries.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			return doDeleteDiscussionMessageByUserJidAndCategory(userJid,
					category);
		} else {
			return doDeleteFriendsMessageByUserJidAndCategory(userJid, category);
		}
	}
	
	public boolean deleteMessageByUserJidAndCategoryFromSessionList(String userJid,
			int category){
		// Unlike the delete methods this keeps the rows and sets their remove column to
		// MSG_STATUS_REMOVED; parseCursor reads that column back into removed.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			return doUpdateDiscussionSessionRemoveStatus(userJid,
					category, SEIMMessage.MSG_STATUS_REMOVED);
		} else {
			return doUpdateFriendsSessionRemoveStatus(
					userJid, category, SEIMMessage.MSG_STATUS_REMOVED);
		}
	}
	
	public boolean resetMessageByUserJidAndCategoryFromSessionList(String userJid,
			int category){
		// Writes -2 into the remove column of the same rows that
		// deleteMessageByUserJidAndCategoryFromSessionList marks.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			return doUpdateDiscussionSessionRemoveStatus(userJid,
					category, -2);
		} else {
			return doUpdateFriendsSessionRemoveStatus(
					userJid, category, -2);
		}
	}

	/**
	 * getCursorCount counts the returned rows and closes the cursor, so no cursor outlives this
	 * call.
	 */
	private int doQueryFriendsUnReadMsgCount() {
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null,
				"cm_owner = '" + loginUserName()
						+ "' AND " + "cm_status" + " = '"
						+ SEIMMessage.MSG_STATUS_UNREAD + "' ", null, null);
		return getCursorCount(cursor);
	}

	/**
	 * parseCategory's text is placed inside in ( ... ), so it must yield a list the database
	 * accepts there.
	 */
	private int doQueryFriendsUnReadMsgCount(int category) {
		String condition = SEIMMessage.parseCategory(category);
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null,
				"cm_owner = '" + loginUserName()
						+ "' AND " + "cm_status" + " = '"
						+ SEIMMessage.MSG_STATUS_UNREAD + "' AND "
						+ "cm_category" + " in ("
						+ condition + ")", null, null);
		return getCursorCount(cursor);
	}

	private int doQueryDiscussionUnReadMsgCount() {
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null,
				"cm_owner = '" + loginUserName()
						+ "' AND " + "cm_status" + " = '"
						+ SEIMMessage.MSG_STATUS_UNREAD + "' ", null, null);
		return getCursorCount(cursor);
	}

	/**
	 * No selection is given; the login user value goes only in selectionArgs, for the provider
	 * behind CONTENT_URI to apply.
	 */
	private List<SEIMMessage> doQueryFriendsChatSessionMessageList() {
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
				null,
				null,
				new String[] { loginUserName() },
				null);
		return parseCursor(cursor);
	}

	/**
	 * Passes the owner and the parseCategory list as selectionArgs to CONTENT_URI_CATEGORY, in
	 * that order.
	 */
	private List<SEIMMessage> doQueryFriendsChatSessionMessagesByCategory(
			int category) {
		String condition = SEIMMessage.parseCategory(category);
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CATEGORY,
				null,
				null,
				new String[] { loginUserName(), condition }, null);
		return parseCursor(cursor);
	}

	private List<SEIMMessage> doQueryDiscussionChatSessionMessageList() {
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
				null,
				null,
				new String[] { loginUserName() },
				null);
		return parseCursor(cursor);
	}

	/**
	 * Returns all of the user's friend rows; keyword matching happens afterwards in
	 * filterMessageByKeyword.
	 */
	private List<SEIMMessage> doQueryFriendsChatMsgByKeyword() {
		String selection = "cm_owner" + "='"
				+ loginUserName() + "'";
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null,
				selection, null, null);
		return parseCursor(cursor);
	}

	private List<SEIMMessage> doQueryDiscussionChatMsgByKeyword() {
		String selection = "cm_owner" + "='"
				+ loginUserName() + "'";
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null,
				selection, null, null);
		return parseCursor(cursor);
	}
	

	/**
	 * type is appended directly as a number; for example type 3 gives the condition cm_category=3.
	 */
	private List<SEIMMessage> doQueryFriendsChatMsgByTypeAndKeyword(int type) {
		String selection = "cm_owner" + "='"
				+ loginUserName() + "' AND "
				+ "cm_category" + "=" + type;
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_CONDITION, null,
				selection, null, null);
		return parseCursor(cursor);
	}

	private List<SEIMMessage> doQueryDiscussionChatMsgByTypeAndKeyword(int type) {
		String selection = "cm_owner" + "='"
				+ loginUserName() + "' AND "
				+ "cm_category" + "=" + type;
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_CONDITION, null,
				selection, null, null);
		return parseCursor(cursor);
	}

	/**
	 * Changes and returns the matching message objects themselves. Room messages (isRoomJid on
	 * cmJid) get roomName and isPersistent from the discussion table, falling back to a name from
	 * the jid, and an avatar from the sender's cached vCard; friend messages get the peer's cached
	 * avatar.
	 */
	private List<SEIMMessage> filterMessageByKeyword(
			List<SEIMMessage> messages, String keyword) {
		List<SEIMMessage> filterMessages = new ArrayList<SEIMMessage>();
		for (SEIMMessage msg : messages) {
			if (msg.cmBody.contains(keyword)) {
				if (SEIMSdkHelper.isRoomJid(msg.cmJid)) {
					// One provider query per matching room message, so a room with many matches is
					// looked up once per match.
					List<SEIMRoomInfo> roomInfos = queryDiscussionInfoByRoomId(msg.cmJid);
					if (roomInfos.size() > 0) {
						SEIMRoomInfo roomInfo = roomInfos.get(0);
						if (roomInfo != null) {
							msg.roomName = roomInfo.roomName;
							msg.isPersistent = roomInfo.isPersistent;
						} else {
							msg.roomName = SEIMSdkHelper.getUserNameByJid(msg.cmJid);
						}
					} else {
						msg.roomName = SEIMSdkHelper.getUserNameByJid(msg.cmJid);
					}
					if(VCardMemoryCache.getInstance().containsKey(msg.cmUserJid)){
						SEIMVCard vCard = VCardMemoryCache.getInstance().get(msg.cmUserJid);
						msg.avatarUrl = vCard.avatarUrl;
					}
				} else {
					if (VCardMemoryCache.getInstance().containsKey(msg.cmJid)) {
						SEIMVCard vCard = VCardMemoryCache.getInstance().get(
								msg.cmJid);
						msg.avatarUrl = vCard.avatarUrl;
					}
				}
				filterMessages.add(msg);
			}
		}
		return filterMessages;
	}

	/**
	 * Uses bound ? arguments, with the owner already encrypted by loginUserName; returns true when
	 * any row was removed.
	 */
	private boolean doDeleteFriendsMessageByMessageId(String messageId) {
		int size = mContentResolver.delete(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
				"cm_owner" + "=? AND " + "_id" + "=? ",
				new String[] { loginUserName(), messageId });
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean doDeleteDiscussionMessageByMessageId(String messageId) {
		int size = mContentResolver.delete(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
				"cm_owner" + "=? AND " + "_id" + "=? ",
				new String[] { loginUserName(), messageId });
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The jid is encrypted before it goes into the selection, matching how cm_jid is stored.
	 */
	private boolean doDeleteFriendsMessageByUserJid(String userJid) {
		int size = mContentResolver.delete(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "' ", null);
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean doDeleteDiscussionMessageByUserJid(String userJid) {
		int size = mContentResolver.delete(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "' ", null);
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean doDeleteFriendsMessageByUserJidAndCategory(String userJid,
			int category) {
		int size = mContentResolver.delete(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "' AND "
						+ "cm_category" + "=" + category,
				null);
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Update counterpart of the category delete: the same owner, jid and exact category match, but
	 * only the remove column changes.
	 */
	private boolean doUpdateFriendsSessionRemoveStatus(String userJid,
			int category, int status) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("remove", status);
		int result = mContentResolver.update(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI, contentValues,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "' AND "
						+ "cm_category" + "=" + category,
				null);
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean doDeleteDiscussionMessageByUserJidAndCategory(
			String userJid, int category) {
		int size = mContentResolver.delete(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "' AND "
						+ "cm_category" + "="
						+ category, null);
		if (size > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean doUpdateDiscussionSessionRemoveStatus(String userJid,
			int category, int status) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("remove", status);
		int result = mContentResolver.update(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "' AND "
						+ "cm_category" + "="
						+ category, null);
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Renames every stored session row for the room; the name is written encrypted, since
	 * parseCursor decrypts roomName on read.
	 */
	public boolean updateDiscussionSessionRoomName(String userJid,
			String roomName) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("roomName", AESUtil.encryptPassword(roomName));
		int result = mContentResolver.update(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI, contentValues,
				"cm_owner" + "='" + loginUserName()
						+ "' AND " + "cm_jid" + "='"
						+ userJid(userJid) + "'", null);
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only TYPE_CHAT_DISCUSSION goes to the discussion table; every other chatType value updates
	 * the friends table.
	 */
	public boolean setMessageStatusByMsgId(String messageId, int chatType,
			int status) {
		if (chatType == SEIMSdk.SEIMMessageListener.TYPE_CHAT_DISCUSSION) {
			return setDiscussionMessageStatusByMsgId(messageId, status);
		} else {
			return setFriendsMessageStatusByMsgId(messageId, status);
		}
	}

	/**
	 * Updates through CONTENT_URI_STATUS, not CONTENT_URI; writing MSG_STATUS_UNREAD makes the row
	 * count again in doQueryFriendsUnReadMsgCount.
	 */
	public boolean setFriendsMessageStatusByMsgId(String messageId, int status) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_status", status);
		int result = mContentResolver.update(
				ProviderConfig.SEIMFriendsMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner" + "=? AND " + "_id" + "=?",
				new String[] { loginUserName(), messageId });
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setDiscussionMessageStatusByMsgId(String messageId,
			int status) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("cm_status", status);
		int result = mContentResolver.update(
				ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI_STATUS, contentValues,
				"cm_owner" + "=? AND " + "_id" + "=?",
				new String[] { loginUserName(), messageId });
		if (result > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 查询群聊信息
	 * 
	 * @param roomId
	 */
	public List<SEIMRoomInfo> queryDiscussionInfoByRoomId(String roomId) {
		// Rooms are matched on roomOwner and roomId; roomId is passed unencrypted, and callers in
		// this class use only the first entry returned.
		String selection = "roomOwner" + "=? AND " + "roomId" + "=?";
		Cursor cursor = mContentResolver.query(
				ProviderConfig.SEIMDiscussionConfig.CONTENT_URI, null, selection,
				new String[] { loginUserName(), roomId }, null);
		return SEIMDiscussionManager.parseDiscussionCursor(cursor);
	}

	/**
	 * Maps each row to a SEIMMessage and closes the cursor after the last row; a null cursor gives
	 * an empty list. Owner, jids, body, subject, extra, friend nick name and room name are
	 * decrypted with AESUtil; other columns are read as stored.
	 */
	public static List<SEIMMessage> parseCursor(Cursor cursor) {
		List<SEIMMessage> messages = new ArrayList<SEIMMessage>();
		SEIMMessage messageBean;
		if (null != cursor) {
			while (cursor.moveToNext()) {
				messageBean = new SEIMMessage();
				messageBean.messageId = cursor.getString(cursor
						.getColumnIndex("_id"));
				messageBean.cmOwner = AESUtil.decryptPassword(cursor
						.getString(cursor
								.getColumnIndex("cm_owner")));
				messageBean.cmJid = AESUtil
						.decryptPassword(cursor
								.getString(cursor
										.getColumnIndex("cm_jid")));
				// cm_user_jid and roomName are decrypted only when present, so those fields stay
				// null on rows without them.
				if (!cursor.isNull(cursor.getColumnIndex("cm_user_jid"))) {
					messageBean.cmUserJid = AESUtil
							.decryptPassword(cursor
									.getString(cursor
											.getColumnIndex("cm_user_jid")));
				}

				messageBean.sendtime = cursor.getString(cursor
						.getColumnIndex("sendtime"));
				messageBean.cmCategory = cursor.getInt(cursor
						.getColumnIndex("cm_category"));
				messageBean.cmType = cursor.getInt(cursor
						.getColumnIndex("cm_type"));
				// param_1..param_5 hold type-specific data
				if (messageBean.cmType == SEIMMessage.MSG_TYPE_LOCATION) {
					messageBean.city = cursor.getString(cursor
							.getColumnIndex("param_1"));
					messageBean.street = cursor.getString(cursor
							.getColumnIndex("param_2"));
					messageBean.building = cursor.getString(cursor
							.getColumnIndex("param_3"));
					String param4Value = cursor.getString(cursor
							.getColumnIndex("param_4"));
					String param5Value = cursor.getString(cursor
							.getColumnIndex("param_5"));
					// An empty or null coordinate becomes 0 instead of being parsed.
					messageBean.longitude = !TextUtils.isEmpty(param4Value) ? Double
							.parseDouble(param4Value) : 0;
					messageBean.latitude = !TextUtils.isEmpty(param5Value) ? Double
							.parseDouble(param5Value) : 0;
				} else if (messageBean.cmType == SEIMMessage.MSG_TYPE_LINK) {
					messageBean.linkImageUrl = cursor.getString(cursor
							.getColumnIndex("param_1"));
					messageBean.linkTitle = cursor.getString(cursor
							.getColumnIndex("param_2"));
					messageBean.linkDes = cursor.getString(cursor
							.getColumnIndex("param_3"));
					messageBean.linkUrl = cursor.getString(cursor
							.getColumnIndex("param_4"));
				} else if (messageBean.cmType == SEIMMessage.MSG_TYPE_COMMAND) {
					messageBean.commandTitle = cursor.getString(cursor
							.getColumnIndex("param_1"));
					messageBean.commandDescription = cursor.getString(cursor
							.getColumnIndex("param_2"));
					messageBean.commandRef = cursor.getString(cursor
							.getColumnIndex("param_3"));
					messageBean.commandOperation = cursor.getString(cursor
							.getColumnIndex("param_4"));
				} else if (messageBean.cmType == SEIMMessage.MSG_TYPE_IMAGE) {
					// Image sizes are read as ints from the same param columns other types use for
					// text.
					messageBean.imgWidth = cursor.getInt(cursor
							.getColumnIndex("param_1"));
					messageBean.imgHeight = cursor.getInt(cursor
							.getColumnIndex("param_2"));
				} else if (messageBean.cmType == SEIMMessage.MSG_TYPE_VOICE) {
					messageBean.voiceLength = cursor.getString(cursor
							.getColumnIndex("param_1"));
				}

				messageBean.extra = AESUtil
						.decryptPassword(cursor.getString(cursor
								.getColumnIndex("extra")));
				messageBean.cmBody = AESUtil
						.decryptPassword(cursor.getString(cursor
								.getColumnIndex("cm_body")));
				messageBean.cmSubject = AESUtil
						.decryptPassword(cursor.getString(cursor
								.getColumnIndex("cm_subject")));
				messageBean.inviteType = cursor.getInt(cursor
						.getColumnIndex("inviteType"));
				messageBean.inviteExtra = cursor.getString(cursor
						.getColumnIndex("invite_extra"));
				messageBean.inviteTimeStamp = cursor
						.getString(cursor
								.getColumnIndex("invite_timestamp"));
				messageBean.inviteStatus = cursor
						.getInt(cursor
								.getColumnIndex("inviteStatus"));
				messageBean.cmStatus = cursor.getInt(cursor
						.getColumnIndex("cm_status"));
				messageBean.cmDirection = cursor
						.getInt(cursor
								.getColumnIndex("cm_direction"));
				messageBean.cmSentStatus = cursor
						.getInt(cursor
								.getColumnIndex("cm_sent_status"));
				messageBean.cmDeliveryStatus = cursor.getInt(cursor
						.getColumnIndex("cm_delivery_status"));
				messageBean.cmPacketid = cursor
						.getString(cursor
								.getColumnIndex("cm_packetid"));
				messageBean.friendNickName = AESUtil.decryptPassword(cursor
						.getString(cursor
								.getColumnIndex("friendNickName")));
				messageBean.removed = cursor
						.getInt(cursor
								.getColumnIndex("remove"));

				if (!cursor.isNull(cursor
						.getColumnIndex("roomName"))) {
					messageBean.roomName = AESUtil
							.decryptPassword(cursor
									.getString(cursor
											.getColumnIndex("roomName")));
				}
				// Accepts "1" or "0", then "true" or "false" in any case; any other text leaves
				// isPersistent at its default.
				if (!cursor.isNull(cursor
						.getColumnIndex("isPersistent"))) {
					String persistent = cursor
							.getString(cursor
									.getColumnIndex("isPersistent"));
					if (!TextUtils.isEmpty(persistent)) {
						if ("1".equals(persistent)) {
							messageBean.isPersistent = true;
						} else if ("0".equals(persistent)) {
							messageBean.isPersistent = false;
						} else if (String.valueOf(Boolean.TRUE)
								.equalsIgnoreCase(persistent)) {
							messageBean.isPersistent = true;
						} else if (String.valueOf(Boolean.FALSE)
								.equalsIgnoreCase(persistent)) {
							messageBean.isPersistent = false;
						}
					}
				}

				// unread is read only when the column is not null, so such rows keep the default
				// unRead value.
				if (!cursor.isNull(cursor
						.getColumnIndex("unread"))) {
					messageBean.unRead = cursor
							.getInt(cursor
									.getColumnIndex("unread"));
				}
				messageBean.name = cursor.getString(cursor
						.getColumnIndex("file_name"));
				messageBean.mimeType = cursor.getString(cursor
						.getColumnIndex("file_mimeType"));
				messageBean.fileSize = cursor.getLong(cursor
						.getColumnIndex("file_fileSize"));
				messageBean.thumbnailSize = cursor.getLong(cursor
						.getColumnIndex("file_thumbnailSize"));
				messageBean.path = cursor.getString(cursor
						.getColumnIndex("file_path"));
				messageBean.fileLocalPath = cursor.getString(cursor
						.getColumnIndex("file_fileLocalPath"));
				messageBean.thumbnailFileLocalPath = cursor
						.getString(cursor
								.getColumnIndex("file_thumbnail_fileLocalPath"));
				messageBean.hash = cursor.getString(cursor
						.getColumnIndex("file_hash"));
				messageBean.date = cursor.getString(cursor
						.getColumnIndex("file_date"));
				messageBean.desc = cursor.getString(cursor
						.getColumnIndex("file_desc"));
				String offlineValue = cursor.getString(cursor
						.getColumnIndex("file_offline"));
				// Unlike isPersistent, only the exact text "true" counts here; "TRUE" or "1" gives
				// false.
				Boolean offline = false;
				if (!TextUtils.isEmpty(offlineValue)) {
					if (Boolean.TRUE.toString().equals(offlineValue)) {
						offline = true;
					}
				}
				messageBean.offline = offline;
				String createThumbnailValue = cursor
						.getString(cursor
								.getColumnIndex("file_createThumbnail"));
				Boolean createThumbnail = false;
				if (!TextUtils.isEmpty(createThumbnailValue)) {
					if (Boolean.TRUE.toString().equals(createThumbnailValue)) {
						createThumbnail = true;
					}
				}
				messageBean.createThumbnail = createThumbnail;
				messageBean.key = cursor.getString(cursor
						.getColumnIndex("file_key"));
				messageBean.key2 = cursor.getString(cursor
						.getColumnIndex("file_key2"));
				messageBean.uploadURL = cursor.getString(cursor
						.getColumnIndex("file_uploadURL"));
				messageBean.downloadURL = cursor.getString(cursor
						.getColumnIndex("file_downloadURLL"));
				String statusValue = cursor.getString(cursor
						.getColumnIndex("file_status"));
				// The stored text is mapped to a SEIMFileTransferInfo.Status by getStatus.
				messageBean.status = SEIMFileTransferInfo.Status
						.getStatus(statusValue);
				messageBean.errorInfo = cursor.getString(cursor
						.getColumnIndex("file_errorInfo"));
				messages.add(messageBean);
			}
			if (null != cursor) {
				cursor.close();
			}
			return messages;
		}
		return messages;
	}

	/**
	 * Returns the row count, 0 for a null cursor or when getCount throws, and always closes a
	 * non-null cursor in finally.
	 */
	public static int getCursorCount(Cursor cursor) {
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.getCount();
		} catch (Exception e) {
			return 0;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Every owner filter uses this value; it is encrypted so it matches the stored cm_owner text
	 * that parseCursor decrypts.
	 */
	private String loginUserName(){
		String loginUserName = SEIMSdk.getInstance().getProperty("loginUserName");
		Log4j.debug("~~~~ loginUserName=" + loginUserName);
		return AESUtil.encryptPassword(loginUserName);
	}
	
	/**
	 * Encrypts a jid the same way for cm_jid conditions, so the stored form is compared, not the
	 * readable one.
	 */
	private String userJid(String userJid){
		return AESUtil.encryptPassword(userJid);
	}
}
