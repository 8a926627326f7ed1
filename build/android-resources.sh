#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AAR dependencies that Maven copied to
# target/aars onto the class paths, and compiles the app's and the libraries' Android resources
# with Debian's aapt into target/resources.ap_, writing the libraries' R classes.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes" "$target/tmp"
rm -rf "$target/aar" "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aar-res" "$target/generated-sources/r"
res_args=()
packages=()
for scope in main test; do
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
        dir="$target/aar/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
        done
        [ "$scope" = main ] || continue
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            fixed="$target/aar-res/$name"
            cp -r "$dir/res" "$fixed"
            find "$fixed" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
            res_args+=(-S "$fixed")
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^androidx.media3.ui$' | sort -u | paste -sd: -)
aapt package -f --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -m -J "$target/generated-sources/r" \
    --custom-package androidx.media3.ui --extra-packages "$extra" \
    -F "$target/resources.ap_"
