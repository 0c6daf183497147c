#!/usr/bin/env bash
# Unpacks each AAR of target/aar into target/unpacked/<name>/ and merges their classes.jar and libs/*.jar
# into target/aar-classes.jar. Runs again only when an AAR is newer than the merged jar.
set -euo pipefail
target=$1
out=$target/aar-classes.jar
if [ -f "$out" ] && [ -z "$(find "$target/aar" -newer "$out" -name '*.aar')" ]; then exit 0; fi
rm -rf "$target/unpacked" "$target/merged"
mkdir -p "$target/unpacked" "$target/merged"
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$target/unpacked/$name"
  for j in "$target/unpacked/$name/classes.jar" "$target/unpacked/$name"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$target/merged" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
done
rm -f "$out"
(cd "$target/merged" && jar cf "$out" .)
