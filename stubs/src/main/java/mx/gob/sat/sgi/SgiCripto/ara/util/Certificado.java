/*
 * Sustituto de la biblioteca SgiCripto del SAT, que ningún repositorio sirve: solo lo que el applet
 * llama.
 */
package mx.gob.sat.sgi.SgiCripto.ara.util;

/**
 * Registro de un certificado en la ARA: su estado y su vigencia (yyMMddHHmmss).
 */
public class Certificado {

	private final String estado;
	private final String vigenciaInicial;
	private final String vigenciaFinal;

	public Certificado(String estado, String vigenciaInicial, String vigenciaFinal) {
		this.estado = estado;
		this.vigenciaInicial = vigenciaInicial;
		this.vigenciaFinal = vigenciaFinal;
	}

	public String getEstado() {
		return estado;
	}

	public String getVigenciaInicial() {
		return vigenciaInicial;
	}

	public String getVigenciaFinal() {
		return vigenciaFinal;
	}
}
