/*
 * Describes a group (room) management request or reply as an <mucmgr> element holding a command, a
 * list of user addresses, a room address, a status and error text. toXML writes each of these only
 * when it is set, in the order command, userJID, roomJID, status, errorInfo. The single userJID
 * field and presence take no part in the XML and are reached only through their accessors. The
 * <userJID> child is built from the userJIDs array instead.
 */
package com.solveren.im.module.extension;

import java.util.Arrays;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 服务器端群组管理定义
 *
 */
public class MucMgrInfoExt implements PacketExtension {
    public static final String ELEMENTNAME = "mucmgr";
    public static final String NAMESPACE = "http://wwww.solveren.com/muc-manager";
    private String userJID; // 用户的地址
    private String[] userJIDs; // 用户数组
    private String roomJID; // 房间的地址
    private String command; // 动作
    private String status; // 状态
    private String errorInfo; // 错误信息
    private String presence;// 状态类型

    public String getUserJID() {
        return userJID;
    }

    public void setUserJID(String userJID) {
        this.userJID = userJID;
    }

    /**
     * The array reference is stored as given, so changes the caller makes to it later show up in
     * the next toXML. The array has no getter.
     */
    public void setUserJIDs(String[] userJIDs) {
        this.userJIDs = userJIDs;
    }

    public String getRoomJID() {
        return roomJID;
    }

    public void setRoomJID(String roomJID) {
        this.roomJID = roomJID;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getPresence() {
        return presence;
    }

    public void setPresence(String presence) {
        this.presence = presence;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public CharSequence toXML() {
        StringBuffer r = new StringBuffer();
        r.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE)
                .append("'>");
        if (command != null && command.length() > 0)
            r.append("<command>").append(StringUtils.escapeForXML(command)).append("</command>");
        // Example: {"a@x", "b@x"} becomes "[a@x, b@x]" through Arrays.toString, then "a@x,b@x"
        // once brackets and spaces are stripped. replace removes every occurrence, so a space or
        // bracket inside an address goes as well. A null entry appears as "null", and an empty
        // array writes no child.
        if (userJIDs != null && userJIDs.length > 0) {
            // 用户地址以逗号分隔，不带括号和空格
            String uJIDs = Arrays.toString(userJIDs);
            uJIDs = uJIDs.replace("[", "");
            uJIDs = uJIDs.replace("]", "");
            uJIDs = uJIDs.replace(" ", "");
            r.append("<userJID>").append(StringUtils.escapeForXML(uJIDs)).append("</userJID>");
        }
        if (roomJID != null && roomJID.length() > 0)
            r.append("<roomJID>").append(StringUtils.escapeForXML(roomJID)).append("</roomJID>");
        if (status != null && status.length() > 0)
            r.append("<status>").append(StringUtils.escapeForXML(status)).append("</status>");
        if (errorInfo != null && errorInfo.length() > 0)
            r.append("<errorInfo>").append(StringUtils.escapeForXML(errorInfo)).append("</errorInfo>");
        r.append("</").append(ELEMENTNAME).append(">");
        return r;
    }

}
