#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies left in target/aar-main (main) and target/aar-all (main
# and test): each whole into target/aar/NAME for the resource step, its classes.jar and libs/*.jar
# into target/classes, or target/test-classes for the test-only ones.
set -euo pipefail
t=$1
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes"
unjar() { # unzip exits 1 on an empty jar (webrtc's): only a warning
  unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? -eq 1 ]
}
for scope in main all; do
  out=$t/classes
  [ "$scope" = all ] && out=$t/test-classes
  for aar in "$t/aar-$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$t/aar/$name" ] && continue
    unzip -qo "$aar" -d "$t/aar/$name"
    [ -f "$t/aar/$name/classes.jar" ] && unjar "$t/aar/$name/classes.jar" "$out"
    for lib in "$t/aar/$name"/libs/*.jar; do
      [ -f "$lib" ] && unjar "$lib" "$out"
    done
  done
done
