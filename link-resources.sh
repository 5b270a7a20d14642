#!/bin/sh
# Unpacks the AndroidX and Cordova AARs (their classes go on the class path) and links the app's
# resources, then Capacitor's, then each AAR's, with Debian's aapt into target/resources.apk.
# Usage: sh link-resources.sh CAPACITOR_SRC_MAIN (run by Maven in generate-sources).
set -e
cap=$1
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/assets $t/generated-sources/r
res=""
packages=""
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p $d
  (cd $d && jar xf "$OLDPWD/$aar")
  # Test-scoped AARs (androidx.test:monitor) go on the test class path only.
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f $d/classes.jar ] && (cd $out && jar xf "$OLDPWD/$d/classes.jar" && rm -rf META-INF)
  if [ -d $d/res ]; then
    # aapt v1 rejects <id name="..."/>; the same id as an item it accepts.
    find $d/res -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res="$res -S $d/res"
  fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
cp -r $cap/assets/. $t/assets/
cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets \
  -F $t/resources.apk -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
