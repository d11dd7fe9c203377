#!/bin/bash
# Android part of the build, run by Maven before compiling: unpacks the support library's AARs,
# links the resources with Debian's aapt into R classes and the resource package Robolectric
# loads, and makes the native libraries and the stand-in servers' https key.
set -e
base=$1
gen=$2
target=$base/target
mkdir -p "$gen/aar" "$gen/r" "$gen/res/raw" "$gen/jni" "$target/classes" "$target/test-classes"

res_args=()
packages=()
unpack() { # unpack <aar folder> <class output>
    for aar in "$1"/*.aar; do
        dir=$gen/aar/$(basename "$aar" .aar)
        rm -rf "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack "$gen/aar-main" "$target/classes"
unpack "$gen/aar-test" "$target/test-classes"

# the face cascade comes from Debian's opencv-data
cp /usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml "$gen/res/raw/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" -S "$gen/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -J "$gen/r" --extra-packages "$extra" \
    -F "$gen/resources.ap_"

# OpenCV from Debian under the name the app loads; the app's own JNI library
ln -sf /usr/lib/jni/libopencv_java460.so "$gen/jni/libopencv_java3.so"
gcc -shared -fPIC "$base/src/main/jni/samcamera-jni.c" -o "$gen/jni/libsamcamera-jni.so"

# https key for the stand-in servers, with every https name they answer for
if [ ! -f "$gen/stubs.p12" ]; then
    keytool -genkeypair -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore "$gen/stubs.p12" \
        -storepass stubpass -keypass stubpass -alias stubs -dname CN=stubs -validity 3650 \
        -ext "SAN=dns:aip.baidubce.com,dns:ocr.tencentcloudapi.com,dns:localhost" >/dev/null 2>&1
fi
