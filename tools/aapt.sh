#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (classes.jar onto the class path: target/classes for the
# app's, target/aar-test-classes for the tests'), then links the app's resources with those of each unpacked AAR through Debian's aapt: writes R.java
# for the app and for each library package that has resources, and the resources .ap_ and
# test_config.properties that Robolectric reads.
# Usage: tools/aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1 target=$2
gen=$target/generated-sources/r
unpack() { # <aar files dir> <classes dir>
  mkdir -p "$2"
  for file in "$1"/*.aar; do
    dir=$target/aar/$(basename "$file" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$file" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$2"
  done
}
unpack "$target/aar-files" "$target/classes"
aars=("$target"/aar/*/)
unpack "$target/aar-test-files" "$target/aar-test-classes"
mkdir -p "$gen" "$target/test-classes/com/android/tools"
args=() packages=()
for aar in "${aars[@]}"; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    args+=(-S "$aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    [ "$pkg" = android.support.transition ] || packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=tv.shou.rec
PROPS
