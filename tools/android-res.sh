#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources:
#  1. unpack every AAR that maven-dependency-plugin copied to target/aar-files{,-test}/
#     into target/aar/<artifactId>/ (res/, R.txt, AndroidManifest.xml, classes.jar ...)
#  2. merge each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs:
#     target/test-classes), so javac and surefire see them like the app's own classes
#  3. Debian's aapt (default) or aapt2 (AAPT_TOOL=aapt2) links the app's res/ with every
#     AAR's res/ against framework-res.apk (API 29) -> target/android/resources.ap_ (assets
#     inside), R.txt, the app's R.java (final ids) in target/generated-sources/r
#  4. an R.java for every library package whose R.txt lists symbols (tools/r-java.awk)
#  5. target/android/AndroidManifest.xml, the merged manifest Robolectric reads
# usage: android-res.sh <project.basedir> <project.build.directory>
set -euo pipefail

BASE=${1:?basedir}; TARGET=${2:?build dir}
TOOLS=$(cd "$(dirname "$0")" && pwd)
AAPT_TOOL=${AAPT_TOOL:-aapt}
FRAMEWORK=${AAPT_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
AAR_DIR=$TARGET/aar
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
STAMP=$OUT/.stamp-$AAPT_TOOL

case $AAPT_TOOL in aapt|aapt2) ;; *) echo "android-res.sh: AAPT_TOOL must be aapt or aapt2" >&2; exit 1;; esac
command -v "$AAPT_TOOL" >/dev/null || { echo "android-res.sh: $AAPT_TOOL not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

# up to date? (stamp newer than the pom, these tools, the app's manifest/res/assets, the AARs)
if [ -f "$STAMP" ] && [ -d "$TARGET/classes/androidx" ] \
   && [ -z "$(find "$BASE/pom.xml" "$TOOLS" "$MANIFEST" "$APP_RES" "$TARGET"/aar-files* \
               $( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS" ) -newer "$STAMP" -print -quit)" ]; then
  exit 0
fi

rm -rf "$AAR_DIR" "$GEN" "$OUT"
mkdir -p "$AAR_DIR" "$GEN" "$OUT/assets" "$TARGET/classes" "$TARGET/test-classes"

# unzip $1 into $2 (the JDK's jar tool if unzip isn't installed); jar manifests are dropped
extract() {
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1")
  fi
  rm -f "$2/META-INF/MANIFEST.MF"
}

# 1 + 2: unpack the AARs, merge their classes
unpack() {   # <dir with *.aar> <class output dir>
  local aar name jar
  for aar in "$1"/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    name=$(basename "$aar" .aar)
    extract "$aar" "$AAR_DIR/$name"
    for jar in "$AAR_DIR/$name"/classes.jar "$AAR_DIR/$name"/libs/*.jar; do
      if [ -e "$jar" ]; then extract "$jar" "$2"; fi
    done
  done
}
unpack "$TARGET/aar-files" "$TARGET/classes"
unpack "$TARGET/aar-files-test" "$TARGET/test-classes"

lib_res=()   # the AARs' non-empty res/ dirs (no resource is defined by two of them)
for d in "$AAR_DIR"/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then lib_res+=("${d%/}/res"); fi
done
if [ -d "$APP_ASSETS" ]; then cp -r "$APP_ASSETS/." "$OUT/assets/"; fi

# 3: link the resources
if [ "$AAPT_TOOL" = aapt ]; then
  # aapt (v1) can't read three things in AAPT2-era AARs; rewrite them:
  #  <id name="x"/>                               -> <item type="id" name="x"/>
  #  <attr format="f" name="android:x"/> (in a declare-styleable, "already defined")
  #                                               -> <attr name="android:x"/>
  #  @id/x used above the @+id/x that creates it (Material's layouts): every @+id of the
  #  app and the AARs is declared up front in target/android/ids/values/ids.xml
  [ ${#lib_res[@]} -eq 0 ] || find "${lib_res[@]}" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i \
    -e 's#<id name=\("[^"]*"\)[[:space:]]*/>#<item type="id" name=\1/>#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g'
  mkdir -p "$OUT/ids/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_.]+' --include='*.xml' "$APP_RES" "${lib_res[@]}" \
      | sed 's#@+id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
    echo '</resources>'; } > "$OUT/ids/values/ids.xml"
  # -S: the first directory wins, so the app's res/ comes first
  res_args=(-S "$APP_RES")
  for r in "${lib_res[@]}"; do res_args+=(-S "$r"); done
  res_args+=(-S "$OUT/ids")
  aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK" "${res_args[@]}" \
    -A "$OUT/assets" -J "$GEN" -F "$OUT/resources.ap_" --output-text-symbols "$OUT"
else
  # aapt2: compile each res/ to a zip of .flat files, then link; a later -R overlay wins,
  # so the app's res/ comes last
  mkdir -p "$OUT/flat"
  overlays=()
  for r in "${lib_res[@]}"; do
    flat=$OUT/flat/$(basename "$(dirname "$r")").zip
    aapt2 compile --dir "$r" -o "$flat"
    overlays+=(-R "$flat")
  done
  aapt2 compile --dir "$APP_RES" -o "$OUT/flat/app.zip"
  overlays+=(-R "$OUT/flat/app.zip")
  aapt2 link -o "$OUT/resources.ap_" -I "$FRAMEWORK" --manifest "$MANIFEST" --auto-add-overlay \
    "${overlays[@]}" -A "$OUT/assets" --java "$GEN" --output-text-symbols "$OUT/R.txt"
fi

# 4: an R class for every library whose R.txt lists symbols, with just those symbols and
# the app's ids (aapt's --extra-packages would copy the whole app R, 2 MB, into each)
for d in "$AAR_DIR"/*/; do
  d=${d%/}
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    mkdir -p "$GEN/${pkg//.//}"
    awk -v pkg="$pkg" -f "$TOOLS/r-java.awk" "$OUT/R.txt" "$d/R.txt" > "$GEN/${pkg//.//}/R.java"
  fi
done

# 5: none of these AARs' manifests declares a component or permission, so the merged
# manifest is the app's own
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
touch "$STAMP"
