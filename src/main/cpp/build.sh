#!/usr/bin/env bash
# Builds the native tracker library <out>/libdetection_based_tracker.so against Debian's OpenCV 4.6
# (libopencv-dev), OpenSSL's libcrypto (libssl-dev) and the default JDK's JNI headers.
set -euo pipefail
out=${1:?usage: build.sh <output folder>}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
g++ -O2 -shared -fPIC -std=c++17 -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$out/libdetection_based_tracker.so" "$here/detection_based_tracker.cpp" \
    $(pkg-config --cflags --libs opencv4) -lcrypto
