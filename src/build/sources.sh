#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml): links every Kotlin source of
# src/main/java and of the library stand-ins in stubs/<library>/ (not stubs/backend, a test-side
# server, nor stubs/maps, a Robolectric shadow) into target/src-included/.
# usage: sources.sh <basedir> <build-dir>
set -euo pipefail
BASE=$1; OUT=$2/src-included
rm -rf "$OUT"; mkdir -p "$OUT"
n=0
cd "$BASE"
for root in src/main/java stubs/*/; do
  root=${root%/}
  case $root in stubs/backend|stubs/maps) continue ;; esac
  [ -d "$root" ] || continue
  while IFS= read -r -d '' f; do
    mkdir -p "$OUT/$root/$(dirname "${f#$root/}")"
    ln -s "$BASE/$f" "$OUT/$root/${f#$root/}"
    n=$((n + 1))
  done < <(find "$root" -name '*.kt' -print0)
done
echo "sources.sh: $n Kotlin files in the build"
