#!/usr/bin/env bash
# Lays out the sources that the compilers see in target/app-sources: src/main/java less the
# files and folders listed in build-excludes.txt (those that don't compile yet; the README says
# why), plus the library stand-ins in stubs/java. kotlinc and javac both read that folder.
set -euo pipefail
OUT=target/app-sources
rm -rf "$OUT"; mkdir -p "$OUT"
PATTERNS=$(grep -v '^\s*\(#\|$\)' "${BUILD_EXCLUDES:-build-excludes.txt}" | sed 's/[.[\*^$]/\\&/g; s/^/^/' || true)
cd src/main/java
find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' | sort |
  { if [ -n "$PATTERNS" ]; then grep -v -f <(printf '%s\n' "$PATTERNS") || true; else cat; fi; } |
  while read -r f; do mkdir -p "../../../$OUT/$(dirname "$f")"; ln -s "$PWD/$f" "../../../$OUT/$f"; done
cd ../../..; [ -d stubs/java ] || exit 0; cd stubs/java
find . -type f \( -name '*.kt' -o -name '*.java' \) | while read -r f; do
  mkdir -p "../../$OUT/$(dirname "$f")"; ln -s "$PWD/$f" "../../$OUT/$f"; done
