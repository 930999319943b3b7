#!/bin/bash
# Builds each native stand-in, stubs/native/NAME.c, into OUT_DIR/libNAME.so (on java.library.path for the
# tests and the start).
# Usage: native.sh OUT_DIR JAVA_HOME
set -euo pipefail
out=$1 jdk=$2
mkdir -p "$out"
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  lib="$out/lib$(basename "$c" .c).so"
  [ "$lib" -nt "$c" ] || gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$lib" "$c"
done
