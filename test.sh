#!/usr/bin/env bash
# Builds SEIMSdk and runs its tests against the XMPP server stand-in (stubs/prosody).
# Installs what is absent (Maven, aapt, Android's framework resources, Prosody) with apt-get.
# Extra arguments go to Maven, e.g. -Dtest=StartTest.
set -e
cd "$(dirname "$0")"
missing=()
command -v mvn >/dev/null 2>&1 || missing+=(maven)
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
command -v prosody >/dev/null 2>&1 || missing+=(prosody)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${missing[@]}"
fi
bash stubs/prosody/start.sh
mvn -B test "$@"
