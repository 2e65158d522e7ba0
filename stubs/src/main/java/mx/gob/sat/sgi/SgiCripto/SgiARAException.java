/*
 * Sustituto de la biblioteca SgiCripto del SAT, que ningún repositorio sirve: solo lo que el applet
 * llama, hecho con el JDK y BouncyCastle.
 */
package mx.gob.sat.sgi.SgiCripto;

/**
 * Error al configurar o consultar la ARA, el repositorio de certificados del SAT.
 */
public class SgiARAException extends Exception {

	private static final long serialVersionUID = 1L;

	public SgiARAException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}
}
