#!/usr/bin/env bash
# Runs before compiling (mvn generate-sources): installs Capacitor from npm, fetches the AARs of
# Capacitor's AndroidX and Cordova libraries, puts their classes in target/classes, links all
# resources with Debian's aapt into target/resources.ap_ and their R classes, and points
# Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=(-S src/main/res -S $CAP/res)
pkgs=()
while read -r g a v; do
  d=target/aar/$a
  if [ ! -d $d ]; then
    f=~/.m2/repository/${g//.//}/$a/$v/$a-$v.aar
    [ -f $f ] || mvn -q dependency:get -Dartifact=$g:$a:$v:aar -Dtransitive=false
    unzip -qo $f -d $d
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d target/classes
    # aapt1 and API 29's framework know neither <id .../> nor android:lStar.
    [ ! -d $d/res ] || find $d/res -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  fi
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2))
done <<'AARS'
androidx.activity activity 1.8.0
androidx.appcompat appcompat 1.6.1
androidx.appcompat appcompat-resources 1.6.1
androidx.arch.core core-runtime 2.2.0
androidx.coordinatorlayout coordinatorlayout 1.2.0
androidx.core core 1.12.0
androidx.customview customview 1.0.0
androidx.drawerlayout drawerlayout 1.0.0
androidx.fragment fragment 1.6.2
androidx.interpolator interpolator 1.0.0
androidx.lifecycle lifecycle-livedata-core 2.6.1
androidx.lifecycle lifecycle-runtime 2.6.1
androidx.lifecycle lifecycle-viewmodel 2.6.1
androidx.lifecycle lifecycle-viewmodel-savedstate 2.6.1
androidx.savedstate savedstate 1.2.1
androidx.tracing tracing 1.1.0
androidx.vectordrawable vectordrawable 1.1.0
androidx.webkit webkit 1.12.1
org.apache.cordova framework 10.1.1
androidx.test monitor 1.8.0
AARS
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > target/test-classes/com/android/tools/test_config.properties <<CONF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=be.quaviza.nova
CONF
