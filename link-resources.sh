#!/usr/bin/env bash
# Build step (run by Maven): unpacks each AAR's classes where javac and the tests see them,
# then links the app's resources with every AAR's res/ through Debian's aapt, writing R for
# the app and for each library package, and the resource apk that Robolectric loads.
set -e
out=target
mkdir -p $out/classes $out/generated-sources/r
res=() packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/resources.ap_
