#!/usr/bin/env bash
# The start: serves stubs/contents (the contents server stand-in) on a free loopback port, then
# runs AbcPark in its host, Robolectric, through the launcher (launcher/), for launcher.seconds.
# Extra arguments go to Maven, e.g. -Dlauncher.seconds=30 -Dextra.EnableSDDir=true -Dsrpa.S32.4=1
set -e
cd "$(dirname "$0")"
log=$(mktemp)
python3 -u -m http.server 0 --bind 127.0.0.1 --directory stubs/contents > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -f "$log"' EXIT
port=""
for i in $(seq 1 100); do
	port=$(grep -o 'port [0-9]*' "$log" | head -n 1 | cut -d' ' -f2)
	[ -n "$port" ] && break
	sleep 0.1
done
[ -n "$port" ] || { echo "start: the contents server did not start"; cat "$log"; exit 1; }
echo "contents server: http://127.0.0.1:$port/"
mvn -q -B test -Dtest=AbcParkLauncher -Dsurefire.failIfNoSpecifiedTests=false \
	-Dextra.ServerURL="http://127.0.0.1:$port/" "$@"
