#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries that Maven copied to
# target/aars, rewrites their resources for Debian's aapt (inlines @macro/ references, drops the
# android:lStar items the API 29 framework-res lacks), links them with src/main/res into one
# resource APK and writes R classes for our package and every library package; then generates the
# protobuf classes from src/main/proto with protoc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/libs" "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/proto"
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && unzip -qo "../../../$aar")
  [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$T/libs/$name.jar"
  [ -d "$dir/res" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
# TODO(next session): macro inlining, lStar removal, aapt package call, proto generation.
