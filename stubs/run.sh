#!/usr/bin/env bash
# Stand-in server (not a Minecraft server): runs the built AFK Warden jar in run/, reading console
# lines from standard input (type "help"; "stop" or end of input stops it).
# Usage, from the repo root after `mvn -B verify`:
#   bash stubs/run.sh [--with Essentials,LuckPerms,PlaceholderAPI]
set -euo pipefail

root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
server="$root/stubs/target/standin-server-1.0.0.jar"
if [ ! -f "$server" ]; then
  echo "run.sh: $server is missing; build first: mvn -B verify" >&2
  exit 1
fi

shopt -s nullglob
jars=()
for jar in "$root"/target/afkwarden-*.jar; do
  case "$(basename "$jar")" in
    original-*|*-sources.jar|*-javadoc.jar) ;;
    *) jars+=("$jar") ;;
  esac
done
if [ "${#jars[@]}" -ne 1 ]; then
  echo "run.sh: expected one plug-in jar target/afkwarden-*.jar, found ${#jars[@]}; build first: mvn -B verify" >&2
  exit 1
fi

mkdir -p "$root/run/plugins"
# Replace the jar of an earlier run, so that only one AFKWarden is loaded.
rm -f "$root"/run/plugins/afkwarden-*.jar
cp "${jars[0]}" "$root/run/plugins/"
# JAVA_OPTS may set JVM options; by default the update check asks the web stand-in on port 8099 of
# this machine (standin.WebStandIn), never the real host.
exec java ${JAVA_OPTS:--Dafkwarden.updates.api=http://127.0.0.1:8099} -jar "$server" "$root/run" "$@"
