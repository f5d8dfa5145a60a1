/*
 * Copies six named children of the mucmgr reply into a MucMgrInfoExt as raw strings: command, user
 * and room JIDs, status, error info and presence. A child that is not present sets its field to
 * null.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * 解析指令服务器的应答扩展 <mucmgr/>
 */
public class MucMgrInfoProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Map<String, String> children = ChildTextProvider.readChildren(parser);
        MucMgrInfoExt mucMgrInfo = new MucMgrInfoExt();
        mucMgrInfo.setCommand(children.get("command"));
        // Names are matched case-sensitively, so userJID and roomJID must arrive with exactly this
        // casing.
        mucMgrInfo.setUserJID(children.get("userJID"));
        mucMgrInfo.setRoomJID(children.get("roomJID"));
        mucMgrInfo.setStatus(children.get("status"));
        mucMgrInfo.setErrorInfo(children.get("errorInfo"));
        mucMgrInfo.setPresence(children.get("presence"));
        return mucMgrInfo;
    }
}
