/*
 * Posts one status-bar notification per sender and message category for an IM service, and cancels
 * those notifications by sender, by category bit pattern, or all at once. notifyClient drives each
 * post. It holds a partial wake lock, has setNotification build the shared mNotification with
 * ticker, title, unread count and a tap intent aimed at a configured activity, lets
 * setLEDNotification add light settings, and then posts it under an id kept per "jid#&category"
 * key. Four maps share that key: the id map, notificationmap, mNotificationCount and the
 * per-category key lists. The clear methods drop entries from them so that counts restart. The
 * instance is a lazily created singleton bound to the first service passed in.
 */
package com.solveren.im.module;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.SEIMSdk;
import com.solveren.im.entry.SEIMMessage;
import com.solveren.im.service.SEIMService;
import com.solveren.im.utils.SEIMSdkHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SEIMNotifyManager {
	
	/**
	 * Extra key on the tap intent that carries the sender jid; receiving activities must read
	 * extras through these constants.
	 */
	public static final String KEY_EXTRA_USERJID = "userJid";  //Bundle Extra对应的key 发送人jid
	
	/**
	 * Holds the sender name exactly as passed to notifyClient, which may be empty even when the
	 * title falls back to a name looked up from the jid.
	 */
	public static final String KEY_EXTRA_USERNAME = "userNamae"; //Bundle Extra对应的key 发送人名称
	
	public static final String KEY_EXTRA_MESSAGEID = "messageId";
	
	public static final String KEY_EXTRA_BODY = "body";
	
	private static SEIMNotifyManager notifyManager;

	/**
	 * Separator between jid and category in every map key; for example, jid "a@host" with category
	 * 2 gives "a@host#&2".
	 */
	private static final String KEYSPLITE = "#&";
	
	/**
	 * The shown code never removes entries here, so a key keeps its id across clears and a repeat
	 * message replaces the earlier notification instead of adding a new one.
	 */
	private Map<String,Integer> mNotificationId = new HashMap<String,Integer> (2); //通知列表   key为联系人JID+通知类型,  int为分配的NotificationId的值
	
	/**
	 * Holds only keys whose notification is still counted as posted; the clear methods remove from
	 * here, which stops them from cancelling the same id twice.
	 */
	private Map<String,Integer> notificationmap = new HashMap<String,Integer>(); //通知列表  key为联系人JID+通知类型,  int为分配的NotificationId的值
	
	/**
	 * A key is appended on every notifyClient call, so a list may hold the same key several times;
	 * clearNotificationByCategory copes because the second occurrence is no longer in
	 * notificationmap.
	 */
	private Map<Integer,List<String>> notificationCategoryMap = new HashMap<Integer,List<String>>(); //根据通知类型分类,  方便clearNotificationByCategory分类删除
	
	private SEIMService imService;
	
	/**
	 * Last id handed out: the first new key gets 3, the next 4, and so on.
	 */
	private int mLastNotificationId = 2;
	
	public int  NOTIFICATION_COUNTER = 0;
	
	/**
	 * Null when the singleton was first created without a service, in which case posting runs
	 * without a wake lock.
	 */
	protected PowerManager.WakeLock mWakeLock;
	
	/**
	 * Built anew by setNotification on each call and then changed by setLEDNotification, so the
	 * two must run in that order before notify.
	 */
	private Notification mNotification;
	
	private NotificationManager mNotificationManager;
	
	/**
	 * Per-key unread count shown in the title; once an entry is removed, the next message counts
	 * from 1 again.
	 */
	public Map<String,Integer> mNotificationCount = new HashMap<String,Integer>();
	
	/**
	 * Scratch value for the key being processed, meaningful only during one setNotification call.
	 */
	private int mNotificationCounter = 0;
	
	private static final int MAX_TICKER_MSG_LEN = 50;
	
	/**
	 * With a null service every system handle stays null, and the methods that use them skip those
	 * calls instead.
	 */
	private SEIMNotifyManager(SEIMService imService){
		if(imService != null){
			this.imService = imService;
			PowerManager pm = (PowerManager)imService.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"SEIM-WakeLock");
			
			mNotificationManager = (NotificationManager)imService.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
	
	/**
	 * The argument matters only on the first call; later calls return the existing instance even
	 * if they pass a different service.
	 */
	public static SEIMNotifyManager getInstance(SEIMService imService){
		if(notifyManager == null){
			notifyManager = new SEIMNotifyManager(imService);
		}
		
		return notifyManager;
	}
	
	/**
	 * 各种状态通知客户端
	 * @param from_jid  发送人的Jid
	 * @param fromUserName 发送人Name
	 * @param message  通知消息内容
	 * @param messageCategory  通知类型，即哪种类型的通知，通知哪块信息
	 * @param msgid  消息ID
	 */
	public void notifyClient(String from_jid,String fromUserName,String message,int messageCategory,long msgid){
		
		Log4j.debug("~~~~~~~notifyClient fromJid="+from_jid+",fromUserName="+fromUserName+"  message="+message+",  messageCategory="+messageCategory+",  msgid="+msgid);
		if(mWakeLock != null){
			mWakeLock.acquire();
		}
		// Released in finally, so a failure while building or posting the notification does not
		// keep the device awake.
		try {
		
			setNotification(from_jid,fromUserName,message,messageCategory,msgid);
		
			setLEDNotification();
		
			int notifityId = 0;
			// Same key format as setNotification and the clear methods; all of them must agree for
			// the maps to line up.
			String key = from_jid + KEYSPLITE+messageCategory;
			// Reusing the id for a known key makes the system replace the existing notification,
			// so one sender and category show as a single entry with a growing count.
			if(mNotificationId.containsKey(key)){
				notifityId = mNotificationId.get(key);
			}else{
				mLastNotificationId++;
				notifityId=mLastNotificationId;
				mNotificationId.put(key, notifityId);
			}
			if(mNotificationManager != null){
				mNotificationManager.notify(notifityId, mNotification);
				Log4j.debug("~~~~ notify success");
			}
		
			Log4j.debug("~~~~ new message number increase notifyId=" + notifityId);
			// Recorded so that clearNotificationByJid and clearNotificationByCategory can find the
			// id to cancel.
			notificationmap.put(key, notifityId);
		
			if(notificationCategoryMap.containsKey(messageCategory)){
			
				notificationCategoryMap.get(messageCategory).add(key);
			}else{
				List<String> kList = new ArrayList<String>();
				kList.add(key);
				notificationCategoryMap.put(messageCategory, kList);
			}
		} finally {
			if(mWakeLock != null){
				mWakeLock.release();
			}
		}
	}
	
	/**
	 * Plays the ring once on a player of its own, released once it has played.
	 */
	public static void playRing(Context context, int ringResid) {
		// The completion listener releases the player, so each call owns one player until its
		// sound ends; no reference is kept to stop it early.
		MediaPlayer player = MediaPlayer.create(context, ringResid);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
	
	/**
	 * 设置通知亮灯
	 */
	private void setLEDNotification(){
		// When the config flag is off, the notification keeps the light settings it was built
		// with.
		boolean isLedNotify = SEIMSdk.getConfigInstance().isLedNotify();
		if (isLedNotify) {
		mNotification.ledARGB = 0xffff00ff;
		// Lights blink 300 ms on and 1000 ms off.
		mNotification.ledOnMS = 300;
		mNotification.ledOffMS = 1000;
		// Or-ed in rather than assigned, so the FLAG_AUTO_CANCEL that setNotification already set
		// is kept.
		mNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
	}
	
	/**
	 * 构造通知并保存
	 * @param from_jid  发送人的Jid
	 * @param fromUserName 发送人Name
	 * @param message  通知消息内容
	 * @param messageCategory  通知类型，即哪种类型的通知，通知哪块信息
	 * @param msgid  消息ID
	 */
    private void setNotification(String from_jid,String fromUserName,String message,int messageCategory,long msgid) {
    	
    	String key = from_jid+KEYSPLITE+messageCategory;
    	// Reads the stored count for this key, or starts from zero, and then adds one; for
    	// example, a third message from the same sender in the same category yields 3.
    	if(mNotificationCount.containsKey(key)){
    		
    		mNotificationCounter = mNotificationCount.get(key);
    	}else{
    		
    		mNotificationCounter = 0;
    	}
    	
    	mNotificationCounter++;
    	mNotificationCount.put(key, mNotificationCounter);
    	
    	String title = fromUserName;
    	// Falls back to a name derived from the jid when no sender name was given.
    	if (TextUtils.isEmpty(title))
			title = SEIMSdkHelper.getUserNameByJid(from_jid);

    	String ticker = title;
    	boolean isTicker = SEIMSdk.getConfigInstance().isTicker();
    	
    	Log4j.debug("~~~~ isTicker="+isTicker);
    	if (isTicker) {
			// the ticker shows at most the first line, cut to MAX_TICKER_MSG_LEN characters
			String messageSummary = message;
			// tickerLen starts at the first newline, and 0 means use the whole message. For
			// example, "hi\nthere" gives 2 and the ticker "Name: hi [...]". A 30-character single
			// line stays whole. Any message longer than 50 characters is cut at 50 plus " [...]",
			// even when its newline comes earlier. message must be non-null here.
			int tickerLen = message.indexOf('\n');
			if (tickerLen < 0)
				tickerLen = 0;
			if (tickerLen > MAX_TICKER_MSG_LEN || message.length() > MAX_TICKER_MSG_LEN)
				tickerLen = MAX_TICKER_MSG_LEN;
			if (tickerLen > 0)
				messageSummary = message.substring(0, tickerLen) + " [...]";
			ticker = title + ": " + messageSummary;
		}
    	
    	int notifyResId = SEIMSdk.getConfigInstance().getNotifyIconResid();
    	// A zero icon id is only logged; the notification is still built and posted with it.
    	if(notifyResId == 0){
    		Log4j.debug("~~~~ call notifycation fail, notify Icon resid must not be null");
    	}
    	
    	mNotification = new Notification(notifyResId,ticker,System.currentTimeMillis());
    	
    	// Without an SDK context no tap intent or content text is set, leaving only icon, ticker
    	// and time.
    	Context mContext = SEIMSdk.getInstance().getContext();
    	if(mContext != null){ 
    		String packageName = mContext.getPackageName();
    		Intent mNotificationIntent = new Intent();
    		
			String mainActivityClassName = SEIMSdk.getInstance().getProperty(
					"key_main_activity_classname");
			Log4j.debug("~~~~ mainActivityClassName=" + mainActivityClassName);
			// The main activity is the default target. The category branches below override it
			// only when their own property is non-empty; with neither set, the intent has no
			// component.
			if (!TextUtils.isEmpty(mainActivityClassName))
				mNotificationIntent.setComponent(new ComponentName(packageName,
						mainActivityClassName));

			// Using the sender jid as data makes intents for different senders differ under Intent
			// matching, so they get separate PendingIntents even with equal request codes.
			Uri newIntentUri = Uri.parse(from_jid);
			mNotificationIntent.setData(newIntentUri);
    		
			if (SEIMMessage.MSG_CATEGORY_ADD_FRIEND == messageCategory) {
				String addFriendActivityClassName = SEIMSdk.getInstance().getProperty(
						"key_addfriends_activity_classname");
				Log4j.debug("~~~~ addFriendActivityClassName="
						+ addFriendActivityClassName);
				if (!TextUtils.isEmpty(addFriendActivityClassName))
					mNotificationIntent.setComponent(new ComponentName(
							packageName, addFriendActivityClassName));
			} else if (SEIMMessage.MSG_CATEGORY_CHAT_MSG == messageCategory
					|| SEIMMessage.MSG_CATEGORY_DISCUSSION_MSG == messageCategory) {
				String chatActivityClassName = SEIMSdk.getInstance().getProperty(
						"key_chat_activity_classname");
				Log4j.debug("~~~~ chatActivityClassName=" + chatActivityClassName);
				if (!TextUtils.isEmpty(chatActivityClassName))
					mNotificationIntent.setComponent(new ComponentName(packageName,
							chatActivityClassName));
			} else if (SEIMMessage.MSG_CATEGORY_NOTIFICATION == messageCategory) {
				String notifyActivityClassName = SEIMSdk.getInstance().getProperty(
						"key_notification_activity_classname");
				Log4j.debug("~~~~ notifyActivityClassName=" + notifyActivityClassName);
				if (!TextUtils.isEmpty(notifyActivityClassName))
					mNotificationIntent.setComponent(new ComponentName(packageName,
							notifyActivityClassName));
			} else if (SEIMMessage.MSG_CATEGORY_PUSH_MSG == messageCategory) {
				String pushActivityClassName = SEIMSdk.getInstance().getProperty(
						"key_push_activity_classname");
				Log4j.debug("~~~~ pushActivityClassName=" + pushActivityClassName);
				if (!TextUtils.isEmpty(pushActivityClassName))
					mNotificationIntent.setComponent(new ComponentName(packageName,
							pushActivityClassName));
			} else if (SEIMMessage.MSG_CATEGORY_TASK == messageCategory) {
				String taskActivityClassName = SEIMSdk.getInstance().getProperty(
						"key_task_activity_classname");
				Log4j.debug("~~~~ taskActivityClassName=" + taskActivityClassName);
				if (!TextUtils.isEmpty(taskActivityClassName))
					mNotificationIntent.setComponent(new ComponentName(packageName,
							taskActivityClassName));
			}

			Log4j.debug("~~~~ notifyType=" + messageCategory);
			ComponentName compName = mNotificationIntent.getComponent();
			if (compName != null) {
				Log4j.debug("~~~~ packageName="
						+ mNotificationIntent.getComponent().getPackageName());
				Log4j.debug("~~~~ className="
						+ mNotificationIntent.getComponent().getClassName());
			} else {
				Log4j.debug("~~~~ componentName is null ~~~~ ");
			}

    		mNotificationIntent.putExtra(KEY_EXTRA_USERJID, from_jid);
    		mNotificationIntent.putExtra(KEY_EXTRA_USERNAME, fromUserName);
    		mNotificationIntent.putExtra(KEY_EXTRA_MESSAGEID, msgid);
    		mNotificationIntent.putExtra(KEY_EXTRA_BODY, message);
    		// FLAG_ACTIVITY_CLEAR_TOP brings a running instance of the target activity to the top,
    		// finishing the activities above it.
    		mNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		if(imService != null && mNotification != null && mNotificationIntent != null){
    			
    			// The message id cast to int is the request code; FLAG_UPDATE_CURRENT makes a
    			// matching existing PendingIntent take this intent's extras, so a tap delivers the
    			// latest message.
    			PendingIntent pendingIntent = PendingIntent.getActivity(imService, (int)msgid, mNotificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
    			
    			if(pendingIntent != null){
    				// Counts above one add the unread number to the title, for example "Name
    				// (3条新消息)".
    				if (mNotificationCounter > 1)
        				title += " ("+mNotificationCounter+"条新消息)";
    				mNotification.setLatestEventInfo(imService, title, message, pendingIntent);
    			}
    		}
    	}else{
    		Log4j.debug("~~~~ Notification setNotification context is null");
    	}
    	// Assignment, not or, so it replaces any earlier flags and the notification goes away when
    	// tapped; it must run before setLEDNotification adds its flag.
    	mNotification.flags = Notification.FLAG_AUTO_CANCEL;
    }
    
    /**
     * 根据通知类型清理通知
     * @param mCategory   通知类型
     */
    public void clearNotificationByCategory(int mCategory){
    	
    	if(notificationCategoryMap.size()>0){
    		
            Iterator<Map.Entry<Integer, List<String>>> it = 
                    notificationCategoryMap.entrySet().iterator();
    		
    		while(it.hasNext()){
    			Map.Entry<Integer,List<String>> entry = it.next();
    			
    			// A stored category matches when all of its bits are in mCategory. For example,
    			// mCategory 6 (binary 110) matches stored 2 and 4 but not 1, and a stored 0
    			// matches any argument.
    			if((mCategory & entry.getKey()) == entry.getKey()){
    				List<String> valueList = notificationCategoryMap.get(entry.getKey());
    				for(String value :valueList){
    					// Keys already cleared by jid are skipped here, which also covers
    					// duplicate keys within the list.
    					if(notificationmap.containsKey(value)){
    						int notificationId = notificationmap.get(value);
    						if(mNotificationManager != null){
    							mNotificationManager.cancel(notificationId);
    						}
    						notificationmap.remove(value);
    						if(mNotificationCount.containsKey(value)){
    							mNotificationCount.remove(value);
    						}
    					}
    				}
    		        
    		        // Removing through the iterator is what allows the category to be dropped
    		        // while the map is being iterated.
    		        it.remove();
    			}
    		}
    	}
    }
    
    /**
     * 根据联系人跟通知类型清理通知,一般用户打开联系人聊天窗口时调用
     * @param _from  联系人Jid
     * @param mCategory   通知类型
     */
    public void clearNotificationByJid(String _from,int mCategory){
    	
    	if(!TextUtils.isEmpty(_from)){
    		
    		// Only this key's id and count are dropped; the key stays in its category list and is
    		// later skipped by clearNotificationByCategory because notificationmap no longer has
    		// it.
    		String key = _from + KEYSPLITE + mCategory;
    		if(notificationmap.containsKey(key)){
    			int notificationId = notificationmap.get(key);
    			if(mNotificationManager != null){
    				mNotificationManager.cancel(notificationId);
    			}
    			notificationmap.remove(key);
    		}
    		
    		// Dropping the count means the next message from this contact shows no number again.
    		if(mNotificationCount.containsKey(key)){
    			mNotificationCount.remove(key);
    		}
    	}
    	
    }
    
    
    /**
     * 清除全部通知
     */
    public void clearAllNotification(){
    	if(mNotificationManager != null){
    		// Cancels every notification of the app but leaves all maps as they are, so the next
    		// message for a key continues its old count and later clears still cancel the stored
    		// ids.
    		mNotificationManager.cancelAll();
    	}
    }
}
