#!/usr/bin/env bash
# Links the app's resources with Debian's aapt, the way the Android build would:
#  - unpacks each AndroidX AAR's classes.jar onto the class path (main AARs into classes/,
#    test-only AARs into test-classes/);
#  - generates R for the app and for every AAR package (generated-sources/r);
#  - packs manifest, resources and assets into resources.apk and writes the
#    test_config.properties through which Robolectric loads them.
# Usage: build/aapt.sh <maven target dir>
set -euo pipefail
T=$(cd "$1" && pwd)
P=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  # Debian's aapt and the framework resources it links against.
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi

X=$T/aar-x
rm -rf "$X" && mkdir -p "$X" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
packages=()
res_args=()
for aar in "$T"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  d=$X/$name
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aars/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  if [ -f "$d/classes.jar" ]; then
    unzip -q -o "$d/classes.jar" -d "$dest"
  fi
  [ -f "$T/aars/main/$name.aar" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt refuses <id name="..."/> in values; the same entry as an item it reads.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$d/res")
  fi
done

# android:lStar (API 31) is not in the API-29 framework-res: a tiny apk defines it at its real id.
L=$X/lstar
mkdir -p "$L/res/values"
cat > "$L/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$L/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FRAMEWORK" -F "$L/lstar.apk"

# The test copy of the manifest adds ComponentActivity, which ui-test's createComposeRule starts.
M=$T/manifest
mkdir -p "$M"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  "$P/src/main/AndroidManifest.xml" > "$M/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$M/AndroidManifest.xml" -S "$P/src/main/res" "${res_args[@]}" -A "$P/src/main/assets" \
  -I "$FRAMEWORK" -I "$L/lstar.apk" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.apk" 2> >(grep -v '^ResourceType W' >&2)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=ru.peltalin.vpn
EOF
