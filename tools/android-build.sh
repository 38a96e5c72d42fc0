#!/usr/bin/env bash
# Android build steps that Maven lacks, run in generate-sources after the AARs were copied to
# target/aar/{main,test}: puts each AAR's classes on the class path (target/classes, or
# target/test-classes for test-only ones), runs aapt over src/main/res and the AARs' res to make R
# (the app's in generated-sources/r-app, the libraries' in r-libs) and target/resources.ap_ with
# the bundled player APK as its asset, and
# writes the config Robolectric reads to find the manifest and the resources.
set -euo pipefail
framework_res="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
target="$base/target"
unpacked="$target/aar-unpacked"
rm -rf "$unpacked" "$target/assets" "$target/generated-sources/r-app" "$target/generated-sources/r-libs" "$target/r-all"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r-app" "$target/generated-sources/r-libs" "$target/r-all"

unpack() { # aar, destination of its classes
    local dir="$unpacked/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
    echo "$dir"
}

res_args=()
packages=()
for aar in "$target"/aar/main/*.aar; do
    dir="$(unpack "$aar" "$target/classes")"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 rejects two aapt2 forms in the values XML.
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" >/dev/null
done

# The bundled player asset, built from its manifest.
mkdir -p "$target/assets"
aapt package -f -M "$base/src/main/player/AndroidManifest.xml" -I "$framework_res" \
    -F "$target/assets/MSD-Velnonor-Client-release.apk"

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework_res" \
    -S "$base/src/main/res" "${res_args[@]}" -A "$target/assets" \
    --extra-packages "$extra" -J "$target/r-all" -F "$target/resources.ap_"

# kotlinc reads only the app's R; the large library R files are for javac alone.
app_r="info/velnonor/device/service"
mkdir -p "$target/generated-sources/r-app/$app_r"
mv "$target/r-all/$app_r/R.java" "$target/generated-sources/r-app/$app_r/"
cp -r "$target/r-all/." "$target/generated-sources/r-libs/"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=info.velnonor.device.service
PROPS
