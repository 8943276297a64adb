#!/bin/sh
# Creates the keystores of this installation when they are missing:
#   configuration/certs/CAMKeystore      PKCS#12, key pair "encryption" with a self-signed
#                                        certificate for localhost
#   configuration/certs/CAMKeystore.jks  the same entries as JKS, read by the services
#   configuration/csk/jCSKKeystore.bks   BKS, AES-256 secret key "csk"
# and the folder of the setting "temp" (temp/).
# The passwords are the ones configuration/cogstartup.xml holds encrypted
# (CRYPTO.cryptoProvider.Norbevia.keystoreFilePassword, CRYPTO.CSKPathPassword).
# The BKS store needs the BouncyCastle provider jar: BCPROV_JAR, or bcprov-jdk15on 1.66 in the
# local Maven repository.
set -e

INSTALL_DIR=$(cd "$(dirname "$0")/.." && pwd)
CERTS_DIR="$INSTALL_DIR/configuration/certs"
CSK_DIR="$INSTALL_DIR/configuration/csk"
PASSWORD=NoPassWordSet
BCPROV_JAR=${BCPROV_JAR:-${M2_REPO:-$HOME/.m2/repository}/org/bouncycastle/bcprov-jdk15on/1.66/bcprov-jdk15on-1.66.jar}

mkdir -p "$CERTS_DIR" "$CSK_DIR" "$INSTALL_DIR/temp"

if [ ! -f "$CERTS_DIR/CAMKeystore.jks" ]; then
	rm -f "$CERTS_DIR/CAMKeystore"
	keytool -J-Dkeystore.pkcs12.legacy -genkeypair -noprompt -alias encryption -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
		-dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" -validity 3650 \
		-storetype PKCS12 -keystore "$CERTS_DIR/CAMKeystore" -storepass "$PASSWORD" -keypass "$PASSWORD"
	keytool -importkeystore -noprompt -srckeystore "$CERTS_DIR/CAMKeystore" -srcstoretype PKCS12 \
		-srcstorepass "$PASSWORD" -destkeystore "$CERTS_DIR/CAMKeystore.jks" -deststoretype JKS \
		-deststorepass "$PASSWORD" -destkeypass "$PASSWORD" 2>/dev/null
fi

if [ ! -f "$CSK_DIR/jCSKKeystore.bks" ]; then
	keytool -genseckey -noprompt -alias csk -keyalg AES -keysize 256 \
		-storetype BKS -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BCPROV_JAR" \
		-keystore "$CSK_DIR/jCSKKeystore.bks" -storepass "$PASSWORD" -keypass "$PASSWORD"
fi
