/*
 * Parses a headlineType element from a Smack pull parser into a HeadlineTypeExtension, reversing
 * that class's toXML. The parser is assumed to sit on the element's start tag, and the loop keeps
 * reading events until the matching end tag.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析Headline消息中的类型信息扩展
 */
public class HeadlineTypeProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String headLineType = "";
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            // getName is null for text events, but both checks test the event type first, so &&
            // skips name.equals in that case.
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG && name.equals(HeadlineTypeExtension.TYPE)) {
                // With several <type> children the last one wins; with none, headLineType stays
                // "".
                headLineType = parser.nextText();
            }
            if (eventType == XmlPullParser.END_TAG && name.equals(HeadlineTypeExtension.ELEMENTNAME)) {
                done = true;
            }
        }
        HeadlineTypeExtension headlineTypeExtension = new HeadlineTypeExtension();
        headlineTypeExtension.setType(headLineType);
        return headlineTypeExtension;
    }

}
