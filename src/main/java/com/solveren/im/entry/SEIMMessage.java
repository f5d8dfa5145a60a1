/*
 * Extends the file transfer description with chat message state: type, status, direction, read and
 * removal flags, body, timestamps, and optional location, link, command and invite payloads.
 * Integer constants give codes for those state fields. Message categories are bit flags that can
 * be combined; parseCategory lists the set flags as a comma-separated string, and containCategory
 * tests whether one set holds another.
 */
package com.solveren.im.entry;

import java.io.Serializable;

/**
 * im message info
 */
public class SEIMMessage extends SEIMFileTransferInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int cmType;
	public int cmStatus;
	/**
	 * cmSentStatus defaults to 0, the value of MSG_SEND_STATUS_SEND.
	 */
	public int cmSentStatus;
	public int cmDeliveryStatus;
	/**
	 * cmDirection defaults to 0, which equals MSG_DIRECTION_RECEIVE.
	 */
	public int cmDirection;
	public int removed;
	public int unRead;
	public String cmUserJid;
	public String cmOwner;
	public String cmJid;
	public String cmSubject;

	/**
	 * message body content
	 */
	public String cmBody;
	public String cmPacketid;
	public String sendtime;
	public String receivetime;
	public int rosAvailable;

	// location
	public String city;
	public String district;
	public String street;
	public String building;
	/**
	 * Coordinates default to 0.0 when no location is set.
	 */
	public double longitude;// 经度
	public double latitude;// 纬度
	
	// link
	public String linkImageUrl;
	public String linkTitle;
	public String linkDes;
	public String linkUrl;
	
	// command
	public String commandTitle;
	public String commandDescription;
	public String commandRef;
	public String commandOperation;
	
	// extention
	public String extentionStr;

	// invite (cmType = 4 音/视频聊天提醒消息)
	public String inviteExtra;
	public String inviteTimeStamp;
	public int inviteType;
	public int inviteStatus;// default is 0.

	// message category (bit flags)
	public static final int MSG_CATEGORY_ALL = 0;// 全部
	/**
	 * Each later category is a distinct power of two, so values can be ORed together: NOTIFICATION
	 * | CHAT_MSG is 9.
	 */
	public static final int MSG_CATEGORY_NOTIFICATION = 1;// 通知 1
	public static final int MSG_CATEGORY_TASK = 2;// 任务 10
	public static final int MSG_CATEGORY_ADD_FRIEND = 4;// 添加朋友 100
	public static final int MSG_CATEGORY_CHAT_MSG = 8;// 聊天信息 1000
	public static final int MSG_CATEGORY_PUSH_MSG = 16;
	public static final int MSG_CATEGORY_DISCUSSION_MSG = 32;

	// message type
	public static final int MSG_TYPE_TEXT = 1;// 文本
	public static final int MSG_TYPE_IMAGE = 2;// 图片
	public static final int MSG_TYPE_VOICE = 3;// 语音
	public static final int MSG_TYPE_AV_TIPS = 4;// 音/视频提示
	public static final int MSG_TYPE_FILE = 5;// 文件
	public static final int MSG_TYPE_MEMBER_JOIN = 6;// 加入
	public static final int MSG_TYPE_MEMBER_LEAVE = 7;// 离开
	public static final int MSG_TYPE_MEMBER_INVITE = 8;// 邀请
	public static final int MSG_TYPE_ROOMINFO_CHANGE = 9;// 群资料改变
	public static final int MSG_TYPE_NOTICE = 10;// 群公告
	public static final int MSG_TYPE_KICK_MEMBER = 11;// 踢人消息
	public static final int MSG_TYPE_VIDEO = 12;// 小视频
	public static final int MSG_TYPE_LOCATION = 13;// 地理位置
	public static final int MSG_TYPE_LINK = 14;// 链接
	public static final int MSG_TYPE_COMMAND = 15;// 命令

	// message removed status
	public static final int MSG_STATUS_REMOVED = 1;// 删除
	/**
	 * Codes repeat across groups (0 is READ here and also MSG_SEND_STATUS_SEND), so a code means
	 * something only together with its field.
	 */
	public static final int MSG_STATUS_READ = 0;// 未删除

	// message unRead status
	public static final int MSG_STATUS_UNREAD = 1;// 未读
	
	// message send status
	public static final int MSG_SEND_STATUS_SEND = 0;// 发送
	public static final int MSG_SEND_STATUS_SENDING = 1;// 正在发送
	public static final int MSG_SEND_STATUS_FAIL = 2;// 发送失败
	
	// message delivery status
	public static final int MSG_DELIVERY_STATUS_READ = 0;// 已读
	public static final int MSG_DELIVERY_STATUS_UNREAD = 1;// 未读

	// message direction
	public static final int MSG_DIRECTION_RECEIVE = 0;// 接收
	public static final int MSG_DIRECTION_SEND = 1;// 发送

	// message invite message type
	public static final int MSG_INVITE_MSG_TYPE_REQUEST = 0;// 请求
	public static final int MSG_INVITE_MSG_TYPE_ACCEPT = 1;// 接受
	public static final int MSG_INVITE_MSG_TYPE_REJECT = 2;// 拒绝
	
	// message invite message status
	public static final int MSG_INVITE_MSG_STATUS_ACCEPT = 0;// 接受
	public static final int MSG_INVITE_MSG_STATUS_REJECT = 1;// 拒绝
	public static final int MSG_INVITE_MSG_STATUS_UNHANDLER = 2;// 未处理

	/**
	 * Checks the six known bits from lowest to highest and appends each one that is set, so 40 (32
	 * + 8) gives "8,32", and 0 or a value with only higher bits gives "".
	 */
	public static String parseCategory(int category) {
		StringBuffer sb = new StringBuffer("");

		// 1、 MSG_CATEGORY_NOTIFICATION
		if ((category & MSG_CATEGORY_NOTIFICATION) == MSG_CATEGORY_NOTIFICATION) {
			sb.append(MSG_CATEGORY_NOTIFICATION).append(",");
		}

		// 2、 MSG_CATEGORY_TASK
		if ((category & MSG_CATEGORY_TASK) == MSG_CATEGORY_TASK) {
			sb.append(MSG_CATEGORY_TASK).append(",");
		}

		// 3、 MSG_CATEGORY_ADD_FRIEND
		if ((category & MSG_CATEGORY_ADD_FRIEND) == MSG_CATEGORY_ADD_FRIEND) {
			sb.append(MSG_CATEGORY_ADD_FRIEND).append(",");
		}

		// 4、 MSG_CATEGORY_CHAT_MSG
		if ((category & MSG_CATEGORY_CHAT_MSG) == MSG_CATEGORY_CHAT_MSG) {
			sb.append(MSG_CATEGORY_CHAT_MSG).append(",");
		}

		// 5、 MSG_CATEGORY_PUSH_MSG
		if ((category & MSG_CATEGORY_PUSH_MSG) == MSG_CATEGORY_PUSH_MSG) {
			sb.append(MSG_CATEGORY_PUSH_MSG).append(",");
		}

		// 6、 MSG_CATEGORY_DISCUSSION_MSG
		if ((category & MSG_CATEGORY_DISCUSSION_MSG) == MSG_CATEGORY_DISCUSSION_MSG) {
			sb.append(MSG_CATEGORY_DISCUSSION_MSG).append(",");
		}

		// Every append ends with a comma, so when anything was appended the last comma is the
		// trailing one, and it is cut off.
		String result = sb.toString();
		if (sb.length() > 0) {
			int lastIndexOf = sb.lastIndexOf(",");
			result = sb.substring(0, lastIndexOf);
		}

		return result;
	}

	public static boolean containCategory(int category1, int category2) {
		// True only when every bit of category2 is set in category1: (40, 8) is true since 40 & 8
		// = 8, while (8, 40) is false.
		if ((category1 & category2) == category2) {
			return true;
		}

		return false;
	}
}
