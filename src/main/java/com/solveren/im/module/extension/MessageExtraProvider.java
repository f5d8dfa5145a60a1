/*
 * Reads the extra element's children into a MessageExtraExtension. Type, room name, persistence
 * and extra are set only when their child is present. Timestamp and room type are set in every
 * case.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * 解析消息扩展 <extra xmlns='http://www.solveren.com/message-extra'/>; a child that is left out
 * keeps the extension's default.
 */
public class MessageExtraProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Map<String, String> children = ChildTextProvider.readChildren(parser);
        MessageExtraExtension extra = new MessageExtraExtension();
        // containsKey keeps a missing child from overwriting the default with null; a present but
        // empty child still sets "".
        if (children.containsKey(MessageExtraExtension.ELEMENTNAME_TYPE)) {
            extra.setType(children.get(MessageExtraExtension.ELEMENTNAME_TYPE));
        }
        if (children.containsKey(MessageExtraExtension.ELEMENTNAME_ROOMNAME)) {
            extra.setRoomName(children.get(MessageExtraExtension.ELEMENTNAME_ROOMNAME));
        }
        if (children.containsKey(MessageExtraExtension.ELEMENTNAME_PERSISTENT)) {
            extra.setIsPersistent(children.get(MessageExtraExtension.ELEMENTNAME_PERSISTENT));
        }
        if (children.containsKey(MessageExtraExtension.ELEMENTNAME_EXTRA)) {
            extra.setExtra(children.get(MessageExtraExtension.ELEMENTNAME_EXTRA));
        }
        // These two are set without a check, so a missing child sets them to null.
        extra.setTimestamp(children.get(MessageExtraExtension.ELEMENTNAME_TIMESTAMP));
        extra.setRoomtype(children.get(MessageExtraExtension.ELEMENTNAME_ROOMTYPE));
        return extra;
    }
}
