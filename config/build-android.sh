#!/usr/bin/env bash
# Android part of the build: unpacks the AARs' classes, compiles res/ and the manifest with Debian's aapt
# into R and a resource package for Robolectric, builds the native tracker library and the stand-in's certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk

# The AARs' classes go to the output folder, which javac, surefire and the start command all read.
mkdir -p "$out/classes"
for aar in "$out"/aars/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" > /dev/null 2>&1 || true
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' > /dev/null 2>&1 || true
    fi
done

# Resources: the project's first, then the face cascade from Debian's OpenCV, then each AAR's.
mkdir -p "$out/res-extra/raw" "$out/generated-sources/r" "$out/classes/com/android/tools"
cp /usr/share/opencv4/lbpcascades/lbpcascade_frontalface.xml "$out/res-extra/raw/"
args=(-S src/main/res -S "$out/res-extra")
packages=()
for dir in "$out"/aars/*/; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" "${args[@]}"

base=$(pwd)
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.sollanex.hollo.bookreader
PROPS

# The native tracker, built against Debian's OpenCV, and the server stand-in's certificate.
bash src/main/cpp/build.sh "$out/native"
if [ -f config/make-certs.sh ]; then
    bash config/make-certs.sh
fi
