#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied every
# AAR dependency to target/aar/<artifactId>.aar (compile and runtime scope) and
# target/aar-test/<artifactId>.aar (test scope). Each AAR is unzipped next to itself, then
#  1. its classes.jar (and libs/*.jar) is unzipped into target/classes (test AARs: target/test-classes),
#     where Kotlin, javac and Surefire see it: Maven itself puts no AAR on a class path;
#  2. Debian's aapt builds R.java for `unnamed` and for every AAR with resources, plus
#     target/resources.ap_ (resources.arsc + compiled res/ + binary manifest) for Robolectric;
#  3. com/android/tools/test_config.properties tells Robolectric (binary resources mode) where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack_classes() { # $1: dir of AAR files, $2: class output dir
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack_classes "$t/aar" "$t/classes"
unpack_classes "$t/aar-test" "$t/test-classes"

res=(-S src/main/res)   # first -S wins: the app's resources override the libraries'
pkgs=()
for aar in "$t"/aar/*/; do
  aar=${aar%/}
  if [ -d "$aar/res" ]; then
    # aapt2 (which built the AARs) allows <id name="x"/>; Debian's aapt (v1) wants <item type="id" .../>
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31, in androidx.core's ColorStateListItem) is not in the API 29 framework-res.apk:
    # an app attr named android_lStar keeps the R field ColorStateListItem_android_lStar that core's code reads
    find "$aar/res" -path '*/values*/*.xml' -exec sed -i 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$aar/res")
  fi
  # an AAR whose R.txt is non-empty has code that reads its own R class: generate that R too
  if [ -s "$aar/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)")
  fi
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")

# Android wants a dot in the manifest package: the apk's manifest says unnamed.app (the application id),
# while R stays in the Kotlin package unnamed and .Relative class names resolve against unnamed.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  --rename-manifest-package unnamed.app \
  --custom-package unnamed \
  "${extra[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=unnamed
PROPS
