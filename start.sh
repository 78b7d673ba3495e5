#!/usr/bin/env bash
# Starts the app the way a user does, on this machine: serves the update server's stand-in content
# (stubs/update-server, its site/ zipped into update.zip) with python3's http.server on 127.0.0.1,
# then runs MainActivity under Robolectric with its update URL pointed at that ZIP.
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
served=$PWD/target/update-server
rm -rf "$served"
mkdir -p "$served"
cp stubs/update-server/manifest.json "$served"
(cd stubs/update-server/site && python3 -m zipfile -c "$served/update.zip" .)
python3 -m http.server "$port" --bind 127.0.0.1 --directory "$served" &
server=$!
trap 'kill $server' EXIT
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dupdate.url="http://127.0.0.1:$port/update.zip"
