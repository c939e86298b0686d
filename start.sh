#!/bin/sh
# Starts the app under Robolectric: the backend stand-in on 127.0.0.1:8765 and the cloud stand-in on :443, then the launcher activity at
# phone size. A tab name may be given (./start.sh 灵感库). Writes target/start.png and prints the visible texts.
set -eu
cd "$(dirname "$0")"
python3 stubs/server/backend.py 8765 >/tmp/evneza-backend.log 2>&1 &
pid=$!
sh stubs/server/cloud-cert.sh >/dev/null
python3 stubs/server/cloud.py 443 >/tmp/evneza-cloud.log 2>&1 &
cloud=$!
trap 'kill $pid $cloud 2>/dev/null || true' EXIT
mvn -q -B test -Dtest=AppStart -Dapp.server=http://127.0.0.1:8765 -Dapp.tab="${1:-}"
