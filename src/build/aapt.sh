#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (see pom.xml).
#  1. unzips every .aar that maven-dependency-plugin copied to target/aar-files/ into
#     target/aars/<name>/ and patches the three aapt2-isms Debian's aapt (v1) can't read;
#  2. extracts each aar's classes.jar (and libs/*.jar) into target/classes, which puts the
#     Android library classes on the Kotlin/javac compile classpath and on the test classpath;
#  3. runs aapt over src/main/res + every aar's res/ (overlays) and writes
#       target/generated-sources/r/<app package>/R.java   (all resources, final ids)
#       target/resources.ap_                               (binary resources Robolectric loads)
#       target/r-txt/R.txt                                 (the symbol table)
#  4. writes one R.java per library package holding only the symbols of that aar's R.txt,
#     with the app's ids (what the Android Gradle plugin does for non-namespaced libraries).
#  EXTRA_R_PACKAGES (4th argument, ':'-separated, may be empty) get a full copy of the app R
#  (aapt --extra-packages): for packages of the project's own sources that import <pkg>.R.
# usage: aapt.sh <basedir> <build-dir> <app-package> [<extra R packages>]
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; EXTRA_R_PACKAGES=${4:-}
AARS=$OUT/aars
GEN=$OUT/generated-sources/r
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }

mkdir -p "$OUT/classes" "$AARS" "$OUT/r-txt" "$OUT/assets"
rm -rf "$GEN"; mkdir -p "$GEN"

# 1. unzip + patch (a released aar never changes, so an existing target/aars/<name>-<version> is kept)
for d in "$AARS"/*/; do
  d=${d%/}
  if [ -d "$d" ] && [ ! -f "$OUT/aar-files/$(basename "$d").aar" ]; then rm -rf "$d"; fi  # version changed
done
for f in "$OUT"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$AARS/$(basename "$f" .aar)"
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; unzip -qo "$f" -d "$d"
    if [ -d "$d/res" ]; then
      # <id name="x"/>                          -> <item type="id" name="x"/>
      # <attr format="..." name="android:foo"/> -> <attr name="android:foo"/> (aapt v1 refuses to
      #                                            re-declare a framework attribute's format)
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      # aapt v1 resolves ids in one pass: a forward reference "@id/x" fails, "@+id/x" works
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.unpacked"
  fi
done

# 2. classes + resource dirs + library packages
res_args=()
declare -A lib_rtxt=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  for j in "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$OUT/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"   # e.g. threetenabp's TZDB.dat
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then
      lib_rtxt[$pkg]="${lib_rtxt[$pkg]:-} $d/R.txt"
    fi
  fi
done

# 3. aapt
set -x
aapt package -f -m \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -A "$OUT/assets" \
  --auto-add-overlay \
  ${EXTRA_R_PACKAGES:+--extra-packages "$EXTRA_R_PACKAGES"} \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --output-text-symbols "$OUT/r-txt" \
  -F "$OUT/resources.ap_"
{ set +x; } 2>/dev/null

# 4. library R classes
for pkg in "${!lib_rtxt[@]}"; do
  dir="$GEN/${pkg//.//}"; mkdir -p "$dir"
  # shellcheck disable=SC2086
  cat ${lib_rtxt[$pkg]} | awk -v pkg="$pkg" '
    FNR == NR {                       # the app symbol table
      key = $2 " " $3
      if ($1 == "int[]") { v = $0; sub(/^[^{]*\{/, "", v); sub(/\}[^}]*$/, "", v); arr[key] = v }
      else val[key] = $4
      next
    }
    {
      type = $2; name = $3; key = type " " name
      if (key in done) next
      done[key] = 1
      if ($1 == "int[]") {
        if (!(key in arr)) { missing++; next }
        line = "    public static final int[] " name " = {" arr[key] "};"
      } else {
        if (!(key in val)) { missing++; next }
        line = "    public static final int " name " = " val[key] ";"
      }
      if (!(type in seen)) { seen[type] = 1; types[++n] = type }
      body[type] = body[type] line "\n"
    }
    END {
      print "/* generated by src/build/aapt.sh from the aar R.txt */"
      print "package " pkg ";"
      print ""
      print "public final class R {"
      print "  private R() {}"
      for (i = 1; i <= n; i++) {
        print "  public static final class " types[i] " {"
        print "    private " types[i] "() {}"
        printf "%s", body[types[i]]
        print "  }"
      }
      print "}"
      # symbols of other libraries at the versions this aar was built against that the versions
      # resolved here no longer have (e.g. old abc_* drawables); the code of the library never uses them
      if (missing && ENVIRON["AAPT_SH_VERBOSE"] != "") printf("aapt.sh: %s: %d R.txt symbols not in the app R.txt, skipped\n", pkg, missing) > "/dev/stderr"
    }' "$OUT/r-txt/R.txt" - > "$dir/R.java"
done
echo "aapt.sh: R.java for $APP_PKG + ${#lib_rtxt[@]} library packages, resources in $OUT/resources.ap_"

# 5. BuildConfig of the app (a release build)
mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<JAVA
/* generated by src/build/aapt.sh */
package $APP_PKG;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "release";
}
JAVA
