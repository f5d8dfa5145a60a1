/*
 * Reads the presence extra's children and sets five fields from them, looking each up by the
 * sub-element names PresenceExtension declares. Writing and parsing therefore share one set of
 * names, and a child that is absent sets its field to null.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * 解析出席扩展 <extra xmlns='http://www.solveren.com/presence-extra'/>
 */
public class PresenceExtensionProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Map<String, String> children = ChildTextProvider.readChildren(parser);
        PresenceExtension extra = new PresenceExtension();
        extra.setActionType(children.get(PresenceExtension.SUBELEMENTNAME_ACTIONTYPE));
        extra.setDesc(children.get(PresenceExtension.SUBELEMENTNAME_DESC));
        extra.setVerifyContent(children.get(PresenceExtension.SUBELEMENTNAME_VERIFY));
        extra.setReason(children.get(PresenceExtension.SUBELEMENTNAME_REASON));
        extra.setTimestamp(children.get(PresenceExtension.SUBELEMENTNAME_TIMESTAMP));
        return extra;
    }
}
