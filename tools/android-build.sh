#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that copy-dependencies left in
# target/aars (classes onto the class path, res for aapt), then links the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_, with R classes for the libraries only
# (the app's R.java is hand-written and public.xml keeps its ids), and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  dest="$T/classes"
  # Robolectric's own androidx.test:monitor belongs to the tests alone.
  case "$name" in monitor-*) dest="$T/test-classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor API 31's android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"( )?/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]+)"></id>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$CAP/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package androidx.appcompat --extra-packages "$pkgs" \
  -F "$T/resources.ap_" -J "$T/generated-sources/r"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.mellania.gymtracker
PROPS
