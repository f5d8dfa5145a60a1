/*
 * Exposes the IM client to an app as one singleton facade over a bound Android service. init
 * checks the config, starts the service and binds to it; the static ServiceConnection stores the
 * bound service, hands on any listeners already registered, then either reports the init result or
 * finishes a login that was put off. Almost every public method first tests the shared static
 * seIMService and, when it is null, returns false, -1 or nothing, or calls back with null or
 * false. When the service is bound, the method hands the work to a manager obtained with
 * getInstance(seIMService), choosing the discussion side for room jids or chatType 2. Calls must
 * follow the order init, optional listeners, then login; logout stops the service, and the next
 * login starts and binds it again.
 */
package com.solveren.im;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.solveren.im.cache.memory.RosterUserInfoMemoryCache;
import com.solveren.im.entry.SEIMDiscussionMemberInfo;
import com.solveren.im.entry.SEIMFileTransferInfo;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.entry.SEIMResponse;
import com.solveren.im.entry.SEIMRoomInfo;
import com.solveren.im.entry.SEIMUserInfo;
import com.solveren.im.entry.SEIMVCard;
import com.solveren.im.enumm.ConnectionStatus;
import com.solveren.im.module.SEIMAccountManager;
import com.solveren.im.module.SEIMChatManager;
import com.solveren.im.module.SEIMDiscussionManager;
import com.solveren.im.module.SEIMDiscussionMembersManager;
import com.solveren.im.module.SEIMMessageManager;
import com.solveren.im.module.SEIMNotifyManager;
import com.solveren.im.module.SEIMRosterManager;
import com.solveren.im.module.config.DiscussionConfiguration;
import com.solveren.im.module.extension.CustomMessage;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * IM服务Sdk
 * 
 */
public class SEIMSdk {

	/**
	 * Receives the one-shot result of binding the service started by init. onServiceConnected
	 * calls it with SUCCESS once the binder yields a service, or with FAIL when it yields null. It
	 * is not called when a login triggered the rebind.
	 */
	public interface SEIMInitCallback {

		/**
		 * Pairs each init outcome with a numeric code and a fixed English message, so callers can
		 * log getMessage() or persist getValue().
		 */
		public enum ErrorCode {
			SUCCESS(0, "init success"), FAIL(1, "init fail");

			private int code;
			private String msg;

			private ErrorCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return msg;
			}

			/**
			 * Maps a stored code back to its constant by scanning values() in order. Any unknown
			 * code falls back to FAIL, so for example setValue(-1) or setValue(7) both yield FAIL
			 * rather than null.
			 */
			public static ErrorCode setValue(int code) {
				for (ErrorCode status : ErrorCode.values()) {
					if (code == status.getValue()) {
						return status;
					}
				}
				return FAIL;
			}
		}

		/**
		 * 初始化监听器
		 * @param errorCode
		 */
		public void response(ErrorCode errorCode);
	}

	/**
	 * Passed to login. safetyLogin hands it to the service's login, or answers it directly when
	 * the service is unbound (UNKNOWN) or when the user id or password is empty
	 * (USERNAME_PWD_INCORRECT).
	 */
	public interface SEIMLoginStatusListener {
		public enum ErrorCode {
			SUCCESS(0, "login success"), UNKNOWN(-1, "Unknown error."), USERNAME_PWD_INCORRECT(-2,
					"userName or password incorrect."), TIMEOUT(-3, "Server is timed out.");

			private int code;
			private String msg;

			private ErrorCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return msg;
			}

			/**
			 * Looks up the constant whose code matches by linear scan. For example, setValue(-2)
			 * gives USERNAME_PWD_INCORRECT and setValue(-3) gives TIMEOUT. An unmatched code such
			 * as 5 gives UNKNOWN, which is also what safetyLogin reports when no service is bound.
			 */
			public static ErrorCode setValue(int code) {
				for (ErrorCode status : ErrorCode.values()) {
					if (code == status.getValue()) {
						return status;
					}
				}
				return UNKNOWN;
			}
		}

		/**
		 * sdk登录的监听器
		 * 
		 * @param errorCode
		 */
		public void response(ErrorCode errorCode);
	}

	/**
	 * 回调监听&#65292;数据监听器，根据实际情况使用其中的TYPE
	 */
	public interface SEIMOperationCallback {

		/** 查询好友列表 **/
		public static final int TYPE_QUERY_ROSTERLIST = 0x01;
		/** 查询联系人 **/
		public static final int TYPE_QUERY_CONTACTLIST = 0x02;
		/** 查询聊天消息 **/
		public static final int TYPE_QUERY_CHAT_MESSAGELIST = 0x03;
		/** 查询可话消息列表 **/
		public static final int TYPE_QUERY_SESSION_MESSAGELIST = 0x04;
		/** 查询最近回话未读的消息 **/
		public static final int TYPE_QUERY_ALL_UNREAD_MSGCOUNT = 0x05;
		/** 发送订阅请求 **/
		public static final int TYPE_SEND_SUBSCRIBED = 0x06;
		/** 回应是否同意加好友请求 **/
		public static final int TYPE_SEND_UNSUBSCRIBED = 0x07;
		/** 根据类型查询消息 **/
		public static final int TYPE_QUERY_MESSAGE_BY_TYPE = 0x08;
		/** 根据类型和关键字查询消息 **/
		public static final int TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD = 0x09;
		/** 获取已加入头楼天列表返回值 **/
		public static final int TYPE_QUERY_JOINED_ROOMS_LIST = 0x10;
		/** 根据关键字查询消息 **/
		public static final int TYPE_QUERY_MESSAGE_BY_KEYWORD = 0x11;
		/** 查询消息返回值 **/
		public static final int TYPE_QUERY_MESSAGE_LIST = 0x12;
		/** 发送在线状态请求 **/
		public static final int TYPE_SEND_COMMAND_MESSAGE = 0x13;
		/** 查询讨论组列表返回值 **/
		public static final int TYPE_QUERY_DISCUSSION_LIST = 0x14;
		/** 根据讨论组编号查询讨论组信息返回值 **/
		public static final int TYPE_QUERY_DISCUSSION_BY_ROOMID = 0x15;
		/** 根据消息编号查询消息信息返回值 **/
		public static final int TYPE_QUERY_MESSAGE_BY_ID = 0x16;
		/** 创建讨论组返回值 **/
		public static final int TYPE_CREATE_DISCUSSION = 0x17;
		/** 加入讨论组返回值 **/
		public static final int TYPE_JOIN_DISCUSSION = 0x18;
		/** 同步讨论组成员返回值 **/
		public static final int TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID = 0x19;
		/** 查询讨论组管理员返回值 **/
		public static final int TYPE_GET_MODERATORS = 0x20;
		/** 查询讨论组参与者返回值 **/
		public static final int TYPE_GET_PARTICIPANTS = 0x21;
		/** 查询讨论组成员返回值 **/
		public static final int TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID = 0x22;
		/** 保存讨论组成员列表 **/
		public static final int TYPE_SAVE_DISCUSSION_MEMBERS = 0x23;
		/** 解散讨论组返回结果 **/
		public static final int TYPE_DESTROY_DISCUSSION = 0x24;
		/** 更改讨论组昵称返回结果 **/
		public static final int TYPE_CHANGE_NICKNAME = 0x25;
		/** 邀请好友加入讨论组返回结果 **/
		public static final int TYPE_INVITE_JOIN_DISCUSSION = 0x26;
		/** 踢出讨论组成员 **/
		public static final int TYPE_KICK_PARTICIPANT = 0x27;
		/** 同步用户名片 **/
		public static final int TYPE_SYNC_VCARD = 0x28;
		/** 保存用户名片 **/
		public static final int TYPE_SAVE_VCARD = 0x29;
		/** 账号注册 **/
		public static final int TYPE_ACCOUNT_REGISTER = 0x30;
		/** 同步vcard后再查询会话消息列表 **/
		public static final int TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE = 0x31;
		/** 是否是朋友 **/
		public static final int TYPE_IS_FRIENDS = 0x32;
		/** 删除好友 **/
		public static final int TYPE_REMOVE_ROSTER_ITEM = 0x33;
		/** 同步用户同意添加好友 **/
		public static final int TYPE_SEND_SUBSCRIBE = 0x34;
		/** 修改讨论组配置 **/
		public static final int TYPE_MODIFY_DISCUSSION_CONFIGRATION = 0x35;
		/** 通知讨论组配置变更 **/
		public static final int TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED = 0x036;
		/** 同步用讨论组信息 **/
		public static final int TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID = 0x037;
		/** 重命名好友昵称 **/
		public static final int TYPE_RENAME_ROSTER_ITEM = 0x038;
		/** 根据userJid查询用户备注名称 **/
		public static final int TYPE_QUERY_ROSTER_ITEM_NAME = 0x039;
		/** 更换房间头像 **/
		public static final int TYPE_CHANGE_ROOM_AVATAR = 0x040;

		/**
		 * 回调响应函数
		 * 
		 * @param type
		 *            类型
		 * @param response
		 *            相应数据
		 */
		public void response(int type, Object response);
	}

	/**
	 * 消息监听器
	 * 
	 * 
	 */
	public interface SEIMMessageListener {

		/** 一对一聊天消息 **/
		public static final int TYPE_CHAT_FRIENDS = 0x01;
		/** 讨论组聊天消息 **/
		public static final int TYPE_CHAT_DISCUSSION = 0x02;

		/** 聊天消息 **/
		public static final int TYPE_MESSAGE_CHAT = 0x01;
		/** 音视频消息 **/
		public static final int TYPE_MESSAGE_AV = 0x02;
		/** 文件传输消息 **/
		public static final int TYPE_MESSAGE_FILETRANSFER = 0x03;
		/** 推送消息 **/
		public static final int TYPE_MESSAGE_PUSH = 0x04;

		/**
		 * 获取消息返回对象
		 * 
		 * 
		 * 
		 */
		public class MessageResponse {
			/**
			 * Left at its default 0 when the two-argument constructor is used. That value matches
			 * neither TYPE_CHAT_FRIENDS (1) nor TYPE_CHAT_DISCUSSION (2), so a listener can tell
			 * that no chat type was supplied.
			 */
			public int chatType; // 聊天类型
			/**
			 * Holds one of the TYPE_MESSAGE_* values. These share numbers with the TYPE_CHAT_*
			 * values (both start at 1), so the two fields must be read separately, never compared
			 * with each other.
			 */
			public int messageType;
			/**
			 * Payload whose runtime type depends on messageType; the listener must cast it.
			 */
			public Object object;

			/**
			 * Builds a response without a chat type, leaving chatType at 0.
			 */
			public MessageResponse(int messageType, Object object) {
				this.messageType = messageType;
				this.object = object;
			}

			/**
			 * Builds a response that also says whether the message came from a one-to-one chat or
			 * a discussion.
			 */
			public MessageResponse(int chatType, int messageType, Object object) {
				this.chatType = chatType;
				this.messageType = messageType;
				this.object = object;
			}
		}

		/**
		 * 消息监听回调
		 * 
		 * @param response
		 */
		public void messageNotify(MessageResponse response);
	}

	/**
	 * 讨论组消息监听器
	 * 
	 * 
	 */
	public interface SEIMDiscussionListener {

		/** 邀请 **/
		public static final int TYPE_DICSUSSION_INVITE = 1;
		/** 拒绝 **/
		public static final int TYPE_DICSUSSION_DECLINE = 2;
		/** 销毁讨论组 **/
		public static final int TYPE_DICSUSSION_DESTROY = 3;
		/** 成员加入 **/
		public static final int TYPE_MEMBER_JOIN = 4;
		/** 成员离开 **/
		public static final int TYPE_MEMBER_LEAVE = 5;
		/** 讨论组配置变更 **/
		public static final int TYPE_DICSUSSION_CONFIGRATION_CHANGE = 6;
		/** 提示 **/
		public static final int TYPE_DICSUSSION_TIPS = 7;

		/**
		 * 讨论组事件回调
		 * 
		 * @param type
		 * @param response
		 */
		public void response(int type, Object response);
	}

	/**
	 * 订阅消息监听
	 * 
	 * 
	 */
	public interface SEIMSubscriptionListener {
		/**
		 * Receives a subscription-related SEIMMessage. The listener reaches the chat manager
		 * through setSubscriptionListener, or through onServiceConnected when it was set before
		 * binding.
		 */
		public void response(SEIMMessage response);
	}

	/**
	 * 花名册监听
	 * 
	 * 
	 */
	public interface SEIMRosterListener {

		/**
		 * Describes what happened to roster addresses reported through onChanged. The numeric code
		 * lets an action be stored and later restored with setValue.
		 */
		public enum ActionCode {
			ADD(0, "add"), DELETE(1, "delete"), UPDATE(2, "update");

			private int code;
			private String msg;

			private ActionCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return msg;
			}

			/**
			 * Restores an action from its code by scanning values(). An unknown code such as 9
			 * yields UPDATE, the least destructive reading, instead of null.
			 */
			public static ActionCode setValue(int code) {
				for (ActionCode status : ActionCode.values()) {
					if (code == status.getValue()) {
						return status;
					}
				}
				return UPDATE;
			}
		}

		/**
		 * Signals a presence change with no payload, so the receiver has to query fresh state
		 * itself, for example through queryRosterList.
		 */
		public void presenceChanged();

		/**
		 * 
		 * @param code
		 * @param address
		 */
		public void onChanged(ActionCode code, Collection<String> address);
	}

	/**
	 * 连接状态监听
	 * 
	 * 
	 */
	public interface SEIMConnectionStatusListener {
		/**
		 * Gets connection state changes. The listener is attached to the service only inside
		 * safetyLogin, so it must be set before login to see them.
		 */
		public void onChanged(ConnectionStatus status);
	}

	/**
	 * 
	 * 下拉同步联系人回调
	 * 
	 */
	public interface SEIMSyncRosterCallback {

		/**
		 * Result codes for a roster sync. TIMEOUT uses -1 while FAIL uses 1, so code order does
		 * not match declaration order.
		 */
		public enum ErrorCode {
			SUCCESS(0, "roster sync success"), FAIL(1, "roster sync fail."), TIMEOUT(-1, "roster sync timed out.");

			private int code;
			private String msg;

			private ErrorCode(int code, String msg) {
				this.code = code;
				this.msg = msg;
			}

			public int getValue() {
				return this.code;
			}

			public String getMessage() {
				return msg;
			}

			/**
			 * Resolves a code to its constant. An unknown code such as 2 falls back to FAIL, the
			 * same value syncRosterInfo reports when the service is unbound.
			 */
			public static ErrorCode setValue(int code) {
				for (ErrorCode status : ErrorCode.values()) {
					if (code == status.getValue()) {
						return status;
					}
				}
				return FAIL;
			}
		}

		/**
		 * 下拉同步回调响应函数
		 * 
		 */
		public void response(ErrorCode errorCode);
	}

	/**
	 * Created once by the first init and reused by later inits. getInstance returns null until
	 * then, so instance methods called before init throw a NullPointerException at the call site.
	 */
	private static SEIMSdk seIMSdkInstance = null;
	/**
	 * Holds the config last passed to init, or the default created by getConfigInstance if that
	 * was called first. A later init replaces either.
	 */
	private static SEIMSdkConfig sdkConfig;

	/**
	 * Set in onServiceConnected and cleared by onServiceDisconnected and logout. Its null state is
	 * the signal that nearly every method tests before delegating. Managers are always fetched
	 * with getInstance(seIMService) at call time, never cached here.
	 */
	protected static SEIMService seIMService;

	/**
	 * Returns the static application context set by init. It is null before init, even though an
	 * instance method reads it.
	 */
	public Context getContext() {
		return mContext;
	}

	/**
	 * Application context captured in init. startSEIMService, bindXMPPService and the property
	 * helpers all need it, so they only work after init.
	 */
	private static Context mContext = null;

	/**
	 * Kept across init calls: an init without a callback leaves the earlier one in place.
	 */
	private static SEIMInitCallback imInitCallback;

	/**
	 * Instance field, unlike the other listeners. It is not handed on in onServiceConnected; only
	 * safetyLogin applies it.
	 */
	private SEIMConnectionStatusListener connectionStatusListener;

	/**
	 * Static copies of the listeners survive unbinds and logout. Each reconnect therefore
	 * re-registers them with the managers of the newly bound service.
	 */
	private static SEIMMessageListener imMessageListener;

	private static SEIMDiscussionListener imDiscussionListener;

	private static SEIMSubscriptionListener imSubscriptionListener;

	private static SEIMRosterListener imRosterListener;

	/** 注销 **/
	public final static String ACCOUNT_LOGOUT = "logout";
	/** 自动登陆用户名 **/
	public final static String ACCOUNT_LOGIN_USERNAME = "loginUserName";
	/** 自动登陆密码 **/
	public final static String ACCOUNT_LOGIN_PWD = "loginPwd";
	/** 获取主界面包名 **/
	public final static String KEY_MAIN_ACTIVITY_CLASSNAME = "key_main_activity_classname";
	/** 获取聊天界面包名 **/
	public final static String KEY_CHAT_ACTIVITY_CLASSNAME = "key_chat_activity_classname";
	/** 获取加好友处理界面包名 **/
	public final static String KEY_ADD_FRIEND_ACTIVITY_CLASSNAME = "key_addfriends_activity_classname";
	/** 获取消息处理界面包名 **/
	public final static String KEY_NOTIFICATION_ACTIVITY_CLASSNAME = "key_notification_activity_classname";
	/** 获取任务提醒处理界面包名 **/
	public final static String KEY_TASK_ACTIVITY_CLASSNAME = "key_task_activity_classname";
	/** 获取推送处理界面包名 **/
	public final static String KEY_PUSH_ACTIVITY_CLASSNAME = "key_push_activity_classname";
	/** 当前聊天用户Jid **/
	public final static String KEY_CHAT_CURRENT_USERJID = "key_chat_current_userjid";

	/**
	 * Credentials saved by login so that onServiceConnected can run the deferred safetyLogin after
	 * a rebind. logout does not clear these two fields.
	 */
	private static String currentLoginUserId;

	private static String currentLoginPwd;

	/**
	 * Login callback saved alongside the credentials for the deferred login path.
	 */
	private static SEIMLoginStatusListener mLoginCallBack;

	/**
	 * True only while a login is waiting for a rebind started by reStartSEIMService. It decides
	 * whether onServiceConnected logs in or reports an init result. init sets it to false, and
	 * onServiceConnected resets it before logging in.
	 */
	private static boolean doReBindSEIMService = false;

	/**
	 * Private so that the only instance is the one created in init.
	 */
	private SEIMSdk() {
	}

	/**
	 * 初始化方法，参考{@linkplain #init(Context,SEIMSdkConfig,SEIMInitCallback) }
	 * 
	 * @param context
	 * @param config
	 */
	public static void init(Context context, SEIMSdkConfig config) {
		// Same as the three-argument init with no callback. Any callback registered by an earlier
		// init call stays in effect.
		init(context, config, null);
	}

	/**
	 * <br>
	 * 初始化IM服务引擎,此步会启动IMService服务<br>
	 * 
	 * <br>
	 * 需要在Application类中的{@linkplain #onCreate()}调用代码如下:<br>
	 * ......<br>
	 * void onCreate(){ <br>
	 * // TODO 当前默认为外网测试服务，请开发者根据实际情况设置服务器URL地址<br>
	 * config.setServerIp("203.0.113.10");<br>
	 * config.setConference("conference.localhost");<br>
	 * config.setServerHostName("203.0.113.10");<br>
	 * config.setDefaultPort(6222);<br>
	 * // 传递config<br>
	 * SEIMSdk.getInstance().init(context, config); <br>
	 * }<br>
	 * ......<br>
	 * 
	 * @param context
	 * @param config
	 * @param callback
	 *            :将初始化结果返回
	 */
	public static void init(Context context, SEIMSdkConfig config, SEIMInitCallback callback) {

		// Each check throws an IllegalArgumentException with no message before any state changes.
		// A bad config therefore leaves the previous config, context and service untouched.
		if (context == null) {
			throw new IllegalArgumentException();
		}
		if (config == null) {
			throw new IllegalArgumentException();
		}

		// TextUtils.isEmpty treats both null and "" as empty, so a config with no server IP or no
		// host name is rejected here.
		if (TextUtils.isEmpty(config.getServerIp())) {
			throw new IllegalArgumentException();
		}
		if (TextUtils.isEmpty(config.getServerHostName())) {
			throw new IllegalArgumentException();
		}

		// Stored before the service starts, so the service can read it through getConfigInstance
		// once it is created.
		sdkConfig = config;

		// A null callback does not overwrite the existing one. Calling init again without a
		// callback still reports to the first registered callback.
		if (null != callback) {
			imInitCallback = callback;
		}
		Log4j.configure();
		Log4j.debug("---SEIMSdk init begin---");
		// A repeat init reuses the existing instance, so instance fields such as
		// connectionStatusListener keep their values.
		if (seIMSdkInstance == null) {
			Log4j.debug("---SEIMSdk new SEIMSdk()---");
			seIMSdkInstance = new SEIMSdk();
		} else {
			Log4j.debug("---SEIMSdk user current SEIMSdk---");
		}
		// Uses the application context so that the stored context, and the service binding made
		// with it, do not depend on the lifetime of the Activity or Service that called init.
		mContext = context.getApplicationContext();

		// The service is started before it is bound. It then keeps running independently of the
		// binding until stopSEIMService stops it.
		startSEIMService();

		// Cleared so that the coming onServiceConnected reports to imInitCallback instead of
		// attempting a login with stale saved credentials.
		doReBindSEIMService = false;
		bindXMPPService();

		Log4j.debug("---SEIMSdk init end---");
	}

	/**
	 * 预启动服务,请在{@linkplain #init(Context, SEIMSdkConfig, SEIMInitCallback) }使用
	 */
	private static void startSEIMService() {
		Log4j.debug("---SEIMSdk startSEIMService---");
		// Explicit intent for SEIMService. Starting an already running service does not create a
		// second instance; it only delivers the intent again.
		Intent i = new Intent(mContext, SEIMService.class);
		mContext.startService(i);
	}

	/**
	 * 停止服务
	 */
	private static void stopSEIMService() {
		// Unbinding and stopping happen only when the helper reports the service as running.
		// Otherwise the binding made by bindXMPPService is left in place.
		boolean isRunning = SEIMSdkHelper.isServiceRunning(mContext, SEIMService.class.getName());
		if (isRunning) {
			Log4j.debug("---SEIMSdk stopSEIMService---");
			Intent i = new Intent(mContext, SEIMService.class);
			// Unbinds before stopping. Android does not call onServiceDisconnected for an unbind,
			// which is why logout clears seIMService itself afterwards.
			mContext.unbindService(mServiceConnection);
			mContext.stopService(i);
		} else {
			Log4j.debug("~~~~~~~~~~ service not running");
		}
	}

	/**
	 * 绑定XMPP服务,请在{@linkplain #init(Context, SEIMSdkConfig, SEIMInitCallback) }使用
	 */
	private static void bindXMPPService() {
		Log4j.debug("---SEIMSdk bindXMPPService---");
		Intent mServiceIntent = new Intent(mContext, SEIMService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. BIND_DEBUG_UNBIND is the
		// platform's debug flag that records where unbind calls come from. The same static
		// mServiceConnection is used for every bind, and stopSEIMService unbinds that object.
		mContext.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	/**
	 * Single static connection shared by init, the login rebind and logout's unbind. Its callbacks
	 * run on the main thread and are the only place seIMService becomes non-null.
	 */
	private static ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log4j.debug("---SEIMSdk bindXMPPService  onServiceConnected ComponentName=" + name.getClassName());
			// A binder of any other type is ignored: seIMService stays as it was and neither the
			// init nor the login callback is called.
			if (service instanceof SEIMService.SEIMBinder) {
				seIMService = ((SEIMService.SEIMBinder) service).getService();
				// A null service from the binder is reported as init FAIL, whatever the rebind
				// flag says. On that path the pending login callback is not called.
				if (seIMService != null) {

					// Listeners set before the bind reach the managers here, on each connect. A
					// listener set while the service is bound reaches them at once as well.
					if (imMessageListener != null) {
						SEIMChatManager.getInstance(seIMService).setMessageListener(imMessageListener);
						SEIMDiscussionManager.getInstance(seIMService).setMessageListener(imMessageListener);
					}
					if (imDiscussionListener != null) {
						SEIMDiscussionManager.getInstance(seIMService).setDiscussionListener(imDiscussionListener);
					}
					if (imSubscriptionListener != null) {
						SEIMChatManager.getInstance(seIMService).setSubscriptionListener(imSubscriptionListener);
					}
					if (imRosterListener != null) {
						SEIMRosterManager.getInstance(seIMService).setRosterListener(imRosterListener);
					}

					// Login path: login found no service, so it started and bound one and left the
					// login to run here. Example trace after logout: login sees seIMService null,
					// reStartSEIMService sets this flag, login skips safetyLogin, and on connect
					// the flag is cleared and the saved credentials are used.
					if (doReBindSEIMService) {
						doReBindSEIMService = false;
						// Uses the saved static credentials rather than parameters, because the
						// original login call has already returned.
						seIMSdkInstance.safetyLogin(currentLoginUserId, currentLoginPwd, mLoginCallBack);
					} else {
						if (imInitCallback != null) {
							imInitCallback.response(SEIMInitCallback.ErrorCode.SUCCESS);
						}
					}
				} else {
					// Reports FAIL only to the init callback. The login callback is not answered
					// on this branch.
					if (imInitCallback != null) {
						imInitCallback.response(SEIMInitCallback.ErrorCode.FAIL);
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log4j.debug("---SEIMSdk bindXMPPService  onServiceDisconnected ---");
			// Only clears the reference, so later calls take their unbound branches. No rebind or
			// login happens here; the next login notices the null and starts the service again.
			seIMService = null;
		}
	};

	/**
	 * Decides whether login can run now. If the service is unbound (never connected, logged out or
	 * disconnected), it sets the rebind flag and starts and binds the service, so the login
	 * finishes in onServiceConnected. Otherwise it clears the flag so login proceeds at once.
	 */
	private void reStartSEIMService() {
		if (seIMService == null) {
			// 第一次启动且登陆或者服务已被销毁 则重启服务 再登录
			doReBindSEIMService = true;
			startSEIMService();
			bindXMPPService();
		} else {
			doReBindSEIMService = false;
		}
	}

	/**
	 * 注册账户,<br>
	 * 异步响应结果，回调函数
	 * {@linkplain SEIMOperationCallback#response(int, Object) } type:
	 * {@linkplain SEIMOperationCallback#TYPE_ACCOUNT_REGISTER}<br>
	 * 
	 * @param userId
	 * @param pwd
	 * @param callBack
	 */
	public void register(String userId, String pwd, SEIMOperationCallback callBack) {
		// Registers with no extra attributes: null is passed on to the manager as the attribute
		// map.
		register(userId, pwd, null, callBack);
	}

	/**
	 * 注册账户,<br>
	 * 异步响应结果，回调函数
	 * {@linkplain SEIMOperationCallback#response(int, Object) } type:
	 * {@linkplain SEIMOperationCallback#TYPE_ACCOUNT_REGISTER}<br>
	 * 
	 * @param userId
	 * @param pwd
	 * @param attributes
	 *            :注册用户属性
	 * @param callBack
	 */
	public void register(String userId, String pwd, Map<String, String> attributes, SEIMOperationCallback callBack) {
		// callBack must not be null on this branch, since it is called directly. The failure is
		// reported as an SEIMResponse with RESULT_FAIL and a fixed message, not as null.
		if (seIMService == null) {
			SEIMResponse response = new SEIMResponse();
			response.resultCode = SEIMResponse.RESULT_FAIL;
			response.message = "setIMService is null";
			callBack.response(SEIMOperationCallback.TYPE_ACCOUNT_REGISTER, response);
			return;
		}
		SEIMAccountManager.getInstance(seIMService).register(userId, pwd, attributes, callBack);
	}

	/**
	 * <br>
	 * 登录接口<br>
	 * 此方法会进行xmpp连接,并进行登录认证,返回结果回调 {@linkplain SEIMLoginStatusListener} <br>
	 * 
	 * @param userId
	 * @param pwd
	 * @param loginCallBack
	 */
	public void login(String userId, String pwd, SEIMLoginStatusListener loginCallBack) {

		// Saved before reStartSEIMService so that a deferred login from onServiceConnected uses
		// these values. Each login call replaces the values saved by the previous one.
		currentLoginUserId = userId;
		currentLoginPwd = pwd;
		mLoginCallBack = loginCallBack;
		reStartSEIMService();
		// reStartSEIMService leaves the flag true only when it started a rebind; the login then
		// happens in onServiceConnected instead of here.
		if (!doReBindSEIMService) {
			safetyLogin(userId, pwd, loginCallBack);
		}
	}

	private void safetyLogin(String userId, String pwd, SEIMLoginStatusListener loginCallBack) {
		// Starts as UNKNOWN (-1), the code reported when no service is bound. The
		// empty-credentials branch overwrites it with USERNAME_PWD_INCORRECT (-2).
		int responseCode = SEIMLoginStatusListener.ErrorCode.UNKNOWN.getValue();

		// Reached, for example, when the rebind produced a service that disconnected before this
		// call. The caller then gets UNKNOWN; a null callback is skipped.
		if (seIMService == null) {
			if (loginCallBack != null) {
				loginCallBack.response(SEIMLoginStatusListener.ErrorCode.setValue(responseCode));
			}
			return;
		}

		// Re-applied on each login, so a listener set after an earlier login takes effect at the
		// next one. A null listener is not passed on, which leaves the service's current one in
		// place.
		if (connectionStatusListener != null) {
			seIMService.setConnectionStatusListener(connectionStatusListener);
		}

		// Both values must be non-empty. Otherwise the server is never contacted and the callback
		// gets USERNAME_PWD_INCORRECT; for example, userId "alice" with pwd "" fails here.
		if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pwd)) {

			seIMService.login(userId, pwd, loginCallBack);

		} else {

			Log4j.debug("---SEIMSdk userId or pwd is null---");
			responseCode = SEIMLoginStatusListener.ErrorCode.USERNAME_PWD_INCORRECT.getValue();
			if (loginCallBack != null) {
				loginCallBack.response(SEIMLoginStatusListener.ErrorCode.setValue(responseCode));
			}
		}

	}

	/**
	 * 将用户变成离线模式
	 * 
	 * @return
	 */
	public boolean offline() {
		// Returns the service's own result when bound, and false when there is no service.
		if (seIMService != null) {
			return seIMService.offline();
		}
		return false;
	}

	/**
	 * 注销用户登录并清除账号信息,
	 */
	public void logout() {
		// TODO 关闭数据连接，清空对象
		removeProperty(ACCOUNT_LOGOUT, ACCOUNT_LOGIN_USERNAME, ACCOUNT_LOGIN_PWD);
		// Stopping unbinds and stops only when the service is running. The listeners, instance and
		// saved credentials stay in memory for the next init or login.
		stopSEIMService();
		// Cleared by hand because an unbind does not trigger onServiceDisconnected. Without this
		// line, later calls would still use the stopped service.
		seIMService = null;
	}

	/**
	 * 判断是否注销
	 * 
	 * @return
	 */
	public boolean isLogout() {
		// Reads the flag that logout removes. Empty or missing is treated as logged out, so a
		// fresh install or a logout both read as true. Only a stored value other than "true", such
		// as "false", yields false.
		String isLogout = getProperty(ACCOUNT_LOGOUT);
		if (TextUtils.isEmpty(isLogout)) {
			return true;
		}
		if ("true".equals(isLogout)) {
			return true;
		}
		return false;
	}

	/**
	 * 请在登陆前设定以接收连接状态监听
	 * 
	 * @param listener
	 */
	public void setConnectionStatusListener(SEIMConnectionStatusListener listener) {
		// Stored only. The service receives it at the next safetyLogin, so setting it after login
		// has no effect until the user logs in again.
		connectionStatusListener = listener;
	}

	/**
	 * 设置Config,建议属性值不要相同
	 * 
	 * @param key
	 * @param value
	 */
	public void setProperty(String key, String value) {
		// Delegates to the helper with the static context, so it depends on init having set
		// mContext.
		SEIMSdkHelper.setProperty(mContext, key, value);
	}

	/**
	 * 获取Config
	 * 
	 * @param key
	 * @return
	 */
	public String getProperty(String key) {
		return SEIMSdkHelper.getProperty(mContext, key);
	}

	/**
	 * 移除config
	 * 
	 * @param key
	 */
	public void removeProperty(String... key) {
		// Varargs lets logout remove several keys in one call.
		SEIMSdkHelper.removeProperty(mContext, key);
	}

	/**
	 * 清除所有通讯提示消息
	 */
	public void cleanAllNotification() {
		// There is no seIMService check here, unlike most methods. What
		// SEIMNotifyManager.getInstance does with a null service is up to that class.
		SEIMNotifyManager.getInstance(seIMService).clearAllNotification();
	}

	/**
	 * 清除对应通讯类型消息提示
	 * 
	 * @param category
	 */
	public void cleanNotificationByCategory(int category) {
		// Like cleanAllNotification, passes seIMService through without a null test.
		SEIMNotifyManager.getInstance(seIMService).clearNotificationByCategory(category);
	}

	/**
	 * 清除消息提示(单聊)
	 * 
	 * @param userJid
	 * @param category
	 */
	public void cleanNotificationByUserJid(String userJid, int category) {
		// Clears notifications for one jid and category; no null or empty checks are made here.
		SEIMNotifyManager.getInstance(seIMService).clearNotificationByJid(userJid, category);
	}

	/**
	 * 获取sdk实例
	 * 
	 * @return
	 */
	public static SEIMSdk getInstance() {
		// Returns null until the first init. The static methods isConnected and isAuthenticated
		// are the ones callers can use without an instance.
		return seIMSdkInstance;
	}

	/**
	 * 
	 * @return
	 */
	public static SEIMSdkConfig getConfigInstance() {
		// Lazily creates a default config when none exists. A later init replaces it with the
		// caller's config.
		if (sdkConfig == null) {
			sdkConfig = new SEIMSdkConfig();
		}
		return sdkConfig;
	}

	/**
	 * xmpp是否已经连接
	 * 
	 * @return
	 */
	public static boolean isConnected() {
		// False whenever no service is bound, including before init and after logout.
		if (seIMService == null) {
			return false;
		} else {
			return seIMService.isConnected();
		}

	}

	/**
	 * xmpp服务器是否已经认证
	 * 
	 * @return
	 */
	public static boolean isAuthenticated() {
		// Same null guard as isConnected; otherwise asks the bound service whether it is
		// authenticated.
		if (seIMService == null) {
			return false;
		} else {
			return seIMService.isAuthenticated();
		}
	}

	/**
	 * 设置花名册监听
	 * 
	 * @param rosterListener
	 */
	public void setRosterListener(SEIMRosterListener rosterListener) {
		// Also handed on at every later service connection; see onServiceConnected.
		imRosterListener = rosterListener;
		// When bound, the listener, including null, reaches the roster manager at once. When
		// unbound it waits for onServiceConnected, which skips null listeners.
		if (seIMService != null) {
			SEIMRosterManager.getInstance(seIMService).setRosterListener(rosterListener);
		}
	}

	/**
	 * 从服务器同步花名册
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_ROSTERLIST}
	 * 
	 * @return
	 */
	public synchronized void queryRosterList(SEIMOperationCallback callBack) {
		// The callback receives null both when unbound and when the manager throws SEIMException.
		// Callers cannot tell the two apart, and callBack must be non-null. The method is
		// synchronized on the instance, so it does not overlap other synchronized calls here.
		if (seIMService == null) {
			callBack.response(SEIMOperationCallback.TYPE_QUERY_ROSTERLIST, null);
			return;
		}
		try {
			SEIMRosterManager.getInstance(seIMService).queryRosterList(callBack);
		} catch (SEIMException e) {
			Log4j.debug("--- SEIMSdk queryRosterList fail error.msg=" + e.getLocalizedMessage());
			callBack.response(SEIMOperationCallback.TYPE_QUERY_ROSTERLIST, null);
		}
	}

	/**
	 * 下拉同步联系人（可多个）
	 * <br>
	 * 返回码({@link SEIMSyncRosterCallback.ErrorCode})
	 * 
	 * @param callback
	 */
	public synchronized void syncRosterInfo(SEIMSyncRosterCallback callback) {
		// Defaults to FAIL, which is the only code this method reports itself. Success and timeout
		// codes come from the roster manager through the same callback.
		SEIMSyncRosterCallback.ErrorCode errorCode = SEIMSyncRosterCallback.ErrorCode.FAIL;
		if (seIMService == null) {
			callback.response(errorCode);
			return;
		}
		SEIMRosterManager.getInstance(seIMService).syncXmppRosterInfo(callback);
	}

	/**
	 * 根据userJid重命名好友昵称
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_RENAME_ROSTER_ITEM}
	 * 
	 * @param userJid
	 * @param name
	 * @return
	 */
	public boolean renameRosterItem(String userJid, String name, SEIMOperationCallback callback) {
		// Unbound: the callback, if any, receives Boolean false and the method returns false. An
		// empty userJid returns false without calling the callback, so callers should check the
		// return value too.
		if (seIMService == null) {
			if (callback != null) {
				callback.response(SEIMOperationCallback.TYPE_RENAME_ROSTER_ITEM, false);
			}
			return false;
		}
		if (TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk renameRosterItem fail error.msg= userJid must not be empty");
			return false;
		}
		return SEIMRosterManager.getInstance(seIMService).renameRosterItem(userJid, name, callback);
	}

	/**
	 * 根据userJid查询花名册备注名称
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_ROSTER_ITEM_NAME}
	 * 
	 * @param userJid
	 * @return
	 */
	public void getRosterEntryName(String userJid, SEIMOperationCallback callback) {
		// Both failure branches call back with "" rather than null, so the callback can treat the
		// result as a string. The callback itself is optional.
		if (seIMService == null) {
			if (callback != null) {
				callback.response(SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME, "");
			}
			return;
		}
		if (TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk getRosterNameByUserJid fail error.msg= userJid must not be empty");
			if (callback != null) {
				callback.response(SEIMOperationCallback.TYPE_QUERY_ROSTER_ITEM_NAME, "");
			}
			return;
		}
		SEIMRosterManager.getInstance(seIMService).getRosterEntryName(userJid, callback);
	}

	/**
	 * 根据userJid直接查询内存中用户备注名称
	 * 
	 * @param userJid
	 * @return
	 */
	public String getRosterEntryName(String userJid) {
		// Reads only the in-memory roster cache and needs no bound service, so it works before
		// login. It returns "" for an empty jid, an uncached user or an empty remark name.
		if (TextUtils.isEmpty(userJid)) {
			return "";
		}
		SEIMUserInfo userInfo = RosterUserInfoMemoryCache.getInstance().get(userJid);
		if (userInfo != null && !TextUtils.isEmpty(userInfo.remarkName)) {
			return userInfo.remarkName;
		} else {
			return "";
		}
	}

	/**
	 * 删除好友
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_REMOVE_ROSTER_ITEM}
	 * 
	 * @param userJid
	 * @return
	 */
	public boolean removeRosterUser(String userJid, SEIMOperationCallback callback) {
		// Same contract as renameRosterItem: Boolean false by callback when unbound, and a bare
		// false return for an empty jid.
		if (seIMService == null) {
			if (callback != null) {
				callback.response(SEIMOperationCallback.TYPE_REMOVE_ROSTER_ITEM, false);
			}
			return false;
		}
		if (TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk removeRosterUser fail error.msg= userJid must not be empty");
			return false;
		}
		return SEIMRosterManager.getInstance(seIMService).removeRosterUser(userJid, callback);
	}

	/**
	 * 从本地缓存获取联系人列表
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_CONTACTLIST}
	 * 
	 * @return result: List<SEIMUserInfo>
	 */
	public synchronized void queryAllContactList(SEIMOperationCallback callBack) {
		// Mirrors queryRosterList: null on both an unbound service and SEIMException.
		if (seIMService == null) {
			callBack.response(SEIMOperationCallback.TYPE_QUERY_CONTACTLIST, null);
			return;
		}
		try {
			SEIMRosterManager.getInstance(seIMService).queryAllContactList(callBack);
		} catch (SEIMException e) {
			Log4j.debug("--- SEIMSdk queryAllContactList fail error.msg=" + e.getLocalizedMessage());
			callBack.response(SEIMOperationCallback.TYPE_QUERY_CONTACTLIST, null);
		}
	}

	/**
	 * 根据userJid同步用户名片
	 * 
	 * @param userJid
	 * @param callback
	 */
	public synchronized void syncVCardByJid(String userJid, SEIMOperationCallback callback) {
		// userJid is not checked here; it goes to the roster manager as given.
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_SYNC_VCARD, null);
			return;
		}
		SEIMRosterManager.getInstance(seIMService).syncVCardByJid(userJid, callback);
	}

	/**
	 * 在查询会话消息列表前同步vcard信息
	 * 查询时刷新界面,调用{@link querySessionMessageList}
	 * 
	 * @param callback
	 */
	public synchronized void syncVCardBeforeQuerySessionMessage(SEIMOperationCallback callback) {
		// Unlike most queries, this reports Boolean false rather than null when unbound.
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_SYNC_VCARD_BEFORE_QUERY_SESSION_MESSAGE, false);
			return;
		}
		SEIMMessageManager.getInstance(seIMService).syncVCardBeforeQuerySessionMessage(callback);
	}

	/**
	 * @param vCard
	 * @param callback
	 */
	public void saveVCardInfo(SEIMVCard vCard, SEIMOperationCallback callback) {
		// vCard is passed on unchecked; the unbound case calls back with null.
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_SAVE_VCARD, null);
			return;
		}
		SEIMRosterManager.getInstance(seIMService).saveVCardByJid(vCard, callback);
	}

	/**
	 * 查询userJid是否是好友
	 * 
	 * @param userJid
	 * @param callback
	 * @return
	 */
	public boolean isFriends(String userJid, SEIMOperationCallback callback) {
		// Callback must be non-null; when unbound it gets Boolean false and the method also
		// returns false.
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_IS_FRIENDS, false);
			return false;
		}
		return SEIMRosterManager.getInstance(seIMService).isFriends(userJid, callback);
	}

	/**
	 * 开发扩展自定义消息和xmpp消息,获取xmpp管理
	 * 
	 * @return
	 */
	public SEIMChatManager getSEIMChatManager() {
		// Returns null when unbound, so callers must test the result before using the manager.
		if (seIMService == null) {
			return null;
		} else {
			return SEIMChatManager.getInstance(seIMService);
		}
	}

	/**
	 * 设置消息监听
	 * 
	 * @param messageListener
	 */
	public void setSEIMMessageListener(SEIMMessageListener messageListener) {
		// Also handed on at every later service connection; see onServiceConnected.
		imMessageListener = messageListener;
		// The same listener goes to both the chat and the discussion manager, so one-to-one and
		// room messages arrive through one messageNotify.
		if (seIMService != null) {
			SEIMChatManager.getInstance(seIMService).setMessageListener(messageListener);
			SEIMDiscussionManager.getInstance(seIMService).setMessageListener(messageListener);
		}
	}

	/**
	 * 发送消息(单聊与讨论组聊天)
	 * 
	 * @param message
	 * @return
	 */
	public boolean sendMessage(SEIMMessage message) {
		if (seIMService == null) {
			return false;
		}

		// A null message or empty recipient returns false. The helper's room-jid test on
		// message.to chooses the route: room jids go to safetySendMucMessage, all others to the
		// chat manager.
		if (message != null && !TextUtils.isEmpty(message.to)) {

			if (SEIMSdkHelper.isRoomJid(message.to)) {
				return SEIMDiscussionManager.getInstance(seIMService).safetySendMucMessage(message);
			} else {
				return SEIMChatManager.getInstance(seIMService).sendMessage(message);
			}

		} else {
			return false;
		}
	}

	/**
	 * 发送语音聊天消息
	 * 
	 * @param userJid
	 * @param message
	 */
	public void sendAVMessage(String userJid, String message) {
		// Unbound calls are only logged; userJid and message go on unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendAVMessage fail error.msg= setIMService is null");
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendAVMessage(userJid, message);
	}

	/**
	 * 发送文件传输消息
	 * 
	 * @param fileInfo
	 */
	public void sendFileTransferMessage(SEIMFileTransferInfo fileInfo) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendFileTransferMessage fail error.msg= setIMService is null");
			return;
		}
		if (fileInfo == null) {
			Log4j.debug("--- SEIMSdk sendFileTransferMessage fail fileInfo is null");
			return;
		}
		// fileInfo.status must be non-null at this point, since its toString is called for the log
		// line.
		Log4j.debug("--- SEIMSdk sendFileTransferMessage fileInfo.to=" + fileInfo.to + ",  sendStatus="
				+ fileInfo.status.toString());
		// Routes by the recipient the same way sendMessage does, but returns nothing, so the
		// caller gets no success result from here.
		if (SEIMSdkHelper.isRoomJid(fileInfo.to)) {
			SEIMDiscussionManager.getInstance(seIMService).sendFileTransferMessage(fileInfo);
		} else {
			SEIMChatManager.getInstance(seIMService).sendFileTransferMessage(fileInfo);
		}
	}

	/**
	 * 查询单个好友在线状态(serverMessage)
	 * 暂时不使用
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_SEND_COMMAND_MESSAGE}
	 * 
	 * @param userJid
	 * @param callBack
	 */
	public void checkUserStatus(String userJid, SEIMOperationCallback callBack) {
		// Sends the fixed command "getPresence" for one jid. Unbound calls answer through
		// TYPE_SEND_COMMAND_MESSAGE with null.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendCommandMessage(userJid, "getPresence", callBack);
	}

	/**
	 * 查询多个好友在线状态(serverMessage)
	 * 暂时不使用
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_SEND_COMMAND_MESSAGE}
	 * 
	 * @param userJid
	 * @param callBack
	 */
	public void checkUserStatus(String[] userJid, SEIMOperationCallback callBack) {
		// Array form of the same "getPresence" command; the array is passed on unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendCommandMessage(userJid, "getPresence", callBack);
	}

	/**
	 * 发送serverMessage通用方法
	 * 暂时用于发送讨论组移除成员
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_SEND_COMMAND_MESSAGE}
	 * 
	 * @param userJid
	 * @param command
	 * @param callBack
	 */
	public void sendCommandMessage(String userJid, String command, SEIMOperationCallback callBack) {
		// Free-form command for one jid; neither userJid nor command is validated here.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendCommandMessage(userJid, command, callBack);
	}

	/**
	 * 
	 * @param roomId
	 * @param userJid
	 * @param command
	 * @param callBack
	 */

	public void sendCommandMessage(String roomId, String userJid, String command, SEIMOperationCallback callBack) {
		// Room-scoped form: the single jid is wrapped in a one-element array to match the chat
		// manager's multi-user signature.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendCommandMessage fail seIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendCommandMessage(roomId, new String[] { userJid }, command, callBack);
	}

	/**
	 * 扩展通用开发方法，通过customMessage对象来实现
	 * 
	 * @param message
	 */
	public void sendPacket(CustomMessage message) {
		// Dropped silently when unbound; no log line and no result.
		if (seIMService == null) {
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendPacket(message);
	}

	/**
	 * 根据分页返回查询自己所有的对该聊天消息列表
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_CHAT_MESSAGELIST}
	 * 
	 * @param userJid
	 *            userJid User:userJid@im.example Room:
	 *            room@conference.im.example
	 * @param index
	 *            行数
	 * @param loadSize
	 *            加载条数
	 * @param callback
	 * 
	 * @return result:List<SEIMMessage>
	 */
	public void queryChatMessageByLimit(String userJid, int index, int loadSize, SEIMOperationCallback callback) {

		// index and loadSize are passed on unchanged, so paging semantics are set by the manager.
		// Both an unbound service and an empty jid call back with null.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryChatMessageByLimit fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST, null);
			return;
		}

		if (TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk queryChatMessageByLimit fail error.msg= userJid is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_CHAT_MESSAGELIST, null);
			return;
		}

		// Room jids go to the discussion manager and all others to the chat manager, so the same
		// paging call serves both kinds of conversation.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			SEIMDiscussionManager.getInstance(seIMService).queryChatMessageByLimit(userJid, index, loadSize, callback);
		} else {
			SEIMChatManager.getInstance(seIMService).queryChatMessageByLimit(userJid, index, loadSize, callback);
		}
	}

	/**
	 * 返回当前所有消息
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_MESSAGE_LIST}
	 * 
	 * @param callback
	 * 
	 * @return result:List<SEIMMessage>
	 */
	public void queryMessages(SEIMOperationCallback callback) {
		// Null when unbound; otherwise the chat manager answers with TYPE_QUERY_MESSAGE_LIST.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessages fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_LIST, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).queryMessage(callback);
	}

	/**
	 * 根据消息编号查询消息
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_MESSAGE_BY_ID}
	 * 
	 * @param messageId
	 * @param callback
	 * 
	 * @return result:List<SEIMMessage>
	 */
	public void queryMessagesByMessageId(String messageId, SEIMOperationCallback callback) {
		// An empty id returns before the service check and calls no callback, so the caller gets
		// no response at all. Only the unbound case calls back with null.
		if (TextUtils.isEmpty(messageId)) {
			Log4j.debug("--- SEIMSdk queryMessagesByMessageId fail error.msg= messageId is empty");
			return;
		}
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessagesByMessageId fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_ID, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).queryMessageByMessageId(messageId, callback);
	}

	/**
	 * 根据关键字查询消息
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_MESSAGE_BY_KEYWORD}
	 * 
	 * @param keyword
	 *            关键字
	 * @param callback
	 * 
	 * @return result:List<SEIMMessage>
	 */
	public void queryMessageByKeyword(String keyword, SEIMOperationCallback callback) {
		// The keyword goes on unchecked, so an empty keyword reaches the message manager.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessageByKeyword fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_KEYWORD, null);
			return;
		}
		SEIMMessageManager.getInstance(seIMService).queryMessageByKeyword(keyword, callback);
	}

	/**
	 * 根据类型查询消息
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_MESSAGE_BY_TYPE}
	 * 
	 * @param type
	 *            消息类型
	 * @param callback
	 * 
	 * @return result:List<SEIMMessage>
	 */
	public void queryMessageByType(int type, SEIMOperationCallback callback) {
		// The type value is passed straight through to the chat manager.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessageByType fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).queryMessageByType(type, callback);
	}

	/**
	 * 根据类型和关键字查询消息
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD}
	 * 
	 * @param type
	 *            消息类型
	 * @param keyWord
	 * @param callback
	 * 
	 * @return result:List<SEIMMessage>
	 */
	public void queryMessageByTypeAndKeyword(int type, String keyWord, SEIMOperationCallback callback) {
		// Null when unbound; type and keyword are both unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryMessageByTypeAndKeyword fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_MESSAGE_BY_TYPE_AND_KEYWORD, null);
			return;
		}
		SEIMMessageManager.getInstance(seIMService).queryMessageByTypeAndKeyword(type, keyWord, callback);
	}

	/**
	 * 查询所有会话消息列表
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_SESSION_MESSAGELIST}
	 * 
	 * @param callback
	 */
	public void querySessionMessageList(SEIMOperationCallback callback) {
		// Shortest overload: category MSG_CATEGORY_ALL, then the two-argument form fixes chatType
		// to TYPE_CHAT_FRIENDS.
		querySessionMessageList(SEIMMessage.MSG_CATEGORY_ALL, callback);
	}

	/**
	 * 根据类型查询会话列表
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_SESSION_MESSAGELIST}
	 * 
	 * @param category
	 *            消息类型
	 *            SEIMMessage.MSG_CATEGORY_ALL = 0;//查询全部
	 *            SEIMMessage.MSG_CATEGORY_CHAT = 8;//查询单聊
	 *            SEIMMessage.MSG_CATEGORY_SYSTEM
	 *            = 16;//系统消息，通知类消息((GraoupChat(邀请、解散)、FRIEND(验证、回执)、SYSTEM)
	 * @param callback
	 * 
	 *            result:List<SEIMMessage>
	 */
	public void querySessionMessageList(int category, SEIMOperationCallback callback) {
		// Fixes chatType to TYPE_CHAT_FRIENDS (1). Callers who need another chat type must use the
		// three-argument form.
		querySessionMessageList(SEIMMessageListener.TYPE_CHAT_FRIENDS, category, callback);
	}

	/**
	 * 根据聊天类型和消息类型查询当前会话列表
	 * 请在{@link SEIMOperationCallback#response(int, Object)}中接收消息
	 * type:{@link SEIMOperationCallback#TYPE_QUERY_SESSION_MESSAGELIST}
	 * 
	 * @param chatType
	 * @param category
	 * @param callback
	 */
	public void querySessionMessageList(int chatType, int category, SEIMOperationCallback callback) {
		// Null when unbound; chatType and category go to the message manager unchanged.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk querySessionMessageList fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_SESSION_MESSAGELIST, null);
			return;
		}
		SEIMMessageManager.getInstance(seIMService).querySessionMessageList(chatType, category, callback);
	}

	/**
	 * 通知服务器接收离线消息,登录成功后调用该接口
	 */
	public void fetchOfflineMessage() {
		// Only logs when unbound; no result reaches the caller.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk fetchOfflineMessage fail error.msg= setIMService is null");
			return;
		}
		seIMService.fetchOfflineMessage();
	}

	/**
	 * 查询所有未读消息数
	 * 
	 * @return
	 */
	public int queryAllUnReadMessageCount() {
		// Counts across every category by passing MSG_CATEGORY_ALL, and keeps the -1 result for an
		// unbound service.
		return queryAllUnReadMessageCountByCategory(SEIMMessage.MSG_CATEGORY_ALL);
	}

	/**
	 * 根据消息类型查询未读消息数,服务未启动时返回-1
	 * 
	 * @param category
	 * 
	 * @return result:int
	 */
	public int queryAllUnReadMessageCountByCategory(int category) {

		// -1 marks an unbound service, distinct from a real count of 0, so callers should treat
		// negatives as "unknown" rather than add them to a badge.
		if (seIMService == null) {
			return -1;
		}
		return SEIMMessageManager.getInstance(seIMService).queryAllUnReadMessageCount(category);
	}

	/**
	 * 根据messageId删除单聊消息
	 * 
	 * @param messageId
	 * @return
	 */
	public boolean deleteChatMessageByMessageId(String messageId) {
		// False for an unbound service or an empty id; otherwise the manager's result is returned.
		if (seIMService == null) {
			return false;
		}
		if (TextUtils.isEmpty(messageId)) {
			return false;
		}

		return SEIMMessageManager.getInstance(seIMService).deleteChatMessageByMessageId(messageId);
	}

	/**
	 * 根据messageId删除讨论组消息
	 * 
	 * @param messageId
	 * @return
	 */
	public boolean deleteDiscussionMessageByMessageId(String messageId) {
		// Same guards as deleteChatMessageByMessageId, but deletes on the discussion side.
		if (seIMService == null) {
			return false;
		}
		if (TextUtils.isEmpty(messageId)) {
			return false;
		}
		return SEIMMessageManager.getInstance(seIMService).deleteDiscussionMessageByMessageId(messageId);
	}

	/**
	 * 根据userJid删除消息
	 * 
	 * @param userJid
	 * @return
	 */
	public boolean deleteMessageByUserJid(String userJid) {
		// False when unbound or when the jid is empty; otherwise the message manager decides.
		if (seIMService == null) {
			return false;
		}
		if (TextUtils.isEmpty(userJid)) {
			return false;
		}
		return SEIMMessageManager.getInstance(seIMService).deleteMessageByUserJid(userJid);
	}

	/**
	 * @param userJid
	 * @param category
	 * @return
	 */
	public boolean deleteMessageByUserJidAndCategory(String userJid, int category) {
		// Adds a category to the jid filter; the category is not range-checked here.
		if (seIMService == null) {
			return false;
		}
		if (TextUtils.isEmpty(userJid)) {
			return false;
		}
		return SEIMMessageManager.getInstance(seIMService).deleteMessageByUserJidAndCategory(userJid, category);
	}

	/**
	 * 根据userJid从会话列表删除消息
	 * 
	 * @param userJid
	 * @param category
	 * @return
	 */
	public boolean deleteMessageByUserJidAndCategoryFromSessionList(String userJid, int category) {
		// Same guards as the other deletes, but targets only the session list entries for the jid
		// and category.
		if (seIMService == null) {
			return false;
		}
		if (TextUtils.isEmpty(userJid)) {
			return false;
		}
		return SEIMMessageManager.getInstance(seIMService).deleteMessageByUserJidAndCategoryFromSessionList(userJid,
				category);
	}

	/**
	 * 清除会话列表数据,仅用于sessionMessage中删除所有会话
	 * 
	 * @param userJid
	 * @param category
	 * @return
	 */
	public boolean updateMessageSessionStatusByUserJidAndCategory(String userJid, int category) {
		// Despite the update name, this calls the manager's reset for the session list after the
		// same unbound and empty-jid guards.
		if (seIMService == null) {
			return false;
		}
		if (TextUtils.isEmpty(userJid)) {
			return false;
		}

		return SEIMMessageManager.getInstance(seIMService).resetMessageByUserJidAndCategoryFromSessionList(userJid,
				category);
	}

	/**
	 * 设置消息为已读
	 * 
	 * @param msgCategory
	 * @return
	 */
	public boolean setMessageStatusRead(int msgCategory) {

		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusRead fail error.msg= setIMService is null");
			return false;
		}
		// 0x20: 讨论组消息类型位
		boolean setDiscussionData = (msgCategory & SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG) == SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG;
		// Only the discussion bit is tested, so other bits do not affect routing. With that bit at
		// 0x20, a category of 0x28 gives 0x28 & 0x20 = 0x20 and goes to the discussion manager. A
		// category of 0x08 gives 0 and goes to the chat manager. The full category is passed on
		// either way.
		if (setDiscussionData) {
			return SEIMDiscussionManager.getInstance(seIMService).setMessageStatusRead(msgCategory);
		} else {
			return SEIMChatManager.getInstance(seIMService).setMessageStatusRead(msgCategory);
		}
	}

	/**
	 * 设置userJid的消息为已读
	 * 
	 * @param userJid
	 * @return
	 */
	public boolean setMessageStatusRead(String userJid) {

		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusRead fail error.msg= setIMService is null");
			return false;
		}

		if (TextUtils.isEmpty(userJid)) {
			return false;
		}
		// The category is chosen from the jid: room jids are marked read under
		// MSG_CATEGORY_DISCUSSION_MSG, others under MSG_CATEGORY_CHAT_MSG.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			return SEIMDiscussionManager.getInstance(seIMService).setMessageStatusRead(userJid, SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG);
		} else {
			return SEIMChatManager.getInstance(seIMService).setMessageStatusRead(userJid, SEIMMessage.MSG_CATEGORY_CHAT_MSG);
		}
	}

	/**
	 * 设置userJid的所有类型的消息为已读
	 * 
	 * @param userJid
	 *            :chatId
	 * @param msgCategory
	 * @return
	 */
	public boolean setMessageStatusRead(String userJid, int msgCategory) {

		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusRead fail error.msg= setIMService is null");
			return false;
		}

		if (TextUtils.isEmpty(userJid)) {
			return false;
		}
		// Same jid-based routing as the one-argument form, but the caller's category is used
		// instead of the fixed one.
		if (SEIMSdkHelper.isRoomJid(userJid)) {
			return SEIMDiscussionManager.getInstance(seIMService).setMessageStatusRead(userJid, msgCategory);
		} else {
			return SEIMChatManager.getInstance(seIMService).setMessageStatusRead(userJid, msgCategory);
		}
	}

	/**
	 * 根据消息编号设置消息状态
	 * 
	 * @param messageId
	 * @param chatType
	 * @param status
	 * @return
	 */
	public boolean setMessageStatusByMsgId(String messageId, int chatType, int status) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusByMsgId fail error.msg= setIMService is null");
			return false;
		}
		if (TextUtils.isEmpty(messageId)) {
			Log4j.debug("--- SEIMSdk setMessageStatusByMsgId fail error.msg= setMessageStatusByMsgId is empty");
			return false;
		}
		// Logs the id and status; the message manager chooses how chatType is used.
		Log4j.debug("--- SEIMSdk setMessageStatusByMsgId messageId=" + messageId + ",  status=" + status);
		return SEIMMessageManager.getInstance(seIMService).setMessageStatusByMsgId(messageId, chatType, status);
	}

	/**
	 * 根据messageId设置发送状态
	 * 
	 * @param messageId
	 * @param chatType
	 * @param sendStatus
	 * @return
	 */
	public boolean setMessageSendStatusByMsgId(String messageId, int chatType, int sendStatus) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageSendStatusByMsgId fail error.msg= setIMService is null");
			return false;
		}
		if (TextUtils.isEmpty(messageId)) {
			Log4j.debug("--- SEIMSdk setMessageSendStatusByMsgId fail error.msg= messageId is empty");
			return false;
		}
		Log4j.debug("--- SEIMSdk setMessageSendStatusByMsgId messageId=" + messageId + ",  sendStatus=" + sendStatus);
		// The literal 2 equals SEIMMessageListener.TYPE_CHAT_DISCUSSION, so only discussion
		// messages go to the discussion manager. Any other value, including 0 or 1, goes to the
		// chat manager.
		if (2 == chatType) {
			return SEIMDiscussionManager.getInstance(seIMService).setMessageSendStatusByMsgId(messageId, chatType,
					sendStatus);
		} else {
			return SEIMChatManager.getInstance(seIMService).setMessageSendStatusByMsgId(messageId, chatType, sendStatus);
		}
	}

	/**
	 * 通过messageId设置音视频消息对应的本地文件路径
	 * 
	 * @param messageId
	 *            消息编号
	 * @param chatType
	 *            聊天类型
	 * @param fileLocalPath
	 *            本地文件路径
	 * @return
	 */
	public boolean setMessageFileLocalPath(String messageId, int chatType, String fileLocalPath) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageFileLocalPath fail error.msg= setIMService is null");
			return false;
		}
		if (TextUtils.isEmpty(messageId)) {
			Log4j.debug("--- SEIMSdk setMessageFileLocalPath fail error.msg= messageId must not be empty");
			return false;
		}
		// Same chatType 2 test as setMessageSendStatusByMsgId to pick the manager that owns the
		// message.
		if (2 == chatType) {
			return SEIMDiscussionManager.getInstance(seIMService).setMessageFileLocalPath(messageId, fileLocalPath);
		} else {
			return SEIMChatManager.getInstance(seIMService).setMessageFileLocalPath(messageId, fileLocalPath);
		}
	}

	/**
	 * 通过单条消息的编号设置消息已读
	 * 
	 * @param messageId
	 *            消息编号
	 * @return
	 */
	public boolean setMessageStatusReadByMsgId(String messageId) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageStatusReadByMsgId fail error.msg= setIMService is null");
			return false;
		}
		// No empty-id check here, and always the chat manager, so discussion messages are not
		// routed by this method.
		return SEIMChatManager.getInstance(seIMService).setMessageStatusReadByMsgId(messageId);
	}

	/**
	 * 根据messageId设置邀请状态
	 * 
	 * @param messageId
	 * @param inviteStatus
	 * @return
	 */
	public boolean setMessageInviteStatusByMsgId(String messageId, int inviteStatus) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageInviteStatusByMsgId fail error.msg= setIMService is null");
			return false;
		}
		// Always the chat manager; messageId and inviteStatus are unchecked.
		return SEIMChatManager.getInstance(seIMService).setMessageInviteStatusByMsgId(messageId, inviteStatus);
	}

	/**
	 * 根据messageId设置发送状态
	 * 
	 * @param messageId
	 * @param deliveryStatus
	 * @return
	 */
	public boolean setMessageDeliveryStatusByMsgId(String messageId, int deliveryStatus) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageDeliveryStatusByMsgId fail error.msg= setIMService is null");
			return false;
		}
		// Chat side only; the discussion counterpart is
		// setMessageDeliveryStatusByMsgIdForDiscussion.
		return SEIMChatManager.getInstance(seIMService).setMessageDeliveryStatusByMsgId(messageId, deliveryStatus);
	}

	/**
	 * 根据messageId设置讨论组的发送状态
	 * 
	 * @param messageId
	 * @param deliveryStatus
	 * @return
	 */
	public boolean setMessageDeliveryStatusByMsgIdForDiscussion(String messageId, int deliveryStatus) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk setMessageDeliveryStatusByMsgIdForDiscussion fail error.msg= setIMService is null");
			return false;
		}
		// Discussion-side twin of setMessageDeliveryStatusByMsgId, with the same lack of an id
		// check.
		return SEIMDiscussionManager.getInstance(seIMService).setMessageDeliveryStatusByMsgId(messageId, deliveryStatus);
	}

	/**
	 * 发送对方好友请求
	 * 
	 * @param userJid
	 * @param callback
	 */
	public void sendSubscribe(String userJid, SEIMOperationCallback callback) {
		// Defaults verifyContent to "", and the three-argument form then defaults timestamp to "".
		sendSubscribe(userJid, "", callback);
	}

	/**
	 * @param userJid
	 * @param verifyContent
	 * @param callback
	 */
	public void sendSubscribe(String userJid, String verifyContent, SEIMOperationCallback callback) {
		// Adds an empty timestamp before delegating to the full form.
		sendSubscribe(userJid, verifyContent, "", callback);
	}

	/**
	 * @param userJid
	 * @param timestamp
	 */
	public void sendSubscribe(String userJid, String verifyContent, String timestamp, SEIMOperationCallback callback) {
		// Unbound calls report null under TYPE_SEND_SUBSCRIBED, so callers waiting for this
		// request should listen for that type.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendSubscribed fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_SUBSCRIBED, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendSubscribe(userJid, verifyContent, timestamp, callback);
	}

	/**
	 * 加回复，同意添加对方好友
	 * 
	 * @param userJid
	 * @param callback
	 */
	public void sendSubscribed(String userJid, SEIMOperationCallback callback) {
		// Reports null under TYPE_SEND_SUBSCRIBED when unbound; otherwise the chat manager sends
		// the acceptance.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendSubscribed fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_SUBSCRIBED, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendSubscribed(userJid, callback);
	}

	/**
	 * 拒绝添加对方好友
	 * 
	 * @param userJid
	 * @param callback
	 */
	public void sendUnSubscribed(String userJid, SEIMOperationCallback callback) {
		// Defaults reason to "", and the next overload then defaults timestamp to "".
		sendUnSubscribed(userJid, "", callback);
	}

	/**
	 * @param userJid
	 * @param callback
	 */
	public void sendUnSubscribed(String userJid, String reason, SEIMOperationCallback callback) {
		// Adds an empty timestamp before delegating to the full form.
		sendUnSubscribed(userJid, reason, "", callback);
	}

	/**
	 * @param userJid
	 * @param timestamp
	 * @param callback
	 */
	public void sendUnSubscribed(String userJid, String reason, String timestamp, SEIMOperationCallback callback) {
		// Unbound calls report null under TYPE_SEND_UNSUBSCRIBED.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendUnSubscribed fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_UNSUBSCRIBED, null);
			return;
		}
		SEIMChatManager.getInstance(seIMService).sendUnSubscribed(userJid, reason, timestamp, callback);
	}

	/**
	 * @param message
	 */
	public void saveMessageToDB(SEIMMessage message) {
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk saveMessageToDB fail error.msg= setIMService is null");
			return;
		}
		if (message == null) {
			Log4j.debug("--- SEIMSdk saveMessageToDB fail error.msg= message must not be null");
			return;
		}
		// Routing uses cmJid, not the recipient field used by sendMessage, so cmJid must be set
		// before saving.
		if (TextUtils.isEmpty(message.cmJid)) {
			Log4j.debug("--- SEIMSdk saveMessageToDB fail error.msg= message cmJid must not be empty");
			return;
		}
		// Room cmJids go to the discussion store, others to the chat store.
		if (SEIMSdkHelper.isRoomJid(message.cmJid)) {
			SEIMDiscussionManager.getInstance(seIMService).saveMessageToDB(message);
		} else {
			SEIMChatManager.getInstance(seIMService).saveMessageToDB(message);
		}
	}

	/**
	 * 打开主界面
	 * 
	 * @param activity
	 */
	public void setMainActivity(Activity activity) {
		// A null activity is ignored without a log line. Otherwise the fully qualified class name
		// is stored: a class Main in package app.ui is saved as "app.ui.Main".
		if (activity == null) {
			return;
		}
		setProperty(KEY_MAIN_ACTIVITY_CLASSNAME, activity.getClass().getName());
	}

	/**
	 * 
	 * @param className
	 */
	public void setMainActivity(String className) {
		// Stores the name as given; an empty name is only logged and leaves any earlier value in
		// place.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setMainActivity fail error.msg= className is empty");
			return;
		}
		setProperty(KEY_MAIN_ACTIVITY_CLASSNAME, className);
	}

	/**
	 * 打开聊天页面
	 * 
	 * @param activity
	 */
	public void setChatActivity(Activity activity) {
		// Saves the runtime class name of the given activity under the chat key; null is ignored.
		if (activity == null) {
			return;
		}
		setProperty(KEY_CHAT_ACTIVITY_CLASSNAME, activity.getClass().getName());
	}

	/**
	 * 打开聊天页面
	 * 
	 * @param className
	 */
	public void setChatActivity(String className) {
		// An empty name is logged and skipped, so any previous value stays stored.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setChatActivity fail error.msg= className is empty");
			return;
		}
		setProperty(KEY_CHAT_ACTIVITY_CLASSNAME, className);
	}

	/**
	 * 打开加好友处理页面
	 * 
	 * @param activity
	 */
	public void setAddFriendsHandlerActivity(Activity activity) {
		// Same pattern for the add-friend handler key: null is ignored, otherwise the class name
		// is stored.
		if (activity == null) {
			return;
		}
		setProperty(KEY_ADD_FRIEND_ACTIVITY_CLASSNAME, activity.getClass().getName());
	}

	/**
	 * 打开加好友处理页面
	 * 
	 * @param className
	 */
	public void setAddFriendsHandlerActivity(String className) {
		// String form for the add-friend key; empty input is only logged.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setAddFriendsHandlerActivity fail error.msg= className is empty");
			return;
		}
		setProperty(KEY_ADD_FRIEND_ACTIVITY_CLASSNAME, className);
	}

	/**
	 * 打开消息处理页面
	 * 
	 * @param activity
	 */
	public void setNotificationHandlerActivity(Activity activity) {
		// Same pattern for the notification handler key.
		if (activity == null) {
			return;
		}
		setProperty(KEY_NOTIFICATION_ACTIVITY_CLASSNAME, activity.getClass().getName());
	}

	/**
	 * 打开消息处理页面
	 * 
	 * @param className
	 */
	public void setNotificationHandlerActivity(String className) {
		// String form for the notification key; empty input is only logged.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setNotificationHandlerActivity fail error.msg= className is empty");
			return;
		}
		setProperty(KEY_NOTIFICATION_ACTIVITY_CLASSNAME, className);
	}

	/**
	 * 打开任务处理页面
	 * 
	 * @param activity
	 */
	public void setTaskHandlerActivity(Activity activity) {
		// Same pattern for the task handler key.
		if (activity == null) {
			return;
		}
		setProperty(KEY_TASK_ACTIVITY_CLASSNAME, activity.getClass().getName());
	}

	/**
	 * 打开任务处理页面
	 * 
	 * @param className
	 */
	public void setTaskHandlerActivity(String className) {
		// String form for the task key; empty input is only logged.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setTaskHandlerActivity fail error.msg= className is empty");
			return;
		}
		setProperty(KEY_TASK_ACTIVITY_CLASSNAME, className);
	}

	/**
	 * 打开推送处理页面
	 * 
	 * @param activity
	 */
	public void setPushHandlerActivity(Activity activity) {
		// Same pattern for the push handler key.
		if (activity == null) {
			return;
		}
		setProperty(KEY_PUSH_ACTIVITY_CLASSNAME, activity.getClass().getName());
	}

	/**
	 * 打开推送处理页面
	 * 
	 * @param className
	 */
	public void setPushHandlerActivity(String className) {
		// String form for the push key; empty input is only logged.
		if (TextUtils.isEmpty(className)) {
			Log4j.debug("--- SEIMSdk setPushHandlerActivity fail error.msg= className is empty");
			return;
		}
		setProperty(KEY_PUSH_ACTIVITY_CLASSNAME, className);
	}

	/**
	 * 设置通知栏显示提示页信息
	 * 
	 * @param jid
	 */
	public void setCurrentChatUserJid(String jid) {
		// An empty jid is rejected, so this method cannot clear the value;
		// removeProperty(KEY_CHAT_CURRENT_USERJID) does that.
		if (TextUtils.isEmpty(jid)) {
			Log4j.debug("--- SEIMSdk setCurrentChatUserJid fail error.msg= userJid is empty");
			return;
		}
		setProperty(KEY_CHAT_CURRENT_USERJID, jid);
	}

	/**
	 * 设置讨论组监听器，
	 * 
	 * @param discussionListener
	 */
	public void setSEIMDiscussionListener(SEIMDiscussionListener discussionListener) {
		// Also handed on at every later service connection; see onServiceConnected.
		imDiscussionListener = discussionListener;
		// When bound, it reaches the discussion manager at once, including a null listener.
		if (seIMService != null) {
			SEIMDiscussionManager.getInstance(seIMService).setDiscussionListener(discussionListener);
		}
	}

	/**
	 * 获取已加入的头楼天列表
	 * 
	 * @param callback
	 * 
	 *            result:List<SEIMRoomInfo>
	 */
	public void getJoinedRoomsList(SEIMOperationCallback callback) {
		// Null when unbound; otherwise the discussion manager answers with
		// TYPE_QUERY_JOINED_ROOMS_LIST.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk getJoinedRoomsList fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_JOINED_ROOMS_LIST, null);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).getJoinedRoomsList(callback);
	}

	/**
	 * 创建讨论组
	 * 
	 * @param config
	 * @param callback
	 */
	public void createDiscussion(DiscussionConfiguration config, SEIMOperationCallback callback) {
		// Config checks come before the service check here, unlike modifyDiscussionConfigration.
		// Every failure reports null under TYPE_CREATE_DISCUSSION.
		if (config == null) {
			Log4j.debug("--- SEIMSdk createDiscussion fail error.msg= DiscussionConfiguration is null");
			callback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION, null);
			return;
		}
		if (TextUtils.isEmpty(config.getRoomName())) {
			Log4j.debug("--- SEIMSdk createDiscussion fail error.msg= roomName is empty");
			callback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION, null);
			return;
		}
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk createDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_CREATE_DISCUSSION, null);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).createDiscussion(config, callback);
	}

	/**
	 * 修改讨论组配置
	 * 
	 * @param config
	 * @param callback
	 */
	public void modifyDiscussionConfigration(DiscussionConfiguration config, SEIMOperationCallback callback) {
		// All three failure branches report Boolean false, not null, under
		// TYPE_MODIFY_DISCUSSION_CONFIGRATION.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk modifyDiscussionConfigration fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION, false);
			return;
		}
		if (config == null) {
			Log4j.debug("--- SEIMSdk modifyDiscussionConfigration fail error.msg= DiscussionConfiguration is null");
			callback.response(SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION, false);
			return;
		}
		if (TextUtils.isEmpty(config.getRoomName())) {
			Log4j.debug("--- SEIMSdk modifyDiscussionConfigration fail error.msg= roomName is empty");
			callback.response(SEIMOperationCallback.TYPE_MODIFY_DISCUSSION_CONFIGRATION, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).modifyDiscussionConfigration(config, callback);
	}

	/**
	 * 加入讨论组
	 * 
	 * @param discussionRoomId
	 * @param callBack
	 */
	public void joinDiscussion(String discussionRoomId, SEIMOperationCallback callBack) {
		// Both an unbound service and an empty room id call back with Boolean false.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk joinDiscussion fail error.msg= setIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_JOIN_DISCUSSION, false);
			return;
		}
		if (TextUtils.isEmpty(discussionRoomId)) {
			callBack.response(SEIMOperationCallback.TYPE_JOIN_DISCUSSION, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).joinDiscussion(discussionRoomId, callBack);
	}

	/**
	 * 邀请用户加入讨论组
	 * 
	 * @param roomId
	 * @param userJids
	 * @param reason
	 * @param callback
	 */
	public void inviteUserJoinDiscussion(String roomId, List<String> userJids, String reason, SEIMOperationCallback callback) {
		// Failures report null. An empty or null invitee list is rejected here, but reason is
		// passed on unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk inviteUserJoinDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION, null);
			return;
		}
		if (TextUtils.isEmpty(roomId)) {
			Log4j.debug("--- SEIMSdk inviteUserJoinDiscussion fail error.msg= roomId must not be empty");
			callback.response(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION, null);
			return;
		}
		// The null test runs first, so size() is only called on a non-null list.
		if (userJids == null || userJids.size() == 0) {
			Log4j.debug("--- SEIMSdk inviteUserJoinDiscussion fail error.msg= there is no invite userJids");
			callback.response(SEIMOperationCallback.TYPE_INVITE_JOIN_DISCUSSION, null);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).inviteUserJoinDiscussion(roomId, userJids, reason, callback);
	}

	/**
	 * 邀请 失败是调用
	 * 
	 * @param room
	 * @param inviter
	 * @param reason
	 */
	public boolean decline(String room, String inviter, String reason) {
		// Returns the manager's result directly, with no callback; room, inviter and reason are
		// unchecked.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk decline fail error.msg= setIMService is null");
			return false;
		}
		return SEIMDiscussionManager.getInstance(seIMService).decline(room, inviter, reason);
	}

	/**
	 * 下拉同步群聊成员信息
	 * 
	 * @param discussionRoomId
	 * @param callBack
	 */
	public void syncDiscussionMembers(String discussionRoomId, SEIMOperationCallback callBack) {
		// Reports Boolean false for an unbound service or an empty room id.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk syncDiscussionMemberList fail error.msg= setIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID, false);
			return;
		}
		if (TextUtils.isEmpty(discussionRoomId)) {
			callBack.response(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_MEMBERS_BY_ROOMID, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).syncDiscussionMembers(discussionRoomId, callBack);
		// Returning here changes nothing, since the method ends after this line anyway.
		return;
	}

	/**
	 * 查询讨论组管理员列表
	 * 
	 * @param discussionRoomId
	 * @param callback
	 */
	public void getModerators(String discussionRoomId, SEIMOperationCallback callback) {
		// Same false-on-failure contract as syncDiscussionMembers, under TYPE_GET_MODERATORS.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk getModerators fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_GET_MODERATORS, false);
			return;
		}
		if (TextUtils.isEmpty(discussionRoomId)) {
			callback.response(SEIMOperationCallback.TYPE_GET_MODERATORS, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).getModerators(discussionRoomId, callback);
	}

	/**
	 * 查询讨论组参与者列表
	 * 
	 * @param discussionRoomId
	 * @param callback
	 */
	public void getParticipants(String discussionRoomId, SEIMOperationCallback callback) {
		// Same contract, under TYPE_GET_PARTICIPANTS.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk getParticipants fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_GET_PARTICIPANTS, false);
			return;
		}
		if (TextUtils.isEmpty(discussionRoomId)) {
			callback.response(SEIMOperationCallback.TYPE_GET_PARTICIPANTS, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).getParticipants(discussionRoomId, callback);
	}

	/**
	 * 插入多个讨论组信息
	 * 
	 * @param roomInfos
	 */
	public void saveDiscussionsToDB(List<SEIMRoomInfo> roomInfos) {
		// The list is passed to bulkInsert without a null or empty check.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk saveDiscussionInfoToDB fail error.msg= setIMService is null");
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).bulkInsert(roomInfos);
	}

	/**
	 * 从本地数据库查询群聊列表
	 * 
	 * @param callback
	 * @return
	 *         result:SEIMRoomInfo (不包括群成员)
	 */
	public void queryDiscussionListFromDB(SEIMOperationCallback callback) {
		// Null when unbound; per the doc the manager's result excludes members.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryDiscussionInfoFromDB fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_LIST, null);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).queryDiscussionList(callback);
	}

	/**
	 * 根据roomId从本地数据库获取群组信息不包含（不包括群成员）
	 * 
	 * @param roomId
	 * @param callback
	 * @return
	 *         result:SEIMRoomInfo
	 */
	public void queryDiscussionInfoByRoomId(String roomId, SEIMOperationCallback callback) {
		// Null for an unbound service or an empty room id.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryDiscussionInfoByRoomId fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID, null);
			return;
		}
		if (TextUtils.isEmpty(roomId)) {
			Log4j.debug("--- SEIMSdk queryDiscussionInfoByRoomId fail error.msg= roomId must not be empty");
			callback.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_BY_ROOMID, null);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).queryDiscussionInfoByRoomId(roomId, callback);
	}

	/**
	 * 根据讨论组Jid同步讨论组数据
	 * 
	 * @param roomJid
	 * @param callback
	 */
	public void syncDiscussionInfoByRoomId(String roomJid, SEIMOperationCallback callback) {
		// Null on both failures, with no log line, unlike most neighbouring methods.
		if (seIMService == null) {
			callback.response(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID, null);
			return;
		}
		if (TextUtils.isEmpty(roomJid)) {
			callback.response(SEIMOperationCallback.TYPE_SYNC_DISCUSSION_INFO_BY_ROOMID, null);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).syncDiscussionInfoByRoomId(roomJid, callback);
	}

	/**
	 * 根据讨论组编号删除讨论组信息
	 * 
	 * @param discussionId
	 */
	public void deleteDiscussionById(int discussionId) {
		// Takes a numeric id, not a room jid; there is no range check on it.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk deleteDiscussionById fail error.msg= setIMService is null");
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).deleteDiscussionById(discussionId);
	}

	/**
	 * 根据讨论组roomId删除一条讨论组信息
	 * 
	 * @param discussionRoomId
	 * @return
	 */
	public boolean deleteDiscussionByRoomId(String discussionRoomId) {
		// False for an unbound service or an empty room id; otherwise the manager's result.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk deleteDiscussionByRoomId fail error.msg= setIMService is null");
			return false;
		}
		if (TextUtils.isEmpty(discussionRoomId)) {
			Log4j.debug("--- SEIMSdk deleteDiscussionByRoomId fail error.msg= discussionRoomId is empty");
			return false;
		}
		return SEIMDiscussionManager.getInstance(seIMService).deleteDiscussionByRoomId(discussionRoomId);
	}

	/**
	 * 清除讨论组信息数据
	 */
	public void clearDiscussionsData() {
		// Only logs when unbound; otherwise asks the discussion manager to clear its data.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk clearDiscussionData fail error.msg= setIMService is null");
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).clearDiscussionData();
	}

	/**
	 * 根据roomId获取该房间内的成员列表
	 * 
	 * @param roomId
	 * @return
	 */
	public void queryDiscussionMembersByRoomId(String roomId, SEIMOperationCallback callBack) {
		// Uses the members manager rather than the discussion manager; failures report null.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk queryDiscussionMembersByRoomId fail error.msg= setIMService is null");
			callBack.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID, null);
			return;
		}
		if (TextUtils.isEmpty(roomId)) {
			callBack.response(SEIMOperationCallback.TYPE_QUERY_DISCUSSION_MEMBERS_BY_ROOMID, null);
			return;
		}
		SEIMDiscussionMembersManager.getInstance(seIMService).queryDiscussionMembersByRoomId(roomId, callBack);
	}

	/**
	 * 删除单个成员
	 * 
	 * @param roomId
	 * @param userJid
	 * @return
	 */
	public boolean deleteDiscussionMember(String roomId, String userJid) {
		// Both ids must be non-empty; otherwise it returns false without touching storage.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk deleteDiscussionMember fail error.msg= setIMService is null");
			return false;
		}
		if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk deleteDiscussionMember fail error.msg= roomId or userJid is empty");
			return false;
		}
		return SEIMDiscussionMembersManager.getInstance(seIMService).deleteDiscussionMember(roomId, userJid);
	}

	/**
	 * 删除对应讨论组的所有成员
	 * 
	 * @param roomId
	 * @return
	 */
	public boolean clearDiscussionMembers(String roomId) {
		// False for an unbound service or an empty room id.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk clearDiscussionMembers fail error.msg= setIMService is null");
			return false;
		}
		if (TextUtils.isEmpty(roomId)) {
			Log4j.debug("--- SEIMSdk clearDiscussionMembers fail error.msg= roomId is empty");
			return false;
		}
		return SEIMDiscussionMembersManager.getInstance(seIMService).clearDiscussionMembers(roomId);
	}

	/**
	 * 批量插入讨论组成员信息
	 * 
	 * @param memberInfos
	 */
	public void saveDiscussionMembers(List<SEIMDiscussionMemberInfo> memberInfos) {
		// Calls the two-argument form with no callback, so an unbound service is only logged.
		saveDiscussionMembers(memberInfos, null);
	}

	/**
	 * 批量插入讨论组成员信息
	 * 
	 * @param memberInfos
	 * @param callBack
	 */
	public void saveDiscussionMembers(List<SEIMDiscussionMemberInfo> memberInfos, SEIMOperationCallback callBack) {
		// Unbound: the optional callback receives Integer -1, not null or false, so callers should
		// check for a negative count.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk saveDiscussionMembers fail error.msg= setIMService is null");
			if (callBack != null) {
				callBack.response(SEIMOperationCallback.TYPE_SAVE_DISCUSSION_MEMBERS, -1);
			}
			return;
		}
		SEIMDiscussionMembersManager.getInstance(seIMService).bulkInsert(memberInfos, callBack);
	}

	/**
	 * 更新讨论组成员数目
	 * 
	 * @param roomId
	 * @param membersCount
	 */
	public void updateDiscussionMembersCount(String roomId, int membersCount) {
		// roomId and membersCount are passed on unchecked, so negative counts are not rejected
		// here.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk updateDiscussionMembersCount fail error.msg= setIMService is null");
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).updateDiscussionMembersCount(roomId, membersCount);
	}

	/**
	 * 更改我在群聊中的昵称
	 * 
	 * @param roomId
	 * @param nickname
	 * @param callback
	 * 
	 *            result:boolen
	 */
	public void changeNickname(String roomId, String nickname, SEIMOperationCallback callback) {
		// Both room id and nickname must be non-empty; failures report Boolean false.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk changeNickname fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_CHANGE_NICKNAME, false);
			return;
		}
		if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(nickname)) {
			Log4j.debug("--- SEIMSdk changeNickname fail error.msg= roomId and nickname must not be empty");
			callback.response(SEIMOperationCallback.TYPE_CHANGE_NICKNAME, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).changeNickname(roomId, nickname, callback);
	}

	/**
	 * 更换房间头像
	 * 
	 * @param roomId
	 * @param avatarUrl
	 * @param callback
	 * 
	 *            result:boolen
	 */
	public void changeRoomAvatar(String roomId, String avatarUrl, SEIMOperationCallback callback) {
		// Only roomId is required; avatarUrl may be empty and is passed on as given.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk changeRoomAvatar fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR, false);
			return;
		}
		if (TextUtils.isEmpty(roomId)) {
			Log4j.debug("--- SEIMSdk changeRoomAvatar fail error.msg= roomId must not be empty");
			callback.response(SEIMOperationCallback.TYPE_CHANGE_ROOM_AVATAR, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).changeRoomAvatar(roomId, avatarUrl, callback);
	}

	/**
	 * 通知群聊配置属性变更
	 * 
	 * @param roomId
	 * @param statusCode
	 * @param callback
	 */
	public void sendNotificationOfConfigrationChange(String roomId, String statusCode, SEIMOperationCallback callback) {
		// Both roomId and statusCode must be non-empty; failures report Boolean false.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk sendNotificationOfConfigrationChange fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED, false);
			return;
		}
		if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(statusCode)) {
			Log4j.debug("--- SEIMSdk sendNotificationOfConfigrationChange fail error.msg= roomId and statusCode must not be empty");
			callback.response(SEIMOperationCallback.TYPE_SEND_NOTIFICATION_OF_CONFIGRATION_CHANGEED, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).sendNotificationOfConfigrationChange(roomId, statusCode, callback);
	}

	/**
	 * 踢走参与者
	 * 
	 * @param roomId
	 * @param nickname
	 * @param callback
	 */
	public void kickParticipant(String roomId, String nickname, SEIMOperationCallback callback) {
		// Defaults reason to "" before calling the four-argument form.
		kickParticipant(roomId, nickname, "", callback);
	}

	/**
	 * @param roomId
	 * @param nickname
	 * @param reason
	 * @param callback
	 */
	public void kickParticipant(String roomId, String nickname, String reason, SEIMOperationCallback callback) {
		// Room and nickname are required; failures report Boolean false under
		// TYPE_KICK_PARTICIPANT.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk kickParticipant fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_KICK_PARTICIPANT, false);
			return;
		}
		if (TextUtils.isEmpty(roomId) || TextUtils.isEmpty(nickname)) {
			Log4j.debug("--- SEIMSdk kickParticipant fail error.msg= roomId and nickname must not be empty");
			callback.response(SEIMOperationCallback.TYPE_KICK_PARTICIPANT, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).kickParticipant(roomId, nickname, reason, callback);
	}

	/**
	 * 离开讨论组(将本人从所在组中剔除，通过移除群成员实现)
	 * 
	 * @param discussionRoomId
	 * @param userJid
	 * @param callback
	 */
	public void leaveDiscussion(String discussionRoomId, String userJid, SEIMOperationCallback callback) {
		// Failures report null under TYPE_SEND_COMMAND_MESSAGE, the type the command path also
		// uses, rather than a discussion-specific type.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk leaveDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
			return;
		}
		if (TextUtils.isEmpty(discussionRoomId) || TextUtils.isEmpty(userJid)) {
			Log4j.debug("--- SEIMSdk leaveDiscussion fail error.msg= discussionRoomId or userJid must not be empty");
			callback.response(SEIMOperationCallback.TYPE_SEND_COMMAND_MESSAGE, null);
			return;
		}
		// Leaving is done with the "removeRoomMember" command aimed at the user's own jid, sent
		// through the chat manager and not the discussion manager.
		SEIMChatManager.getInstance(seIMService).sendCommandMessage(discussionRoomId, new String[] { userJid },
				"removeRoomMember", callback);
	}

	/**
	 * 销毁讨论组
	 * 
	 * @param discussionRoomId
	 * @param callback
	 */
	public void destroyDiscussion(String discussionRoomId, SEIMOperationCallback callback) {
		// Defaults both reason and alternateJID to "".
		destroyDiscussion(discussionRoomId, "", "", callback);
	}

	/**
	 * @param discussionRoomId
	 * @param reason
	 * @param callback
	 */
	public void destroyDiscussion(String discussionRoomId, String reason, SEIMOperationCallback callback) {
		// Keeps the caller's reason and defaults alternateJID to "".
		destroyDiscussion(discussionRoomId, reason, "", callback);
	}

	/**
	 * @param discussionRoomId
	 * 
	 * @param reason
	 * @param alternateJID
	 * @param callback
	 */
	public void destroyDiscussion(String discussionRoomId, String reason, String alternateJID, SEIMOperationCallback callback) {
		// Reports Boolean false for an unbound service or an empty room id.
		if (seIMService == null) {
			Log4j.debug("--- SEIMSdk destroyDiscussion fail error.msg= setIMService is null");
			callback.response(SEIMOperationCallback.TYPE_DESTROY_DISCUSSION, false);
			return;
		}
		if (TextUtils.isEmpty(discussionRoomId)) {
			Log4j.debug("--- SEIMSdk destroyDiscussion fail error.msg= discussionRoomId is empty");
			callback.response(SEIMOperationCallback.TYPE_DESTROY_DISCUSSION, false);
			return;
		}
		SEIMDiscussionManager.getInstance(seIMService).destroy(discussionRoomId, reason, alternateJID, callback);
	}

	/**
	 * 设置订阅消息监听器
	 * 
	 * @param subscriptionListener
	 */
	public void setSubscriptionListener(SEIMSubscriptionListener subscriptionListener) {
		// Also handed on at every later service connection; see onServiceConnected.
		imSubscriptionListener = subscriptionListener;
		// When bound, the listener reaches the chat manager at once, including a null listener.
		if (seIMService != null) {
			SEIMChatManager.getInstance(seIMService).setSubscriptionListener(subscriptionListener);
		}
	}
}
