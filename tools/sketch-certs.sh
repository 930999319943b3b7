#!/bin/bash
# For the sketch server stand-in (stubs/sketchserver): makes its certificate for render.service.example (never
# committed), a trust store holding it, and a hosts file that points the name at a loopback address of this
# checkout's own (so that several checkouts' servers can run side by side). The tests and the start get both
# through surefire's argLine (jdk.net.hosts.file, javax.net.ssl.trustStore).
# Usage: sketch-certs.sh OUT_DIR JAVA_HOME
set -euo pipefail
out=$1 keytool=$2/bin/keytool host=render.service.example pass=changeit
mkdir -p "$out"
if [ -z "$(find "$out/trust.p12" -mtime -20 2>/dev/null)" ]; then
  rm -f "$out/server.p12" "$out/server.crt" "$out/trust.p12"
  "$keytool" -genkeypair -alias render -keyalg RSA -keysize 2048 -validity 30 -dname "CN=$host" \
    -ext "SAN=dns:$host" -storetype PKCS12 -keystore "$out/server.p12" -storepass $pass -keypass $pass
  "$keytool" -exportcert -alias render -keystore "$out/server.p12" -storepass $pass -rfc -file "$out/server.crt"
  "$keytool" -importcert -noprompt -alias render -file "$out/server.crt" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass $pass
fi
n=$(( $(pwd | cksum | cut -d' ' -f1) % 200 + 20 ))
printf '127.0.0.1 localhost\n127.0.0.%s %s\n' "$n" "$host" > "$out/hosts"
