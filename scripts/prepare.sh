#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aar dependencies, makes R and the
# resource apk with aapt, writes Robolectric's test_config.properties, builds the native
# SuperPowered stand-in and the stand-in server's key store.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes"
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done

rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
PROPS

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libSuperPoweredSDK.so" stubs/native/superpowered.c -lpthread

if [ ! -f "$target/stub-server.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=feeds.example" -ext "SAN=dns:feeds.example,dns:radio.example,dns:api.example,ip:127.0.0.1" \
        -keystore "$target/stub-server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore "$target/stub-server.p12" -storepass changeit -file "$target/stub-server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$target/stub-server.crt" \
        -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
