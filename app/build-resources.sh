#!/usr/bin/env bash
# Builds the resource table with Debian's aapt (v1) from src/main/res plus every AAR's res, and the
# R classes of the AARs' packages (the app's own R.java is committed and keeps its ids through
# res/values/public.xml). Writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
top=$1; t=$2; aars=$3
fw=/usr/share/android-framework-res/framework-res.apk
out=$t/generated-sources/r
rm -rf "$t/res-libs" "$out"
mkdir -p "$t/res-libs" "$out" "$t/assets" "$t/test-classes/com/android/tools"
args=(); pkgs=()
for d in "$aars"/*/; do
  name=$(basename "$d")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$t/res-libs/$name"
  # aapt v1 reads neither aapt2's <id name=".."/> nor android:lStar (API 29's framework lacks it).
  find "$t/res-libs/$name" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' -e '/<item name="android:lStar">/d' \
    -e 's#\s*android:lStar="[^"]*"##g'
  find "$t/res-libs/$name" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#\s*android:lStar="[^"]*"##g'
  args+=(-S "$t/res-libs/$name")
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.elbevo.coach' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${args[@]}" -I "$fw" \
  -A "$t/assets" --extra-packages "$extra" -J "$out" -F "$t/resources.ap_"
rm -f "$out/com/elbevo/coach/R.java"
# core reads this index of ColorStateListItem, which aapt dropped with the attribute: point it at
# app:lStar, which the same colour lists carry with the same value.
core=$out/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  n=$(sed -n 's#.*public static int ColorStateListItem_lStar\s*=\s*\([0-9]*\);.*#\1#p' "$core")
  sed -i "s#\(public static int ColorStateListItem_lStar\s*=\)#public static int ColorStateListItem_android_lStar=$n;\n        \1#" "$core"
fi
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.elbevo.coach
PROPS
