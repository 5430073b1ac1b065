#!/bin/bash
# Build helper: compiles every library's res (../libs/target/aar/*) and the app's res with Debian's aapt2, links them
# into target/resources.ap_ (with the assets) and R.java for the app and each library package, and writes the
# test_config.properties through which Robolectric finds them.
set -e
cd "$(dirname "$0")"
app=$PWD/../src/main out=$PWD/target flat=$PWD/target/flat
rm -rf "$flat" "$out/generated-sources/r" && mkdir -p "$flat" "$out/generated-sources/r"
res=() pkgs=()
for d in ../libs/target/aar/*/; do
  n=$(basename "$d")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$d/res" -o "$flat/$n.zip"
    res+=(-R "$flat/$n.zip")
  fi
  pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt2 compile --dir "$app/res" -o "$flat/app.zip"
aapt2 link -o "$out/resources.ap_" --manifest "$app/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -R "$flat/app.zip" -A "$app/assets" \
  --auto-add-overlay --warn-manifest-validation --java "$out/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$app/AndroidManifest.xml
android_merged_assets=$app/assets
android_custom_package=com.jalsatra
PROPS
