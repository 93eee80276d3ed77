#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the
# classpath, runs Debian's aapt over the app's resources with the libraries' resources as overlays
# (R.java and the resource apk that Robolectric loads), and writes each library package's R class
# from the library's R.txt with the app's ids.
set -euo pipefail
: "${FRAMEWORK_RES:?}" "${AAR_DIR:?}" "${R_DIR:?}" "${RESOURCE_APK:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}"
BASE=$(cd "$(dirname "$0")" && pwd)
WORK="$AAR_DIR/unpacked"
STAMP="$AAR_DIR/prepare.stamp"
SOURCES=("$BASE/src/main/res" "$BASE/src/main/assets" "$BASE/src/main/AndroidManifest.xml" "$BASE/android-prepare.sh" "$AAR_DIR/main" "$AAR_DIR/test")

if [ -f "$STAMP" ] && [ -f "$RESOURCE_APK" ] && [ -d "$CLASSES_DIR/androidx" ] &&
   [ -z "$(find "${SOURCES[@]}" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "android-prepare: up to date"; exit 0
fi

rm -rf "$WORK" "$R_DIR"
mkdir -p "$WORK" "$R_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"

res_dirs=()
for scope in main test; do
  [ -d "$AAR_DIR/$scope" ] || continue
  if [ "$scope" = main ]; then out="$CLASSES_DIR"; else out="$TEST_CLASSES_DIR"; fi
  for aar in "$AAR_DIR/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$WORK/$scope/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
    done
    if [ -d "$dir/res" ] && [ "$scope" = main ]; then
      # Syntax that only aapt2 accepts, rewritten for aapt v1.
      find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
        's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]*)"\s*\/>/<attr name="$1"\/>/g' {} +
      find "$dir/res" -name '*.xml' -not -path '*/values*/*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
      res_dirs+=(-S "$dir/res")
    fi
  done
done

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_dirs[@]}" \
  --auto-add-overlay -I "$FRAMEWORK_RES" "${assets[@]}" \
  -J "$R_DIR" --output-text-symbols "$R_DIR" -F "$RESOURCE_APK"

# One R class for each library package, with only the symbols of its R.txt and the app's ids.
mkdir -p "$WORK/rtxt"
for dir in "$WORK"/main/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && cat "$dir/R.txt" >> "$WORK/rtxt/$pkg"
done
for f in "$WORK"/rtxt/*; do
  [ -e "$f" ] || continue
  pkg=$(basename "$f")
  [ "$pkg" = jp.co.velrilor.biochemifa.lumitester ] && continue
  mkdir -p "$R_DIR/${pkg//.//}"
  sort -u "$f" | awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); app[$2 " " $3] = v; next }
    !(($2 " " $3) in app) { next }
    { if (!($2 in body)) types[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " app[$2 " " $3] ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}" }' "$R_DIR/R.txt" - > "$R_DIR/${pkg//.//}/R.java"
done
touch "$STAMP"
echo "android-prepare: resources and R classes written"
