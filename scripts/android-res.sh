#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars into target/classes and links the app's
# resources with theirs through Debian's aapt: R for the app and each library package, the
# resource table for Robolectric, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/assets
res=() pkgs=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# Test-only AARs (Robolectric's androidx.test) give classes to the tests and no resources.
for aar in $T/test-aars/*.aar; do
  if [ ! -f "$T/aars/$(basename "$aar")" ]; then
    unzip -qo -p "$aar" classes.jar > $T/test.jar && unzip -qo $T/test.jar -d $T/test-classes
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=mvp.peekaboo.dev
PROPS
