#!/usr/bin/env bash
# Starts the XMPP server stand-in (Debian's Prosody, configured by prosody.cfg.lua beside this
# file) on 127.0.0.1:5222 and makes the accounts that the example and the tests log in with.
# Installs prosody when absent; does nothing when the server already runs.
set -e
here=$(cd "$(dirname "$0")" && pwd)
scratch=/tmp/seimsdk-prosody

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if port_open; then
    echo "prosody stand-in already runs on 127.0.0.1:5222"
    exit 0
fi
if ! command -v prosody >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q prosody
fi
rm -rf "$scratch"
mkdir -p "$scratch/data"
{ echo "plugin_paths = { \"$here\" }"; cat "$here/prosody.cfg.lua"; } >"$scratch/prosody.cfg.lua"
cfg="$scratch/prosody.cfg.lua"
for user in alice bob carol; do
    prosodyctl --config "$cfg" register "$user" localhost secret >/dev/null
done
setsid prosody --config "$cfg" >"$scratch/stdout.log" 2>&1 </dev/null &
for _ in $(seq 1 60); do
    if port_open; then
        echo "prosody stand-in started on 127.0.0.1:5222"
        exit 0
    fi
    sleep 0.5
done
echo "prosody stand-in did not open 127.0.0.1:5222" >&2
cat "$scratch"/*.log "$scratch"/*.err >&2 || true
exit 1
