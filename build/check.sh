#!/bin/bash
# Compile check for work in progress, in its own build folder so that several can run at once.
# Usage: build/check.sh OUTDIR [LIST]   (LIST: the sources to leave out; default build/not-in-build.txt;
#        pass /dev/null to compile the whole tree). Writes OUTDIR/kotlin.log and OUTDIR/java.log:
# Kotlin errors first; javac then runs over the Java sources, seeing the Kotlin classes that compiled.
set -u
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
OUT="$(mkdir -p "$1" && cd "$1" && pwd)"
LIST="${2:-$ROOT/build/not-in-build.txt}"
[ -f "$ROOT/libs/target/photostudio-libs-1.0.jar" ] || (cd "$ROOT" && mvn -q -B -o install -pl libs -am)
cd "$ROOT"
mvn -B -o -pl app generate-sources kotlin:compile@compile -Dbuild.dir="$OUT" -Dnot.in.build="$LIST" > "$OUT/kotlin.log" 2>&1
mvn -B -o -pl app generate-sources compiler:compile@java-compile -Dbuild.dir="$OUT" -Dnot.in.build="$LIST" \
    -Dmaven.compiler.failOnError=false > "$OUT/java.log" 2>&1
echo "kotlin errors: $(grep -c '^\[ERROR\] file:' "$OUT/kotlin.log")   java errors: $(grep -c '^\[ERROR\] /' "$OUT/java.log")"
