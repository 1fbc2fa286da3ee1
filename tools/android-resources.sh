#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unzips each
# AAR's classes into target/classes (test-only AARs into target/test-classes), then Debian's aapt
# makes com.teldaro.R (and each AAR package's R) and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$target/aar/res"
main=$(tr ':' '\n' < "$target/aar/main.txt")
res_args=()
packages=()
for aar in $main; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/res/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt v1 rejects three forms that newer AARs use.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
done
for aar in $(tr ':' '\n' < "$target/aar/test.txt"); do
    grep -qxF "$aar" <<< "$main" && continue
    tmp=$(mktemp -d)
    unzip -qo "$aar" 'classes.jar' -d "$tmp" 2>/dev/null || true
    [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$target/test-classes"
    rm -rf "$tmp"
done
extra=$(IFS=:; echo "${packages[*]}")
common=(package -f --non-constant-id --auto-add-overlay -I "$framework" -S src/main/res "${res_args[@]}")
aapt "${common[@]}" -m -M src/main/AndroidManifest.xml --extra-packages "$extra" -J "$target/generated-sources/r"
# The resource package carries the example's manifest, which declares the activity that the example runs.
aapt "${common[@]}" -M example/AndroidManifest.xml -F "$target/aar/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/example/AndroidManifest.xml
android_resource_apk=$PWD/$target/aar/resources.ap_
android_custom_package=com.teldaro
PROPS
