-- XMPP server stand-in for SEIMSdk's tests and example: Debian's Prosody on 127.0.0.1:5222,
-- host "localhost" with the MUC component "conference.localhost", in-band registration and
-- plain login without TLS. Its data lives in a scratch folder that start.sh makes anew.
-- start.sh runs it with plugin_paths pointing at this folder. Not a production configuration.

run_as_root = true
prosody_user = "root"
pidfile = "/tmp/seimsdk-prosody/prosody.pid"
data_path = "/tmp/seimsdk-prosody/data"
log = { info = "/tmp/seimsdk-prosody/prosody.log"; error = "/tmp/seimsdk-prosody/prosody.err"; }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
admin_socket = "/tmp/seimsdk-prosody/prosody.sock"
certificates = "/tmp/seimsdk-prosody"

modules_enabled = {
    "roster"; "saslauth"; "disco"; "private"; "vcard"; "register"; "offline";
    "version"; "uptime"; "time"; "ping"; "posix";
    "seim_server"; -- mod_seim_server.lua beside this file
}
modules_disabled = { "tls"; "s2s"; }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
storage = "internal"

VirtualHost "localhost"

Component "conference.localhost" "muc"
    restrict_room_creation = false
    modules_enabled = { "seim_muc" } -- mod_seim_muc.lua beside this file
