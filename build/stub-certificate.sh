#!/usr/bin/env bash
# Build step (run by Maven at generate-test-resources): makes the self-signed localhost certificate
# that the backend stand-in (stubs/) serves HTTPS with, and the trust store the test JVM and the
# start command trust it through. Both live in target/stub-tls, password "changeit".
set -euo pipefail
dir="$1/stub-tls"
[ -s "$dir/trust.p12" ] && exit 0
rm -rf "$dir" && mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/server.p12" \
    -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stub -keystore "$dir/server.p12" -storepass changeit -file "$dir/stub.cer"
keytool -importcert -alias stub -file "$dir/stub.cer" -storetype PKCS12 -keystore "$dir/trust.p12" \
    -storepass changeit -noprompt
