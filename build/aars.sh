#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar on the class paths (main ones into
# target/classes, test-only ones into target/test-classes), compiles the app's resources together with
# the AARs' into the resource package that Robolectric loads, and writes the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for scope in main test; do
  out=$t/classes
  if [ "$scope" = test ]; then out=$t/test-classes; fi
  for aar in "$t/aar/$scope"/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -x 'jni/*' -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
    done
    if [ "$scope" = main ] && [ -d "$x/res" ]; then
      # aapt1 lacks the <id/> shorthand, and the API 29 framework lacks android:lStar.
      find "$x/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar" */>|<attr name="android_lStar" format="float"/>|g' {} +
      res+=(-S "$x/res")
    fi
    if [ "$scope" = main ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
  done
done
extra=$(printf "%s\n" "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
# The app's own R.java is committed with pinned ids (res/values/public.xml).
rm "$t/generated-sources/r/com/normenia/app/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.normenia.app
PROPS
