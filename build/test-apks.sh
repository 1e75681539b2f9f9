#!/usr/bin/env bash
# Run by the build (antrun, generate-test-resources) in target/: signs the build's own resources
# .ap_, an archive of this package, with Debian's apksigner (v1 to v3, no v4 .idsig) into the
# update tests' APKs: test-apks/app.apk under the key the tests give the installed app, and
# test-apks/other-signer.apk under another key.
set -eu
rm -rf test-apks; mkdir -p test-apks
for who in app other-signer; do
  keytool -genkeypair -alias "$who" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$who" \
    -storetype PKCS12 -keystore "test-apks/$who.p12" -storepass testpass -keypass testpass
  apksigner sign --ks "test-apks/$who.p12" --ks-pass pass:testpass --v4-signing-enabled false \
    --out "test-apks/$who.apk" resources.ap_
done
