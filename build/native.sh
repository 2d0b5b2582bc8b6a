#!/usr/bin/env bash
# Native build step run by Maven (generate-resources): compiles the stand-ins for the app's two JNI
# libraries (stubs/native) with the machine's gcc into target/native, which the tests and the start
# run put on java.library.path.
# Argument: the JDK home (for jni.h); without one there, the JDK javac belongs to.
set -euo pipefail
cd "$(dirname "$0")/.."
JDK=${1:-}
[ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
OUT=target/native
mkdir -p "$OUT"
CFLAGS=(-O2 -g -fPIC -Wall -I"$JDK/include" -I"$JDK/include/$(uname -s | tr '[:upper:]' '[:lower:]')")

build() {   # output, source, extra flags...
    local out=$1 src=$2
    shift 2
    if [ ! -f "$out" ] || [ "$src" -nt "$out" ] || [ "$0" -nt "$out" ]; then
        gcc "${CFLAGS[@]}" -o "$out" "$src" "$@"
    fi
}
build "$OUT/libvpk_rust_client.so" stubs/native/vpk_rust_client.c -shared -pthread
build "$OUT/libnetwork-core.so" stubs/native/network_core.c -shared -pthread
