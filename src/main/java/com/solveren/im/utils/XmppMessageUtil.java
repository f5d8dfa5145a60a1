/*
 * Reads timestamps and the custom extra extension from Smack message packets, formatting each
 * stamp with DateUtil.date2Str. The extra-extension reader always returns a time and falls back to
 * now, while the two delay readers return "" when their extension is absent.
 */
package com.solveren.im.utils;

import android.text.TextUtils;

import com.solveren.im.Log4j;
import com.solveren.im.module.extension.MessageExtraExtension;

import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmppDateTime;
import org.jivesoftware.smackx.delay.packet.DelayInfo;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

public class XmppMessageUtil {
	
	/**
	 * 从extra扩展中获取message的时间戳，没有时使用当前时间
	 */
	public static String parseExtraTimestamp(Message message) {
		String remoteTime = "";
		try {
			// Any exception here, such as a failed cast or date parse, is caught and leaves
			// remoteTime empty, so the current time is used below.
			MessageExtraExtension packetExtension = (MessageExtraExtension)message.getExtension("extra", "http://www.solveren.com/message-extra");
			if(packetExtension != null && !TextUtils.isEmpty(packetExtension.getTimestamp())){
				Date date = XmppDateTime.parseDate(packetExtension.getTimestamp());
				if(date == null){
					remoteTime = DateUtil.date2Str(Calendar.getInstance());
				}else{
					remoteTime = DateUtil.date2Str(date);
				}
			}
		}catch(Exception e){
			Log4j.printStackTrace(e);
		}
		
		//没有时间戳时使用当前时间
		if(TextUtils.isEmpty(remoteTime)){
			remoteTime = DateUtil.date2Str(Calendar.getInstance());
		}
		return remoteTime;
	}
	
	public static MessageExtraExtension parseExtraInfo(Message message){
		try{
			// Returns null when the extension is absent or cannot be cast to
			// MessageExtraExtension.
			return (MessageExtraExtension)message.getExtension("extra", "http://www.solveren.com/message-extra");
		}catch(Exception e){
			Log4j.printStackTrace(e);
		}
		return null;
	}
	
	
	/**
	 * 从X中解析出时间戳
	 */
	public static String parseXDelayTimestamp(Message message){
		String remoteTime = "";
		// Reads the legacy jabber:x:delay stamp from XEP-0091; unlike parseExtraTimestamp, there
		// is no fallback to the current time.
		DelayInformation delayInformation = (DelayInformation)message.getExtension("x", "jabber:x:delay");
		if(delayInformation != null){
			Date date = delayInformation.getStamp();
			remoteTime = DateUtil.date2Str(date);
		}
		return remoteTime;
	}
	
	public static String parseDelayTimestamp(Message message){
		String remoteTime = "";
		// Reads the newer urn:xmpp:delay stamp from XEP-0203 and handles it the same way,
		// returning "" when absent.
		DelayInfo delayInfo = (DelayInfo)message.getExtension("delay", "urn:xmpp:delay");
		if(delayInfo != null){
			Date date = delayInfo.getStamp();
			remoteTime = DateUtil.date2Str(date);
		}
		return remoteTime;
	}
}
