#!/usr/bin/env bash
# Android steps Maven lacks, run in generate-sources: the app's sources, the AARs' classes on the class
# path, and aapt's R classes and resource package for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Sources: src/main/java copied to target/main-src.
rm -rf $T/main-src && mkdir -p $T/main-src
cp -r src/main/java/. $T/main-src/

# 2. AARs: classes.jar into target/classes (test-only AARs into target/test-classes), res/ and package kept.
mkdir -p $T/classes $T/test-classes $T/aar/x
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  [ -f "$dir/.done" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../../../../$aar")
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  if [ -f "$dir/classes.jar" ]; then (cd "$dest" && jar xf "../aar/x/$name/classes.jar"); fi
  if [ -d "$dir/res/values" ]; then
    # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\s*\/>/d' "$dir"/res/values*/*.xml
  fi
  touch "$dir/.done"
done

# 3. aapt: the app's resources with every AAR's, an R class per package, and the package Robolectric reads.
res_args=() ; pkgs=()
for dir in $T/aar/x/*/; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && pkgs+=("$pkg")
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I $FRAMEWORK -J $T/generated-sources/r -F $T/dratetec.ap_
# src/main/java's R.java stays the app's R class; public.xml keeps its numbers.
rm -f $T/generated-sources/r/com/dratetec/R.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/dratetec.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dratetec
EOF
