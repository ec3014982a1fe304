#!/usr/bin/env bash
# Android build step for a Maven (no Gradle, no SDK) project. Runs in generate-sources,
# after maven-dependency-plugin copied every AAR into target/aars/{main,test}/*.aar.
#  0. unzip each AAR to target/aars/{main,test}/<name>/
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test)
#  2. prune res the API-29 framework-res.apk can't resolve (android:lStar, API 31)
#  3. aapt: app res + all AAR res -> target/resources.ap_ and R.java for the app and every
#     AAR package (--extra-packages: same ids, so library code finds its own R fields)
#  4. com/android/tools/test_config.properties tells Robolectric where apk + manifest are
# usage: android-prep.sh BASEDIR BUILDDIR
set -euo pipefail
base=$1
out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }
aars=$out/aars
uz() { unzip "$@" || [ $? -eq 11 ]; }   # 11: an -x pattern matched nothing
stamp=$out/android-prep.stamp

# skip when nothing changed (pom, app res, manifest, this script)
if [ -f "$stamp" ] && [ -z "$(find "$base/pom.xml" "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$0" -newer "$stamp" 2>/dev/null | head -1)" ] \
   && [ -f "$out/resources.ap_" ] && [ -d "$out/classes/androidx" ]; then
  echo "android-prep: up to date"; exit 0
fi

# 0. unpack (fresh, so pruning below always starts from the original files)
for scope in main test; do
  for a in "$aars/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
    uz -qo "$a" -d "$d" -x 'jni/*'
  done
done

# 1. classes
for scope in main test; do
  dest=$out/classes; [ $scope = test ] && dest=$out/test-classes
  mkdir -p "$dest/META-INF"
  for d in "$aars/$scope"/*/; do
    [ -d "$d" ] || continue
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      # a .kotlin_module of the same name in two libraries would hide one library's top-level functions
      for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        if [ -f "$dest/$km" ] && ! unzip -p "$j" "$km" | cmp -s - "$dest/$km"; then
          echo "WARNING: $km clash ($j)" >&2
        fi
      done
      uz -qo "$j" -d "$dest" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF'
    done
  done
done

# 2. + 3. resources
resargs=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/main/*/ "$aars"/test/*/; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) vs. resources compiled for aapt2 / API 31+:
    #  - android:lStar (API 31) is unknown to the API 29 framework-res.apk: drop it
    #  - <id name="x"/> is aapt2-only syntax: rewrite as <item type="id" name="x"/>
    { grep -rlZE 'android:lStar|<id name=' "$d/res" || true; } | xargs -0 -r sed -i -E \
      -e '/<attr name="android:lStar"[^>]*\/>/d' -e 's/ android:lStar="[^"]*"//g' \
      -e 's/<id name=("[^"]*")[[:space:]]*\/>/<item type="id" name=\1\/>/g'
    resargs+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ] && [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'com.example.new_sonic' | paste -sd: -)
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${resargs[@]}" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"
# the dropped android:lStar left R.styleable.ColorStateListItem_android_lStar undefined; library
# bytecode (androidx.core ColorStateListInflaterCompat, used below API 31) reads it: alias it
find "$out/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E \
  's/^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/'

# 4. Robolectric: binary resources from the aapt-built apk
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.example.new_sonic
EOF
touch "$stamp"
echo "android-prep: $(echo "$extra" | tr ':' '\n' | wc -l) library R packages, $(( ${#resargs[@]} / 2 )) res dirs"
