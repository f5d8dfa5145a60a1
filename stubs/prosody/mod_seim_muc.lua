-- Stand-in for the room configuration that SEIMSdk's own server offers beyond Prosody's MUC.
-- Loaded by prosody.cfg.lua on the component "conference.localhost".
--
-- The SDK fills in a configuration form with fields that Prosody's form lacks (Smack refuses to
-- answer a field the form does not hold). They are added here; the room type, the room portrait
-- (groupportrait) and the owners take effect, the rest is kept with the room. A room's disco#info
-- gives what the SDK reads back: room type, portrait, creation date, member count and subject.
-- The SDK kicks with one muc#admin item that changes both affiliation and role, which its server
-- accepts and Prosody refuses: the affiliation is changed here, the role by Prosody.
-- As the SDK's server does, and Prosody does not: the room list (disco#items) also gives the
-- hidden rooms where the asking user is owner, admin or member; a room without a subject sends
-- no empty subject on join; a change of a kept field tells the occupants (status 104).

local datetime = require "util.datetime";
local jid = require "util.jid";
local st = require "util.stanza";

local kept_fields = {
	{ name = "muc#roomconfig_roomtype", type = "text-single", label = "Room type" };
	{ name = "muc#roomconfig_groupportrait", type = "text-single", label = "Room portrait" };
	{ name = "muc#roomconfig_roomowners", type = "jid-multi", label = "Room owners" };
	{ name = "muc#roomconfig_maxusers", type = "list-single", label = "Maximum occupants" };
	{ name = "muc#roomconfig_allowinvites", type = "boolean", label = "Occupants may invite" };
	{ name = "muc#roomconfig_enablelogging", type = "boolean", label = "Log conversations" };
	{ name = "muc#roomconfig_passwordprotectedroom", type = "boolean", label = "Password required" };
	{ name = "x-muc#roomconfig_reservednick", type = "boolean", label = "Only reserved nicknames" };
	{ name = "x-muc#roomconfig_canchangenick", type = "boolean", label = "Occupants may change nicknames" };
	{ name = "x-muc#roomconfig_registration", type = "boolean", label = "Users may register" };
};

local function settings(room)
	room._data.seim = room._data.seim or {};
	return room._data.seim;
end

module:hook("muc-room-created", function(event)
	settings(event.room).created = os.time();
end);

module:hook("muc-config-form", function(event)
	local kept = settings(event.room);
	for _, field in ipairs(kept_fields) do
		local copy = { name = field.name, type = field.type, label = field.label, value = kept[field.name] };
		if field.type == "list-single" then
			copy.options = { kept[field.name] or "0" };
		end
		table.insert(event.form, copy);
	end
end);

-- The affiliations that make a user a member of a room.
local member_affiliations = { owner = true, admin = true, member = true };

local function text(value)
	return type(value) == "table" and table.concat(value, "\n") or tostring(value);
end

for _, field in ipairs(kept_fields) do
	module:hook("muc-config-submitted/" .. field.name, function(event)
		local kept = settings(event.room);
		if text(kept[field.name]) ~= text(event.value) then
			event.status_codes["104"] = true;
		end
		kept[field.name] = event.value;
	end);
end

module:hook("muc-config-submitted/muc#roomconfig_roomowners", function(event)
	for _, owner in ipairs(event.value or {}) do
		event.room:set_affiliation(true, jid.bare(owner), "owner");
	end
end, -1);

module:hook("host-disco-items", function(event)
	local user = jid.bare(event.stanza.attr.from);
	for room in prosody.hosts[module.host].modules.muc.all_rooms() do
		if room:get_hidden() and member_affiliations[room:get_affiliation(user)] then
			event.reply:tag("item", { jid = room.jid, name = room:get_name() }):up();
		end
	end
end, -1);

-- After the history (50), before Prosody's subject (20).
module:hook("muc-occupant-session-new", function(event)
	if not event.room._data.subject then
		return true;
	end
end, 21);

module:hook("muc-disco#info", function(event)
	local room, kept = event.room, settings(event.room);
	local members = 0;
	for _, affiliation in room:each_affiliation() do
		if member_affiliations[affiliation] then
			members = members + 1;
		end
	end
	table.insert(event.form, { name = "muc#roomconfig_roomtype" });
	table.insert(event.form, { name = "muc#roomconfig_groupportrait" });
	table.insert(event.form, { name = "x-muc#roominfo_creationdate" });
	table.insert(event.form, { name = "muc#roominfo_roommembers" });
	table.insert(event.form, { name = "muc#roominfo_subject" });
	event.formdata["muc#roomconfig_roomtype"] = kept["muc#roomconfig_roomtype"] or "";
	event.formdata["muc#roomconfig_groupportrait"] = kept["muc#roomconfig_groupportrait"] or "";
	event.formdata["x-muc#roominfo_creationdate"] = kept.created and datetime.datetime(kept.created) or "";
	event.formdata["muc#roominfo_roommembers"] = tostring(members);
	event.formdata["muc#roominfo_subject"] = room._data.subject or "";
end);

module:hook("iq-set/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local item = stanza.tags[1].tags[1];
	if not (item and item.attr.affiliation and item.attr.role) then
		return;
	end
	local room = prosody.hosts[module.host].modules.muc.get_room_from_jid(jid.bare(stanza.attr.to));
	if not room then
		return;
	end
	local occupant = item.attr.nick and room:get_occupant_by_nick(room.jid .. "/" .. item.attr.nick);
	local target = item.attr.jid or (occupant and occupant.bare_jid);
	if target then
		local ok, err_type, err = room:set_affiliation(stanza.attr.from, target, item.attr.affiliation, item:get_child_text("reason"));
		if not ok then
			origin.send(st.error_reply(stanza, err_type, err));
			return true;
		end
	end
	if target and item.attr.nick and not room:get_occupant_by_nick(room.jid .. "/" .. item.attr.nick) then
		origin.send(st.reply(stanza));
		return true;
	end
	item.attr.affiliation = nil;
end, 10);
