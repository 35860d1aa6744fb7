#!/bin/bash
# Mirrors src/main/java into $2/src-main with symbolic links, leaving out the files named in $3
# (the pom's app.excluded list, paths relative to src/main/java), so that kotlinc and javac skip them.
set -euo pipefail
B=$1; T=$2; EXCLUDED=${3:-}
rm -rf "$T/src-main"; mkdir -p "$T/src-main"
declare -A skip=()
for f in $EXCLUDED; do skip[$f]=1; done
cd "$B/src/main/java"
find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | while read -r f; do
  [ -n "${skip[$f]:-}" ] && continue
  mkdir -p "$T/src-main/$(dirname "$f")"
  ln -s "$B/src/main/java/$f" "$T/src-main/$f"
done
