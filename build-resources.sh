#!/bin/sh
# Run by the Maven build (generate-sources): unzips each AAR that copy-dependencies put in target/aar,
# puts its classes.jar on the class path, has Debian's aapt make R and the resource apk, and makes
# the stand-in site's self-signed certificate (stubs/site/SiteStandIn.java).
set -e
cd target
res= packages=
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
    if [ -s "$dir/R.txt" ]; then
        if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
        packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.quavitra.multichannel \
    --extra-packages "$packages" -J generated-sources/r -F resources.ap_
rm -f site.p12
keytool -genkeypair -keystore site.p12 -storetype PKCS12 -storepass changeit -alias site -keyalg RSA \
    -validity 3650 -dname CN=m.dating.example -ext SAN=dns:m.dating.example,dns:f.register.example
