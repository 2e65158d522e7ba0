/*
 * Sustituto de la biblioteca SgiCripto del SAT, que ningún repositorio sirve: solo lo que el applet
 * llama, hecho con el JDK y BouncyCastle.
 */
package mx.gob.sat.sgi.SgiCripto;

/**
 * Error de la biblioteca al leer un certificado o una llave, o al firmar.
 */
public class SgiCriptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public SgiCriptoException(String mensaje) {
		super(mensaje);
	}

	public SgiCriptoException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
