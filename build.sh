#!/usr/bin/env bash
# Builds Velrinor and runs its tests under Robolectric.
#   bash build.sh          build everything, run the tests
#   bash build.sh start    build, then start the app as the launcher would and save a screenshot
# Maven can't put an aar on a classpath: this script unpacks them, makes R and the resource apk
# with aapt, and compiles the native libraries, all into build/, before Maven runs.
set -euo pipefail
cd "$(dirname "$0")"
B=build
mkdir -p $B
exec 9>$B/.lock
flock 9
mvn -q -B dependency:copy@aars

mkdir -p $B/gen $B/native $B/test-config/com/android/tools
res_args=() packages=()
for aar in $B/aars/*.aar; do
  name=$(basename "$aar" .aar)
  if [ "$aar" -nt "$B/aars/$name/classes.jar" ]; then
    rm -rf "$B/aars/$name" && mkdir -p "$B/aars/$name"
    unzip -q -o "$aar" -d "$B/aars/$name"
  fi
  [ -f "$B/aars/$name/classes.jar" ] || cp /dev/null "$B/aars/$name/classes.jar"
  if [ -d "$B/aars/$name/res" ] && [ -n "$(ls -A "$B/aars/$name/res")" ]; then
    res_args+=(-S "$B/aars/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/aars/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $B/gen -F $B/resources.ap_ --extra-packages "$extra"
cat > $B/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.velrinor
PROPS

make -s -C src/main/jni OUT="$PWD/$B/native"
flock -u 9

cmd=${1:-test}
[ $# -eq 0 ] || shift
case "$cmd" in
  test) mvn -B test "$@" ;;
  start) mvn -q -B test -Dtest=StartApp "$@" ;;
esac
