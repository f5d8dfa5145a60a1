/*
 * One provider class serves several extension types: it creates an instance of the class it was
 * built with through reflection and copies each child text into it. The static readChildren does
 * the shallow walk that this provider and the other providers here rely on. It leaves the parser
 * on the extension's end tag.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * 解析子元素为文本的扩展 (link, command, file); readChildren serves the other providers too.
 */
public class ChildTextProvider implements PacketExtensionProvider {

    private final Class<? extends ChildTextExtension> extensionClass;

    public ChildTextProvider(Class<? extends ChildTextExtension> extensionClass) {
        this.extensionClass = extensionClass;
    }

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // newInstance needs a public no-argument constructor; the link, command and file
        // extensions have only the implicit one.
        ChildTextExtension extension = extensionClass.newInstance();
        for (Map.Entry<String, String> child : readChildren(parser).entrySet()) {
            extension.setChild(child.getKey(), child.getValue());
        }
        return extension;
    }

    /**
     * The text of each child of the element the parser stands on, by the child's name. Returns at
     * the end of that element; what a child holds beyond text is passed over.
     */
    public static Map<String, String> readChildren(XmlPullParser parser) throws Exception {
        // A HashMap drops document order, so a parsed extension's toXML may order children
        // differently from the received XML; a repeated child name keeps its last text.
        Map<String, String> children = new HashMap<String, String>();
        // depth is the extension element's own level; its direct children sit at depth + 1, and
        // anything deeper is skipped.
        int depth = parser.getDepth();
        String name = null;
        StringBuilder text = new StringBuilder();
        while (true) {
            // For <link><title>a</title><url>b</url></link>: START title sets name, TEXT appends
            // a, END title stores title=a, url follows the same way, and END link at depth
            // returns.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == depth + 1) {
                name = parser.getName();
                // Text is reset at each child's start, so an empty child such as <title/> maps to
                // "".
                text.setLength(0);
            } else if (eventType == XmlPullParser.TEXT && parser.getDepth() == depth + 1) {
                text.append(parser.getText());
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth + 1) {
                children.put(name, text.toString());
            } else if (eventType == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                return children;
            }
        }
    }
}
