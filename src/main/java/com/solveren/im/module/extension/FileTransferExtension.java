/*
 * Gives read access to the file element's children by name. No getter converts its value: sizes,
 * dimensions, dates and flags come back as raw text, or null when the child was not sent. Parsing
 * goes through ChildTextProvider, and writing goes through ChildTextExtension.toXML with children
 * set by setChild.
 */
package com.solveren.im.module.extension;

/**
 * 文件传输消息扩展：<file xmlns='http://wwww.solveren.com/file-transfer'/>, with the children that
 * SEIMFileTransferInfo.toXML writes.
 */
public class FileTransferExtension extends ChildTextExtension {

    public static final String ELEMENTNAME = "file";

    /**
     * The provider is registered under this exact string, so incoming file elements are parsed
     * only if their namespace matches it character for character.
     */
    public static final String NAMESPACE = "http://wwww.solveren.com/file-transfer";

    public String getElementName() {
        return ELEMENTNAME;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public String getMessageId() {
        return getChild("messageId");
    }

    public String getMessageIdForReceive() {
        return getChild("messageIdForReceive");
    }

    public String getRoomName() {
        return getChild("roomName");
    }

    /**
     * isPersistent, offline, status and the image and voice values are text; callers compare or
     * parse them themselves.
     */
    public String getIsPersistent() {
        return getChild("isPersistent");
    }

    public String getName() {
        return getChild("name");
    }

    public String getType() {
        return getChild("type");
    }

    /**
     * Size text must be parsed by the caller, and a missing child gives null rather than 0.
     */
    public String getSize() {
        return getChild("size");
    }

    public String getSize2() {
        return getChild("size2");
    }

    public String getPath() {
        return getChild("path");
    }

    public String getHash() {
        return getChild("hash");
    }

    public String getDate() {
        return getChild("date");
    }

    public String getDesc() {
        return getChild("desc");
    }

    public String getOffline() {
        return getChild("offline");
    }

    public String getZipImage() {
        return getChild("zipImage");
    }

    public String getImgWidth() {
        return getChild("imgWidth");
    }

    public String getImgHeight() {
        return getChild("imgHeight");
    }

    public String getVoiceLength() {
        return getChild("voiceLength");
    }

    public String getKey() {
        return getChild("key");
    }

    public String getKey2() {
        return getChild("key2");
    }

    public String getUploadURL() {
        return getChild("uploadURL");
    }

    public String getDownloadURL() {
        return getChild("downloadURL");
    }

    public String getStatus() {
        return getChild("status");
    }

    public String getErrorInfo() {
        return getChild("errorInfo");
    }
}
