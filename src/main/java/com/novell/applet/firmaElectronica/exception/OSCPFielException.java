package com.novell.applet.firmaElectronica.exception;

/**
 * Thrown by OCSPValidador. The code and message are copied from a FielExceptionEnum constant when
 * the exception is built.
 */
public class OSCPFielException extends Exception implements FIELExceptions{

	private static final long serialVersionUID = 1L;
	private int codigo;
	private String mensaje;
	private Exception errorOrigen;
	
	/**
	 * Constructor de OSCPFielException
	 * @param error
	 */
	public OSCPFielException(FielExceptionEnum error){
		super(error.getMensaje());
		this.codigo=error.getCodigo();
		this.mensaje=error.getMensaje();
	}
	
	/**
	 * Constructor de OSCPFielException
	 * @param error
	 * @param ex
	 */
	public OSCPFielException(FielExceptionEnum error,Exception ex){
		// ex is kept only in errorOrigen and is not passed to super, so getCause() returns null.
		// Callers must read getErrorOrigen() to reach the underlying error.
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
		// Only getMensaje() sees this value. getMessage() keeps the enum text fixed in the
		// constructor.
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
