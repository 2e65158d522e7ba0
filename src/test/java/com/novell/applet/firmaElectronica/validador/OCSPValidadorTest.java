/*
 * Tests OCSPValidador's validity-range check, certificate parsing and OCSP status query against
 * HTTPS servers on system-chosen ports. Some servers are the RespondedorOCSP stub run with a
 * chosen root and signing key; others use a handler that builds each response from the parsed
 * request, to send error statuses, a response for another serial, a stale nextUpdate or a replayed
 * response. Each server is stopped in a finally block, and the query always asks about fiel.cer
 * with acroot.cer as issuer, checking the exception message's prefix.
 */
package com.novell.applet.firmaElectronica.validador;

import static com.novell.applet.firmaElectronica.Apoyo.pki;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.junit.Test;

import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.OSCPFielException;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import stubs.RespondedorOCSP;

public class OCSPValidadorTest {

	private final OCSPValidador ocsp = new OCSPValidador();

	@Test
	public void validarVigenciaCertificadoRechazaFechasFueraOIlegibles() throws Exception {
		// Dates are yyMMddHHmmss, the form SgiCertificado produces; the cases are a range
		// containing the present, one starting in the future, one already ended and an end date in
		// another format.
		assertTrue(ocsp.validarVigenciaCertificado("200101000000", "391231235959"));
		assertVigencia(FielExceptionEnum.FIEL_FECHA_ACTUAL_MENOR_INICIAL, "380101000000", "391231235959");
		assertVigencia(FielExceptionEnum.FIEL_FECHA_ACTUAL_MAYOR_FINAL, "150101000000", "190101000000");
		assertVigencia(FielExceptionEnum.FIEL_ERROR_FORMATO_FECHA, "200101000000", "31/12/2039");
	}

	private void assertVigencia(FielExceptionEnum error, String inicio, String fin) {
		OSCPFielException e = assertThrows(OSCPFielException.class, () -> ocsp.validarVigenciaCertificado(inicio, fin));
		assertEquals(error.getMensaje(), e.getMensaje());
	}

	@Test
	public void getIssuerOrSubjectDeAlgoQueNoEsCertificado() {
		OSCPFielException e = assertThrows(OSCPFielException.class,
				() -> ocsp.getIssuerOrSubject(new ByteArrayInputStream("no".getBytes()), true));
		assertEquals(FielExceptionEnum.FIEL_ERROR_LECTURA_CERTIFICADO.getMensaje(), e.getMensaje());
	}

	@Test
	public void getEstatusOcspDesconocidoOFirmadoPorOtro() throws Exception {
		// un respondedor de otra AC no conoce la FIEL, pero firma con la llave de la raíz
		assertEstatus(FielExceptionEnum.FIEL_DESCONOCIDO, "otra-ac.cer", "acroot.key");
		// el de la raíz que firma con otra llave
		assertEstatus(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, "acroot.cer", "otra-ac.key");
	}

	private void assertEstatus(FielExceptionEnum error, String raiz, String llave) throws Exception {
		// Port "0" lets the system choose; assertEstatus reads the real port back through
		// getAddress.
		HttpsServer servidor = RespondedorOCSP.iniciar("0", pki(raiz), pki(llave), pki("revocados.txt"),
				pki("localhost.p12"), "changeit");
		try {
			assertEstatus(error, servidor);
		} finally {
			servidor.stop(0);
		}
	}

	@Test
	public void getEstatusOcspEstadosDeError() throws Exception {
		// 4 no es un estatus de OCSP: tampoco es bueno
		FielExceptionEnum[] errores = {null, FielExceptionEnum.FIEL_OCSP_MALFORMED_REQUEST,
				FielExceptionEnum.FIEL_OCSP_INTERNAL_ERROR, FielExceptionEnum.FIEL_OCSP_TRY_LATER,
				FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, FielExceptionEnum.FIEL_OCSP_SIG_REQUIRED,
				FielExceptionEnum.FIEL_OCSP_UNAUTHORIZED};
		// The index is the OCSP response status code: 0 is success and is skipped, and 4, which no
		// status defines, must be reported as a generic validation error.
		for (int estado = 1; estado < errores.length; estado++) {
			if (errores[estado] != null) {
				// generate(estado, null) builds a response with only that status and no body.
				byte[] respuesta = new OCSPRespGenerator().generate(estado, null).getEncoded();
				assertEstatus(errores[estado], 200, peticion -> respuesta);
			}
		}
		// An HTTP 500 with no body must also end in the generic validation error.
		assertEstatus(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, 500, peticion -> new byte[0]);
	}

	/** Un servidor que responde con el código dado y el cuerpo que da cada petición. */
	private void assertEstatus(FielExceptionEnum error, int codigo, Respuesta respuesta) throws Exception {
		HttpsServer servidor = servidor(respuesta, codigo);
		try {
			assertEstatus(error, servidor);
		} finally {
			servidor.stop(0);
		}
	}

	@Test
	public void getEstatusOcspRechazaRespuestaRepetidaDeOtraSerieOVencida() throws Exception {
		// A one-element array lets the handler keep the first response it built and return those
		// same bytes on every later request.
		byte[][] primera = {null};
		HttpsServer servidor = servidor(peticion -> {
			if (primera[0] == null) {
				primera[0] = buenaFirmada(peticion, 0, null);
			}
			return primera[0];
		}, 200);
		try {
			String url = "https://localhost:" + servidor.getAddress().getPort() + "/ocsp";
			// The first query passes: the response carries that request's nonce and a GOOD status
			// for its serial.
			assertTrue(ocsp.getEstatusOcsp(new FileInputStream(pki("fiel.cer")), url,
					new FileInputStream(pki("acroot.cer"))));
			// la misma respuesta, ya sin el nonce de la petición nueva
			assertEstatus(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, servidor);
		} finally {
			servidor.stop(0);
		}
		// otraSerie 1 answers for the requested serial plus one, so the status is for another
		// certificate.
		assertEstatus(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, 200, peticion -> buenaFirmada(peticion, 1, null));
		// A nextUpdate one minute in the past makes the response stale.
		Date vencida = new Date(System.currentTimeMillis() - 60000);
		assertEstatus(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, 200, peticion -> buenaFirmada(peticion, 0, vencida));
	}

	/** Bueno, firmado por la raíz, con el nonce de la petición, para la serie pedida más otraSerie. */
	private static byte[] buenaFirmada(OCSPReq peticion, long otraSerie, Date siguiente) throws Exception {
		X509Certificate raiz = RespondedorOCSP.certificado(pki("acroot.cer"));
		// Only the first entry of the request is answered; copying the request extensions puts its
		// nonce in the response.
		BigInteger serie = peticion.getRequestList()[0].getCertID().getSerialNumber();
		BasicOCSPRespGenerator generador = new BasicOCSPRespGenerator(raiz.getPublicKey());
		generador.setResponseExtensions(peticion.getRequestExtensions());
		generador.addResponse(new CertificateID(CertificateID.HASH_SHA1, raiz, serie.add(BigInteger.valueOf(otraSerie))),
				CertificateStatus.GOOD, new Date(), siguiente, null);
		return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
				generador.generate("SHA256WithRSA", RespondedorOCSP.llave(pki("acroot.key")), null, new Date(), "BC")).getEncoded();
	}

	interface Respuesta {
		byte[] para(OCSPReq peticion) throws Exception;
	}

	private static HttpsServer servidor(Respuesta respuesta, int codigo) throws Exception {
		HttpHandler manejador = intercambio -> {
			try {
				byte[] cuerpo = respuesta.para(new OCSPReq(intercambio.getRequestBody().readAllBytes()));
				intercambio.getResponseHeaders().set("Content-Type", "application/ocsp-response");
				// A length of -1 tells HttpServer no body follows; any other length is sent as a
				// fixed-length body.
				intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
				intercambio.getResponseBody().write(cuerpo);
			} catch (Exception e) {
				// HttpHandler can only throw IOException, so builder failures are wrapped; the
				// exchange is closed in the finally block either way.
				throw new IOException(e);
			} finally {
				intercambio.close();
			}
		};
		return RespondedorOCSP.servidor(0, new File(pki("localhost.p12")), "changeit".toCharArray(), manejador);
	}

	private void assertEstatus(FielExceptionEnum error, HttpsServer servidor) throws Exception {
		String url = "https://localhost:" + servidor.getAddress().getPort() + "/ocsp";
		OSCPFielException e = assertThrows(OSCPFielException.class, () -> ocsp.getEstatusOcsp(
				new FileInputStream(pki("fiel.cer")), url, new FileInputStream(pki("acroot.cer"))));
		// A prefix match, since the validator may append details; for TRY_LATER the message must
		// also name the queried URL.
		assertTrue(e.getMensaje(), e.getMensaje().startsWith(error.getMensaje()));
		if (error == FielExceptionEnum.FIEL_OCSP_TRY_LATER) {
			assertTrue(e.getMensaje(), e.getMensaje().contains(url));
		}
	}
}
