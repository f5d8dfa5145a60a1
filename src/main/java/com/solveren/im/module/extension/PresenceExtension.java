/*
 * Builds the <extra> element for presence stanzas in the presence-extra namespace, carrying an
 * action code, a description, verification text, a reason and a timestamp. All five are optional
 * strings set through setters. toXML writes only the non-empty ones, each escaped, in that fixed
 * order. The element name "extra" is shared with MessageExtraExtension, so only the namespace
 * tells the two apart.
 */
package com.solveren.im.module.extension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 封装Presence消息中的扩展
 *
 */
public class PresenceExtension implements PacketExtension {
    /**
     * 封装Presence消息中类型元素为：<extra/>
     */
    public static final String ELEMENTNAME = "extra";

    /**
     * 子元素，actionType
     */
    public static final String SUBELEMENTNAME_ACTIONTYPE = "actionType";

    /**
     * 子元素，desc
     */
    public static final String SUBELEMENTNAME_DESC = "desc";

    /**
     * 子元素，verifyContent
     */
    public static final String SUBELEMENTNAME_VERIFY = "verifyContent";

    /**
     * 子元素，reason
     */
    public static final String SUBELEMENTNAME_REASON = "reason";

    /**
     * 子元素，timestamp
     */
    public static final String SUBELEMENTNAME_TIMESTAMP = "timestamp";

    /**
     * Parsers look up this extension by element name and namespace together, so this namespace is
     * what separates a presence <extra> from a message <extra>.
     */
    public static final String NAMESPACE = "http://www.solveren.com/presence-extra";

    /**
     * 动作类型
     */
    private String actionType;

    /**
     * 描述
     */
    private String desc;

    /**
     * 验证内容
     */
    private String verifyContent;

    /**
     * 原因
     */
    private String reason;

    /**
     * 时间戳
     */
    private String timestamp;

    /**
     * 订阅
     */
    public static String ACTION_TYPE_SUBSCRIBE = "0";

    /**
     * 取消订阅
     */
    public static String ACTION_TYPE_UNSUBSCRIBED = "1";

    /**
     * 房间解散的提示
     */
    public static String ACTION_TYPE_ROOM_DESTORY_TIPS = "10001";

    /**
     * actionType takes any string, and the ACTION_TYPE_ codes above are only the values named in
     * this class. toXML writes the text without checking it against them.
     */
    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getVerifyContent() {
        return verifyContent;
    }

    /**
     * Verification text is escaped on output, so free user input with & or < stays well-formed.
     */
    public void setVerifyContent(String verifyContent) {
        this.verifyContent = verifyContent;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getElementName() {
        return ELEMENTNAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        // Example: actionType "0" and reason "busy", with the rest null, give <extra
        // xmlns='…'><actionType>0</actionType><reason>busy</reason></extra>. With every field null
        // or empty, only the bare outer element is written.
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");

        // 动作类型
        if (!TextUtils.isEmpty(actionType)) {
            sb.append("<").append(SUBELEMENTNAME_ACTIONTYPE).append(">");
            sb.append(StringUtils.escapeForXML(actionType));
            sb.append("</").append(SUBELEMENTNAME_ACTIONTYPE).append(">");
        }

        // 描述
        if (!TextUtils.isEmpty(desc)) {
            sb.append("<").append(SUBELEMENTNAME_DESC).append(">");
            sb.append(StringUtils.escapeForXML(desc));
            sb.append("</").append(SUBELEMENTNAME_DESC).append(">");
        }

        // 验证内容
        if (!TextUtils.isEmpty(verifyContent)) {
            sb.append("<").append(SUBELEMENTNAME_VERIFY).append(">");
            sb.append(StringUtils.escapeForXML(verifyContent));
            sb.append("</").append(SUBELEMENTNAME_VERIFY).append(">");
        }

        // 原因
        if (!TextUtils.isEmpty(reason)) {
            sb.append("<").append(SUBELEMENTNAME_REASON).append(">");
            sb.append(StringUtils.escapeForXML(reason));
            sb.append("</").append(SUBELEMENTNAME_REASON).append(">");
        }

        // 时间戳
        if (!TextUtils.isEmpty(timestamp)) {
            // Unlike MessageExtraExtension, this class does write its timestamp. It is sent as the
            // stored string, with no formatting.
            sb.append("<").append(SUBELEMENTNAME_TIMESTAMP).append(">");
            sb.append(StringUtils.escapeForXML(timestamp));
            sb.append("</").append(SUBELEMENTNAME_TIMESTAMP).append(">");
        }

        sb.append("</").append(ELEMENTNAME).append(">");
        return sb;
    }
}
