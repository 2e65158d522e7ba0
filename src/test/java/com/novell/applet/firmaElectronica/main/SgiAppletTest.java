/*
 * Tests SgiApplet's methods that the page calls besides signing: init running the method named in
 * the page parameters, the file dialog, the RFC read from a certificate, the session RFC check,
 * exception messages and the panel properties. The dialog test starts a daemon thread that acts as
 * the user, finding the open FileDialog and closing it with a chosen file or none. The applet's
 * private panel field is read by reflection.
 */
package com.novell.applet.firmaElectronica.main;

import static com.novell.applet.firmaElectronica.Apoyo.CLAVE;
import static com.novell.applet.firmaElectronica.Apoyo.RFC;
import static com.novell.applet.firmaElectronica.Apoyo.applet;
import static com.novell.applet.firmaElectronica.Apoyo.pki;
import static com.novell.applet.firmaElectronica.Apoyo.verifica;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

import com.novell.applet.firmaElectronica.exception.FIELExceptions;
import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.OSCPFielException;
import com.novell.applet.firmaElectronica.exception.RFCException;
import com.novell.applet.firmaElectronica.exception.SgiPanelException;
import com.novell.applet.firmaElectronica.validador.SgiPanel;

public class SgiAppletTest {

	@Test
	public void initLlamaAlMetodoDeLosParametros() throws Exception {
		// Comma-separated in firmarElectronicamente's argument order (RFC, password, cer, key,
		// empty serial, text, environment), so after init the applet already holds a signature;
		// the pki paths must not contain commas.
		String parametros = String.join(",", RFC, CLAVE, pki("fiel.cer"), pki("fiel.key"), "", "desde init", "prod");
		SgiApplet applet = applet("methodName=firmarElectronicamente", "methodParameters=" + parametros);
		assertTrue(applet.getCadena().endsWith("|desde init||"));
		assertTrue(verifica(applet.getFirma(), applet.getCadena(), "fiel.cer"));
	}

	@Test
	public void showFileDialogDaLaRutaElegidaOVacio() throws Exception {
		SgiApplet applet = applet();
		File cer = new File(pki("fiel.cer")).getAbsoluteFile();
		// The helper must be started before showFileDialog, since that call blocks while the modal
		// dialog shows; the result must equal the absolute certificate path.
		responderDialogo(cer.getParent() + File.separator, cer.getName());
		assertEquals(cer.getPath(), applet.showFileDialog("Certificado", "*.cer"));
		// Cancelling, with null directory and file, must give an empty string.
		responderDialogo(null, null);
		assertEquals("", applet.showFileDialog("Certificado", "*.cer"));
	}

	/** Como la persona: elige un archivo en el diálogo abierto, o lo cancela (archivo null). */
	private static void responderDialogo(final String directorio, final String archivo) {
		// Polls every 50 ms for a showing FileDialog and answers the first one found, then the
		// thread ends.
		Thread persona = new Thread(() -> {
			try {
				while (true) {
					for (Window ventana : Window.getWindows()) {
						if (ventana instanceof FileDialog && ventana.isShowing()) {
							FileDialog dialogo = (FileDialog) ventana;
							// The applet must install a filename filter that accepts a ".cer"
							// name, even with a null directory.
							assertTrue(dialogo.getFilenameFilter().accept(null, "a.cer"));
							// el diálogo nativo de GTK se abre poco después: cerrarlo antes lo dejaría abierto
							Thread.sleep(1000);
							// invokeAndWait applies the directory, the file and the hiding on the
							// AWT event thread and waits for them, which lets showFileDialog
							// return.
							EventQueue.invokeAndWait(() -> {
								dialogo.setDirectory(directorio);
								dialogo.setFile(archivo);
								dialogo.setVisible(false);
							});
							return;
						}
					}
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// Runnable can't throw checked exceptions, so the failure is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread can't keep the JVM alive if no dialog ever shows.
		persona.setDaemon(true);
		persona.start();
	}

	@Test
	public void getRfcFormCertificateDaElRfc() throws Exception {
		assertEquals(RFC, applet().getRfcFormCertificate(pki("fiel.cer")));
	}

	@Test
	public void validarRfcSesion() throws Exception {
		SgiApplet applet = applet();
		// A matching RFC returns "ok"; a different RFC and a blank one raise RFCException with
		// different reasons, so blank input is told apart from a mismatch.
		assertEquals("ok", applet.validarRfcSesion(RFC, pki("fiel.cer")));
		assertRfcRechazado(applet, "BBB020202BBB", FielExceptionEnum.FIEL_ERROR_RFC_SESION);
		assertRfcRechazado(applet, " ", FielExceptionEnum.FIEL_ERROR_RFC_SESION_NULL);
	}

	private static void assertRfcRechazado(SgiApplet applet, String rfc, FielExceptionEnum error) throws Exception {
		RFCException e = assertThrows(RFCException.class, () -> applet.validarRfcSesion(rfc, pki("fiel.cer")));
		// getErrorMessages gives back the FielExceptionEnum message the exception was built with.
		assertEquals(error.getMensaje(), applet.getErrorMessages(e));
	}

	@Test
	public void getErrorMessagesDaElMensaje() throws Exception {
		SgiApplet applet = applet();
		FIELExceptions[] errores = {new SgiPanelException(FielExceptionEnum.MSG_NO_CERTIFICATE_FOUND),
				new OSCPFielException(FielExceptionEnum.FIEL_REVOCADO)};
		for (FIELExceptions error : errores) {
			// For these two FIELExceptions types the applet's message equals the exception's own
			// getMessage.
			assertEquals(((Exception) error).getMessage(), applet.getErrorMessages(error));
		}
	}

	@Test
	public void initPanelPropertiesLosGuardaEnElPanel() throws Exception {
		SgiApplet applet = applet();
		applet.initPanelProperties("a.cer", "a.key", CLAVE, RFC);
		// panel is private with no getter, so reflection reads it to check that the four values
		// were stored as certificate, key, password and RFC.
		Field campo = SgiApplet.class.getDeclaredField("panel");
		campo.setAccessible(true);
		SgiPanel panel = (SgiPanel) campo.get(applet);
		assertEquals("a.cer|a.key|" + CLAVE + "|" + RFC, panel.getPathArchivoCert() + "|"
				+ panel.getPathArchivoKey() + "|" + panel.getUserPassword() + "|" + panel.getRfclargo());
	}
}
