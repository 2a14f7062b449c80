#!/usr/bin/env bash
# Usage: android-resources.sh <target-dir> <capacitor src/main dir>. Explodes the AARs onto the class path, fixes
# their res for aapt v1, runs Debian's aapt (one resource apk, R.java per library package), merges the assets
# and writes Robolectric's test_config.properties.
set -euo pipefail
T=$1; CAP=$2; B=$(cd "$(dirname "$0")" && pwd); FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar-x; RES=$T/aar-res; GEN=$T/generated-sources/r; ASSETS=$T/merged-assets
rm -rf "$X" "$RES" "$GEN" "$ASSETS"; mkdir -p "$X" "$RES" "$GEN" "$ASSETS" "$T/classes" "$T/test-classes/com/android/tools"
pkgs=(com.getcapacitor.android); resdirs=(-S "$B/src/main/res" -S "$CAP/res")
for aar in "$T"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); n=$(basename "$aar" .aar); d=$X/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  [ "$scope" = test ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$RES/$n"
    # aapt v1 reads neither <id name=x/> nor android:lStar (API 31); keep lStar as a local attr, since
    # androidx.core reads R.styleable.ColorStateListItem_android_lStar
    find "$RES/$n" -name '*.xml' -print0 | xargs -0 sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#[[:space:]]android:lStar="[^"]*"##g'
    resdirs+=(-S "$RES/$n")
  fi
done
cp -r "$CAP/assets/." "$ASSETS/"; cp -r "$B/src/main/assets/." "$ASSETS/"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${resdirs[@]}" -A "$ASSETS" \
  -I "$FW" -F "$T/resources.ap_" -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$GEN/io/ionic/starter/R.java"       # the app keeps its hand-written io.ionic.starter.R
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=io.ionic.starter
PROPS
