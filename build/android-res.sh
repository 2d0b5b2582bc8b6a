#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): unpacks the AARs that
# copy-dependencies put in target/aar, puts their classes on the class path,
# edits their res so that Debian's aapt (API 29 framework) reads it, compiles
# the app's res with them into R classes and a resource package, builds the
# raw archives, and writes the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/libres"

pkgs=()
libres=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        case "$name" in
            monitor|espresso-idling-resource) out="$T/test-classes" ;;
            *) out="$T/classes" ;;
        esac
        [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out" -x 'META-INF/*'; done
        if [ -d "$dir/res" ]; then
            res="$T/libres/$name"
            rm -rf "$res"; cp -r "$dir/res" "$res"
            # aapt knows API 29: drop the folders for newer ones and the attributes they bring
            find "$res" -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
            python3 build/fix-res.py "$res" "$name"
        fi
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
    [ -d "$T/libres/$name" ] && libres+=(-S "$T/libres/$name")
done

# raw archives built from text files
mkdir -p "$T/genres/raw"
for src in src/main/raw/*/; do
    [ -d "$src" ] || continue
    name=$(basename "$src")
    rm -f "$T/genres/raw/$name.zip"
    (cd "$src" && zip -q -r -X "../../../../$T/genres/raw/$name.zip" .)
done

extra=$(IFS=:; echo "${pkgs[*]}")
# API 29's aapt doesn't know the service type systemExempted (API 34): it reads a copy without it
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$extra" \
    -M "$T/AndroidManifest.xml" \
    -S src/main/res -S "$T/genres" "${libres[@]}" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.renrarix.vpn
EOF
