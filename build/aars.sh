#!/bin/bash
# Build step run by Maven (generate-sources): puts the classes of each AAR that
# maven-dependency-plugin copied to target/aars on the class path, generates the R
# classes of the app and of every AAR that carries resources with Debian's aapt, and
# writes the test_config.properties through which Robolectric finds the resources.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar" \
         "$T/generated-test-resources/config/com/android/tools"
res=(); pkgs=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    case "$name" in androidx.test.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# SDK pieces of the tree whose R classes are missing take their resources from src/main/res too.
pkgs+=(com.sf.scanner com.webank.cloud2 com.webank.mbank.ocr)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The tree holds its own com.solrodor.racingcourier.Manifest with the same permission name.
rm -f "$T/generated-sources/r/com/solrodor/racingcourier/Manifest.java"
cat > "$T/generated-test-resources/config/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.solrodor.racingcourier
CONF
