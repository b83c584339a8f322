#!/usr/bin/env bash
# Starts the stand-in Minecraft server with the plug-ins of the given modules and the JDA library
# plug-in, in a fresh folder (or in the folder given with -d, kept from an earlier run), reading
# console lines from standard input. Build first: mvn -B verify (see README.md).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
dir=""
if [ "${1:-}" = "-d" ]; then dir=$2; shift 2; fi
[ -n "$dir" ] || dir=$(mktemp -d "${TMPDIR:-/tmp}/server-XXXXXX")
mkdir -p "$dir/plugins"
cp "$root/007_jda/target/JDA.jar" "$dir/plugins/"
for module in "$@"; do
  for jar in "$root/$module"/target/*.jar; do
    case "${jar##*/}" in original-*) ;; *) cp "$jar" "$dir/plugins/" ;; esac
  done
done
echo "Server folder: $dir" >&2
cd "$dir"
exec java -Djdk.net.hosts.file="$root/stubs/hosts" -Dstandin.updates="$root/stubs/updates" -jar "$root/stubs/target/server.jar"
