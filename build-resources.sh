#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory, after the AARs are copied into
# <build>/aar (the app's) and <build>/aar-test (the tests'): unpacks each, puts its classes on the
# class path, makes R (the app's and each library package's) and the resource apk with Debian's
# aapt, makes the stand-in servers' certificate and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    dir="${aar%.aar}/"
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    out="$target/classes"
    case "$aar" in "$target"/aar-test/*) out="$target/test-classes" ;; esac
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar" && rm -rf META-INF)
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 reads ids only in the form <item type="id" name="x"/>
        find "$dir/res" -name 'values*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

aapt package -f -m -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -A "$base/src/main/assets" \
    -J "$gen" -F "$target/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"

# the certificate of the stand-in servers (stubs/standin), which the test JVM trusts
[ -f "$target/stubs.jks" ] || keytool -genkeypair -keystore "$target/stubs.jks" -storepass changeit -keypass changeit \
    -alias standin -keyalg RSA -validity 3650 -dname CN=standin -ext SAN=dns:dapi.kakao.com,dns:map.naver.com >/dev/null

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.meltaria.mano.phone114
PROPS
