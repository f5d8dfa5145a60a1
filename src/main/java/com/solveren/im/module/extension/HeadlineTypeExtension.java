package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 封装Headline消息中的类型信息扩展
 *
 */
public class HeadlineTypeExtension implements PacketExtension {
    /**
     * 封装Headline消息中类型元素为：<headlineType/>
     */
    public static final String ELEMENTNAME = "headlineType";

    public static final String TYPE = "type";

    public static final String NAMESPACE = "http://www.solveren.com/headline-type";

    /**
     * 头条类型
     */
    public String type = "";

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

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Always writes the <type> child, even when type is empty, because the field starts as "". The
     * value is escaped, so "a&b" goes out as <type>a&amp;b</type>.
     */
    public CharSequence toXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE)
                .append("'>");
        sb.append("<").append(TYPE).append(">");
        sb.append(StringUtils.escapeForXML(type));
        sb.append("</").append(TYPE).append(">");
        sb.append("</").append(ELEMENTNAME).append(">");
        return sb;
    }

}
