/*
 * Reads the element's text children and keeps only the type child, matching it against the enum by
 * exact name.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析音视频消息扩展 <AVMessage/>; a type it does not know stays null.
 */
public class AVMessageProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String type = ChildTextProvider.readChildren(parser).get(AVMessageExtension.TYPE);
        AVMessageExtension avMessage = new AVMessageExtension();
        // Comparing names avoids the IllegalArgumentException that Type.valueOf throws on unknown
        // text; a missing child gives null, which equals no name.
        for (AVMessageExtension.Type known : AVMessageExtension.Type.values()) {
            if (known.name().equals(type)) {
                avMessage.setType(known);
            }
        }
        return avMessage;
    }
}
