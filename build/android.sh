#!/usr/bin/env bash
# Android steps that Maven has no plugin for (run by exec-maven-plugin at generate-sources):
# Argument: the build directory (target).
# - unpacks every AAR that Maven copied to target/aar: classes.jar and libs/*.jar go to target/classes
#   (target/test-classes for the androidx.test ones), res/ goes to aapt (but androidx's, which repeats
#   the support library's);
# - runs Debian's aapt: R.java for the app, for nordarex.com.pay_lib and for each AAR's package, and the
#   resources package that Robolectric loads;
# - writes com/android/tools/test_config.properties, with which Robolectric finds the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-res
res_args=() packages=(nordarex.com.pay_lib)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$T/classes
  case "$name" in androidx.test.*) out=$T/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # androidx.* repeat the support library's attrs in other formats: their R is made from the support res
    case "$name" in androidx.*) ;; *) res_args+=(-S "$dir/res") ;; esac
    packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_ "${assets[@]}"
# Manifest.java is the project's own (it stands beside the manifest); aapt's copy would clash with it
find $T/generated-sources/r -name Manifest.java -delete
base=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.cyrerio.mcommerce
PROPS
