#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the class paths, compiles the resources with Debian's aapt into
# the resource APK Robolectric loads ($1), and compiles the libraries' R classes. The app's own R.java
# is checked in, so aapt's copy of it is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
apk=$1
t=target; un=$t/aars-unpacked; gen=$t/generated-r
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$un" "$gen"; mkdir -p "$un" "$gen" $t/classes $t/test-classes

res_args=(); packages=()
for aar in $(find $t/aars -name '*.aar' | sort); do
  dir=$un/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [[ $aar == */androidx/test/* ]]; then
    # Test libraries (androidx.test) go on the test class path only, and have no resources here.
    unzip -q -o "$dir/classes.jar" -d $t/test-classes
    continue
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know three aapt2-only forms.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $framework -F "$apk" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/syvivia/R.java"
find "$gen" -name R.java > $t/r-sources.txt
javac -nowarn -d $t/classes @$t/r-sources.txt
