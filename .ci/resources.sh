#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks each AAR that Maven copied into target/aars,
# puts its classes on the class path (test AARs into test-classes) and links the app's and the
# AARs' resources with Debian's aapt into R sources and target/resources.ap_.
set -e
target=target; gen=$target/generated-sources/r
mkdir -p $gen $target/classes $target/test-classes src/main/assets
res=(); pkgs=()
for aar in $target/aars/main/*.aar $target/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
  case $aar in */test/*) out=$target/test-classes;; *) out=$target/classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  case $aar in */test/*) continue;; esac
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen -F $target/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
