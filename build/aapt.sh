#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# fetches the bundled JS files from the npm registry into the assets, and runs Debian's aapt to make
# R and the resource APK that Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aar"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets/js"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$aars/$name/"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    out="$target/classes"
    case "$name" in androidx.test.*) out="$target/test-classes" ;; esac
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$out" || [ $? -eq 11 ]; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

# JS files that AssetsResource serves from assets js/ (see AssetsResourceKt.kt); the registry
# does not serve echarts 4.1.0-rc.2, so its release 4.1.0 stands in
npm_dir="$target/npm"
fetch() { # package@version, then pairs of "path in package" "asset name"
    local spec="$1"; shift
    local dir="$npm_dir/${spec%@*}"
    if [ ! -d "$dir/package" ]; then
        mkdir -p "$dir"
        (cd "$dir" && npm pack --silent "$spec" >/dev/null 2>&1 && tar xzf ./*.tgz) || { echo "npm: $spec not fetched"; return 0; }
    fi
    while [ $# -gt 0 ]; do
        [ -f "$dir/package/$1" ] && cp "$dir/package/$1" "$target/assets/js/$2"
        shift 2
    done
}
if command -v npm >/dev/null; then
    fetch zepto@1.2.0 dist/zepto.min.js zepto.min.js
    fetch echarts@4.1.0 dist/echarts.js echarts.js dist/echarts.min.js echarts.min.js \
        dist/extension/bmap.min.js bmap.min.js dist/extension/dataTool.min.js dataTool.min.js map/js/china.js china.js
fi

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$target/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=im.maka.smc
PROPS
