#!/bin/bash
# Makes test.jks, the keystore of the tests (store password "changeit"), with the JDK's keytool.
# signer, stranger, ca, user, expired, notca and leaf are DSA-1024 key entries (key password
# "keypass"); signer-cert, ca-cert and notca-cert are trusted-certificate entries. user is signed
# by ca, a CA; leaf is signed by notca, which is no CA; expired ran out in 2001.
set -e
cd "$(dirname "$0")"
rm -f test.jks
k() { keytool -keystore test.jks -storepass changeit -storetype JKS "$@"; }
new() { k -genkeypair -alias "$1" -keypass keypass -keyalg DSA -keysize 1024 -dname "CN=$1" "${@:2}"; }
new signer -validity 36500
new stranger -validity 36500
new ca -validity 36500 -ext bc:c
new user -validity 36500
new expired -startdate 2001/01/01 -validity 1
new notca -validity 36500
new leaf -validity 36500
k -exportcert -alias signer -file signer.cer
k -importcert -noprompt -alias signer-cert -file signer.cer
for pair in ca:user notca:leaf; do
  issuer=${pair%%:*}; subject=${pair##*:}
  k -exportcert -alias "$issuer" -file issuer.cer
  k -importcert -noprompt -alias "$issuer-cert" -file issuer.cer
  k -certreq -alias "$subject" -keypass keypass -file subject.csr
  k -gencert -alias "$issuer" -keypass keypass -validity 36500 -infile subject.csr -outfile subject.cer
  k -importcert -alias "$subject" -keypass keypass -file subject.cer
done
rm -f signer.cer issuer.cer subject.csr subject.cer
