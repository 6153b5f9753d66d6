#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/ and runs aapt: R.java for the app and each library
# package, and the resource APK that Robolectric reads (named in test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null || true
  # aapt reads only the older <item type="id"/> form of an id, and knows no attribute past API 29
  if [ -d "$d/res" ]; then
    # aapt (Android 10) knows no <macro>: each macro's value goes where it is used
    python3 - "$d/res" <<'PY'
import os, re, sys
files = [os.path.join(d, f) for d, _, fs in os.walk(sys.argv[1]) for f in fs if f.endswith('.xml')]
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()))
for f in files:
    s = open(f, encoding='utf-8').read()
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
    for _ in range(3):
        t = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], t)
    if t != s:
        open(f, 'w', encoding='utf-8').write(t)
PY
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    # nor resources for API 30 and later, nor a format given again to a framework attribute
    rm -rf "$d"/res/*-v3[0-9]* "$d"/res/*-v3[0-9]*-*
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    find "$d/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_
# android:lStar (API 31) was dropped above; androidx.core still reads its styleable index, so it
# reads the library's own lStar attribute in its place
find $t/generated-sources/r -name R.java -exec sed -i 's#^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=im.miyu.app
P
