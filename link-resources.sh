#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that it copied to target/aars, puts their classes
# where the compiler and the tests see them, and links their resources with the app's by aapt2 into
# target/resources.ap_ and the R classes of the app and of every library package.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r
mkdir -p aar-res generated-sources/r classes
packages=()
libraries=()
for aar in aars/*.aar; do
    dir=aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        libraries+=(-R "$dir/res.zip")
    fi
done
aapt2 compile --dir ../src/main/res -o aar-res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest ../src/main/AndroidManifest.xml -o resources.ap_ --java generated-sources/r \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    "${libraries[@]}" aar-res/app.zip
