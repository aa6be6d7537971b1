#!/usr/bin/env bash
# Unpacks the AAR and apklib dependencies that maven-dependency-plugin copied into target/aar and
# target/test-aar, puts their classes on the class paths, and makes R and the resource table with
# Debian's aapt. Runs in the generate-sources phase (see pom.xml).
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # folder of copied archives, class output
    for f in "$1"/*/*.aar "$1"/*/*.apklib; do
        [ -e "$f" ] || continue
        d=$(dirname "$f")
        [ -e "$d/.unpacked" ] && continue
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
        touch "$d/.unpacked"
    done
}
unpack "$T/aar" "$T/classes"
unpack "$T/test-aar" "$T/test-classes"

# The apklib's private hasDividerBeforeChildAt(int) clashes with a protected method of android-all.
ics=$(ls "$T"/aar/*apklib*/src/com/viewpagerindicator/IcsLinearLayout.java)
sed -i 's/\bhasDividerBeforeChildAt\b/hasIcsDividerBeforeChildAt/g' "$ics"

res=(-S src/main/res)
for lib in appcompat-v7 library-1.3.1 roundedimageview flowlayout library-2.4.1; do
    for d in "$T"/aar/$lib*/res; do res+=(-S "$d"); done
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:com.rockerhieu.emojicon:com.makeramen:com.wefika.flowlayout:com.viewpagerindicator:net.evrivio.sns \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
