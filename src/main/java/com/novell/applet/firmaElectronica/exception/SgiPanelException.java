package com.novell.applet.firmaElectronica.exception;

/**
 * Carries a FielExceptionEnum code and message. The values are copied at construction, so later
 * setters do not touch the enum.
 */
public class SgiPanelException extends Exception implements FIELExceptions{

	private static final long serialVersionUID = 1L;
	private int codigo;
	private String mensaje;
	private Exception errorOrigen;
	
	/**
	 * Constructor de SgiPanelException.
	 * @param error
	 */
	public SgiPanelException(FielExceptionEnum error){
		super(error.getMensaje());
		this.codigo=error.getCodigo();
		this.mensaje=error.getMensaje();
	}
	
	/**
	 * Constructor de SgiPanelException.
	 * @param error
	 * @param ex
	 */
	public SgiPanelException(FielExceptionEnum error, Exception ex){
		// ex is stored only in errorOrigen and is not passed to super, so getCause() is null. Read
		// getErrorOrigen() for the original failure.
		super(error.getMensaje());
		this.codigo=error.getCodigo();
		this.mensaje=error.getMensaje();
		this.errorOrigen=ex;
	}

	/**
	 * @return the codigo
	 */
	public int getCodigo() {
		return codigo;
	}

	/**
	 * @param codigo the codigo to set
	 */
	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	/**
	 * @return the mensaje
	 */
	public String getMensaje() {
		return mensaje;
	}

	/**
	 * @param mensaje the mensaje to set
	 */
	public void setMensaje(String mensaje) {
		// Changes getMensaje() only. getMessage() still returns the text passed to super.
		this.mensaje = mensaje;
	}

	/**
	 * @param errorOrigen the errorOrigen to set
	 */
	public void setErrorOrigen(Exception errorOrigen) {
		this.errorOrigen = errorOrigen;
	}

	/**
	 * @return the errorOrigen
	 */
	public Exception getErrorOrigen() {
		return errorOrigen;
	}
}
