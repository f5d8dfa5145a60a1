/*
 * Flat copy of a Smack vCard, plus two static converters between the two forms. Named fields map
 * to VCard getters and setters, while title, birthday, URL, sex, description, mobile and avatar
 * URL travel as custom fields keyed by the FIELD_ constants. convertToSEIMVCard reads the JID from
 * the card's recipient, but convertToVCard writes it as the sender, so a round trip moves it from
 * to to from.
 */
package com.solveren.im.entry;

import com.solveren.im.Log4j;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class SEIMVCard {

	/**
	 * These keys name the custom elements read by getField and written by setField; changing one
	 * changes which element is stored.
	 */
	public static final String FIELD_TITLE = "TITLE";
	public static final String FIELD_BDAY = "BDAY";
	public static final String FIELD_URL = "URL";
	public static final String FIELD_SEX = "SEX";
	public static final String FIELD_DESC = "DESC";
	public static final String FIELD_MOBILE = "MOBILE";
	public static final String FIELD_AVATAR_URL = "AVATAR_URL";

	public String userJid;
	public String firstName;
	public String middleName;
	public String lastName;
	public String nickName;
	public String avatarUrl;
	public String title;
	public String bday;
	public String url;
	public String sex;
	public String desc;
	public String mobile;
	public String emailHome;
	public String emailWork;

	/**
	 * Values are copied as returned, with no defaults or trimming.
	 */
	public static SEIMVCard convertToSEIMVCard(VCard vCard) {
		SEIMVCard imVCard = new SEIMVCard();
		imVCard.userJid = vCard.getTo();
		imVCard.nickName = vCard.getNickName();
		imVCard.firstName = vCard.getFirstName();
		imVCard.middleName = vCard.getMiddleName();
		imVCard.lastName = vCard.getLastName();
		imVCard.title = vCard.getField(FIELD_TITLE);
		imVCard.bday = vCard.getField(FIELD_BDAY);
		imVCard.url = vCard.getField(FIELD_URL);
		imVCard.sex = vCard.getField(FIELD_SEX);
		imVCard.desc = vCard.getField(FIELD_DESC);
		imVCard.mobile = vCard.getField(FIELD_MOBILE);
		imVCard.avatarUrl = vCard.getField(FIELD_AVATAR_URL);
		imVCard.emailHome = vCard.getEmailHome();
		imVCard.emailWork = vCard.getEmailWork();
		return imVCard;
	}

	public static VCard convertToVCard(SEIMVCard imVCard) {
		// Builds a fresh VCard on each call; the input object is only read.
		VCard vCard = new VCard();
		vCard.setFrom(imVCard.userJid);
		vCard.setNickName(imVCard.nickName);
		vCard.setFirstName(imVCard.firstName);
		vCard.setMiddleName(imVCard.middleName);
		vCard.setLastName(imVCard.lastName);
		vCard.setField(FIELD_TITLE, imVCard.title);
		vCard.setField(FIELD_BDAY, imVCard.bday);
		vCard.setField(FIELD_URL, imVCard.url);
		vCard.setField(FIELD_SEX, imVCard.sex);
		vCard.setField(FIELD_DESC, imVCard.desc);
		vCard.setField(FIELD_MOBILE, imVCard.mobile);
		vCard.setField(FIELD_AVATAR_URL, imVCard.avatarUrl);
		vCard.setEmailHome(imVCard.emailHome);
		vCard.setEmailWork(imVCard.emailWork);

		// Logs the source object's full field dump between blank debug lines.
		Log4j.debug(" ");
		Log4j.debug(" ");
		Log4j.debug(imVCard.toString());
		Log4j.debug(" ");
		Log4j.debug(" ");

		return vCard;
	}

	@Override
	public String toString() {
		// Null fields print as the word null.
		return "SEIMVCard [userJid=" + userJid + ", firstName=" + firstName
				+ ", middleName=" + middleName + ", lastName=" + lastName + ", nickName=" + nickName
				+ ", avatarUrl=" + avatarUrl + ", title=" + title + ", bday=" + bday + ", url=" + url
				+ ", sex=" + sex + ", desc=" + desc + ", mobile=" + mobile + ", emailHome=" + emailHome
				+ ", emailWork=" + emailWork + "]";
	}
}
