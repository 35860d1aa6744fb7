#!/bin/bash
# Called by exec-maven-plugin in generate-sources.  $1 = basedir, $2 = build dir
# - AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test-only AARs)
# - aapt2 compile of every main AAR's res (android:lStar filtered out) and of src/main/res
# - aapt2 link against Debian's framework-res.apk (API 29) -> resources.ap_ + R.java for app + library packages
# - com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail; trap 'echo "android-res.sh failed at line $LINENO" >&2' ERR
B=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.calvarix.android
W=$T/aapt; mkdir -p "$W/flat" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
extract_classes() { # dir dest  (once per unpacked AAR)
  [ -f "$1/.extracted" ] && return 0
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$2" || [ $? = 11 ]; }
  done; touch "$1/.extracted"
}
# unzip the AAR files copied by maven-dependency-plugin (skip when unchanged)
for f in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -f "$f" ] || continue; x="${f%.aar}"
  [ -d "$x" ] && [ "$x" -nt "$f" ] || { rm -rf "$x"; mkdir -p "$x"; unzip -qo "$f" -d "$x"; }
done
for d in "$T"/aar/test/*/; do [ -d "$d" ] && extract_classes "$d" "$T/test-classes"; done
pkgs=(); overlays=()
for d in "$T"/aar/main/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  extract_classes "$d" "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # drop android:lStar (API 31, not in framework-res 29) and inline <macro> (unknown to this aapt2)
    if ! [ "$W/flat/$n.zip" -nt "$d/.extracted" ] || [ "$B/tools/fix-res.py" -nt "$W/flat/$n.zip" ]; then
      rm -rf "$W/res/$n"; mkdir -p "$W/res/$n"; cp -r "$d/res/." "$W/res/$n/"
      python3 "$B/tools/fix-res.py" "$W/res/$n"
      aapt2 compile --dir "$W/res/$n" -o "$W/flat/$n.zip"
    fi
    overlays+=(-R "$W/flat/$n.zip")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# relink only when an input is newer than the last output
if [ -f "$T/resources.ap_" ] && [ -z "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" "$B/src/main/stable-ids.txt" "$B/tools" "$W/flat" -newer "$T/resources.ap_" 2>/dev/null | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt2 compile --dir "$B/src/main/res" -o "$W/flat/app.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
ids=()
[ -f "$B/src/main/stable-ids.txt" ] && ids=(--stable-ids "$B/src/main/stable-ids.txt")
aapt2 link -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  --min-sdk-version 24 --target-sdk-version 34 \
  --auto-add-overlay "${overlays[@]}" "$W/flat/app.zip" \
  --java "$T/generated-sources/r" --extra-packages "$extra" "${ids[@]}" \
  -A "$B/src/main/assets" --emit-ids "$W/ids.txt" -o "$T/resources.ap_"
python3 "$B/tools/fix-r.py" "$T/generated-sources/r"
mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$T/aapt/res
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
P
echo "android-res: ${#pkgs[@]} library packages, R classes: $(find "$T/generated-sources/r" -name R.java | wc -l)"
