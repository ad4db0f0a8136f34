#!/usr/bin/env bash
# The Android half of the Maven build (exec-maven-plugin runs it in generate-sources):
# unpacks each AAR's classes.jar into target/classes (androidx.test's into target/test-classes) and its
# res/, links the app's, Capacitor's and the AARs' resources and assets with Debian's aapt into
# target/resources.ap_ (the libraries' R classes into target/generated-sources/r), and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/generated-sources/r $t/assets
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar $t/generated-sources/r $t/assets
res=(-S src/main/res -S $cap/res)
pkgs=(com.getcapacitor.android)
for f in $t/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d=$t/aar/$n
  mkdir -p "$d"
  unzip -q -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  out=$t/classes
  case $n in monitor|espresso-*) out=$t/test-classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out"; fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# aapt knows the framework of API 29, not android:lStar (API 31), which androidx.core declares, nor
# the short <id name=.../> form of newer AARs.
sed -i '/android:lStar/d' $t/aar/core/res/values/values.xml
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $t/aar/*/res/values/values.xml
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The app's own R classes are committed with their fixed ids.
rm -f $t/generated-sources/r/com/privalix/app/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.privalix.app
EOF
# The grid-boundary detector of com.elteren.patternimport (System.loadLibrary), built for this machine
# against Debian's OpenCV; the tests and the start find it through java.library.path.
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p $t/native
g++ -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -Wl,--as-needed \
  src/main/cpp/pattern_import_grid_boundary.cpp -o $t/native/libpattern_import_grid_boundary.so \
  $(pkg-config --cflags --libs opencv4)
