package com.solveren.im.entry;

import android.text.TextUtils;

import com.solveren.im.Log4j;

import java.util.List;

import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * Room details read from a service discovery info result, with fixed defaults for anything the
 * result leaves out.
 */
public class RoomInfo2 {
	private String room;
	private String description = "";
	private String subject = "";
	/**
	 * Stays -1 when the room info form or its occupants field is absent. Callers can tell
	 * "unknown" from an empty room (0).
	 */
	private int occupantsCount = -1;
	private boolean membersOnly;
	private boolean moderated;
	private boolean nonanonymous;
	private boolean passwordProtected;
	private boolean persistent;
	private String createDate;
	private String roomType;
	private String roomAvatar;
	private int roomMemberCount;
	private String roomName;

	/**
	 * Only the disco features and identities are always read. When the result carries no data
	 * form, createDate, roomType and roomAvatar stay null, description and subject stay "", and
	 * roomMemberCount stays 0.
	 */
	public RoomInfo2(DiscoverInfo info) {
		room = info.getFrom();
		membersOnly = info.containsFeature("muc_membersonly");
		moderated = info.containsFeature("muc_moderated");
		nonanonymous = info.containsFeature("muc_nonanonymous");
		passwordProtected = info.containsFeature("muc_passwordprotected");
		persistent = info.containsFeature("muc_persistent");
		List<DiscoverInfo.Identity> identities = info.getIdentities();
		if (identities != null && identities.size() > 0) {
			Log4j.debug(" ");
			for (DiscoverInfo.Identity identity : identities) {
				Log4j.debug("~~~~~~~ identity.name=" + identity.getName() + ",  identity.type=" + identity.getType());
				// With several identities the last one's name wins. With none, roomName stays
				// null.
				roomName = identity.getName();
			}
			Log4j.debug(" ");
		}

		// Get the information of the extended disco info
		Form form = Form.getFormFrom(info);
		if (form != null) {
			// Get the field of the form whose variable is muc#roominfo_description
			FormField descriptionField = form.getField("muc#roominfo_description");
			// Get the room's description
			description = descriptionField != null && !descriptionField.getValues().isEmpty()
					? descriptionField.getValues().get(0) : "";
			// Get the field of the form whose variable is muc#roominfo_subject
			FormField subjectField = form.getField("muc#roominfo_subject");
			// Get the room's subject
			subject = subjectField != null && !subjectField.getValues().isEmpty() ? subjectField.getValues().get(0)
					: "";
			// Get the field of the form whose variable is muc#roominfo_occupants
			FormField occupantsCountField = form.getField("muc#roominfo_occupants");
			// Get the room's number of occupants
			occupantsCount = occupantsCountField == null ? -1
					: Integer.parseInt(occupantsCountField.getValues().get(0));

			// Get the field of the form whose variable is x-muc#roominfo_creationdate
			FormField createDateField = form.getField("x-muc#roominfo_creationdate");
			// the room's creation date
			createDate = createDateField != null && !createDateField.getValues().isEmpty()
					? createDateField.getValues().get(0) : "";

			// Get the field of the form whose variable is muc#roomconfig_roomtype
			FormField roomTypeField = form.getField("muc#roomconfig_roomtype");
			// the room type, default is -1
			if (roomTypeField != null && !roomTypeField.getValues().isEmpty()) {
				String roomTypeTemp = roomTypeField.getValues().get(0);
				// A present but empty room type is treated the same as a missing one, so roomType
				// is never empty once a form was read.
				if (TextUtils.isEmpty(roomTypeTemp)) {
					roomType = "-1";
				} else {
					roomType = roomTypeTemp;
				}
			} else {
				roomType = "-1";
			}

			// Get the field of the form whose variable is muc#roomconfig_groupportrait
			FormField roomAvatarField = form.getField("muc#roomconfig_groupportrait");
			// the avatar url
			roomAvatar = roomAvatarField != null && !roomAvatarField.getValues().isEmpty()
					? roomAvatarField.getValues().get(0) : "";

			// Get the field of the form whose variable is muc#roominfo_roommembers
			FormField roomMemberCountField = form.getField("muc#roominfo_roommembers");
			// the number of room members, default is 0
			if (roomMemberCountField != null && !roomMemberCountField.getValues().isEmpty()) {
				String roomMemberCountTemp = roomMemberCountField.getValues().get(0);
				if (TextUtils.isEmpty(roomMemberCountTemp)) {
					roomMemberCount = 0;
				} else {
					// A non-numeric member count falls back to 0 instead of aborting construction.
					try {
						roomMemberCount = Integer.parseInt(roomMemberCountTemp);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						roomMemberCount = 0;
					}
				}
			} else {
				roomMemberCount = 0;
			}
		}
	}

	public String getRoom() {
		return room;
	}

	public String getDescription() {
		return description;
	}

	public String getSubject() {
		return subject;
	}

	public int getOccupantsCount() {
		return occupantsCount;
	}

	public boolean isMembersOnly() {
		return membersOnly;
	}

	public boolean isModerated() {
		return moderated;
	}

	public boolean isNonanonymous() {
		return nonanonymous;
	}

	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getRoomType() {
		return roomType;
	}

	public String getRoomAvatar() {
		return roomAvatar;
	}

	public int getRoomMemberCount() {
		return roomMemberCount;
	}

	public String getRoomName() {
		return roomName;
	}
}
