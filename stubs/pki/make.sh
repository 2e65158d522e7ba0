#!/bin/sh
# PKI de prueba que sustituye a la del SAT: una AC raíz, FIEL, sello y certificados de apoyo,
# válidos hasta 2040. Se ejecutó una vez; sus archivos están junto a este script.
# La FIEL revocada y la de AGC comparten la llave de fiel.key (misma contraseña).
set -e
cd "$(dirname "$0")"
PASS=12345678a
DIAS=$(( ($(date -ud 2040-12-31 +%s) - $(date -u +%s)) / 86400 ))
serie() { printf '0x'; printf '%s' "$1" | od -An -tx1 | tr -d ' \n'; }
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
cat > "$tmp/ext.cnf" <<'CNF'
[raiz]
basicConstraints = critical, CA:true
keyUsage = critical, keyCertSign, cRLSign
subjectKeyIdentifier = hash
[fiel]
keyUsage = critical, digitalSignature, nonRepudiation, dataEncipherment, keyAgreement
nsCertType = client, email
[sello]
keyUsage = critical, digitalSignature, nonRepudiation
CNF
raiz() { # nombre, sujeto
	openssl req -x509 -newkey rsa:2048 -nodes -keyout "$1.key" -subj "$2" -days "$DIAS" \
		-config "$tmp/ext.cnf" -extensions raiz -out "$1.cer"
}
emitir() { # ac, salida, llave, serie, extensiones, sujeto
	openssl req -new -key "$3" -subj "$6" -out "$tmp/req.csr"
	openssl x509 -req -in "$tmp/req.csr" -CA "$1.cer" -CAkey "$1.key" -set_serial "$(serie "$4")" \
		-days "$DIAS" -extfile "$tmp/ext.cnf" -extensions "$5" -out "$2"
}
llave() { # salida DER cifrada, como las .key del SAT
	openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$tmp/$1.pem"
	openssl pkcs8 -topk8 -v1 PBE-SHA1-3DES -in "$tmp/$1.pem" -outform DER -out "$1" -passout pass:$PASS
}
TITULAR="/CN=CONTRIBUYENTE DE PRUEBA/x500UniqueIdentifier=AAA010101AAA \/ AAAA010101HDFRRN09"
raiz acroot "/CN=AC DE PRUEBA/O=PRUEBAS FIEL/C=MX"
raiz otra-ac "/CN=OTRA AC/O=NO CONFIABLE/C=MX"
llave fiel.key
llave sello.key
emitir acroot fiel.cer "$tmp/fiel.key.pem" 00001000000500000001 fiel "$TITULAR"
emitir acroot fiel-revocada.cer "$tmp/fiel.key.pem" 00001000000500000002 fiel "$TITULAR"
emitir acroot agc.cer "$tmp/fiel.key.pem" 00001099999900000003 fiel "$TITULAR"
emitir acroot sello.cer "$tmp/sello.key.pem" 00001000000500000004 sello "$TITULAR/OU=SUCURSAL 1"
emitir otra-ac otra-ac-fiel.cer "$tmp/fiel.key.pem" 00002000000100000001 fiel "$TITULAR"
echo 00001000000500000002 > revocados.txt
cp acroot.cer ../../src/main/resources/resources/acroot.cer
# TLS del respondedor OCSP en localhost, y el almacén de confianza que recibe la JVM del applet
rm -f localhost.p12 truststore.p12
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost \
	-ext SAN=dns:localhost -validity "$DIAS" -keystore localhost.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias localhost -keystore localhost.p12 -storepass changeit -file "$tmp/localhost.cer"
keytool -importcert -noprompt -alias localhost -file "$tmp/localhost.cer" -keystore truststore.p12 \
	-storetype PKCS12 -storepass changeit
