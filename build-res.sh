#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied on the class path and packs the resources with aapt.
set -euo pipefail
mkdir -p target/r; res=(); pkgs=()
for aar in target/aar/*.aar; do
  d=${aar%.aar}; unzip -qo "$aar" -d "$d"
  case $aar in *monitor*|*espresso*) out=target/test-classes;; *) out=target/classes;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#' {} +
  res+=(-S "$d/res"); pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A src/main/assets -J target/r -F target/resources.ap_ --custom-package androidx.core \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | grep -vx androidx.core | paste -sd:)"
javac -nowarn -d target/classes $(find target/r -name '*.java')
