#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs' classes, builds the app's
# resources together with the AARs' res/ with Debian's aapt (writing R for the app and for each
# library package), writes BuildConfig, and points Robolectric at the manifest and resources.
# Usage: android-prep.sh <project dir> <build dir>
set -euo pipefail
top=$1; out=$2
fw=/usr/share/android-framework-res/framework-res.apk
gen=$out/generated-sources/android; work=$out/android
rm -rf "$gen" "$work"; mkdir -p "$gen" "$work/res" "$out/classes" "$out/test-classes"

# classes.jar and libs/*.jar of each AAR: the main ones into classes, the test-only ones into test-classes
unpack() { # aar, classes dir
  local name; name=$(basename "$1" .aar); local d=$work/aar/$name
  mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  if [ -d "$d/res" ]; then echo "$d"; fi
}
resdirs=(); pkgs=()
for a in "$out"/aars/main/*.aar; do
  d=$(unpack "$a" "$out/classes")
  if [ -n "$d" ]; then
    resdirs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for a in "$out"/aars/all/*.aar; do
  [ -f "$out/aars/main/$(basename "$a")" ] || unpack "$a" "$out/test-classes" >/dev/null
done

# aapt (Debian's, API 29 framework) reads no attribute newer than 29: leave out the AARs' res folders
# qualified for newer APIs.
for r in "${resdirs[@]}"; do [ "$r" = -S ] || find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} +; done
# Nor android:lStar (API 31), and it knows <item type="id"> but not the newer <id> tag.
for r in "${resdirs[@]}"; do [ "$r" = -S ] || find "$r" -name '*.xml' -path '*/values*' -exec sed -i '/<attr name="android:lStar"/d; s|<id name=\("[^"]*"\)\( */\)\?>|<item type="id" name=\1/>|g; s|</id>||g' {} +; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  -I "$fw" --extra-packages "$extra" -J "$gen" -F "$work/resources.ap_"

mkdir -p "$gen/it/cytelin/pos"
cat > "$gen/it/cytelin/pos/BuildConfig.java" <<JAVA
package it.cytelin.pos;

public final class BuildConfig {
  public static final String APPLICATION_ID = "it.cytelin.pos";
  public static final String FLAVOR = "pos";
  public static final boolean DEBUG = false;
}
JAVA

mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_custom_package=it.cytelin.pos
PROPS
