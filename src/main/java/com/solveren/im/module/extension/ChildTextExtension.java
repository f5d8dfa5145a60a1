/*
 * Keeps child texts in insertion order and serializes them under the subclass's element name and
 * namespace. ChildTextProvider fills instances through setChild when parsing, and the subclasses'
 * getters read them back through getChild.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An extension whose content is a list of child elements holding text, such as
 * <link xmlns='...'><title>...</title><url>...</url></link>. Getters read a child by its name.
 */
public abstract class ChildTextExtension implements PacketExtension {

    /**
     * LinkedHashMap keeps children in the order they were set, so toXML writes them in that order;
     * setting a name again replaces its text but keeps its first position.
     */
    private final Map<String, String> children = new LinkedHashMap<String, String>();

    public void setChild(String name, String text) {
        children.put(name, text);
    }

    protected String getChild(String name) {
        return children.get(name);
    }

    public CharSequence toXML() {
        StringBuffer r = new StringBuffer();
        r.append("<").append(getElementName()).append(" xmlns='").append(getNamespace()).append("'>");
        for (Map.Entry<String, String> child : children.entrySet()) {
            if (child.getValue() != null) {
                // A child set to null is skipped entirely; text is escaped, e.g. "a & b" becomes
                // "a &amp; b", while child names are written as given.
                r.append("<").append(child.getKey()).append(">").append(StringUtils.escapeForXML(child.getValue()))
                        .append("</").append(child.getKey()).append(">");
            }
        }
        r.append("</").append(getElementName()).append(">");
        return r;
    }
}
