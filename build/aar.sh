#!/bin/bash
# Maven puts no AAR on a class path. This takes apart the AARs that the build copied into
# target/aar/<scope>/: their classes go onto the class path (test-scope ones onto the test class
# path), and Debian's aapt links their resources with src/main/res and the manifest into
# target/resources.apk and writes R classes for their packages. Robolectric finds the APK and the
# manifest through com/android/tools/test_config.properties. Last, the update-server stand-in's
# self-signed certificate (stubs/UpdateServer.java), which the tests trust.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar/x" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/aapt"
res=()
packages=()
for aar in "$target"/aar/*/*.aar; do
    dir=$target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case $aar in
        */aar/test/*) classes=$target/test-classes ;;
        *) classes=$target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
    done
    [ "$classes" = "$target/classes" ] || continue
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -f "$dir/res/values/values.xml" ]; then
        # aapt 1 reads <item type="id"> but not <id>, and knows no android:lStar (SDK 31); the
        # rewritten attr keeps the name of androidx.core's R.styleable field.
        sed -i -e 's/<id name=/<item type="id" name=/' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
            "$dir/res/values/values.xml"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # androidx.fragment.R is the project's own file.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done
# --custom-package keeps aapt from writing site.obvaza.gxyapp.R, the project's own file.
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J "$target/generated-sources/aapt" \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.apk"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.apk" \
    "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
if [ ! -f "$target/stub-tls.p12" ]; then
    keytool -genkeypair -keystore "$target/stub-tls.p12" -storepass changeit -alias updates \
        -keyalg RSA -validity 3650 -dname CN=updates.example -ext SAN=dns:updates.example
fi
