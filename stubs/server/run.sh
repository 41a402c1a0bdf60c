#!/usr/bin/env bash
# Runs a command (e.g. `mvn test`) with the stand-in wallpaper server up: makes its certificate
# and the trust store the tests use, maps the app's hosts to this machine in a JVM hosts file,
# starts stubs/server/Server.java on 127.0.0.1:443, waits until it answers, runs the command and
# stops the server. The pom's surefire argLine reads the files from target/stub-server.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
work="$root/target/stub-server"
hosts="wallpapers.example wallpaper-api.example wallpapers-api.example previews.example webwall.example"
pass=changeit
mkdir -p "$work"
rm -f "$work/server.p12" "$work/server.pem" "$work/truststore.p12"
san=$(printf 'dns:%s,' $hosts)
keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=wallpapers.example" -ext "SAN=${san}dns:localhost,ip:127.0.0.1" \
  -keystore "$work/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
keytool -exportcert -rfc -alias stub -keystore "$work/server.p12" -storetype PKCS12 \
  -storepass "$pass" -file "$work/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias stub -file "$work/server.pem" -keystore "$work/truststore.p12" \
  -storetype PKCS12 -storepass "$pass" >/dev/null 2>&1
{ echo "127.0.0.1 localhost"; echo "127.0.0.1 $hosts"; } > "$work/hosts"

java -Djava.awt.headless=true "$here/Server.java" "$here/catalogue.txt" "$work/server.p12" "$pass" 443 \
  > "$work/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 1 120); do
  if curl -sf --cacert "$work/server.pem" --resolve wallpapers.example:443:127.0.0.1 \
      "https://wallpapers.example/api.php?action=settings" >/dev/null; then
    break
  fi
  if ! kill -0 $server 2>/dev/null; then cat "$work/server.log"; exit 1; fi
  sleep 0.5
done
cd "$root"
"$@"
