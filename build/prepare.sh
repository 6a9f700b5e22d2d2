#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs onto the class path, runs aapt over the
# app's and the libraries' resources (R for every package, the resource apk for Robolectric) and
# compiles the secrets stand-in (stubs/native).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native

unpack() { # list file, class dir
    local list=$1 out=$2
    { tr ':' '\n' < "$list"; echo; } | while read -r aar; do
        [ -n "$aar" ] || continue
        local d=$T/aar/$(basename "$aar" .aar)
        [ -d "$d" ] && continue
        mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -qq -o "$j" -d "$out" -x 'META-INF/*'
        done
        echo "$d" >> $T/aar/"$(basename "$out")".list
    done
}
rm -f $T/aar/*.list
unpack $T/aars.txt $T/classes
unpack $T/test-aars.txt $T/test-classes

python3 build/fix_res.py $T/aar
res=() pkgs=()
while read -r d; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done < $T/aar/classes.list
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FW -J $T/generated-sources/r -F $T/app.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=zoo.servicesvp.app
PROPS

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o $T/native/libsecrets.so stubs/native/secrets.c
