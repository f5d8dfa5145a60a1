/*
 * Static helpers shared across the SDK: foreground and service checks through ActivityManager,
 * storage and network availability, JID string handling, conference room id generation, and
 * encrypted key-value properties. The helpers that build or test JIDs against the host read it
 * from SEIMSdk.getConfigInstance(), so the SDK configuration must be loaded before they are
 * called. The property helpers delegate to the AppSharedPreferences singleton, which encrypts
 * values on write and decrypts them on read.
 */
package com.solveren.im.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Sdk 的一些工具
 */
public class SEIMSdkHelper {
	/**
	 * Codes returned by getNetworkState; the connectivity receiver treats any value other than
	 * NETWORN_NONE as online.
	 */
	public static final int NETWORN_NONE = 0;
	public static final int NETWORN_WIFI = 1;
	public static final int NETWORN_MOBILE = 2;

	/** IM服务器地址 */
	public static final String SERVER_IP = "server_ip";
	/** IM服务器端口 */
	public static final String SERVER_PORT = "server_port";
	/** IM服务器HostName */
	public static final String SERVER_HOSTNAME = "server_hostname";
	
	/** 判断当前应用程序处于前台还是后台 */
	public static boolean isTopApp(Context context) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is fetched, and the app counts as foreground when that task's top
			// activity belongs to this package. An empty list or a SecurityException yields false.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks.size() > 0) {
				String packageName = context.getPackageName();
				if (!packageName.equals(tasks.get(0).topActivity.getPackageName())) {
					return false;
				}
				return true;
			}
		} catch (SecurityException e) {
			Log4j.printStackTrace(e);
		}
		return false;
	}
	
	/** 判断指定的Activity是否处于栈顶 */
	public static boolean isTopActivity(Context context,String activityClassName) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks.size() <= 0) {
				return false;
			}
			// Compares fully qualified class names, so the caller must pass a name such as
			// SomeActivity.class.getName(), not a simple name.
			String topClassName = tasks.get(0).topActivity.getClassName();
			if (!activityClassName.equals(topClassName)) {
				return false;
			}
			return true;
		} catch (SecurityException e) {
			Log4j.printStackTrace(e);
		}
		return false;
	}

	/** 检查服务是否运行 */
	public static boolean isServiceRunning(Context context, String serviceClassName) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so a match anywhere among the running
		// services is found.
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
			if (serviceClassName.equals(serviceInfo.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查External Storage是否可用
	 */
	public static boolean checkExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
	
	/** 获取当前网络状态，没有网络连接为0 */
	public static int getNetworkState(Context context) {
		if (context == null) {
			return NETWORN_NONE;
		}

		ConnectivityManager wifiNetworkConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (wifiNetworkConnectivityManager == null) {
			return NETWORN_NONE;
		}

		//判断Wifi
		NetworkInfo wifiInfo = wifiNetworkConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Without Wi-Fi hardware there is no Wi-Fi NetworkInfo, and mobile is checked next.
		NetworkInfo.State s = wifiInfo == null ? null : wifiInfo.getState();
		// A null state (no Wi-Fi NetworkInfo) falls through to the mobile check, and CONNECTING
		// already counts as available.
		if (s == NetworkInfo.State.CONNECTED || s == NetworkInfo.State.CONNECTING) {
			return NETWORN_WIFI;
		}
		//判断Net
		NetworkInfo mobileInfo = wifiNetworkConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		s = mobileInfo == null ? null : mobileInfo.getState();
		// With no mobile NetworkInfo at all, the method returns NETWORN_NONE here, before scanning
		// other network types.
		if (s == null) {
			return NETWORN_NONE;
		}
		if (s == NetworkInfo.State.CONNECTED || s == NetworkInfo.State.CONNECTING) {
			return NETWORN_MOBILE;
		}
		NetworkInfo info[] = wifiNetworkConnectivityManager.getAllNetworkInfo();
		if (info == null) {
			return NETWORN_NONE;
		}
		// As a last step, the first network in CONNECTED state returns its ConnectivityManager
		// type value directly.
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				return info[i].getType();
			}
		}
		return NETWORN_NONE;
	}
	
	/**
	 * 生成会议组号
	 * @return yyyyMMddHHmmssSSS
	 */
	@SuppressLint("SimpleDateFormat")
	public static String generateRoomIdentity() {
		// A new formatter is made for each call. The result is 17 digits from year through
		// milliseconds, so two calls within the same millisecond give the same id.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS"); 
		return sdf.format(new Date());
	}
	
	/**
	 * 根据ConferenceId获取Conference
	 * 
	 * @return roomIdentity@conference.hostname
	 */
	public static String getConferenceFromIdentity(String roomIdentity) {
		StringBuilder sb = new StringBuilder(roomIdentity);
		// For example, "123" becomes "123@conference.<server host name>".
		sb.append("@").append("conference").append(".").append(SEIMSdk.getConfigInstance().getServerHostName());
		return sb.toString();
	}
	
	/**从jid中获取到 userName@ */
	public static String getFirstFromJid(String from) {
		if(!TextUtils.isEmpty(from)) {
			String[] res = from.split("/");
			// For "user@host/phone" this returns "user@host"; a JID without a resource is returned
			// whole, lowercased.
			return res[0].toLowerCase();
		}
		return "";
	}

	
	/**
	 * 从jid中获取到 /resource的内容
	 * **/
	public static String getLastFromJid(String from) {
		if(!TextUtils.isEmpty(from)) {
			String res[] = from.split("/");
			// Only the segment after the first slash is returned: "user@host/a/b" gives "a", and a
			// JID with no resource gives "".
			if(res.length > 1)
			return res[1].toLowerCase();
		}
		return "";
	}
	
	/**判断是否是 User@serverHostName 的格式*/
	public static boolean isJid(String content) {
		if(TextUtils.isEmpty(content)) return false;
		if(content.contains("@" + SEIMSdk.getConfigInstance().getServerHostName())) return true;
		return false;
	}
	
	
	/**从 jid 中 获取到 用户名**/
	public static String getUserNameByJid(String jid){
		if(TextUtils.isEmpty(jid)) return "";
		if(!jid.contains("@")) return jid;
		// Returns the text before the first "@", so "user@host/phone" gives "user"; input without
		// "@" is returned unchanged.
		String userName= jid.split("@")[0];
		return userName;
	}

	/*获取用户的完整JID*/
	public static String getFullJid(String jid) {
		if(TextUtils.isEmpty(jid)) return "";
		if(!jid.contains("@")) {
			// A bare user name gets "@" and the server host appended; anything already containing
			// "@" is returned as given.
			return jid + "@" + SEIMSdk.getConfigInstance().getServerHostName();
		}
		return jid;
	}
	
	/**判断是否是RoomJID*/
	public static boolean isRoomJid(String jid){
		if(TextUtils.isEmpty(jid)) return false;
		String[] jidStr = jid.split("@");
		// True when the domain part contains "conference", which matches the addresses built by
		// getConferenceFromIdentity.
		if(jidStr.length > 1 && jidStr[1].contains("conference")) return true;
		return false;
	}
	
	public static boolean parseBoolean(String content){
		Boolean result = false;
		// Only the exact string "1" is true; "true", "0" and empty all give false.
		if(!TextUtils.isEmpty(content) && "1".equals(content)) {
			result = true;
		}
		return result;
	}
	
	/**设置SharedPreferences*/
	public static void setProperty(Context context, String key, String value) {
		if(context == null) {
			Log4j.debug("--- SEIMSdkHelper setProperty fail context must not be null.");
			return;
		}
    	// A null value is skipped, so any previously stored value stays in place.
    	if(value != null) {
    		AppSharedPreferences.getInstance(context).set(key, value);
    	}
	}

	/** 获取SharedPreferences*/
	public static String getProperty(Context context, String key) {
		if(context == null) {
			return "";
		}
		String value = AppSharedPreferences.getInstance(context).get(key);
		// A missing key and a null context both yield "" rather than null.
		return TextUtils.isEmpty(value) ? "" : value;
	}
	
	/**删除SharedPreferences*/
	public static void removeProperty(Context context, String... key) {
		if(context == null) {
			Log4j.debug("--- SEIMSdkHelper removeProperty fail context must not be null.");
			return;
		}
		AppSharedPreferences.getInstance(context).remove(key);
	}
}
