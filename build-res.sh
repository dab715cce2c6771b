#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that copy-dependencies put in
# target/aars, links their resources and src/main/res with aapt2 against Debian's API-29
# framework-res.apk, and writes the R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target; W=$T/aar-work; GEN=$T/generated-sources/r; APP=com.app.thechristianking
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$W" "$GEN"; mkdir -p "$W" "$GEN" $T/classes $T/test-classes/com/android/tools
packages=(); zips=()

# The classes of each AAR go beside the project's own ones; test AARs beside the tests.
unpack() {
    local aar=$1 into=$2 dir=$W/$(basename "$1" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$into" -x 'META-INF/*' >/dev/null
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir.zip"
        zips+=(-R "$dir.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $T/aars/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do unpack "$aar" $T/test-classes; done

# Every id of the three committed R classes stays: aapt2 is given them as stable ids.
awk -v app=$APP '
    /static final class/ { type = $4 == "class" ? $5 : "" }
    type != "" && type != "styleable" && $3 == "int" && $5 == "=" {
        name = $4; if (type == "style") gsub("_", ".", name)
        sub(";", "", $6); printf "%s:%s/%s = 0x%08x\n", app, type, name, $6
    }' src/main/java/$(echo $APP | tr . /)/R.java src/main/java/androidx/*/R.java | sort -u > $W/stable-ids.txt

aapt2 compile --dir src/main/res -o $W/app.zip
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml -o $T/resources.ap_ \
    --java "$GEN" --extra-packages "$extra" --auto-add-overlay --no-version-vectors \
    --stable-ids $W/stable-ids.txt "${zips[@]}" -R $W/app.zip
# The committed R classes are compiled in place of these.
rm -f $GEN/com/app/thechristianking/R.java $GEN/androidx/cardview/R.java $GEN/androidx/recyclerview/R.java

mkdir -p $T/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=$APP
EOF
