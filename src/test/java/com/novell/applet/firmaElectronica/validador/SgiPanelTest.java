/*
 * Tests SgiPanel's certificate helpers with the test PKI: type detection, matching a key to its
 * certificate, the Base64 seal and the validity-range check. The ARA tests write a temporary store
 * of serial|status|start|end records, point the fixed configuration file at it, call
 * validarCertificado and then restore the previous configuration. So these tests need write access
 * to that path, and others that use it can't run at the same time.
 */
package com.novell.applet.firmaElectronica.validador;

import static com.novell.applet.firmaElectronica.Apoyo.CLAVE;
import static com.novell.applet.firmaElectronica.Apoyo.pki;
import static com.novell.applet.firmaElectronica.Apoyo.verifica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.SgiPanelException;

import mx.gob.sat.sgi.SgiCripto.SgiCertificado;
import mx.gob.sat.sgi.SgiCripto.SgiCriptoException;

public class SgiPanelTest {

	/**
	 * conAra writes ara.almacen here; the SgiARA stub resolves a relative store path from this
	 * file's folder.
	 */
	private static final Path CONFIG_ARA = Paths.get("/var/opt/novell/novlwww/ara.properties");

	private final SgiPanel panel = new SgiPanel();

	private SgiCertificado cert(String archivo) throws Exception {
		return panel.getCert(new FileInputStream(pki(archivo)));
	}

	@Test
	public void getCertTypeDistingueFielSelloAgcYOtros() throws Exception {
		// Codes seen: 1 for a FIEL, 2 for a sello, 5 for agc, and 3 for the root, which is none of
		// them; the stub's getType always returns 3, so SgiPanel must find 1, 2 and 5 by other
		// checks of the certificate.
		assertEquals(1, panel.getCertType(cert("fiel.cer")));
		assertEquals(2, panel.getCertType(cert("sello.cer")));
		assertEquals(5, panel.getCertType(cert("agc.cer")));
		assertEquals(3, panel.getCertType(cert("acroot.cer")));
	}

	@Test
	public void correspondenciaCertKeyRechazaOtraLlaveYOtraClave() throws Exception {
		// The right key gives true; another key gives FIEL_ERROR_CERT_NO_CORRES_KEY; a wrong
		// password comes out as the library's SgiCriptoException, not as a SgiPanelException.
		assertTrue(panel.correspondenciaCertKey(cert("fiel.cer"), new FileInputStream(pki("fiel.key")), CLAVE));
		SgiPanelException e = assertThrows(SgiPanelException.class, () ->
				panel.correspondenciaCertKey(cert("fiel.cer"), new FileInputStream(pki("sello.key")), CLAVE));
		assertEquals(FielExceptionEnum.FIEL_ERROR_CERT_NO_CORRES_KEY.getMensaje(), e.getMensaje());
		assertThrows(SgiCriptoException.class, () ->
				panel.correspondenciaCertKey(cert("fiel.cer"), new FileInputStream(pki("fiel.key")), "otra"));
	}

	@Test
	public void obtenerSelloDigitalEnLineasDe76() throws Exception {
		String sello = panel.obtenerSelloDigital(new FileInputStream(pki("fiel.key")), CLAVE, "cadena");
		// The seal is Base64 split into lines of 76 with the platform separator; five lines fit a
		// 256-byte signature: 344 characters, four lines of 76 plus one of 40.
		String[] lineas = sello.split(System.lineSeparator());
		assertEquals(5, lineas.length);
		assertEquals(76, lineas[0].length());
		// verifica uses the MIME decoder, which skips the line separators.
		assertTrue(verifica(sello, "cadena", "fiel.cer"));
	}

	@Test
	public void isExpiredFueraDeVigenciaOConFechaIlegible() {
		// isExpired is true outside the range and also when a date can't be parsed.
		assertFalse(SgiPanel.isExpired("200101000000", "391231235959"));
		assertTrue(SgiPanel.isExpired("380101000000", "391231235959"));
		assertTrue(SgiPanel.isExpired("150101000000", "190101000000"));
		assertTrue(SgiPanel.isExpired("ilegible", "391231235959"));
	}

	@Test
	public void validarCertificadoActivoYVigente() throws Exception {
		// Record fields are serial|status|start|end; 'S' means status A and a range containing the
		// present.
		assertEquals('S', conAra("1|A|200101000000|391231235959", "1"));
	}

	@Test
	public void validarCertificadoVencidoRevocadoDesconocidoYSinAra() throws Exception {
		// 'F' for a range that ended, 'R' for status R.
		assertEquals('F', conAra("1|A|150101000000|190101000000", "1"));
		assertEquals('R', conAra("1|R|200101000000|391231235959", "1"));
		// Serial "2" is missing from the store.
		assertAraFalla(FielExceptionEnum.MSG_NO_CERTIFICATE_FOUND, "1|A|200101000000|391231235959");
		// With no store file ConectaARA fails, which the panel reports as a connection error.
		assertAraFalla(FielExceptionEnum.MSG_ARA_ERROR_CONNECTION, null);
	}

	private void assertAraFalla(FielExceptionEnum error, String registro) throws Exception {
		SgiPanelException e = assertThrows(SgiPanelException.class, () -> conAra(registro, "2"));
		assertEquals(error.getMensaje(), e.getMensaje());
	}

	/** Consulta la serie en una ARA con ese registro (null: sin almacén), y deja la configuración como estaba. */
	private char conAra(String registro, String serie) throws Exception {
		// Creating and then deleting the temporary file gives an unused path, so a null record
		// leaves no store at all.
		File almacen = File.createTempFile("ara", ".txt");
		almacen.delete();
		if (registro != null) {
			Files.write(almacen.toPath(), registro.getBytes());
		}
		// The previous content is kept for restoring; createDirectories is needed because the
		// configuration's folder may not exist.
		byte[] anterior = Files.exists(CONFIG_ARA) ? Files.readAllBytes(CONFIG_ARA) : null;
		Files.createDirectories(CONFIG_ARA.getParent());
		Files.write(CONFIG_ARA, ("ara.almacen=" + almacen.getPath()).getBytes());
		try {
			return panel.validarCertificado(serie);
		} finally {
			almacen.delete();
			if (anterior != null) {
				Files.write(CONFIG_ARA, anterior);
			} else {
				Files.delete(CONFIG_ARA);
			}
		}
	}
}
