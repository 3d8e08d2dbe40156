#!/bin/bash
# Run by exec-maven-plugin in generate-sources (cwd = project basedir). Inputs, copied by
# maven-dependency-plugin in initialize: target/aars/*.aar, target/tools/*.jar
#  1. unpacks every AAR; merges classes.jar + libs/*.jar into target/classes (=> on kotlinc/javac
#     compile classpath and on the surefire test classpath)
#  2. aapt (v1, Debian) -> R.java for the app + every library package, and target/resources.ap_
#  3. writes Robolectric's build-system config (com/android/tools/test_config.properties)
#  4. un-shades the kotlin-android-extensions compiler plugin for kotlin-maven-plugin
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.gallevio.mangiamos
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
# aapt1 knows no res/navigation/ type: stage app res, move navigation graphs to res/xml/
rm -rf $T/app-res && cp -r src/main/res $T/app-res
if [ -d $T/app-res/navigation ]; then
  mkdir -p $T/app-res/xml && mv $T/app-res/navigation/*.xml $T/app-res/xml/ && rmdir $T/app-res/navigation
  grep -rl '@navigation/' $T/app-res | xargs -r perl -pi -e 's{\@navigation/}{\@xml/}g'
fi
# aapt2 accepts forward references "@id/x"; aapt1 needs "@+id/x"
find $T/app-res -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
RES_ARGS=(-S $T/app-res)
PKGS=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # AAR resources are written for aapt2; make them digestible by aapt1:
    #  <id name="x"/> -> <item type="id" name="x"/>; drop format= on re-declared android: attrs;
    #  forward references "@id/x" in layouts need "@+id/x"
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e \
      's{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
       s{<attr\b([^>]*)>}{my $x=$1; $x=~s/\s+format="[^"]*"// if $x=~/name="android:/; "<attr$x>"}ge'
    find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    RES_ARGS+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $T/classes/META-INF/MANIFEST.MF
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I $FW "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
{ set +x; } 2>/dev/null
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
java -cp $T/tools/asm.jar:$T/tools/asm-commons.jar tools/Unshade.java \
  $T/tools/kotlin-android-extensions.jar $T/tools/kotlin-android-extensions-unshaded.jar
