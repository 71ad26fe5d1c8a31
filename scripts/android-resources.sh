#!/usr/bin/env bash
# Build step run by Maven in generate-sources: Maven leaves the classes of AAR libraries off the
# class path and has no Android resource step. This unpacks the AARs that the dependency plugin
# listed (classes into target/classes, test-only ones into target/test-classes), links the app's
# and the libraries' resources with Debian's aapt into R classes and a resource package, and tells
# Robolectric where the merged manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aars
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

tr ':' '\n' < "$target/aars-main.txt" | grep '\.aar$' | sort -u > "$work/main.list"
tr ':' '\n' < "$target/aars-test.txt" | grep '\.aar$' | sort -u > "$work/all.list"
comm -13 "$work/main.list" "$work/all.list" > "$work/test.list"

res_args=()
packages=()
unpack() { # aar, classes directory, link its resources (yes/no)
    local dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir" && (cd "$dir" && unzip -qo "$1")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && unzip -qqo "$jar" -x 'META-INF/*')
    done
    if [ "$3" = yes ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the short <id name="x"/> form of newer libraries.
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
while read -r aar; do unpack "$aar" "$target/classes" yes; done < "$work/main.list"
while read -r aar; do unpack "$aar" "$target/test-classes" no; done < "$work/test.list"

# androidx.core 1.7+ names android:lStar (API 31), which the framework package of aapt lacks.
mkdir -p "$work/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$work/lstar/AndroidManifest.xml"
cat > "$work/lstar/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$framework" -F "$work/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -I "$work/lstar.apk" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renvenia
PROPS
