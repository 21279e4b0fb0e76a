#!/usr/bin/env bash
# Runs a command with the school server stand-in up, then takes it down:
#   bash stubs/with-server.sh mvn -B test
# Makes the stand-in's self-signed certificate for the two https names with the JDK's keytool,
# and target/server/truststore.p12 (the JDK's own CAs and that certificate) that the app's JVM
# trusts; starts stubs/server/SchoolServer.java on 127.0.0.1 ports 80 and 443.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=$(dirname "$here")/target/server
mkdir -p "$work/files"
if [ ! -f "$work/truststore.p12" ]; then
  keytool -genkeypair -keystore "$work/server.p12" -storetype PKCS12 -storepass changeit \
    -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=workbook.example \
    -ext SAN=dns:workbook.example,dns:workbook-server.example
  keytool -exportcert -rfc -keystore "$work/server.p12" -storepass changeit -alias server \
    -file "$work/server.cer"
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
  keytool -importkeystore -noprompt -srckeystore "$java_home/lib/security/cacerts" \
    -srcstorepass changeit -destkeystore "$work/truststore.p12" -deststoretype PKCS12 \
    -deststorepass changeit >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$work/truststore.p12" -storepass changeit \
    -alias school-server -file "$work/server.cer"
fi
java "$here/server/SchoolServer.java" "$here/server/school-data.txt" "$work/server.p12" "$work/files" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then break; fi
  kill -0 $server 2>/dev/null || { echo "school server stand-in did not start" >&2; exit 1; }
  sleep 0.5
done
"$@"
