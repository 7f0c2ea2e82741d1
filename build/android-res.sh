#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project's root: unpacks the AndroidX aars, puts their classes on
# the class path, builds the resource apk and every package's R class with Debian's aapt, and writes the
# config by which Robolectric finds the manifest and the resources.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
for aar in "$t"/aars/*/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for jar in "$t"/aars/$scope/*/classes.jar "$t"/aars/$scope/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
done
# aapt v1 reads no <id name=…/> in values
sed -i 's/<id name=/<item type="id" name=/g' "$t"/aars/compile/*/res/values*/*.xml 2>/dev/null || true

# framework-res.apk is API 29: two newer attributes that the resources use, at their real ids
stub=$t/android-stub
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/public.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$t/android-stub.apk"

resdirs=() packages=()
for dir in "$t"/aars/compile/*/; do
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p "$t/generated-sources/aapt"; rm -f "$t/poet-res.apk"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -I "$t/android-stub.apk" \
  -S src/main/res "${resdirs[@]}" -A src/main/assets -m -J "$t/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/poet-res.apk" 2>&1 | grep -v 'ResTable' || true
[ -f "$t/poet-res.apk" ] || { echo "aapt failed"; exit 1; }
# R.java of this app is hand-written with fixed ids (res/values/public.xml pins them)
rm -f "$t/generated-sources/aapt/com/lannelio/poet/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/poet-res.apk
android_custom_package=com.lannelio.poet
PROPS
