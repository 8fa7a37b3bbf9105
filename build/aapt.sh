#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes on the class path (target/classes, or target/test-classes for
# test-only ones), links the app's resources and theirs with Debian's aapt into R classes and
# target/unblock.ap_, and tells Robolectric where that resource package is.
set -euo pipefail
framework_res=$1
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target

mkdir -p "$target/aar/unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r" "$target/r"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/unpacked/$name
  out=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && out=$target/classes
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*'
    done
  fi
  if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework_res" \
  "${res_args[@]}" --extra-packages "$extra" -J "$target/r" -F "$target/unblock.ap_"

# aapt rewrites every R file: copy only the changed ones, so an unchanged build recompiles nothing
(cd "$target/r" && find . -name R.java) | while read -r file; do
  mkdir -p "$(dirname "$target/generated-sources/r/$file")"
  cmp -s "$target/r/$file" "$target/generated-sources/r/$file" || cp "$target/r/$file" "$target/generated-sources/r/$file"
done

echo "android_resource_apk=$target/unblock.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
