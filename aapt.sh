#!/bin/bash
# Unpacks the AARs, puts their classes on the class path, makes R and the resource apk with aapt,
# and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(-S src/main/res)
PKGS=()
for a in "$T"/aar/*.aar; do
    d=${a%.aar}/
    [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$a")
    if [[ $(basename "$d") == androidx.test.* ]]; then out=$T/test-classes; else out=$T/classes; fi
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j" && rm -rf META-INF)
    done
    if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
        RES+=(-S "$d"res)
        PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1))
    fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/niaoda.ap_" ${EXTRA:+--extra-packages "$EXTRA"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/niaoda.ap_
android_custom_package=com.draverex.niaoda
PROPS
