/*
 * Holds room event data as nested plain classes: invitations, declines, room destruction, occupant
 * items, joins, leaves, tips and status changes. An SEIMMUCUser instance references only the
 * invite, decline, destroy and item parts; the join, leave, tips and status classes stand alone.
 */
package com.solveren.im.entry;

public class SEIMMUCUser {
	public SEIMInvite invite;
	public SEIMDecline decline;
	public SEIMDestroy destroy;
	public SEIMItem item;

	public static class SEIMInvite {
		public String from;
		public String to;
		public String reason;

		/**
		 * This form leaves to null.
		 */
		public SEIMInvite(String from, String reason) {
			super();
			this.from = from;
			this.reason = reason;
		}

		public SEIMInvite(String from, String to, String reason) {
			super();
			this.from = from;
			this.to = to;
			this.reason = reason;
		}
	}

	public static class SEIMDecline {
		public String from;
		public String to;
		public String reason;

		public SEIMDecline(String from, String to, String reason) {
			super();
			this.from = from;
			this.to = to;
			this.reason = reason;
		}
	}

	/**
	 * The constructor takes from before reason, the reverse of the field declaration order.
	 */
	public static class SEIMDestroy {
		public String reason;
		public String from;

		public SEIMDestroy(String from, String reason) {
			super();
			this.from = from;
			this.reason = reason;
		}
	}

	/**
	 * Has no constructor of its own, so every field starts null and is filled in directly.
	 */
	public static class SEIMItem {
		public String actor;
		public String reason;
		public String affiliation;
		public String jid;
		public String role;
		public String nickName;
	}

	public static class SEIMJoin {
		public String roomId;
		public String actor;
		public String joinedUserJid;
		public String reason;
		public String affiliation;
	}

	public static class SEIMLeave {
		public String roomId;
		public String actor;
		public String leaveUserJid;
		public String reason;
		public String affiliation;
		public String fromUserJid;
	}

	public static class SEIMRoomTips {
		public String roomId;
		public String desc;
		public String fromUserJid;
	}

	public static class SEIMStatus {
		/**
		 * Constructor arguments map one-to-one onto the three fields below.
		 */
		public SEIMStatus(String roomId, String from, String status) {
			super();
			this.roomId = roomId;
			this.from = from;
			this.status = status;
		}

		public String roomId;
		public String from;
		public String status;
	}
}
