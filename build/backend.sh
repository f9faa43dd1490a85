#!/usr/bin/env bash
# Starts the backend replacement (stubs/backend) for one build: its own process, HTTPS on 443 (and
# plain HTTP on 80 for the one outside service the app calls over http) at the given loopback
# address, with a certificate made here and trusted by the test JVM through the truststore setting.
# It stops by itself when the Maven process that started it ends.
# Usage: backend.sh start <build dir> <address> <api path>
set -eu
cmd=$1; out=$2; addr=${3:-127.0.0.1}; path=${4:-V5/app/api.aspx}
base=$(cd "$(dirname "$0")/.." && pwd)
dir="$out/backend"
names="localhost files.example coupon-api.example giftapi.example netraapi.g72.biz os5.service.example m.partner.example m.service.example m.autoportal.example m5.service.example m5.mobileweb.example www.host.example www.carsite.example"
[ "$cmd" = start ] || { echo "usage: backend.sh start <build dir> <address>"; exit 2; }
mkdir -p "$dir/classes" "$dir/uploads"
if [ ! -f "$dir/keystore.p12" ] || ! grep -qx "$addr $names" "$dir/addr" 2>/dev/null; then
  rm -f "$dir/keystore.p12" "$dir/truststore.p12" "$dir/backend.cer"
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)"ip:127.0.0.1,ip:$addr"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -rfc -alias backend -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/backend.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias backend -file "$dir/backend.cer" -storetype PKCS12 \
    -keystore "$dir/truststore.p12" -storepass changeit >/dev/null 2>&1
  echo "$addr $names" > "$dir/addr"
fi
echo "$addr $names" > "$dir/hosts"
javac -nowarn -encoding UTF-8 -d "$dir/classes" "$base"/stubs/backend/src/backend/*.java
# the parent of this script is the Maven JVM
nohup java -cp "$dir/classes" backend.Backend "$addr" 443 "$path" "$base/stubs/backend/data" \
  "$dir/uploads" "$dir/keystore.p12" "$PPID" > "$dir/backend.log" 2>&1 &
for i in $(seq 1 50); do
  grep -q 'listening' "$dir/backend.log" 2>/dev/null && { cat "$dir/backend.log"; exit 0; }
  sleep 0.2
done
echo "backend did not start:"; cat "$dir/backend.log"; exit 1
