#!/usr/bin/env bash
# Compile Android resources for the Maven build with Debian's aapt (v1, Android 10).
# Called by exec-maven-plugin in generate-sources:
#   build-res.sh BASEDIR TARGETDIR APP_PACKAGE ANDROID_ALL_JAR JAVA_HOME
# Needs: apt-get install aapt android-framework-res unzip
set -euo pipefail
B=$1 T=$2 PKG=$3 ANDROID_ALL=$4 JHOME=$5
FW=/usr/share/android-framework-res/framework-res.apk
for c in aapt unzip awk; do
  command -v "$c" >/dev/null || { echo "build-res.sh: '$c' missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "build-res.sh: $FW missing: apt-get install android-framework-res" >&2; exit 1; }

W=$T/aapt                               # scratch
GEN=$T/generated-sources/aapt           # library R classes (source root, build-helper)
TRES=$T/generated-test-resources/aapt   # com/android/tools/test_config.properties (test resource root)
HAND_R=$B/src/main/java/${PKG//.//}/R.java
# target/classes and target/test-classes are rebuilt from scratch each run (no stale library classes after a version change;
# javac recompiles everything anyway, as the generated R sources are new)
rm -rf "$W" "$GEN" "$TRES" "$T/classes" "$T/test-classes"
mkdir -p "$W/res" "$W/gen" "$W/fwext/res/values" "$GEN" "$TRES/com/android/tools" "$T/classes" "$T/test-classes"

# 0. Unzip the AARs that maven-dependency-plugin copied (its unpack goals have no 'aar' unarchiver).
for kind in main test; do
  for a in "$T/aar/$kind"/*.aar; do
    [ -f "$a" ] || continue
    x="$W/aar/$kind/$(basename "$a" .aar)"; mkdir -p "$x"; unzip -qo "$a" -d "$x"
  done
done

# 1. AAR code onto the class paths: javac and surefire both read target/classes, surefire target/test-classes.
jars_into() { # dir-of-unpacked-aars dest
  local d j
  for d in "$1"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
  done
  return 0
}
jars_into "$W/aar/main" "$T/classes"
jars_into "$W/aar/test" "$T/test-classes"

# 2. Library res dirs, with aapt2-only syntax rewritten for aapt v1:  <id name="x"/>  ->  <item type="id" name="x"/>
#    Every AAR with res/ or a non-empty R.txt gets an R class for its manifest package (aapt --extra-packages).
LIBRES=() PKGS=()
for d in "$W"/aar/main/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$W/res/$n"
    find "$W/res/$n" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    LIBRES+=(-S "$W/res/$n")
  elif [ ! -s "$d/R.txt" ]; then
    continue
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] || { echo "build-res.sh: $n has resources but no package in its manifest" >&2; exit 1; }
  # no second R class for a package whose R.java is already in the sources (androidx.recyclerview)
  if [ "$p" != "$PKG" ] && [ ! -f "$B/src/main/java/${p//.//}/R.java" ]; then PKGS+=("$p"); fi
done
# stubs/res: resources of the replacements in stubs/ (README); its R class is that of the library it replaces
STUB_RES_PACKAGE=com.just.agentweb
if [ -d "$B/stubs/res" ]; then
  LIBRES+=(-S "$B/stubs/res")
  PKGS+=("$STUB_RES_PACKAGE")
fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
EXTRA_ARGS=()
[ -n "$EXTRA" ] && EXTRA_ARGS=(--extra-packages "$EXTRA")

# 3. Framework attrs newer than API 29 (framework-res.apk ends at attr 0x01010606), e.g. android:lStar (API 31),
#    which androidx.core >= 1.7 names in a declare-styleable, or android:dataExtractionRules in a manifest.
#    A second include, package "android" (id 0x01), declares each at its real public id, read from android.R$attr
#    of the android-all jar (format left open: aapt then takes references, booleans, numbers, colours, dimensions).
cat > "$W/fwext/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
{
  echo '<resources>'
  "$JHOME/bin/javap" -cp "$ANDROID_ALL" -constants 'android.R$attr' | awk '
    $1 == "public" && $4 == "int" && $6 == "=" { id = $7; sub(/;/, "", id); id += 0
      if (id > 16844294) printf "  <attr name=\"%s\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, id }'
  echo '</resources>'
} > "$W/fwext/res/values/attrs.xml"
grep -q 'name="lStar"' "$W/fwext/res/values/attrs.xml" || { echo "build-res.sh: no API 30+ attrs read from $ANDROID_ALL" >&2; exit 1; }
aapt package -f -x -M "$W/fwext/AndroidManifest.xml" -S "$W/fwext/res" -F "$W/fwext.apk" 2>"$W/fwext.log" \
  || { cat "$W/fwext.log" >&2; exit 1; }

# 4. App res + values/public.xml generated from the hand-written R.java (R.java is the single source of truth).
cp -r "$B/src/main/res" "$W/res/app"
r_entries() { # R.java -> "type name 0x7fttnnnn" (int fields, hex or decimal; styleable skipped)
  awk '
    { line = $0 }
    match(line, /class[ \t]+[A-Za-z_][A-Za-z0-9_]*/) { t = substr(line, RSTART, RLENGTH); sub(/class[ \t]+/, "", t) }
    match(line, /int[ \t]+[A-Za-z_][A-Za-z0-9_]*[ \t]*=[ \t]*(0[xX][0-9a-fA-F]+|[0-9]+)/) {
      s = substr(line, RSTART, RLENGTH); sub(/int[ \t]+/, "", s); split(s, kv, /[ \t]*=[ \t]*/)
      v = tolower(kv[2]); if (v !~ /^0x/) v = sprintf("0x%08x", v + 0)
      if (t != "styleable" && t != "R" && v ~ /^0x7f/) print t, kv[1], v
    }' "$1"
}
# Only what the app's res/ defines is pinned (R.java also names resources that no job uses):
# "type name" of each file, each values entry and each @+id/ of a layout, dots spelt '_' as in R.
defined_entries() { # resdir
  local d t f
  for d in "$1"/*/; do
    t=$(basename "$d"); t=${t%%-*}
    if [ "$t" = values ]; then
      cat "$d"*.xml | tr '\n' ' ' \
        | grep -oE '<(string|color|dimen|bool|integer|style|string-array|integer-array|array|item type="[a-z]+")[[:space:]][^>]*name="[^"]*"' \
        | sed -E 's/^<(string-array|integer-array)/<array/; s/^<item type="([a-z]+)"/<\1/; s/^<([a-z]+)[^>]*name="([^"]*)"$/\1 \2/' || true
    else
      for f in "$d"*; do f=$(basename "$f"); echo "$t ${f%%.*}"; done
      if [ "$t" = layout ]; then grep -ohE '@\+id/[A-Za-z0-9_]+' "$d"*.xml | sed 's#@+id/#id #' || true; fi
    fi
  done | tr . _ | sort -u
}
defined_entries "$B/src/main/res" > "$W/defined.txt"
pinned() { # R.java -> its r_entries that res/ defines
  r_entries "$1" | awk -v df="$W/defined.txt" 'BEGIN { while ((getline l < df) > 0) d[l] = 1 } ($1 " " $2) in d'
}
pinned "$HAND_R" | sort > "$W/hand-R.txt"
# aapt v1 aborts ("First type is not attr!") unless attr is type 0x01: so no pinned attr outside 0x7f01....,
# and no other pinned type at 0x7f01.... (aapt2 puts anim there and attr at 0x7f04....).
BADTYPE=$(awk '($1 == "attr") != (substr($3, 5, 2) == "01")' "$W/hand-R.txt")
if [ -n "$BADTYPE" ]; then
  printf 'build-res.sh: aapt v1 needs attr as type 0x01 and nothing else there; cannot pin:\n%s\n' "$BADTYPE" >&2
  exit 1
fi
# names with '.' (styles mostly) are spelt with '_' in R: map back through the names declared in all values dirs
grep -rhoE 'name="[^"]*\.[^"]*"' "$W"/res/*/values*/ 2>/dev/null | sed -E 's/name="([^"]+)"/\1/' | sort -u > "$W/dotted.txt" || true
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk -v sf="$W/dotted.txt" '
    BEGIN { while ((getline s < sf) > 0) { k = s; gsub(/\./, "_", k); st[k] = s } }
    { n = $2; if (n in st) n = st[n]
      # aapt v1 does not count an @+id/ from a layout as a definition: declare ids in values too
      if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
      printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, n, $3 }' "$W/hand-R.txt"
  echo '</resources>'
} > "$W/res/app/values/public.xml"

# 5. Link. First -S wins, so the app comes first; --auto-add-overlay takes the library-only resources.
ASSETS=()
[ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
cp "$B/src/main/AndroidManifest.xml" "$W/AndroidManifest.xml"
set +e
aapt package -f -m --auto-add-overlay --no-version-vectors --no-crunch \
  -M "$W/AndroidManifest.xml" -S "$W/res/app" "${LIBRES[@]}" "${ASSETS[@]}" \
  -I "$FW" -I "$W/fwext.apk" \
  -J "$W/gen" "${EXTRA_ARGS[@]}" -F "$W/resources.ap_" 2>"$W/aapt.log"
rc=$?
set -e
# the second "android" include makes aapt warn on each lookup of one of its attrs; drop those lines
grep -vE 'resource 0x0101|resource #0101|Entry identifier 0x[0-9a-f]+ is larger than|entry count inconsistent' "$W/aapt.log" >&2 || true
[ $rc -eq 0 ] || { echo "build-res.sh: aapt failed ($rc)" >&2; exit $rc; }

# 6. Library R classes go to the source root; aapt's R for the app package does not (the hand-written one is used),
#    but every hand-written id must equal what aapt assigned.
APP_GEN_R=$W/gen/${PKG//.//}/R.java
r_entries "$APP_GEN_R" | sort > "$W/aapt-R.txt"
BAD=$(comm -23 "$W/hand-R.txt" "$W/aapt-R.txt")
if [ -n "$BAD" ]; then
  printf 'build-res.sh: hand-written R.java disagrees with the resource table (type name id):\n%s\n' "$BAD" >&2
  exit 1
fi
mv "$APP_GEN_R" "$W/aapt-app-R.java.txt"
cp -r "$W/gen/." "$GEN/"

# 7. Robolectric "build system API": binary resources from the APK aapt wrote.
cat > "$TRES/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$W/resources.ap_
android_merged_manifest=$W/AndroidManifest.xml
android_custom_package=$PKG
EOF
echo "build-res.sh: $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages, $(wc -l < "$W/hand-R.txt") pinned ids checked"
