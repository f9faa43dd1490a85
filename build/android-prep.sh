#!/usr/bin/env bash
# Unpacks the AARs the app links against, puts their classes on the class path and runs Debian's aapt once:
# R.java for the app and each library package, the resource table (resources.ap_) and Robolectric's test_config.
# Usage: android-prep.sh <basedir> <build dir> <app package>
set -eu
base=$1; out=$2; pkg=$3
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aars/main" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aapt-ids/res/values"
resdirs=(); pkgs=()
tr ':' '\n' < "$out/aars-main.txt" | while read -r f || [ -n "$f" ]; do
  [ -n "$f" ] || continue
  d="$out/aars/main/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/classes" -x 'META-INF/*' >/dev/null
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out/classes" -x 'META-INF/*' >/dev/null; done
    if [ -d "$d/res" ]; then
      # aapt v1 rejects a few things aapt2-built AARs hold
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
        -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="\1"|g' {} +
    fi
  fi
done
# test-only AARs (androidx.test): classes into test-classes
tr ':' '\n' < "$out/aars-test.txt" | while read -r f || [ -n "$f" ]; do
  case "$f" in *.aar) ;; *) continue ;; esac
  d="$out/aars/test/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out/test-classes" -x 'META-INF/*' >/dev/null
  fi
done
for d in "$out"/aars/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    resdirs+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
# library layouts that name an @id before its @+id
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$out"/aars/main/*/res/layout* 2>/dev/null | sed 's|@+id/||' | sort -u | sed 's|.*|<item type="id" name="&"/>|'
  echo '</resources>'
} > "$out/aapt-ids/res/values/forward_ids.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${resdirs[@]}" -S "$out/aapt-ids/res" "${assets[@]}" \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
