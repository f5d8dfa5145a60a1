-- Stand-in for what SEIMSdk's own XMPP server does beyond Debian's Prosody. Loaded by
-- prosody.cfg.lua on the host "localhost". Each answer is computed from the server's real state.
--
-- 1. The command handler at the host's own address ("localhost", the SDK's
--    serverCommandHandlerAddress): a message carrying <mucmgr xmlns='http://wwww.solveren.com/muc-manager'>
--    with command, userJID (comma-separated) and roomJID is answered by a normal message with the
--    same element plus status, errorInfo and presence ("jid:available,jid:unavailable").
--    Commands: getPresence (each user's presence now) and removeRoomMember (the users lose their
--    affiliation with the room).
-- 2. Account creation by a logged-in user: a jabber:iq:register set for another name creates that
--    account (conflict when it exists), where Prosody alone answers bad-request.
-- 3. Room creation: Smack 4.0.7 keeps only the last <status/> of a muc#user element, so the 201
--    of a room-creation presence is moved behind the others (Prosody puts 110 last).
-- 4. Offline messages: the SDK reads a stored message's time from the legacy jabber:x:delay stamp
--    (XEP-0091), which its server adds beside urn:xmpp:delay; it is added when a message is stored.

local st = require "util.stanza";
local datetime = require "util.datetime";
local jid = require "util.jid";
local usermanager = require "core.usermanager";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local MUCMGR = "http://wwww.solveren.com/muc-manager";
local MUC_USER = "http://jabber.org/protocol/muc#user";

local function presence_of(user_jid)
	local node, host = jid.split(user_jid);
	local user = prosody.hosts[host] and prosody.hosts[host].sessions and prosody.hosts[host].sessions[node];
	if user then
		for _, session in pairs(user.sessions) do
			if session.presence and session.presence.attr.type == nil then
				return "available";
			end
		end
	end
	return "unavailable";
end

-- Each command returns status, errorInfo, presence.
local commands = {
	getPresence = function(users)
		local presences = {};
		for _, user in ipairs(users) do
			table.insert(presences, user .. ":" .. presence_of(user));
		end
		return "success", nil, table.concat(presences, ",");
	end;
	removeRoomMember = function(users, room_jid)
		local muc_host = room_jid and select(2, jid.split(room_jid));
		local muc = muc_host and prosody.hosts[muc_host] and prosody.hosts[muc_host].modules.muc;
		local room = muc and muc.get_room_from_jid(jid.bare(room_jid));
		if not room then
			return "fail", "room not found";
		end
		for _, user in ipairs(users) do
			room:set_affiliation(true, jid.bare(user), "none");
		end
		return "success";
	end;
};

module:hook("message/host", function(event)
	local stanza = event.stanza;
	local request = stanza:get_child("mucmgr", MUCMGR);
	if not request then
		return;
	end
	local command = request:get_child_text("command") or "";
	local user_list = request:get_child_text("userJID") or "";
	local room_jid = request:get_child_text("roomJID");
	local users = {};
	for user in user_list:gmatch("[^,]+") do
		table.insert(users, user);
	end
	local status, error_info, presence = "fail", "unknown command", nil;
	if commands[command] then
		status, error_info, presence = commands[command](users, room_jid);
	end
	local answer = st.message({ from = module.host, to = stanza.attr.from, type = "normal" })
		:tag("mucmgr", { xmlns = MUCMGR })
		:tag("command"):text(command):up()
		:tag("userJID"):text(user_list):up()
		:tag("roomJID"):text(room_jid or ""):up()
		:tag("status"):text(status):up()
		:tag("errorInfo"):text(error_info or ""):up()
		:tag("presence"):text(presence or ""):up();
	module:send(answer);
	return true;
end, 10);

module:hook("iq/host/jabber:iq:register:query", function(event)
	local session, stanza = event.origin, event.stanza;
	if session.type ~= "c2s" or stanza.attr.type ~= "set" then
		return;
	end
	local query = stanza.tags[1];
	local username = nodeprep(query:get_child_text("username") or "");
	local password = query:get_child_text("password");
	if not username or username == "" or username == session.username or not password then
		return;
	end
	if usermanager.user_exists(username, module.host) then
		session.send(st.error_reply(stanza, "cancel", "conflict", "The requested username already exists."));
	elseif usermanager.create_user(username, password, module.host) then
		session.send(st.reply(stanza));
	else
		session.send(st.error_reply(stanza, "wait", "internal-server-error"));
	end
	return true;
end, 10);

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", MUC_USER);
	local created;
	if x then
		x:maptags(function(tag)
			if tag.name == "status" and tag.attr.code == "201" then
				created = tag;
				return nil;
			end
			return tag;
		end);
	end
	if created then
		x:add_direct_child(created);
	end
end, 10);

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	if not stanza:get_child("x", "jabber:x:delay") then
		stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = datetime.legacy() }):up();
	end
end, 1);
