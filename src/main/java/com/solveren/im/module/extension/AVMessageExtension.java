/*
 * Holds one optional type value and writes it as XML. AVMessageProvider builds instances from
 * incoming packets, and SEIMService registers that provider under ELEMENTNAME and NAMESPACE, so
 * the two constants must match what peers send.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 音视频消息扩展：<AVMessage xmlns='http://www.solveren.com/avmessage'><type>request</type></AVMessage>
 */
public class AVMessageExtension implements PacketExtension {

    public static final String ELEMENTNAME = "AVMessage";

    public static final String NAMESPACE = "http://www.solveren.com/avmessage";

    public static final String TYPE = "type";

    /**
     * The only values the provider accepts; any other text in <type> leaves the field null.
     */
    public enum Type {
        request
    }

    private Type type;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public CharSequence toXML() {
        StringBuffer r = new StringBuffer();
        r.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
        // With type unset the output is an empty AVMessage element; otherwise the enum's name,
        // e.g. request, becomes the text of <type>.
        if (type != null)
            r.append("<").append(TYPE).append(">").append(type).append("</").append(TYPE).append(">");
        r.append("</").append(ELEMENTNAME).append(">");
        return r;
    }
}
