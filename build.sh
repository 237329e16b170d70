#!/bin/bash
# The Android steps of the Maven build (generate-sources), given the JDK's home: Capacitor's
# source from npm, the AARs' classes and resources, the R classes and resource apk from Debian's
# aapt, the file that tells Robolectric where they are, and the native libraries.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
if [ ! -d "$t/capacitor" ]; then
  mkdir -p "$t/capacitor"
  (cd "$t" && npm pack -q @capacitor/android@6.2.1 && tar xzf capacitor-android-6.2.1.tgz -C capacitor --strip-components 1)
fi

resources=(-S src/main/res -S "$t/capacitor/capacitor/src/main/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in
    */monitor-*|*/espresso-*) classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's short <id/> nor Android 12's android:lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
    resources+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done

rm -rf "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/native"
cp -r "$t/capacitor/capacitor/src/main/assets/." stubs/nodejs-project "$t/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${resources[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.apk"
# The app keeps its own R.java.
rm "$t/generated-sources/r/com/tortelix/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=com.tortelix.app
EOF

g++ -shared -fPIC -O2 -Wl,-soname,libnode.so -o "$t/native/libnode.so" stubs/node/node.cpp
g++ -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -Istubs/node -o "$t/native/libtortelix-node.so" \
  src/main/cpp/tortelix-node.cpp -L"$t/native" -lnode -Wl,-rpath,'$ORIGIN'
