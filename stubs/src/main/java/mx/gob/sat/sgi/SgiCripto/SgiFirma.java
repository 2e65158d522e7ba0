/*
 * Sustituto de la biblioteca SgiCripto del SAT, que ningún repositorio sirve: solo lo que el applet
 * llama, hecho con el JDK y BouncyCastle.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.security.Signature;

/**
 * Firma digital. El algoritmo 9, el que usa el applet, es SHA256withRSA; otro se rechaza.
 */
public class SgiFirma {

	static final int SHA256_RSA = 9;
	static final String ALGORITMO = "SHA256withRSA";

	/**
	 * Firma los primeros <code>longitud</code> bytes de <code>datos</code>.
	 */
	public byte[] genFirma(SgiLlavePrivada llave, int algoritmo, byte[] datos, int longitud)
			throws SgiCriptoException {
		if (algoritmo != SHA256_RSA) {
			throw new SgiCriptoException("Algoritmo de firma no soportado: " + algoritmo);
		}
		try {
			Signature firma = Signature.getInstance(ALGORITMO);
			firma.initSign(llave.getLlave());
			firma.update(datos, 0, longitud);
			return firma.sign();
		} catch (Exception e) {
			throw new SgiCriptoException("No se pudo firmar: " + e, e);
		}
	}
}
