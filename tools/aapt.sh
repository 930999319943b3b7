#!/bin/bash
# Runs Debian's aapt (v1) over the app's res and the res/ of every unpacked AAR, writing the R classes and
# the resource apk that Robolectric reads.
# Usage: aapt.sh AAR_DIR R_DIR OUT_APK APP_PACKAGES FRAMEWORK_RES_APK
set -euo pipefail
aar_dir=$1 r_dir=$2 out_apk=$3 extra=$4 framework=$5
fix_dir=$(dirname "$out_apk")/aapt-fixups

# Skip when nothing changed since the last run (keeps R.java timestamps, so javac need not recompile them).
if [ -f "$out_apk" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$aar_dir" "$0" -newer "$out_apk" -print -quit 2>/dev/null)" ]; then
  echo "aapt: up to date"; exit 0
fi

# aapt v1 does not know the <id name=".."/> tag that newer AARs write, and rejects a format= on an
# android: attr inside a declare-styleable.
sed -i -e 's/<id name=/<item type="id" name=/g' \
       -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
       "$aar_dir"/*/res/values*/*.xml 2>/dev/null || true

# aapt v1 cannot resolve a forward @id/x to an @+id/x later in the same layout: declare every such id up front.
mkdir -p "$fix_dir/values"
{ echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$aar_dir"/*/res 2>/dev/null | sed 's/^@+id\///' | sort -u \
    | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'; } > "$fix_dir/values/ids.xml"

# An R class only for the library packages whose classes read it (the others would only slow javac).
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for j in "$aar_dir"/*/classes.jar; do unzip -p "$j"; done > "$tmp/classes.bin" 2>/dev/null || true
S=() P=$extra
for d in "$aar_dir"/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && grep -qaF "${pkg//.//}/R\$" "$tmp/classes.bin" && P="$P:$pkg"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$tmp/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" -S "$fix_dir" "${assets[@]}" \
  -I "$framework" --extra-packages "$P" -J "$tmp/r" -F "$out_apk.tmp"
# replace only the R.java files whose content changed
(cd "$tmp/r" && find . -name R.java) | while read -r f; do
  mkdir -p "$r_dir/$(dirname "$f")"
  cmp -s "$tmp/r/$f" "$r_dir/$f" || cp "$tmp/r/$f" "$r_dir/$f"
done
mv "$out_apk.tmp" "$out_apk"
