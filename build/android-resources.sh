#!/usr/bin/env bash
# Run by Maven (pom.xml) in generate-sources: puts the classes of the AAR dependencies on the class
# paths, links the app's, Capacitor's and the AARs' res with Debian's aapt into target/app.apk and
# R.java files, and writes the config from which Robolectric reads the manifest and that apk.
set -euo pipefail
cd "$1"
capacitor=node_modules/@capacitor/android/capacitor/src/main
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p target/aar
for scope in main test; do
    classes=target/classes
    [ "$scope" = test ] && classes=target/test-classes
    mkdir -p "$classes"
    for aar in target/aar-"$scope"/*.aar; do
        dir=target/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
        done
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            # aapt 1 does not know AAPT2's short <id name="x"/>
            find "$dir/res" -path '*/values*' -name '*.xml' \
                -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            resources+=(-S "$dir/res")
        fi
        if [ "$scope" = main ] && [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    done
done
rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${resources[@]}" -A "$capacitor/assets" \
    -J target/generated-sources/r --extra-packages "$packages" -F target/app.apk
# The committed R classes, with their numeric ids, are compiled in place of these
rm target/generated-sources/r/com/valtavik/goaplay/R.java target/generated-sources/r/androidx/coordinatorlayout/R.java
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.apk
android_custom_package=com.valtavik.goaplay
PROPERTIES
