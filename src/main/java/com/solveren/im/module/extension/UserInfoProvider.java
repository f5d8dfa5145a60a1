/*
 * Reads the userinfo children and copies name and nickName into a UserInfoExt. Any other child is
 * ignored, and a missing one sets its field to null.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * 解析服务器端定义的用户信息扩展 <userinfo/>
 */
public class UserInfoProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Map<String, String> children = ChildTextProvider.readChildren(parser);
        UserInfoExt userInfo = new UserInfoExt();
        userInfo.setName(children.get("name"));
        userInfo.setNickName(children.get("nickName"));
        return userInfo;
    }
}
