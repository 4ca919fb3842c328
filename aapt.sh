#!/bin/sh
# Unpacks the AAR dependencies copied to <build dir>/aar and generates R and the resource package.
set -e
cd "$(dirname "$0")"
t=${1:-target}
res="-S src/main/res"; pkgs=":com.galtarix.inputmethod.latin"
mkdir -p "$t/classes" "$t/generated-sources/r"; t=$(cd "$t" && pwd)
for a in "$t"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
