#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes onto the class path), compiles
# their res/ with the app's in one aapt run, and writes the R classes of the libraries and the
# config through which Robolectric finds the app's manifest and compiled resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    # What Robolectric brings for the tests goes to the tests' classes only.
    case "$name" in
        monitor-*|espresso-idling-resource-*|tracing-*) dest="$T/test-classes" ;;
        *) dest="$T/classes" ;;
    esac
    unzip -q -o "$dir/classes.jar" -d "$dest"
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids only in their long form.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done

aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/aapt" \
    -F "$T/resources.ap_"
# This aapt writes one R.java, flat; each library gets a copy in its own package. The app's
# R.java is checked in with its ids, which res/values/public.xml pins.
gen="$T/generated-sources/aapt"
for p in "${packages[@]}"; do
    mkdir -p "$gen/${p//.//}"
    sed "s/^package .*;/package $p;/" "$gen/R.java" > "$gen/${p//.//}/R.java"
done
rm "$gen/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.obreren.gold
EOF
