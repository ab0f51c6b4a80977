#!/usr/bin/env bash
# Starts Felix (laid in target/felix by `mvn -B verify`) with this bundle, HTTPS on 8443.
# On the first start it makes target/felix/security/: the keystores and the settings file.
set -e
cd "$(dirname "$0")/target/felix"
if [ ! -d security ]; then
  mkdir security
  S=$PWD/security P=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')
  keytool -genkeypair -keystore $S/server.p12 -storepass $P -alias server -keyalg RSA -validity 3650 \
    -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost
  keytool -exportcert -rfc -keystore $S/server.p12 -storepass $P -alias server -file $S/server.cer
  keytool -importcert -noprompt -keystore $S/truststore.p12 -storepass $P -alias server -file $S/server.cer
  keytool -genseckey -keystore $S/encryption.jceks -storetype JCEKS -storepass $P -keypass $P \
    -alias secret -keyalg AES -keysize 256
  A=com.ge.dspmicro.security.admin
  cat > $S/$A.cfg <<CFG
$A.server.keystore.path=$S/server.p12
$A.server.keystore.type=PKCS12
$A.server.keystore.password=$P
$A.server.keymanager.password=$P
$A.truststore.path=$S/truststore.p12
$A.truststore.type=PKCS12
$A.truststore.password=$P
$A.encryption.keystore.path=$S/encryption.jceks
$A.encryption.keystore.type=JCEKS
$A.encryption.keystore.password=$P
$A.encryption.alias=secret
$A.encryption.alias.password=$P
$A.shutdownhook.port=${SHUTDOWNHOOK_PORT:-8765}
org.apache.felix.https.enable=true
CFG
fi
exec java -Dfelix.auto.deploy.action=install,start -Dorg.osgi.framework.storage.clean=onFirstInit \
  -Dorg.apache.felix.http.jettyEnabled=true -Dorg.osgi.service.http.port.secure=8443 -jar felix.jar
