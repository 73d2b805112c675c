#!/bin/bash
# Makes the search stand-in's self-signed certificate for the names in ./hosts (unless the store
# is newer than ./hosts): a PKCS12 store holding the key (used by server.SearchService) and the
# same certificate as a trusted entry (the tests' javax.net.ssl.trustStore).
# Usage: make-cert.sh <store> [password]
set -e
store=$1; pass=${2:-yappsearch}
[ "$store" -nt "$(dirname "$0")/hosts" ] && exit 0
mkdir -p "$(dirname "$store")"; rm -f "$store.tmp"
san=$(grep -v '^#' "$(dirname "$0")/hosts" | awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}')
keytool -genkeypair -alias search -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Yapp search stand-in" \
  -ext "SAN=$san" -storetype PKCS12 -keystore "$store.tmp" -storepass "$pass" -keypass "$pass"
keytool -exportcert -alias search -keystore "$store.tmp" -storepass "$pass" -file "$store.cer"
keytool -importcert -noprompt -alias trusted -file "$store.cer" -keystore "$store.tmp" -storepass "$pass"
rm -f "$store.cer"
mv "$store.tmp" "$store"
