#!/usr/bin/env bash
# Build steps that Maven has no plugin for, run in generate-sources:
#  1. the classes.jar of each AAR that Maven copied out onto the class path (test-only AARs onto the test one);
#  2. aapt2 links the AARs' res/ with 001_com's res/ and manifest into resources.ap_ and R.java,
#     and writes the Robolectric test config that points at them;
#  3. gcc builds the JNI stand-ins of stubs/native into native/.
# Arguments: the build directory and the JDK home.
set -euo pipefail
B=$1
JDK=$2
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/aapt" "$B/generated-sources/r" "$B/native"
for aar in "$B"/aar/*.aar "$B"/aar-test/*.aar; do
  [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in "$B"/aar/*/classes.jar "$B"/aar/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qqo "$jar" -d "$B/classes"
done
for jar in "$B"/aar-test/*/classes.jar; do
  [ -f "$jar" ] && unzip -qqo "$jar" -d "$B/test-classes"
done

# Each AAR with resources gets its R class under the package its manifest names.
packages=()
libs=()
for d in "$B"/aar/*/; do
  name=$(basename "$d")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$B/aapt/$name.zip" ] || aapt2 compile --dir "$d/res" -o "$B/aapt/$name.zip"
    libs+=(-R "$B/aapt/$name.zip")
  fi
done
aapt2 compile --dir "$ROOT/001_com/src/main/res" -o "$B/aapt/app.zip"
aapt2 link -o "$B/resources.ap_" -I "$FRAMEWORK" \
  --manifest "$ROOT/001_com/src/main/AndroidManifest.xml" \
  --java "$B/generated-sources/r" --auto-add-overlay \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  "${libs[@]}" "$B/aapt/app.zip"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/001_com/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=cn.solnovex.clt
PROPS

for src in "$ROOT"/stubs/native/*.c; do
  [ -f "$src" ] || continue
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$B/native/lib$(basename "$src" .c).so" "$src"
done
