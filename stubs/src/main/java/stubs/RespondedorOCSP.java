/*
 * Sustituto del respondedor OCSP del SAT, que aquí no se tiene: un servidor HTTPS en localhost que
 * responde con BouncyCastle 1.46, firmando con la llave de la AC raíz de prueba.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Para cada CertificateID de la petición responde revocado si su serie está en la lista de
 * revocados, desconocido si el emisor no es su AC raíz, y bueno en otro caso; devuelve las
 * extensiones de la petición (el nonce).
 */
public class RespondedorOCSP implements HttpHandler {

	private final X509Certificate raiz;
	private final PrivateKey llave;
	private final Set<String> revocados;
	private final Date fechaRevocacion;

	RespondedorOCSP(X509Certificate raiz, PrivateKey llave, File listaRevocados) throws Exception {
		this.raiz = raiz;
		this.llave = llave;
		this.revocados = new HashSet<String>(Files.readAllLines(listaRevocados.toPath()));
		this.fechaRevocacion = new Date(listaRevocados.lastModified());
	}

	/**
	 * Uso: puerto ac-raiz.cer ac-raiz.key(PEM PKCS#8) revocados.txt almacen-tls.p12 contraseña
	 */
	public static void main(String[] args) throws Exception {
		iniciar(args);
		System.out.println("Respondedor OCSP en https://localhost:" + args[0] + "/");
	}

	public static HttpsServer iniciar(String... args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		return servidor(Integer.parseInt(args[0]), new File(args[4]), args[5].toCharArray(),
				new RespondedorOCSP(certificado(args[1]), llave(args[2]), new File(args[3])));
	}

	/** El certificado X.509 de un archivo DER o PEM. */
	public static X509Certificate certificado(String archivo) throws Exception {
		try (InputStream in = new FileInputStream(archivo)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** La llave RSA de un archivo PEM PKCS#8 sin cifrar. */
	public static PrivateKey llave(String archivoPem) throws Exception {
		String pem = new String(Files.readAllBytes(new File(archivoPem).toPath()), StandardCharsets.US_ASCII);
		byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
	}

	/**
	 * Un servidor HTTPS en localhost con la llave y el certificado del almacén PKCS#12.
	 */
	public static HttpsServer servidor(int puerto, File almacenTls, char[] contrasenia, HttpHandler manejador)
			throws Exception {
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(almacenTls)) {
			almacen.load(in, contrasenia);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(almacen, contrasenia);
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(kmf.getKeyManagers(), null, null);
		HttpsServer servidor = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(contexto));
		servidor.createContext("/", manejador);
		servidor.start();
		return servidor;
	}

	public void handle(HttpExchange intercambio) {
		try {
			byte[] respuesta = responder(intercambio.getRequestBody().readAllBytes()).getEncoded();
			intercambio.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			intercambio.sendResponseHeaders(200, respuesta.length);
			try (OutputStream out = intercambio.getResponseBody()) {
				out.write(respuesta);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			intercambio.close();
		}
	}

	private OCSPResp responder(byte[] cuerpo) throws Exception {
		OCSPReq peticion;
		try {
			peticion = new OCSPReq(cuerpo);
		} catch (Exception e) {
			return new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null);
		}
		BasicOCSPRespGenerator generador = new BasicOCSPRespGenerator(raiz.getPublicKey());
		generador.setResponseExtensions(peticion.getRequestExtensions());
		for (Req req : peticion.getRequestList()) {
			CertificateID id = req.getCertID();
			CertificateStatus estado = CertificateStatus.GOOD;
			if (!id.matchesIssuer(raiz, "BC")) {
				estado = new UnknownStatus();
			} else if (revocados.contains(serieSat(id.getSerialNumber()))) {
				estado = new RevokedStatus(fechaRevocacion, 0);
			}
			generador.addResponse(id, estado);
		}
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				generador.generate("SHA256WithRSA", llave, null, new Date(), "BC"));
	}

	/** La serie como la escribe el SAT: los bytes ASCII del número. */
	private static String serieSat(BigInteger serie) {
		return new String(serie.toByteArray(), StandardCharsets.US_ASCII);
	}
}
