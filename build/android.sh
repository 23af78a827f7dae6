#!/usr/bin/env bash
# Android build steps Maven has no plugin for (called by pom.xml from the project folder):
#   main: unpack each AAR's classes onto target/classes, link the app's and the AARs' resources with
#         aapt into target/resources.ap_ and the libraries' R classes;
#   test: unpack the test-only AARs onto target/test-classes and tell Robolectric where the app is.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # aar, classes dir, work dir
  mkdir -p "$3"
  unzip -qo "$1" -d "$3"
  if [ -f "$3/classes.jar" ]; then unzip -qo "$3/classes.jar" -d "$2"; fi
}

case "$1" in
main)
  rm -rf "$t/aar" "$t/generated-sources/r"
  mkdir -p "$t/classes" "$t/generated-sources/r"
  res=() pkgs=()
  for a in "$t"/aars/main/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    unpack "$a" "$t/classes" "$d"
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
      # This framework-res lacks android:lStar, and old aapt reads ids only in the <item> form.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s# android:lStar="[^"]*"##g; s#<attr name="android:lStar"[^>]*/>##g' {} +
      res+=(-S "$d/res")
    fi
  done
  # This framework-res predates foregroundServiceType "specialUse"; Robolectric reads the manifest itself.
  sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$extra"
  # The app's own R is src's R.java, its ids pinned by res/values/public.xml.
  rm -f "$t/generated-sources/r/com/talredor/android/R.java"
  ;;
test)
  mkdir -p "$t/test-classes/com/android/tools"
  for a in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes" "$t/aar-test/$(basename "$a" .aar)"
  done
  # TLS for the web stand-in: a certificate for every name in stubs/hosts, and a truststore with it.
  if [ ! -f "$t/stubs/trust.p12" ]; then
    mkdir -p "$t/stubs"
    san=$(grep -v '^#' stubs/hosts | tr -s ' ' '\n' | grep '[a-z]' | sed 's/^/dns:/' | paste -sd,)
    keytool -genkeypair -alias web -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in -ext "SAN=$san" \
      -keystore "$t/stubs/web.p12" -storetype PKCS12 -storepass talredor -keypass talredor
    keytool -exportcert -alias web -keystore "$t/stubs/web.p12" -storepass talredor -file "$t/stubs/web.crt"
    keytool -importcert -noprompt -alias web -file "$t/stubs/web.crt" -keystore "$t/stubs/trust.p12" -storetype PKCS12 -storepass talredor
  fi
  printf '%s\n' android_merged_manifest=src/main/AndroidManifest.xml android_resource_apk=$t/resources.ap_ \
    android_custom_package=com.talredor.android > "$t/test-classes/com/android/tools/test_config.properties"
  ;;
esac
