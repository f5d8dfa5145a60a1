-- Stand-in for what SEIMSdk's own XMPP server does beyond Debian's Prosody. Loaded by
-- prosody.cfg.lua on the host "localhost". Each answer is computed from the server's real state.
--
-- Offline messages: the SDK reads a stored message's time from the legacy jabber:x:delay stamp
-- (XEP-0091), which its server adds beside urn:xmpp:delay; this adds it when a message is stored.

local datetime = require "util.datetime";

module:hook("message/offline/handle", function(event)
	local stanza = event.stanza;
	if not stanza:get_child("x", "jabber:x:delay") then
		stanza:tag("x", { xmlns = "jabber:x:delay", from = module.host, stamp = datetime.legacy() }):up();
	end
end, 1);
