#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes), and packages the app's
# resources and assets with aapt v1 into target/app.ap_, the apk that Robolectric reads.
# The AARs' R classes are generated into target/generated-sources/r; the app's own R.java is
# hand-written and stays.
set -euo pipefail
cd "$(dirname "$0")"
fw=$1
t=target; u=$t/aars-unpacked; gen=$t/generated-sources/r; assets=$t/merged-assets
rm -rf "$u" "$gen" "$assets"; mkdir -p "$u" "$gen" "$assets" $t/classes
res=(); pkgs=()
for a in $t/aars/*.aar; do
  d=$u/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the short form <id name="x"/>
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[ ]*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$assets/"
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$assets/"
# assets/readability.js is Mozilla's Readability (a global Readability class), taken from the npm
# package at a pinned version, not kept in the repo.
rv=0.6.0; rd=$t/npm/readability-$rv
if [ ! -f "$rd/package/Readability.js" ]; then
  rm -rf "$rd"; mkdir -p "$rd"
  (cd "$rd" && npm pack --silent "@mozilla/readability@$rv" >/dev/null && tar xzf "mozilla-readability-$rv.tgz")
fi
cp "$rd/package/Readability.js" "$assets/readability.js"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A "$assets" -I "$fw" -F $t/app.ap_ -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/example/pdfreader/R.java"
