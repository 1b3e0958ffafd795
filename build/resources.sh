#!/bin/bash
# Unpacks the AARs Maven copied, puts their classes on the class paths and
# makes R and the resources apk with Debian's aapt.
# Arguments: project folder, target folder, framework-res.apk
set -e
base=$1; target=$2; framework=$3
aars=$target/aars; gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
packages=(); resdirs=()
for scope in compile test; do
  [ -d "$aars/$scope" ] || continue
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
      unzip -q -o "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
      done
    fi
    if [ $scope = compile ]; then
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
      package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$package" ] && packages+=("$package")
    fi
  done
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$extra"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
P
# The update APK that the towns server stand-in serves: the resources apk, signed with a key made here.
[ -f "$target/update-key.p12" ] || keytool -genkeypair -keystore "$target/update-key.p12" -storepass android \
  -alias update -keyalg RSA -keysize 2048 -validity 3650 -dname CN=ru.pellatec >/dev/null 2>&1
cp "$target/resources.ap_" "$target/update.apk"
jarsigner -keystore "$target/update-key.p12" -storepass android "$target/update.apk" update >/dev/null
# The certificate of the market stand-in (townsserver.MarketServer), also the tests' trust store.
[ -f "$target/market.p12" ] || keytool -genkeypair -keystore "$target/market.p12" -storepass changeit -storetype PKCS12 \
  -alias androidquery.appspot.com -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=androidquery.appspot.com \
  -ext SAN=dns:androidquery.appspot.com >/dev/null 2>&1
