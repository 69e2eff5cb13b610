#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the androidx AARs that dependency:copy-dependencies put in target/aars (their classes go
# to target/classes, the test AARs' to target/test-classes) and runs Debian's aapt over the app's
# and the AARs' resources: the library R.java files go to target/generated-sources/r, the resource
# apk that Robolectric reads to target/resources.ap_. The app's own R.java stays hand-written.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name=".."/> in values files; <item type="id"> means the same.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/test-aars/*.aar; do
  unzip -p "$a" classes.jar > "$T/aar/test.jar"
  unzip -qo "$T/aar/test.jar" -d "$T/test-classes" -x 'META-INF/*'
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/com/galnelin/scaffold/R.java"
