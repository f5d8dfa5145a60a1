package com.solveren.im.version;

/**
 * 【请在提交代码前增加修改版本内容】
 * 【请字段使用用英文大写】
 *
 */
public class Version {

    /**
     * ASMACK_VERSION smack版本
     */
    public final static String ASMACK_VERSION = "v4.0.5";
    /**
     * SEIM_SDK_VERSION sdk版本号,标记客户端版本
     */
    public final static String SEIM_SDK_VERSION = "V0.1.2";
    /**
     * SEIM_MIN_SDK_VERSION 支持的Android SDK最小版本号
     */
    public final static int SEIM_MIN_SDK_VERSION = 8;

    /**
     * SEIM_TARGET_SDK_VERSION 目标Android SDK版本号
     */
    public final static int SEIM_TARGET_SDK_VERSION = 19;

    /**
     * SEIM_DB 本地数据库版本号
     */
    public final static int SEIM_DB = 3;
}
