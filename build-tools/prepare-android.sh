#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied the AARs to
# target/aars/{main,test}. Unpacks their classes into target/classes (test AARs: target/test-classes),
# links the app's and the AARs' resources with aapt (v1) into R.java + target/resources.ap_, and
# compiles src/main/aidl. Needs: unzip, aapt, aidl, android-framework-res (Debian packages).
set -euo pipefail
cd "$(dirname "$0")/.."

T=target
GEN_R=$T/generated-sources/r
GEN_AIDL=$T/generated-sources/aidl
AAR_RES=$T/aar-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf "$GEN_R" "$GEN_AIDL" "$AAR_RES" "$T/aar-unpacked"
mkdir -p "$T/classes" "$T/test-classes" "$GEN_R" "$GEN_AIDL" "$AAR_RES" "$T/aar-unpacked"
mkdir -p "$T/merged-assets"   # android_merged_assets in test_config.properties: stays empty

res_args=()
packages=()

# unpack <aar> <classes dir> <take resources: yes|no>
unpack() {
  local aar=$1 out=$2 name dir jar pkg
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$3" = yes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$AAR_RES/$name"
    res_args+=(-S "$AAR_RES/$name")
    if [ -s "$dir/R.txt" ]; then
      pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      packages+=("$pkg")
    fi
  fi
}

for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes" yes; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes" no; done

# aapt v1 does not know <id name="x"/>, nor android:lStar (API 31; framework-res here is API 29):
# turn the latter into a local attribute so R.styleable.ColorStateListItem_android_lStar still exists.
find "$AAR_RES" -path '*/values*' -name '*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$GEN_R" \
  -F "$T/resources.ap_"

if [ -d src/main/aidl ]; then
  mapfile -t aidls < <(find src/main/aidl -name '*.aidl' | sort)
  if [ ${#aidls[@]} -gt 0 ]; then
    aidl --lang=java -I src/main/aidl -o "$GEN_AIDL" "${aidls[@]}"
  fi
fi
