package com.novell.applet.firmaElectronica.exception;

/**
 * Thrown by SgiApplet.validarRfcSesion. The message is copied from a FielExceptionEnum constant when
 * the exception is built.
 */
public class RFCException extends Exception implements FIELExceptions {

	private static final long serialVersionUID = 1L;
	private String mensaje;
	
	/**
	 * Constructor de RFCException.
	 * @param error
	 */
	public RFCException(FielExceptionEnum error){
		super(error.getMensaje());
		this.mensaje=error.getMensaje();
	}

	/**
	 * @return the mensaje
	 */
	public String getMensaje() {
		return mensaje;
	}
}
