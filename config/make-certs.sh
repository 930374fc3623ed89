#!/usr/bin/env bash
# Stand-in for the app's servers: makes the HTTPS certificate of the member API stand-in
# (server.StandInServer, api.reader.example on 127.0.0.1:443) with the JDK's keytool.
#   target/certs/server.p12      the server's key and self-signed certificate (alias api)
#   target/certs/truststore.p12  that certificate alone, for the client's
#                                -Djavax.net.ssl.trustStore=target/certs/truststore.p12
#                                -Djavax.net.ssl.trustStorePassword=changeit
# Both stores use the password "changeit". Run from the project folder; does nothing when both exist.
set -euo pipefail
dir=target/certs
[ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.crt"
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.reader.example" -ext "SAN=DNS:api.reader.example" \
    -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias api -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -noprompt -alias api -file "$dir/server.crt" \
    -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
