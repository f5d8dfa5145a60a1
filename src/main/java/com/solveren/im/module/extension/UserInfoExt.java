/*
 * Carries a user's name and nickname as a <userinfo> element in the user-info namespace. The
 * fields are set through setters, and toXML writes each one that is non-empty, escaped, with
 * nickName first. When neither field is set, the result is an empty <userinfo> element.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 服务器端定义的用户信息扩展
 *
 */
public class UserInfoExt implements PacketExtension {
    public static final String ELEMENTNAME = "userinfo";
    public static final String NAMESPACE = "http://wwww.solveren.com/user-info";
    private String name;
    private String nickName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Example: nickName "Tom & Co" and name null give <userinfo xmlns='…'><nickName>Tom &amp;
     * Co</nickName></userinfo>. The child order is fixed no matter which setter ran first.
     */
    public CharSequence toXML() {
        StringBuffer r = new StringBuffer();
        r.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
        if (nickName != null && nickName.length() > 0)
            r.append("<nickName>").append(StringUtils.escapeForXML(nickName)).append("</nickName>");
        if (name != null && name.length() > 0)
            r.append("<name>").append(StringUtils.escapeForXML(name)).append("</name>");
        r.append("</").append(ELEMENTNAME).append(">");
        return r;
    }
}
