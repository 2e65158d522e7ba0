/*
 * Tests that SgiApplet.firmarElectronicamente signs either one text or a JSON batch with the test
 * PKI's FIEL certificate and key, and that it refuses inputs that fail a validation. Each test
 * gets a fresh applet from Apoyo.applet, which starts the shared OCSP responder first, so the
 * revocation check has a server to query. Signatures are checked on their own with Apoyo.verifica
 * against the original string the applet reports.
 */
package com.novell.applet.firmaElectronica.main;

import static com.novell.applet.firmaElectronica.Apoyo.CLAVE;
import static com.novell.applet.firmaElectronica.Apoyo.RFC;
import static com.novell.applet.firmaElectronica.Apoyo.SERIE;
import static com.novell.applet.firmaElectronica.Apoyo.applet;
import static com.novell.applet.firmaElectronica.Apoyo.pki;
import static com.novell.applet.firmaElectronica.Apoyo.verifica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.google.gson.Gson;
import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.SgiAppletException;

public class FirmaTest {

	/**
	 * Two documents in the JSON shape of DocumentoVO; the second text holds a pipe, and the batch
	 * test expects it copied unchanged between the RFC and the closing "||".
	 */
	private static final String LOTE = "[{\"cadenaOriginal\": \"uno\"}, {\"cadenaOriginal\": \"dos|2\"}]";

	@Test
	public void firmaUnTextoEnProd() throws Exception {
		SgiApplet applet = applet();
		applet.firmarElectronicamente(RFC, CLAVE, pki("fiel.cer"), pki("fiel.key"), SERIE, "texto ñ", "prod");
		// Expected original string: "||" + serial + "|UTF-8|" + RFC + "|" + text + "||"; the "ñ"
		// checks that the bytes the applet signed are the UTF-8 bytes verifica uses.
		assertEquals("||" + SERIE + "|UTF-8|" + RFC + "|texto ñ||", applet.getCadena());
		assertTrue(verifica(applet.getFirma(), applet.getCadena(), "fiel.cer"));
		assertEquals(SERIE, applet.getNumeroSerieCertificado());
	}

	@Test
	public void firmaUnLoteEnUat() throws Exception {
		SgiApplet applet = applet();
		// The trailing true selects the batch; the serial argument is empty, yet each original
		// string still carries SERIE, so that serial comes from the certificate.
		applet.firmarElectronicamente(RFC, CLAVE, pki("fiel.cer"), pki("fiel.key"), "", LOTE, "uat", true);
		// In batch mode getFirma holds a JSON list, one map per document with its original string
		// and its Base64 signature.
		List<Map<String, String>> firmados = new Gson().fromJson(applet.getFirma(), List.class);
		assertEquals(2, firmados.size());
		String[] textos = {"uno", "dos|2"};
		for (int i = 0; i < textos.length; i++) {
			String cadena = firmados.get(i).get("cadenaOriginal");
			assertEquals("||" + SERIE + "|UTF-8|" + RFC + "|" + textos[i] + "||", cadena);
			assertTrue(verifica(firmados.get(i).get("firmaDigital"), cadena, "fiel.cer"));
		}
	}

	@Test
	public void rechazaLoQueNoPasaLasValidaciones() throws Exception {
		// Each case changes one input from the valid set: revoked certificate, certificate from an
		// untrusted issuer, a sello certificate, another RFC, serial "1", and a wrong password,
		// whose reason is not checked.
		assertRechazo(FielExceptionEnum.FIEL_REVOCADO, RFC, CLAVE, "fiel-revocada.cer", "fiel.key", "");
		assertRechazo(FielExceptionEnum.FIEL_ERROR_CRT_NO_CONFIANZA, RFC, CLAVE, "otra-ac-fiel.cer", "fiel.key", "");
		assertRechazo(FielExceptionEnum.FIEL_TIPO_CERT_INCORRECTO, RFC, CLAVE, "sello.cer", "sello.key", "");
		assertRechazo(FielExceptionEnum.FIEL_ERROR_RFC_INVALIDO, "BBB020202BBB", CLAVE, "fiel.cer", "fiel.key", "");
		assertRechazo(FielExceptionEnum.FIEL_ERROR_NUMERO_SERIE, RFC, CLAVE, "fiel.cer", "fiel.key", "1");
		assertRechazo(null, RFC, "otra", "fiel.cer", "fiel.key", "");
	}

	/** Por texto y por lote: una SgiAppletException con la razón en su error de origen, y sin firma. */
	private static void assertRechazo(FielExceptionEnum razon, String rfc, String clave, String cer, String key,
			String serie) throws Exception {
		// Every case runs once per text and once per batch, each on a new applet.
		for (boolean masivo : new boolean[] {false, true}) {
			SgiApplet applet = applet();
			SgiAppletException e = assertThrows(SgiAppletException.class, () -> {
				if (masivo) {
					applet.firmarElectronicamente(rfc, clave, pki(cer), pki(key), serie, LOTE, "prod", true);
				} else {
					applet.firmarElectronicamente(rfc, clave, pki(cer), pki(key), serie, "texto", "prod");
				}
			});
			if (razon != null) {
				// The reason is compared with the message of the originating error, not with the
				// wrapper's own message.
				assertEquals(razon.getMensaje(), e.getErrorOrigen().getMessage());
			}
			assertNull(applet.getFirma());
		}
	}
}
