#!/usr/bin/env bash
# Puts the AARs Maven resolved to work: their classes go onto the class path (target/classes for
# compile scope, target/test-classes for test scope) and their resources, with the app's, through
# aapt into the resource table and R classes that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/aapt" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$t/robolectric" "$t/test-config/com/android/tools"
compile=$(tr ':' '\n' < "$t/aar-compile.txt")
res=() packages=()
for aar in $(tr ':' '\n' < "$t/aar-test.txt"); do
  dir="$t/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  out="$t/test-classes"
  grep -qxF "$aar" <<<"$compile" && out="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name=.../> nor the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
# The framework that aapt links against (API 29) predates foregroundServiceType="specialUse".
sed '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$fw" --custom-package io.github.elsania.mobile.aapt \
  --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/robolectric/resources.ap_"
cat > "$t/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/robolectric/resources.ap_
android_custom_package=io.github.elsania.mobile
PROPS
