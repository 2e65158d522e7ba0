#!/bin/bash
# Arranca el applet como lo hace la página, con los sustitutos de stubs/: el respondedor OCSP, el
# plug-in de Java del navegador y, si no hay otra configuración, la ARA de ejemplo.
# Uso: stubs/run.sh [nombre=valor ...] < llamadas   (un arreglo JSON por línea)
# Los argumentos son los <param> del applet; APPLET=clase abre otro applet (p. ej. SgiPanel).
set -e
raiz=$(cd "$(dirname "$0")/.." && pwd)
pki=$raiz/stubs/pki
cd "$raiz"
mvn -B -q -f stubs/pom.xml install >&2
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt >&2
cp=target/classes:$(cat target/classpath.txt)

ara=/var/opt/novell/novlwww
if [ ! -e $ara/ara.properties ] && mkdir -p $ara 2>/dev/null; then
	cp stubs/ara/ara.properties stubs/ara/certificados.txt $ara/
fi

puerto=$(sed -n 's|^prod.ocsp.url.https=https://localhost:\([0-9]*\)/.*|\1|p' src/main/resources/resources/ocsp.properties)
registro=$(mktemp)
java -cp "$cp" stubs.RespondedorOCSP "$puerto" "$pki/acroot.cer" "$pki/acroot.key" "$pki/revocados.txt" \
	"$pki/localhost.p12" changeit > "$registro" 2>&1 &
respondedor=$!
trap 'kill $respondedor 2>/dev/null; rm -f "$registro"' EXIT
for _ in $(seq 50); do
	grep -q Respondedor "$registro" && break
	kill -0 $respondedor || { cat "$registro"; exit 1; }
	sleep 0.2
done

pantalla=()
[ -n "$DISPLAY" ] || pantalla=(xvfb-run -a)
"${pantalla[@]}" java -Djavax.net.ssl.trustStore="$pki/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
	-cp "$cp" stubs.PluginNavegador "${APPLET:-com.novell.applet.firmaElectronica.main.SgiApplet}" "$@"
