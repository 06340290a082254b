#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  - unpacks the AARs that Maven copied to target/aar-files and puts their classes on the class path,
#  - runs aapt over the app's and the AARs' resources: R.java for each package and target/resources.ap_,
#  - builds the native stand-ins from stubs/native (libopvpnutil, the openvpn executable asset),
#  - makes the hosts file and the trust store that point the app's internal host at the API stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aars $T/classes $T/test-libs $T/generated-sources/r $T/native $T/assets

res_args=()
packages=()
for aar in $T/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aars/$name
    case "$name" in
        *.monitor|*.espresso-idling-resource) dest=$T/test-libs ;;
        *) dest=$T/classes ;;
    esac
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            unzip -q -o "$jar" -x 'META-INF/*' -d "$dest" >/dev/null 2>&1 || [ $? -eq 11 ]
        done
    fi
    if [ "$dest" = "$T/classes" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

# Assets: the app's own, plus the openvpn stand-in built for this machine's ABI.
rm -rf $T/assets && mkdir -p $T/assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
if [ -d stubs/native ]; then
    JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libopvpnutil.so stubs/native/opvpnutil.c
    abi=$(uname -m)
    gcc -O2 -o "$T/assets/pie_openvpn.$abi" stubs/native/openvpn.c
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A $T/assets \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_

# The internal host (https://stat.vpn-provider.example) is mapped to this machine, and its certificate trusted.
printf '127.0.0.1 localhost\n%s stat.vpn-provider.example\n' "${1:-127.0.0.1}" > $T/hosts
if [ ! -f $T/stub-server.p12 ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stat.vpn-provider.example \
        -ext SAN=dns:stat.vpn-provider.example \
        -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -alias stub -keystore $T/stub-server.p12 -storepass changeit -file $T/stub-server.cer >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file $T/stub-server.cer -keystore $T/stub-trust.jks \
        -storepass changeit >/dev/null 2>&1
fi
