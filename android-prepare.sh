#!/usr/bin/env bash
# Run by Maven: puts each AAR's classes in target/classes (androidx.test:monitor's in test-classes),
# then makes R and the resource APK that Robolectric loads with aapt.
set -euo pipefail
cd target
mkdir -p classes test-classes generated-sources/r
for name in recyclerview customview core core-ktx monitor; do
  rm -rf "aar/$name" && mkdir -p "aar/$name"
  (cd "aar/$name" && jar xf "../$name.aar")
  out=classes; [ "$name" = monitor ] && out=test-classes
  (cd "$out" && jar xf "../aar/$name/classes.jar")
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -F resources.ap_ \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res -S aar/recyclerview/res -S aar/core/res \
  -A ../src/main/assets --extra-packages androidx.recyclerview:androidx.core -I "$1"
