#!/bin/bash
# Unpacks each AAR's classes into target/classes and compiles app + library resources with aapt,
# so that the R classes and target/resources.ap_ exist before Kotlin compiles.
# An AAR already unpacked (its stamp newer than the AAR) is skipped, so rebuilds stay quick.
set -euo pipefail
cd "$(dirname "$0")"
t=target; mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -f "$d.stamp" ] || [ "$aar" -nt "$d.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$aar")")
    [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "../aar/$(basename "$d")/classes.jar")
    # aapt reads the older form of id items and knows no attribute newer than its framework
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' {} +
    touch "$d.stamp"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# The real org.webrtc API, for compiling only (process-classes removes it again; stubs/ has the stand-in)
(cd $t/classes && jar xf ../aar/io.getstream.stream-webrtc-android/classes.jar org)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/generated-sources/r -name R.java)
mkdir -p $t/test-classes
for aar in $t/aar-test/*.aar; do
  d=${aar%.aar}
  [ -f "$d.stamp" ] && [ "$d.stamp" -nt "$aar" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")" classes.jar)
  [ -f "$d/classes.jar" ] && (cd $t/test-classes && jar xf "../aar-test/$(basename "$d")/classes.jar")
  touch "$d.stamp"
done
