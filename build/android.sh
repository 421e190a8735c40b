#!/usr/bin/env bash
# Android part of the Maven build (run by antrun in generate-sources): unpacks the AAR and apklib
# libraries that copy-dependencies put in target/libs and target/test-libs, then lets Debian's
# aapt make R for the app and each library, and the resources package that Robolectric loads.
set -euo pipefail
framework_res="$1"
T=target
rm -rf "$T/unpacked" "$T/generated-sources/r" "$T/generated-sources/apklib"
mkdir -p "$T/unpacked" "$T/generated-sources/r" "$T/generated-sources/apklib" "$T/classes" \
    "$T/test-classes/com/android/tools" "$T/assets"
res=() packages=()

add_res() { # $1 = unpacked library folder
    if [ -d "$1/res" ] && [ -n "$(ls -A "$1/res")" ]; then
        # Debian's aapt does not know <id name="x"/> of newer values files.
        find "$1/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=("[^"]*")/<item type="id" name=\1/g' {} +
        res+=(-S "$1/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -n 1)")
    fi
}

for lib in "$T"/libs/*.aar "$T"/libs/*.apklib; do
    [ -e "$lib" ] || continue
    dir="$T/unpacked/$(basename "$lib")"
    unzip -qo "$lib" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes"
    done
    [ -d "$dir/src" ] && cp -r "$dir/src/." "$T/generated-sources/apklib/"
    add_res "$dir"
done

# AARs that only the tests bring (androidx.test:monitor and the like)
for lib in "$T"/test-libs/*.aar; do
    [ -e "$lib" ] || continue
    [ -e "$T/libs/$(basename "$lib")" ] && continue
    dir="$T/unpacked/test-$(basename "$lib")"
    unzip -qo "$lib" -d "$dir"
    [ -e "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.garsaza.costco
PROPS
