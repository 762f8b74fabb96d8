#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and runs aapt once
# over the app's manifest and res plus every AAR's res, writing R for com.taldevio.v, the
# app's other R packages and each AAR's package.
#   build/android.sh [TARGET]     as Maven's generate-sources step (TARGET: the build folder)
#   build/android.sh r DIR APK    only the R classes into DIR and the resources into APK,
#                                 from the AARs that target/ already holds
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
[ "${1:-r}" = r ] || t=$1
fw=/usr/share/android-framework-res/framework-res.apk

unpack() {
  mkdir -p "$t/classes" "$t/aar-x"
  : > "$t/aar-res.txt"; : > "$t/aar-pkgs.txt"
  for aar in "$t"/aar/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*' 2>/dev/null || true; done
      # Debian's aapt is older than these AARs and rejects <id name="x"/>.
      find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then echo "$d/res" >> "$t/aar-res.txt"; fi
    if [ -s "$d/R.txt" ]; then
      sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1 >> "$t/aar-pkgs.txt"
    fi
  done
}

genr() {
  local out=$1 apk=$2 extra="com.taldevio.lib:app" args=()
  while read -r r; do args+=(-S "$r"); done < "$t/aar-res.txt"
  while read -r p; do extra="$extra:$p"; done < <(sort -u "$t/aar-pkgs.txt")
  mkdir -p "$out"
  aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" \
    "${args[@]}" -I "$fw" -J "$out" --extra-packages "$extra" -F "$apk"
}

if [ "${1:-}" = r ]; then genr "$2" "$3"; else unpack; genr "$t/generated-sources/r" "$t/resources.ap_"; fi
