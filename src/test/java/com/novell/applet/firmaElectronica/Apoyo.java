package com.novell.applet.firmaElectronica;

import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

import com.novell.applet.firmaElectronica.main.SgiApplet;

import stubs.RespondedorOCSP;

/**
 * La PKI de prueba de stubs/pki, el respondedor OCSP y el applet como lo abre la página.
 */
public final class Apoyo {

	public static final String CLAVE = "12345678a";
	public static final String RFC = "AAA010101AAA";
	public static final String SERIE = "00001000000500000001";
	private static boolean respondedorIniciado;

	private Apoyo() {
	}

	public static String pki(String archivo) {
		return new File(System.getProperty("pki", "stubs/pki"), archivo).getPath();
	}

	/** El respondedor OCSP en el puerto que nombra ocsp.properties, una vez por JVM. */
	public static synchronized void respondedor() throws Exception {
		if (!respondedorIniciado) {
			Properties prop = new Properties();
			prop.load(Apoyo.class.getClassLoader().getResourceAsStream("resources/ocsp.properties"));
			int puerto = new URL(prop.getProperty("prod.ocsp.url.https")).getPort();
			RespondedorOCSP.iniciar(String.valueOf(puerto), pki("acroot.cer"), pki("acroot.key"),
					pki("revocados.txt"), pki("localhost.p12"), "changeit");
			respondedorIniciado = true;
		}
	}

	/** Un applet nuevo con los parámetros de la página (nombre=valor), tras init(). */
	public static SgiApplet applet(String... parametros) throws Exception {
		respondedor();
		final Properties valores = new Properties();
		for (String parametro : parametros) {
			String[] par = parametro.split("=", 2);
			valores.setProperty(par[0], par[1]);
		}
		SgiApplet applet = new SgiApplet();
		applet.setStub((AppletStub) Proxy.newProxyInstance(Apoyo.class.getClassLoader(),
				new Class[] {AppletStub.class}, (p, metodo, args) ->
						metodo.getName().equals("getParameter") ? valores.getProperty((String) args[0]) : null));
		applet.init();
		return applet;
	}

	/** Si la firma en Base64 es la de los bytes UTF-8 del texto con la llave del certificado. */
	public static boolean verifica(String firmaBase64, String texto, String certificado) throws Exception {
		Signature firma = Signature.getInstance("SHA256withRSA");
		firma.initVerify(RespondedorOCSP.certificado(pki(certificado)));
		firma.update(texto.getBytes(StandardCharsets.UTF_8));
		return firma.verify(Base64.getMimeDecoder().decode(firmaBase64));
	}
}
