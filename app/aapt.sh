#!/usr/bin/env bash
# Makes R with Debian's aapt: for com.fenberen.core (--custom-package), com.fenberen.coreGTV and each AAR's
# package, from src/main/AndroidManifest.xml, src/main/res and the AARs' res/ folders. Writes the resource
# package (resources.ap_) and com/android/tools/test_config.properties, through which Robolectric loads them.
set -euo pipefail
root=$(cd "$1" && pwd); unpacked=$2; target=$3
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/test-classes/com/android/tools" "$target/assets"
args=(); pkgs=com.fenberen.coreGTV
for d in "$unpacked"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
  --custom-package com.fenberen.core --extra-packages "$pkgs"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.fenberen.core
PROPS
