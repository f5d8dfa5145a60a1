/*
 * Names the command element and namespace for ChildTextExtension and gives read access to four of
 * its children by fixed names. Each getter returns null when the child was absent and "" when it
 * was empty.
 */
package com.solveren.im.module.extension;

/**
 * 指令消息扩展：<command xmlns='http://www.solveren.com/message-extension-command'/>
 */
public class CommandMessageExtension extends ChildTextExtension {

    public static final String ELEMENTNAME = "command";

    public static final String NAMESPACE = "http://www.solveren.com/message-extension-command";

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getTitle() {
        return getChild("title");
    }

    public String getDescription() {
        return getChild("description");
    }

    public String getRef() {
        return getChild("ref");
    }

    /**
     * Child names must match the element names on the wire exactly, case included.
     */
    public String getOperation() {
        return getChild("operation");
    }
}
