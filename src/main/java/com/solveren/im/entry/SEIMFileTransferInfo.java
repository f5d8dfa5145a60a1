package com.solveren.im.entry;

import android.text.TextUtils;

import java.io.Serializable;

public class SEIMFileTransferInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String messageId;
	public String messageIdForReceive;
	public String name;
	public String mimeType;
	public String path;
	public String hash;
	public String date;
	public long fileSize;
	public String desc;
	public boolean offline;
	public boolean createThumbnail;
	public long thumbnailSize;
	public int imgWidth;
	public int imgHeight;
	public String voiceLength;
	/**
	 * doResend starts false and doSave starts true; toXML writes neither of them.
	 */
	public boolean doResend = false;
	public boolean doSave = true;
	public String fileLocalPath;
	public String thumbnailFileLocalPath;

	/**
	 * Sender and receiver are not part of the XML built by toXML.
	 */
	public String from;
	public String to;

	public String key;
	public String key2;
	public String uploadURL;
	public String downloadURL;

	/**
	 * Written to XML by its enum name, and omitted when null.
	 */
	public Status status;
	public String errorInfo;

	public String roomName;
	public String avatarUrl;

	// message extra
	public String extra;

	/**
	 * 消息类别
	 */
	public int cmCategory;

	/**
	 * 好友的昵称
	 */
	public String friendNickName;

	/**
	 * Defaults to true and, unlike most fields, is emitted by toXML on every call.
	 */
	public boolean isPersistent = true;

	public static enum Status {
		ask, accept, reject, download, offline, complete, error;
		/**
		 * Matches the exact, case-sensitive enum name: "accept" gives accept, while "Accept", null
		 * or an empty string all give error.
		 */
		public static Status getStatus(String s) {
			Status mStatus = error;
			if (TextUtils.isEmpty(s)) {
				return mStatus;
			}
			if (ask.toString().equals(s)) {
				mStatus = ask;
			} else if (accept.toString().equals(s)) {
				mStatus = accept;
			} else if (reject.toString().equals(s)) {
				mStatus = reject;
			} else if (download.toString().equals(s)) {
				mStatus = download;
			} else if (offline.toString().equals(s)) {
				mStatus = offline;
			} else if (complete.toString().equals(s)) {
				mStatus = complete;
			} else if (error.toString().equals(s)) {
				mStatus = error;
			}
			return mStatus;
		}
	};

	/**
	 * Returns the XML representation of the inband file transfer message
	 * 
	 * @return the XML representation of an inband file transfer message
	 */

	public CharSequence toXML() {
		// Returns the StringBuffer typed as CharSequence, so callers that need a String must call
		// toString(); the namespace is fixed in the opening tag.
		StringBuffer xml = new StringBuffer("<file xmlns='").append("http://wwww.solveren.com/file-transfer").append("'>");
		if (messageId != null && messageId.length() > 0) {
			xml.append("<messageId>").append(escapeXml(messageId)).append("</messageId>");
		}
		if (messageIdForReceive != null && messageIdForReceive.length() > 0) {
			xml.append("<messageIdForReceive>").append(escapeXml(messageIdForReceive)).append("</messageIdForReceive>");
		}
		if (roomName != null && roomName.length() > 0) {
			xml.append("<roomName>").append(escapeXml(roomName)).append("</roomName>");
		}
		// isPersistent, offline, zipImage, imgWidth and imgHeight are emitted on every call; the
		// other elements appear only when set.
		xml.append("<isPersistent>").append(Boolean.toString(isPersistent)).append("</isPersistent>");
		if (name != null && name.length() > 0) {
			xml.append("<name>").append(escapeXml(name)).append("</name>");
		}
		if (mimeType != null && mimeType.length() > 0) {
			// The MIME type is written under the tag type.
			xml.append("<type>").append(escapeXml(mimeType)).append("</type>");
		}
		// Sizes of zero or less are left out entirely, so a missing size element means fileSize
		// was not positive.
		if (fileSize > 0) {
			xml.append("<size>").append(fileSize).append("</size>");
		}
		// The thumbnail size is written under the tag size2.
		if (thumbnailSize > 0) {
			xml.append("<size2>").append(thumbnailSize).append("</size2>");
		}
		if (path != null && path.length() > 0) {
			xml.append("<path>").append(escapeXml(path)).append("</path>");
		}
		if (hash != null && hash.length() > 0) {
			xml.append("<hash>").append(escapeXml(hash)).append("</hash>");
		}
		if (date != null && date.length() > 0) {
			xml.append("<date>").append(escapeXml(date)).append("</date>");
		}
		if (desc != null && desc.length() > 0) {
			xml.append("<desc>").append(escapeXml(desc)).append("</desc>");
		}
		xml.append("<offline>").append(offline).append("</offline>");
		// createThumbnail is serialized under the zipImage tag.
		xml.append("<zipImage>").append(createThumbnail).append("</zipImage>");
		// Non-positive dimensions are clamped, so an imgWidth of -5 is written as 0.
		xml.append("<imgWidth>").append(imgWidth > 0 ? imgWidth : 0).append("</imgWidth>");
		xml.append("<imgHeight>").append(imgHeight > 0 ? imgHeight : 0).append("</imgHeight>");
		if (voiceLength != null && voiceLength.length() > 0) {
			xml.append("<voiceLength>").append(escapeXml(voiceLength)).append("</voiceLength>");
		}

		if (key != null && key.length() > 0) {
			xml.append("<key>").append(escapeXml(key)).append("</key>");
		}
		if (key2 != null && key2.length() > 0) {
			xml.append("<key2>").append(escapeXml(key2)).append("</key2>");
		}
		if (uploadURL != null && uploadURL.length() > 0) {
			xml.append("<uploadURL>").append(escapeXml(uploadURL)).append("</uploadURL>");
		}
		if (downloadURL != null && downloadURL.length() > 0) {
			xml.append("<downloadURL>").append(escapeXml(downloadURL)).append("</downloadURL>");
		}
		if (status != null) {
			xml.append("<status>").append(status.toString()).append("</status>");
		}
		if (errorInfo != null && errorInfo.length() > 0) {
			xml.append("<errorInfo>").append(escapeXml(errorInfo)).append("</errorInfo>");
		}
		xml.append("</file>");
		return xml;
	}

	/**
	 * Escapes the five XML special characters, so "a<b" becomes "a&lt;b". A null argument throws,
	 * which is why every call site checks for null first.
	 */
	private static String escapeXml(String s) {
		// The input length is only a starting capacity; each escape lengthens the output, so "&"
		// becomes five characters.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
