/*
 * Copies the four address children as text into a LocationMessageExtension and parses the two
 * coordinates as doubles. It reads them all from one readChildren map.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

/**
 * 解析位置消息扩展 <location/>; a coordinate that is left out stays 0.
 */
public class LocationMessageProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Map<String, String> children = ChildTextProvider.readChildren(parser);
        LocationMessageExtension location = new LocationMessageExtension();
        location.setCity(children.get("city"));
        location.setDistrict(children.get("district"));
        location.setStreet(children.get("street"));
        location.setBuilding(children.get("building"));
        // A present child must hold a number such as 116.4; empty or non-numeric text makes
        // parseDouble throw, and the exception leaves parseExtension.
        if (children.containsKey("longitude")) {
            location.setLongitude(Double.parseDouble(children.get("longitude")));
        }
        if (children.containsKey("latitude")) {
            location.setLatitude(Double.parseDouble(children.get("latitude")));
        }
        return location;
    }
}
