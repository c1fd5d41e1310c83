#!/bin/bash
# The Android step of the Maven build (phase generate-sources): unpacks the AARs that
# copy-dependencies left in target/aars onto the class path, pins the ids that R.java gives
# in res/values/public.xml, links the resources with Debian's aapt into target/app.ap_ (the
# resource APK Robolectric loads) and generates the R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")"
T=target
A=$T/aar
GEN=$T/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$A" "$GEN"
mkdir -p "$A" "$GEN" $T/classes $T/test-classes

resdirs=()
packages=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$A/$name
    unzip -qo "$aar" -d "$dir"
    out=$T/classes
    case $name in monitor-*|espresso-*) out=$T/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads neither <id name=…/> in values, format on redeclared android: attrs,
        # nor @id/ references that come before the @+id/ that defines them.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
            -e 's#"@id/#"@+id/#g' {} +
        resdirs+=(-S "$dir/res")
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -s "$dir/R.txt" ]; then
        packages+=("$package")
    fi
done

# res/values/public.xml pins every resource that exists to the id R.java gives it.
libraries=()
for ((i = 1; i < ${#resdirs[@]}; i += 2)); do libraries+=("${resdirs[i]}"); done
python3 public-ids.py src/main/java/com/norlevo/childhealth/R.java src/main/res "${libraries[@]}" \
    > src/main/res/values/public.xml

mkdir -p $T/gen
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -A src/main/assets \
    -I "$FRAMEWORK" -J $T/gen --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F $T/app.ap_
# The app's R.java is given in the sources; only the libraries' R are kept.
rm -rf $T/gen/com/norlevo/childhealth/R.java
cp -r $T/gen/. "$GEN"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norlevo.childhealth
EOF
