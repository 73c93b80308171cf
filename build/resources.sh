#!/usr/bin/env bash
# Build step, run by Maven (exec-maven-plugin) in generate-sources: the support library comes as AARs,
# which Maven can't put on a class path. This unpacks each AAR's classes into target/classes (test-only
# AARs into target/test-classes), compiles the app's res/ with the AARs' res/ through Debian's aapt,
# which writes R for the app and each library package and the resource package that Robolectric reads,
# and makes the portal stand-in's self-signed key. Arguments: the keytool to use, the key's file.
set -euo pipefail
keytool=$1 key=$2
t=target
unpack() { # unpack <folder of AARs> <classes folder>, leaving out the AARs that main has
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        if [ "$1" != $t/aar/main ] && [ -e $t/aar/main/"${aar##*/}" ]; then continue; fi
        dir=${aar%.aar}
        [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/test-classes

packages=() res=()
for dir in $t/aar/main/*/; do
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_

if [ ! -e "$key" ]; then
    "$keytool" -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore "$key" -storepass changeit -keypass changeit -alias portal \
        -dname CN=portal.example \
        -ext SAN=dns:portal.example,dns:demo.portal.example,dns:demo.clinic.example >/dev/null 2>&1
fi
