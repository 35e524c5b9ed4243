#!/usr/bin/env bash
# A stand-in for the Android SDK Platform 23 (platforms/android-23), which no registry serves.
# It builds the platform from served pieces: Robolectric's android-all 6.0.1 jar (the Android
# framework classes), the AndroidManifest.xml and resources.arsc of Debian's framework-res.apk,
# and the JDK's own java/ classes (javac wants java.lang in the boot class path).
set -eu
sdk=${ANDROID_HOME:-/usr/lib/android-sdk}
platform=$sdk/platforms/android-23
[ -f "$platform/android.jar" ] && exit 0
work=$(mktemp -d)
mvn -q dependency:copy -Dartifact=org.robolectric:android-all:6.0.1_r3-robolectric-r1 -DoutputDirectory="$work"
mv "$work"/android-all-*.jar "$work/android.jar"
(cd "$work" && unzip -q /usr/share/android-framework-res/framework-res.apk AndroidManifest.xml resources.arsc \
  && jar uf android.jar AndroidManifest.xml resources.arsc)
jimage extract --dir "$work/jdk" --include 'regex:/java.base/java/.*' "$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")/lib/modules"
(cd "$work/jdk/java.base" && jar uf "$work/android.jar" java)
mkdir -p "$platform"
mv "$work/android.jar" "$platform/"
touch "$platform/build.prop"
cat > "$platform/package.xml" <<'XML'
<ns2:repository xmlns:ns2="http://schemas.android.com/repository/android/common/01" xmlns:ns6="http://schemas.android.com/sdk/android/repo/repository2/01" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"><localPackage path="platforms;android-23"><type-details xsi:type="ns6:platformDetailsType"><api-level>23</api-level><layoutlib api="15"/></type-details><revision><major>1</major></revision><display-name>Android SDK Platform 23</display-name></localPackage></ns2:repository>
XML
rm -rf "$work"
