#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes onto the class paths), then runs Debian's aapt
# over the app's resources and the AARs' resources: every R, and the resource package Robolectric reads.
set -euo pipefail
base=$1; target=$2; gen=$3
unpack() { # $1 folder of .aar files, $2 where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
      mkdir -p "$2"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
      done
      rm -rf "$2/META-INF"
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"
res=(-S "$base/src/main/res")
for r in "$target"/aar/com.android.support.*/res; do
  [ -n "$(ls -A "$r" 2>/dev/null)" ] && res+=(-S "$r")
done
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages com.oblatix.news.core:ru.evrivia.sdk.vast:android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout \
  -J "$gen" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
