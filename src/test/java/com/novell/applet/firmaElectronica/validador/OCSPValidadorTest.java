package com.novell.applet.firmaElectronica.validador;

import static com.novell.applet.firmaElectronica.Apoyo.pki;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.junit.Test;

import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.OSCPFielException;
import com.sun.net.httpserver.HttpsServer;

import stubs.RespondedorOCSP;

public class OCSPValidadorTest {

	private final OCSPValidador ocsp = new OCSPValidador();

	@Test
	public void validarVigenciaCertificadoRechazaFechasFueraOIlegibles() throws Exception {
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
		FielExceptionEnum[] errores = {null, FielExceptionEnum.FIEL_OCSP_MALFORMED_REQUEST,
				FielExceptionEnum.FIEL_OCSP_INTERNAL_ERROR, FielExceptionEnum.FIEL_OCSP_TRY_LATER, null,
				FielExceptionEnum.FIEL_OCSP_SIG_REQUIRED, FielExceptionEnum.FIEL_OCSP_UNAUTHORIZED};
		for (int estado = 1; estado < errores.length; estado++) {
			if (errores[estado] != null) {
				byte[] respuesta = new OCSPRespGenerator().generate(estado, null).getEncoded();
				assertEstatus(errores[estado], 200, respuesta);
			}
		}
		assertEstatus(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, 500, new byte[0]);
	}

	/** Un servidor que da siempre la misma respuesta HTTP. */
	private void assertEstatus(FielExceptionEnum error, int codigo, byte[] cuerpo) throws Exception {
		HttpsServer servidor = RespondedorOCSP.servidor(0, new File(pki("localhost.p12")),
				"changeit".toCharArray(), intercambio -> {
					intercambio.getResponseHeaders().set("Content-Type", "application/ocsp-response");
					intercambio.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
					intercambio.getResponseBody().write(cuerpo);
					intercambio.close();
				});
		try {
			assertEstatus(error, servidor);
		} finally {
			servidor.stop(0);
		}
	}

	private void assertEstatus(FielExceptionEnum error, HttpsServer servidor) throws Exception {
		String url = "https://localhost:" + servidor.getAddress().getPort() + "/ocsp";
		OSCPFielException e = assertThrows(OSCPFielException.class, () -> ocsp.getEstatusOcsp(
				new FileInputStream(pki("fiel.cer")), url, new FileInputStream(pki("acroot.cer"))));
		assertTrue(e.getMensaje(), e.getMensaje().startsWith(error.getMensaje()));
		if (error == FielExceptionEnum.FIEL_OCSP_TRY_LATER) {
			assertTrue(e.getMensaje(), e.getMensaje().contains(url));
		}
	}
}
