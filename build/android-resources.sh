#!/bin/bash
# Unpacks the AAR dependencies (copied to target/aar-files by maven-dependency-plugin), puts their
# classes on the class path (target/classes) and links all resources with Debian's aapt into R
# classes and target/resources.ap_ for Robolectric.
set -e
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=(-S src/main/res)
packages=com.velvalix.booksdk
for aar in $T/aar-files/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M AndroidManifest.xml "${res[@]}" \
    $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_
