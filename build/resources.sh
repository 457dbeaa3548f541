#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars: their classes go to target/classes (test-only ones
# to target/test-classes), their res/ is compiled with the app's by Debian's aapt, which writes R for the
# app and for each library package into target/generated-sources/r and the resource APK for Robolectric.
set -e
target="$1"; frameworkres="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
out="$target/aar-unpacked"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
resargs=(); pkgs=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    dest="$target/classes"
    case "$name" in *.monitor-*|*.espresso-*) dest="$target/test-classes";; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resargs+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -A "$base/src/main/assets" -I "$frameworkres" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
