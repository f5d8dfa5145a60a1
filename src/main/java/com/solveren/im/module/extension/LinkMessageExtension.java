/*
 * Names the link element and namespace for ChildTextExtension and gives read access to the image
 * URL, title, description and URL children. An absent child reads as null.
 */
package com.solveren.im.module.extension;

/**
 * 链接消息扩展：<link xmlns='http://www.solveren.com/message-extension-link'/>
 */
public class LinkMessageExtension extends ChildTextExtension {

    public static final String ELEMENTNAME = "link";

    public static final String NAMESPACE = "http://www.solveren.com/message-extension-link";

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Child names here are matched case-sensitively against the received element names.
     */
    public String getImageUrl() {
        return getChild("imageUrl");
    }

    public String getTitle() {
        return getChild("title");
    }

    public String getDescription() {
        return getChild("description");
    }

    public String getUrl() {
        return getChild("url");
    }
}
