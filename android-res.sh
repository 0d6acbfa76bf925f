#!/usr/bin/env bash
# Run by Maven (generate-sources) after the dependency plugin copied the AARs to target/aar/{main,test}.
#  1. unpacks each AAR and puts its classes.jar (and libs/*.jar) into target/classes or target/test-classes,
#     which are on the compile and test class paths (Maven leaves .aar files off every class path);
#  2. compiles src/main/res plus every main AAR's res/ with Debian's aapt (v1) into
#       target/generated-sources/r/**/R.java  (app package + each AAR's package, via --extra-packages)
#       target/resources.ap_                  (binary resources that Robolectric loads, see test_config.properties)
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
GEN=target/generated-sources/r

unpack() { # $1: folder of .aar files, $2: where their classes go
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # AARs are built for aapt2; aapt v1 does not know the <id name="x"/> shorthand
    [ -d "$dir/res" ] && find "$dir/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  rm -rf "$2/META-INF"   # the jars' MANIFEST.MF and *.version files
}
unpack target/aar/main target/classes
unpack target/aar/test target/test-classes

res=(-S src/main/res)
pkgs=()
for aar in target/aar/main/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -f "$dir/R.txt" ] && [ ! -s "$dir/R.txt" ] && continue   # library uses no R class
  pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN" && mkdir -p "$GEN"
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" -J "$GEN" -F target/resources.ap_
