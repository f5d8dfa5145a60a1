/*
 * Holds an employee location as four address strings and a longitude/latitude pair, and serializes
 * it as a <location> element in its own namespace. Callers fill the fields through the setters
 * before the extension goes out. toXML writes only the fields that hold a value, always in the
 * order city, district, street, building, longitude, latitude.
 */
package com.solveren.im.module.extension;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 员工位置信息xml定义
 *
 */
public class LocationMessageExtension implements PacketExtension {
    /**
     * 封装LocationMessage消息中类型元素为：<location/>
     */
    public static final String ELEMENTNAME = "location";

    public static final String NAMESPACE = "http://www.solveren.com/message-extension-location";

    private String city;// 城市

    private String district;// 区县

    private String street;// 街道

    private String building;// 楼号

    /**
     * Both coordinates default to 0.0, the value toXML reads as unset.
     */
    private double longitude;// 经度

    private double latitude;// 纬度

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBuilding() {
        return building;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * String fields that are null or empty are left out, and each written string is escaped.
     * Coordinates use Java's double text, so 116.4 becomes <longitude>116.4</longitude>.
     */
    public CharSequence toXML() {
        StringBuffer r = new StringBuffer();
        r.append("<").append(ELEMENTNAME).append(" xmlns='").append(NAMESPACE).append("'>");
        if (city != null && city.length() > 0)
            r.append("<city>").append(StringUtils.escapeForXML(city)).append("</city>");
        if (district != null && district.length() > 0)
            r.append("<district>").append(StringUtils.escapeForXML(district)).append("</district>");
        if (street != null && street.length() > 0)
            r.append("<street>").append(StringUtils.escapeForXML(street)).append("</street>");
        if (building != null && building.length() > 0)
            r.append("<building>").append(StringUtils.escapeForXML(building)).append("</building>");
        // A coordinate of exactly 0, including -0.0, which compares equal to 0, is omitted. A
        // location with no address and both coordinates at 0 serializes as an empty <location>
        // element.
        if (longitude != 0)
            r.append("<longitude>").append(longitude).append("</longitude>");
        if (latitude != 0)
            r.append("<latitude>").append(latitude).append("</latitude>");
        r.append("</").append(ELEMENTNAME).append(">");
        return r;
    }
}
