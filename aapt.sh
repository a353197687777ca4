#!/bin/bash
# Run by Maven (generate-sources): unpacks the AARs that it copied to target/, puts their classes
# on the class paths and links the app's, Capacitor's and the AARs' res with Debian's aapt into
# target/resources.ap_ and one R class for Capacitor and each AAR's package. com.telvivex.streeto
# and androidx.viewpager get none: their R classes are sources.
set -e
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $capacitor/res)
packages=(com.getcapacitor.android)
for aar in target/aar/*.aar target/test-aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  classes=target/classes
  [[ $aar == target/test-aar/* ]] && classes=target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  [ -n "$(ls "$dir/res" 2> /dev/null)" ] || continue
  # This aapt is Android 10's: it lacks aapt2's <id/> tag, API 31's splash attributes and lStar.
  [[ $aar == *core-splashscreen* ]] && rm -rf "$dir/res/values-v31"
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
  res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ "$package" = androidx.viewpager ] || packages+=("$package")
done
# Debian's aapt writes R.java into -J itself, whatever its package.
rm -rf target/r && mkdir -p target/r
aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk -A $capacitor/assets \
  -F target/resources.ap_ -J target/r
for package in "${packages[@]}"; do
  mkdir -p target/generated-sources/r/${package//.//}
  sed "s/^package .*;/package $package;/" target/r/R.java > target/generated-sources/r/${package//.//}/R.java
done
