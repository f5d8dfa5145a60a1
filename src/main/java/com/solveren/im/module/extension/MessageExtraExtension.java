/*
 * Builds an <extra> element in the message-extra namespace that attaches a message type, room
 * name, persistence flag, free-form extra text and room type to a message. The fields are public
 * and also have setters, so callers may set them either way. toXML writes only the non-empty ones,
 * escaped, in a fixed order. The timestamp field is held but never written.
 */
package com.solveren.im.module.extension;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 封装Message消息中的附加信息扩展
 *
 */
public class MessageExtraExtension implements PacketExtension {
    /**
     * 封装Message消息中类型元素为：<extra/>
     */
    public static final String ELEMENTNAME = "extra";

    /**
     * Child element names used by toXML. ELEMENTNAME_TIMESTAMP is declared, but toXML writes no
     * timestamp child.
     */
    public static final String ELEMENTNAME_TYPE = "type";
    public static final String ELEMENTNAME_ROOMNAME = "roomName";
    public static final String ELEMENTNAME_PERSISTENT = "isPersistent";
    /**
     * This is the same text as ELEMENTNAME, so the payload appears nested as
     * <extra><extra>…</extra></extra>, and only the namespace on the outer element tells the two
     * apart.
     */
    public static final String ELEMENTNAME_EXTRA = "extra";
    public static final String ELEMENTNAME_TIMESTAMP = "timestamp";
    public static final String ELEMENTNAME_ROOMTYPE = "roomtype";

    /**
     * Room type codes are strings to match the roomtype field. toXML writes whatever roomtype
     * holds without checking it against these values.
     */
    public static final String ROOM_TYPE_UNKNOW = "-1";
    public static final String ROOM_TYPE_GROUP = "0";
    public static final String ROOM_TYPE_DISCUSSION = "1";

    public static final String NAMESPACE = "http://www.solveren.com/message-extra";

    /**
     * 消息类型
     */
    public String type = "";
    /**
     * 房间名
     */
    public String roomName = "";

    /**
     * 是否持久化
     */
    public String isPersistent = "";
    /**
     * 具体的附加扩展信息
     */
    public String extra = "";
    /**
     * 时间戳（不写入XML）
     */
    public String timestamp;

    /**
     * roomtype and timestamp start as null, while the other fields start as "". TextUtils.isEmpty
     * treats null the same as empty, so an unset roomtype is left out either way.
     */
    public String roomtype;

    @Override
    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public String getIsPersistent() {
        return isPersistent;
    }

    public void setIsPersistent(String isPersistent) {
        this.isPersistent = isPersistent;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getRoomtype() {
        return roomtype;
    }

    public void setRoomtype(String roomtype) {
        this.roomtype = roomtype;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Example: type "chat", roomName "" and extra "a<b" give <extra
     * xmlns='…'><type>chat</type><extra>a&lt;b</extra></extra>. The empty roomName produces no
     * child at all.
     */
    public CharSequence toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE)
                .append("'>");
        if (!TextUtils.isEmpty(type)) {
            sb.append("<").append(ELEMENTNAME_TYPE).append(">");
            sb.append(StringUtils.escapeForXML(type));
            sb.append("</").append(ELEMENTNAME_TYPE).append(">");
        }
        if (!TextUtils.isEmpty(roomName)) {
            sb.append("<").append(ELEMENTNAME_ROOMNAME).append(">");
            sb.append(StringUtils.escapeForXML(roomName));
            sb.append("</").append(ELEMENTNAME_ROOMNAME).append(">");
        }
        // isPersistent is a string, so any non-empty text, such as "true" or "1", is written as
        // given.
        if (!TextUtils.isEmpty(isPersistent)) {
            sb.append("<").append(ELEMENTNAME_PERSISTENT).append(">");
            sb.append(StringUtils.escapeForXML(isPersistent));
            sb.append("</").append(ELEMENTNAME_PERSISTENT).append(">");
        }
        if (!TextUtils.isEmpty(extra)) {
            sb.append("<").append(ELEMENTNAME_EXTRA).append(">");
            sb.append(StringUtils.escapeForXML(extra));
            sb.append("</").append(ELEMENTNAME_EXTRA).append(">");
        }
        if (!TextUtils.isEmpty(roomtype)) {
            sb.append("<").append(ELEMENTNAME_ROOMTYPE).append(">");
            sb.append(StringUtils.escapeForXML(roomtype));
            sb.append("</").append(ELEMENTNAME_ROOMTYPE).append(">");
        }
        sb.append("</").append(ELEMENTNAME).append(">");
        return sb;
    }

}
