package com.novell.applet.firmaElectronica.vo;

/**
 * One document of a batch signing; Gson reads and writes it in the JSON list.
 */
public class DocumentoVO {

	private String cadenaOriginal;
	private String firmaDigital;

	public String getCadenaOriginal() {
		return cadenaOriginal;
	}

	public void setCadenaOriginal(String cadenaOriginal) {
		this.cadenaOriginal = cadenaOriginal;
	}

	public void setFirmaDigital(String firmaDigital) {
		this.firmaDigital = firmaDigital;
	}
}
