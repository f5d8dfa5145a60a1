/*
 * Holds presence strings, plus a lookup from each of them to a Chinese display label that the
 * static block fills once when the class loads.
 */
package com.solveren.im.enumm;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线状态
 */
public class PresenceStatus {

    public static final String AVAILABLE = "available";
    public static final String UNAVAILABLE = "unavailable";

    public static final String CHAT = "chat";
    public static final String AWAY = "away";
    public static final String XA = "xa";
    public static final String DND = "dnd";

    /**
     * Same string as UNAVAILABLE, so OFFLINE and UNAVAILABLE are the same key and look up the same
     * label in statusMsgMap.
     */
    public static final String OFFLINE = "unavailable";

    public static Map<String, String> statusMsgMap = new HashMap<String, String>();

    static {
        statusMsgMap.put(AVAILABLE, "在线");
        statusMsgMap.put(CHAT, "空闲(Q我吧)");
        statusMsgMap.put(AWAY, "离开");
        statusMsgMap.put(XA, "忙碌");
        statusMsgMap.put(DND, "请勿打扰");
        statusMsgMap.put(UNAVAILABLE, "离线");
    }


}
