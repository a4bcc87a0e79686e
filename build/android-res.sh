#!/usr/bin/env bash
# Puts each unpacked Support Library AAR's classes on the class path (target/classes, or
# target/test-classes for test-only AARs) and runs Debian's aapt over the app's resources and the
# AARs' resources: it writes R.java for every package and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
res=() pkgs=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  case "$aar" in "$T"/aar-test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  dir="${aar%.aar}"
  mkdir -p "$out" "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ "$out" = "$T/classes" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$T/generated-sources/r" "$T/android"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/android/resources.ap_"
