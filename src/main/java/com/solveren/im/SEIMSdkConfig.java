/*
 * Holds the SDK's runtime settings as plain fields with getters and setters: debug switches,
 * encryption choices, server endpoint, notification behaviour, subscription handling and automatic
 * sync options. Defaults come from the field initialisers, so a fresh instance is usable before
 * any setter runs. Most setters only store the value. The server IP, port and host name setters
 * also persist it through SEIMSdkHelper.setProperty, but only when a Context was given to the
 * constructor. SubscriptionMode maps between its enum constants and integer codes.
 */
package com.solveren.im;

import android.content.Context;

import com.solveren.im.utils.SEIMSdkHelper;

public class SEIMSdkConfig {

    /**
     * May be null when the no-arg constructor is used; the three server setters check it and skip
     * persistence when it is.
     */
    private Context mContext;

    /**
     * Compile-time constants shared by every instance; of the static strings here only APP_ID can
     * change.
     */
    public final static String BUILD_TYPE = "debug";
    public final static String APP_NAME = "SEIMSdk";
    /**
     * Unlike the constants around it, this is not final, so any code can reassign it and every
     * reader sees the new value.
     */
    public static String APP_ID = "pre_";
    public final static String PACKAGE_NAME = "com.solveren.im";
    public final static String DB_SECRET = "solveren_imsdk";

    /**
     * 是否开启SEIMSdk Debug模式 默认为false
     */
    private boolean debug = false;
    /**
     * 是否开启asmack的Debug模式 默认为false进行屏蔽
     */
    private boolean asmackDebug = false;
    /**
     * 是否使用MD5加密密码 默认false
     */
    private boolean encryptByMD5ForPwd = false;
    /**
     * 是否使用AES加密数据 默认true使用AES加密
     */
    private boolean encryptByAESForData = true;
    /**
     * 服务器的Ip和端口
     */
    private String serverIp = "";
    /**
     * Has no initialiser, so it stays 0 until setServerPort is called.
     */
    private int serverPort;
    private String serverHostName = "";
    /**
     * 指令执行服务器地址
     */
    private String serverCommandHandlerAddress = "";

    /**
     * 不处理的消息类型 数组
     */
    private int[] unHandleMessageCategory;

    /**
     * 身份信息
     */
    private String identity = "android";

    /**
     * Each constant carries an integer code and a name string equal to its own identifier.
     */
    public enum SubscriptionMode {
        manual(0, "manual"), accept_all(1, "accept_all"), reject_all(2, "reject_all"),
        ;
        private int code;
        private String msg;

        private SubscriptionMode(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getValue() {
            return this.code;
        }

        public String getMessage() {
            return this.msg;
        }

        /**
         * Searches values() linearly by code, and any code with no match falls back to manual. So
         * setValue(2) gives reject_all, while setValue(7) or setValue(-1) gives manual.
         */
        public static SubscriptionMode setValue(int code) {
            SubscriptionMode[] types = values();
            for (SubscriptionMode type : types) {
                if (code == type.getValue()) {
                    return type;
                }
            }
            return manual;
        }
    }

    /**
     * 是否接受订阅 默认为手动
     */
    private SubscriptionMode subscriptionMode = SubscriptionMode.manual;

    /**
     * 不需要显示接收广播静默推送的消息类型公用值 默认是正常，只需要初始化即可 只要想获取某些消息，对哪些消息类型进行过滤相加即可
     */
    private int messageCategory = 0;
    /**
     * 通知配置
     */
    private int notifyIconResid = 0;
    private int notifyRingResid = 0;
    /**
     * 是否需要Notify标题闪动 默认不开启
     */
    private boolean messageNotifyOn = false;
    /**
     * 是否是静默 默认为true
     */
    private boolean slientNotify = true;
    /**
     * 是否震动 默认不开启
     */
    private boolean vibraNotify = false;
    /**
     * 是否LED灯 默认不开启
     */
    private boolean ledNotify = false;

    /**
     * 是否需要Ticker标题闪动 默认不开启
     */
    private boolean isTicker = false;
    /**
     * 是否加载系统铃声 默认开启
     */
    private boolean isAttachSystemRing = true;

    /**
     * 是否自动发送 消息应答 默认不开启
     */
    private boolean isDeliveryResponseOn = false;

    /**
     * 是否开启智能应答收到对方消息就反馈 默认不开启 不同于 isDeliveryResponseOn
     */
    private boolean isAutoDeliveryResponseOn = false;

    /**
     * 是否自动接收离线消息 默认true
     */
    private boolean isAutoReceiverOfflineMessage = true;

    /**
     * 是否自动接收offline file 默认false
     */
    private boolean isAutoReceiverFile = false;

    /**
     * 是否自动拉取群组和自动进入群组 默认true
     */
    private boolean isAutoJoinDiscussion = true;
    /**
     * 是否自动缓存用户订阅信息（缓存到本地）默认开启
     */
    private boolean isAutoCacheSubscriptionInfo=true;

    /**
     * 是否需要在登录后自动将之前加入的房间同步下载 默认false
     */
    private boolean syncJoinedRoomsListAfterLogin=false;

    /**
     * 是否过滤普通会话发来的消息 默认true
     */
    private boolean filterFriendSessionMessageEnable=true;

    /**
     * Leaves mContext null, so server settings set on this instance are kept in memory only.
     */
    public SEIMSdkConfig() {
    }

    /**
     * With a non-null Context, later changes to the server IP, port and host name are also written
     * through SEIMSdkHelper.
     */
    public SEIMSdkConfig(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Log4j checks this flag, on the instance from SEIMSdk.getConfigInstance(), before each
     * message it writes.
     */
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isAsmackDebug() {
        return asmackDebug;
    }

    public void setAsmackDebug(boolean asmackDebug) {
        this.asmackDebug = asmackDebug;
    }

    public boolean isEncryptByMD5ForPwd() {
        return encryptByMD5ForPwd;
    }

    public void setEncryptByMD5ForPwd(boolean encryptByMD5ForPwd) {
        this.encryptByMD5ForPwd = encryptByMD5ForPwd;
    }

    public boolean isEncryptByAESForData() {
        return encryptByAESForData;
    }

    public void setEncryptByAESForData(boolean encryptByAESForData) {
        this.encryptByAESForData = encryptByAESForData;
    }

    public String getServerIp() {
        return serverIp;
    }

    /**
     * Updates the field before writing the value under the key server_ip, so the in-memory value
     * changes even without a Context.
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
        if (this.mContext != null) {
            SEIMSdkHelper.setProperty(this.mContext, "server_ip", serverIp);
        }

    }

    /**
     * Returns the in-memory value only; nothing in this class reads back what was persisted.
     */
    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
        if (this.mContext != null) {
            // The port is written as text under server_port; for example, 8080 becomes the string
            // 8080.
            SEIMSdkHelper.setProperty(this.mContext, "server_port", String.valueOf(serverPort));
        }
    }

    public String getServerHostName() {
        return serverHostName;
    }

    /**
     * Follows the same write-through rule as the IP and port setters, under the key
     * server_hostname.
     */
    public void setServerHostName(String serverHostName) {
        this.serverHostName = serverHostName;
        if (this.mContext != null) {
            SEIMSdkHelper.setProperty(this.mContext, "server_hostname", serverHostName);
        }
    }

    public String getServerCommandHandlerAddress() {
        return serverCommandHandlerAddress;
    }

    public void setServerCommandHandlerAddress(String serverCommandHandlerAddress) {
        // Unlike the server IP, port and host name, this address is only held in memory and never
        // persisted.
        this.serverCommandHandlerAddress = serverCommandHandlerAddress;
    }

    public int[] getUnHandleMessageCategory() {
        return unHandleMessageCategory;
    }

    public void setUnHandleMessageCategory(int[] unHandleMessageCategory) {
        // Keeps the caller's array itself, not a copy, so later edits to that array change this
        // setting; null is stored and returned as is.
        this.unHandleMessageCategory = unHandleMessageCategory;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public SubscriptionMode getSubscriptionMode() {
        return subscriptionMode;
    }

    public void setSubscriptionMode(SubscriptionMode subscriptionMode) {
        // Null is stored as given; unlike SubscriptionMode.setValue, there is no fallback to
        // manual here.
        this.subscriptionMode = subscriptionMode;
    }

    public int getFilterMessageCategory() {
        return messageCategory;
    }

    public void setFilterNotifications(int messageCategory) {
        // Writes the same field that getFilterMessageCategory reads, despite the different names;
        // the default is 0.
        this.messageCategory = messageCategory;
    }

    public int getNotifyIconResid() {
        return notifyIconResid;
    }

    public int getNotifyRingResid() {
        return notifyRingResid;
    }

    public void setNotifyRingResid(int notifyRingResid) {
        this.notifyRingResid = notifyRingResid;
    }

    public void setNotifyIconResid(int notifyIconResid) {
        this.notifyIconResid = notifyIconResid;
    }

    public boolean isMessageNotifyOn() {
        return messageNotifyOn;
    }

    public void setMessageNotifyOn(boolean messageNotifyOn) {
        this.messageNotifyOn = messageNotifyOn;
    }

    public boolean isSlientNotify() {
        return slientNotify;
    }

    public void setSlientNotify(boolean slientNotify) {
        this.slientNotify = slientNotify;
    }

    public boolean isVibraNotify() {
        return vibraNotify;
    }

    public void setVibraNotify(boolean vibraNotify) {
        this.vibraNotify = vibraNotify;
    }

    public boolean isLedNotify() {
        return ledNotify;
    }

    public void setLedNotify(boolean ledNotify) {
        this.ledNotify = ledNotify;
    }

    public boolean isTicker() {
        return isTicker;
    }

    public void setTicker(boolean isTicker) {
        this.isTicker = isTicker;
    }

    public boolean isAttachSystemRing() {
        return isAttachSystemRing;
    }

    public void setAttachSystemRing(boolean isAttachSystemRing) {
        this.isAttachSystemRing = isAttachSystemRing;
    }

    public boolean isDeliveryResponseOn() {
        return isDeliveryResponseOn;
    }

    /**
     * This flag and isAutoDeliveryResponseOn are separate fields; setting one does not change the
     * other.
     */
    public void setDeliveryResponseOn(boolean isDeliveryResponseOn) {
        this.isDeliveryResponseOn = isDeliveryResponseOn;
    }

    public boolean isAutoDeliveryResponseOn() {
        return isAutoDeliveryResponseOn;
    }

    public void setAutoDeliveryResponseOn(boolean isAutoDeliveryResponseOn) {
        this.isAutoDeliveryResponseOn = isAutoDeliveryResponseOn;
    }

    public boolean isAutoReceiverOfflineMessage() {
        return isAutoReceiverOfflineMessage;
    }

    public void setAutoReceiverOfflineMessage(boolean isAutoReceiverOfflineMessage) {
        this.isAutoReceiverOfflineMessage = isAutoReceiverOfflineMessage;
    }

    public boolean isAutoReceiverFile() {
        return isAutoReceiverFile;
    }

    public void setAutoReceiverFile(boolean isAutoReceiverFile) {
        this.isAutoReceiverFile = isAutoReceiverFile;
    }

    public boolean isAutoJoinDiscussion() {
        return isAutoJoinDiscussion;
    }

    public void setAutoJoinDiscussion(boolean isAutoJoinDiscussion) {
        this.isAutoJoinDiscussion = isAutoJoinDiscussion;
    }

    public boolean isAutoCacheSubscriptionInfo() {
        return isAutoCacheSubscriptionInfo;
    }

    public void setAutoCacheSubscriptionInfo(boolean isAutoCacheSubscriptionInfo) {
        this.isAutoCacheSubscriptionInfo = isAutoCacheSubscriptionInfo;
    }

    public boolean isSyncJoinedRoomsListAfterLogin() {
        return syncJoinedRoomsListAfterLogin;
    }

    public void setSyncJoinedRoomsListAfterLogin(boolean syncJoinedRoomsListAfterLogin) {
        this.syncJoinedRoomsListAfterLogin = syncJoinedRoomsListAfterLogin;
    }

    public boolean isFilterFriendSessionMessageEnable() {
        return filterFriendSessionMessageEnable;
    }

    public void setFilterFriendSessionMessageEnable(boolean filterFriendSessionMessageEnable) {
        this.filterFriendSessionMessageEnable = filterFriendSessionMessageEnable;
    }
}
