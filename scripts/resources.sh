#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries that Maven copied to
# target/aars (their classes into target/classes, the test-only ones into target/test-classes),
# rewrites their resources for Debian's aapt (inlines @macro/ references, drops the android:lStar
# items the API 29 framework-res lacks), links them with src/main/res into one resource APK and
# writes R classes for every library package; then generates the protobuf classes with protoc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
TEST_ONLY=" monitor espresso-idling-resource "
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/generated-sources/proto"
mkdir -p "$T/aar-res" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-sources/proto"
packages=()
res_dirs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  classes="$T/classes"
  [[ "$TEST_ONLY" == *" ${name%-*} "* ]] && classes="$T/test-classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  res_dirs+=(-S "$dir/res")
done
python3 scripts/aapt_compat.py "$T"/aar-res/*/res
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_dirs[@]}" -A src/main/assets \
  --custom-package io.github.vallevio.aanext --rename-manifest-package io.github.exampleuser.aanext \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-constant-id \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
python3 scripts/aapt_compat.py --r "$T/generated-sources/r"
# our R.java is committed with its ids pinned by res/values/public.xml
rm "$T/generated-sources/r/io/github/vallevio/aanext/R.java"
protoc --java_out=lite:"$T/generated-sources/proto" -I src/main/proto src/main/proto/*.proto
