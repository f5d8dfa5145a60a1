package com.solveren.im.module;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.db.ProviderConfig;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.utils.AESUtil;
import com.solveren.im.utils.DateUtil;
import java.util.Calendar;
import java.util.List;

public class SEIMDiscussionManager implements
		SEIMChatManager.SEIMMucUserListener {
	
	private final ContentResolver mContentResolver;

	private long newMesgCount = defaultValue;
	
	/**保存新消息到数据库*/
	private void doSaveMessageToDB(SEIMMessage message) {
		if (message == null) {
			return;
		}

		ContentValues cv = new ContentValues();

		cv.put("cm_owner", loginUserName());
		// Empty optional strings are left out of the row rather than stored. Identity and text
		// fields are encrypted, while the invite and file fields below are stored as given.
		if (!TextUtils.isEmpty(message.cmJid)) {
			cv.put("cm_jid",
					encry(message.cmJid));
		}
		if (!TextUtils.isEmpty(message.cmUserJid)) {
			cv.put("cm_user_jid",
					encry(message.cmUserJid));
		}

		// With no sendtime, the current time formatted by DateUtil is used.
		if (!TextUtils.isEmpty(message.sendtime)) {
			cv.put("sendtime", message.sendtime);
		} else {
			Calendar calendar = Calendar.getInstance();
			String sendTime = DateUtil.date2Str(calendar);
			cv.put("sendtime", sendTime);
		}
		// A category of zero or less falls back to 32.
		if (message.cmCategory > 0) {
			cv.put("cm_category", message.cmCategory);
		} else {
			// 默认为32
			cv.put("cm_category", 32);
		}
		if (message.cmType > 0) {
			cv.put("cm_type", message.cmType);
		}

		if (!TextUtils.isEmpty(message.extra)) {
			cv.put("extra",
					encry(message.extra));
		}

		if (!TextUtils.isEmpty(message.cmBody)) {
			cv.put("cm_body",
					encry(message.cmBody));
		}
		if (!TextUtils.isEmpty(message.cmSubject)) {
			cv.put("cm_subject",
					encry(message.cmSubject));
		}

		cv.put("inviteType", message.inviteType);
		if (!TextUtils.isEmpty(message.inviteExtra)) {
			cv.put("invite_extra",
					message.inviteExtra);
		}
		if (!TextUtils.isEmpty(message.inviteTimeStamp)) {
			cv.put("invite_timestamp",
					message.inviteTimeStamp);
		}
		cv.put("inviteStatus", message.inviteStatus);


		cv.put("cm_status", message.cmStatus);
		cv.put("cm_direction", message.cmDirection);
		cv.put("cm_sent_status", message.cmSentStatus);
		cv.put("cm_delivery_status",
				message.cmDeliveryStatus);
		if (!TextUtils.isEmpty(message.friendNickName)) {
			cv.put("friendNickName",
					encry(message.friendNickName));
		}
		if (!TextUtils.isEmpty(message.roomName)) {
			cv.put("roomName",
					encry(message.roomName));
		}
		cv.put("isPersistent",
				String.valueOf(message.isPersistent));

		if (!TextUtils.isEmpty(message.cmPacketid)) {
			cv.put("cm_packetid", message.cmPacketid);
		}
		if (!TextUtils.isEmpty(message.receivetime)) {
			cv.put("receivetime",
					message.receivetime);
		}

		cv.put("remove", message.removed);

		if (!TextUtils.isEmpty(message.name)) {
			cv.put("file_name", message.name);
		}
		if (!TextUtils.isEmpty(message.mimeType)) {
			cv.put("file_mimeType", message.mimeType);
		}
		if (message.fileSize > 0) {
			cv.put("file_fileSize", message.fileSize);
		}
		if (message.thumbnailSize > 0) {
			cv.put("file_thumbnailSize",
					message.thumbnailSize);
		}
		if (!TextUtils.isEmpty(message.path)) {
			cv.put("file_path", message.path);
		}
		if (!TextUtils.isEmpty(message.hash)) {
			cv.put("file_hash", message.hash);
		}
		if (!TextUtils.isEmpty(message.fileLocalPath)) {
			cv.put("file_fileLocalPath",
					message.fileLocalPath);
		}
		if (!TextUtils.isEmpty(message.thumbnailFileLocalPath)) {
			cv.put("file_thumbnail_fileLocalPath",
					message.thumbnailFileLocalPath);
		}

		if (!TextUtils.isEmpty(message.date)) {
			cv.put("file_date", message.date);
		}
		if (!TextUtils.isEmpty(message.desc)) {
			cv.put("file_desc", message.desc);
		}
		cv.put("file_offline", message.offline);

		cv.put("file_createThumbnail",
				message.createThumbnail);

		if (!TextUtils.isEmpty(message.key)) {
			cv.put("file_key", message.key);
		}
		if (!TextUtils.isEmpty(message.key2)) {
			cv.put("file_key2", message.key2);
		}
		if (!TextUtils.isEmpty(message.uploadURL)) {
			cv.put("file_uploadURL", message.uploadURL);
		}
		if (!TextUtils.isEmpty(message.downloadURL)) {
			cv.put("file_downloadURLL",
					message.downloadURL);
		}
		if (message.status != null) {
			cv.put("file_status",
					message.status.toString());
		}

		if (!TextUtils.isEmpty(message.errorInfo)) {
			cv.put("file_errorInfo", message.errorInfo);
		}

		Log4j.debug("~~~~ enter doSaveMessageToDB method ~~~~"
				+ "loginUserName=" + loginUserName());
		// Stays -1 if the insert or the id parsing fails.
		long lastMsgIndex = -1L;
		try {
			Uri uri = mContentResolver.insert(ProviderConfig.SEIMDiscussionMessageConfig.CONTENT_URI,
					cv);
			long messageId = ContentUris.parseId(uri);
			// The provider packs two values into the returned id: the first 5 digits are the
			// new-message count plus 10000, the rest the message index plus 100000000. For
			// example, id 10003100000042 gives "10003" - 10000 = 3 new messages and "100000042" -
			// 100000000 = index 42. An id shorter than 5 digits, or a null uri, throws here and
			// leaves newMesgCount unchanged.
			String messageIdStr = String.valueOf(messageId);
			// 返回的id中前5位为新消息数, 其余位为消息索引
			newMesgCount = Long.parseLong(messageIdStr.substring(0, 5)) - 10000;
			Log4j.debug("~~~~~~  doSaveMessageToDB newMesgCount="
					+ newMesgCount);
			lastMsgIndex = Long.parseLong(messageIdStr.substring(5)) - 100000000;
			Log4j.debug("~~~~~~  doSaveMessageToDB lastMsgIndex="
					+ lastMsgIndex);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
		}

	}
	
	
	
	/**保存群成员到数据库*/
	private int saveDiscussionMembers(List<SEIMDiscussionMemberInfo> members) {
		int ret = -1;
		// A null or empty list returns -1 without touching the provider.
		if(members == null || members.size() == 0) {
			return ret;
		}
		try {
			ret = doBulkInsert(members);
			
			// A bulkInsert result of 0 counts as failure. The room's existing members are cleared
			// and the insert is retried once. Whatever the retry returns becomes the result.
			if (ret == 0) {
				// 如果批量插入失败，删除同roomId的所有成员后重试
				Log4j.debug("~~~~~~~ bulkInsert fail " );
				// The room is taken from the first member only, so every entry in the list is
				// expected to belong to that same room.
				int deleteNum = clearDiscussionMembers(members.get(0).roomId);
				Log4j.debug("~~~~~~~ 共删除"+deleteNum + "条成员数据, try bulk insert agin...");
				ret = doBulkInsert(members);
			}
			
			Log4j.debug("~~~~~~~sync saveDiscussionMembers result=" + ret);
		} catch (Exception e) {
			Log4j.printStackTrace(e);
			// Any exception, including one from the retry, reports -1.
			ret = -1;
			Log4j.debug("~~~~~~~ saveDiscussionMembers bulkInsert error.info=" + e.getLocalizedMessage());
		}
		return ret;
	}

	private int doBulkInsert(List<SEIMDiscussionMemberInfo> members) {
		// One row per member, in list order. Every text field is stored encrypted.
		ContentValues cvs[] = new ContentValues[members.size()];
		Log4j.debug("~~~~~~~ bulkInsert has "+ cvs.length
				+ " number member well be insert");
		for (int i = 0; i < cvs.length; i++) {
			SEIMDiscussionMemberInfo info = members.get(i);

			ContentValues cv = new ContentValues();
			cv.put("roomId",
					encry(info.roomId));
			// The owner is encrypted in the same way as cm_owner, so rows are scoped to the
			// logged-in user.
			cv.put("owner", loginUserName());
			cv.put("userJid",
					encry(info.userJid));
			cv.put("userName",
					encry(info.userName));
			cv.put("userAvatarUrl",
					encry(info.userAvatarUrl));
			cv.put("affiliation",
					encry(info.affiliation));

			cvs[i] = cv;
		}
		return mContentResolver.bulkInsert(ProviderConfig.SEIMDiscussionMemberInfoConfig.CONTENT_URI,
				cvs);
	}

	private String loginUserName() {
		return encry(SEIMSdk.getInstance().getProperty("loginUserName"));
	}
	private String encry(String content) {
		return AESUtil.encryptPassword(content);
	}
}
