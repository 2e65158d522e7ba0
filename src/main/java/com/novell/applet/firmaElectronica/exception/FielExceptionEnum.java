/*
 * Catalog of numbered error cases for certificate checks, OCSP queries and signing, each pairing
 * an int code with a user-facing Spanish message. The exception classes copy both values into
 * their own fields and pass the message to Exception.
 */
package com.novell.applet.firmaElectronica.exception;

public enum FielExceptionEnum {

	/**
	 * Codes 100 and 101 are thrown by OCSPValidador when the matching OCSP entry reports
	 * UnknownStatus or RevokedStatus.
	 */
	FIEL_DESCONOCIDO(100,"Certificado desconocido, no se puede continuar."),
	FIEL_REVOCADO(101,"El certificado está revocado."),
	FIEL_EXPIRADA(102,"La FIEL ya expiró."),
	FIEL_KEY_NO_CORRESPONDE_CER(103,"El .key y el .cer no corresponden."),
	FIEL_PASSWORD_NO_VALIDO(104,"La contraseña de la llave privada no es correcta."),
	
	/**
	 * Code 105 is the general OCSP failure: a non-2xx HTTP status, a bad response signature, a
	 * nonce mismatch, no current entry for the requested certificate, or an unrecognised response
	 * status.
	 */
	FIEL_ERROR_OSCP_VALIDACION(105,"Error al realizar la validación a OCSP"),
	FIEL_OCSP_INTERNAL_ERROR(106,"Error interno al validar el certificado"),
	FIEL_OCSP_MALFORMED_REQUEST(107,"Peticición de estatus incorrecta"),
	FIEL_FECHA_ACTUAL_MENOR_INICIAL(108,"EL certificado aún no esta activado"),
	FIEL_FECHA_ACTUAL_MAYOR_FINAL(109,"EL certificado está vencido o caducado"),
	FIEL_TIPO_CERT_INCORRECTO(110,"Certificado Invalido: Debe usar un certificado de FIEL"),
	FIEL_ERROR_NUMERO_SERIE(111,"EL número de serie enviado no corresponde con el del certificado"),

	FIEL_ERROR_RFC_INVALIDO(112,"El rfc introducido no corresponde con el del certificado"),
	FIEL_ERROR_CERT_NO_CORRES_KEY(113,"El certificado no corresponde con la llave privada"),
	FIEL_ERROR_FORMATO_FECHA(114,"Error al tratar de dar formato a la fecha"),
	
	/**
	 * This constant and the next share code 115, so callers that switch on getCodigo cannot tell
	 * them apart and must compare the constants themselves.
	 */
	FIEL_ERROR_RFC_SESION(115,"El rfc del certificado no corresponde con el de inicio de sesión"),
	FIEL_ERROR_RFC_SESION_NULL(115,"Se require el rfc de sesión para poder continuar"),
	FIEL_OCSP_SIG_REQUIRED(116,"La petición debe ser firmada"),
	/**
	 * The message ends mid-sentence; OCSPValidador appends the OCSP URL and the rest of the
	 * sentence when it throws this case.
	 */
	FIEL_OCSP_TRY_LATER(117,"No fue posible realizar la solicitud, verifique que la url:"),

	FIEL_OCSP_UNAUTHORIZED(118,"Su petición no fue autorizada"),
	FIEL_ERROR_RFC_CERTIFICADO_INVALIDO(119,"No se puede obtener RFC del certificado"),
	
	/**
	 * Validacion del certificado de la entidad emisora acRoot.
	 * */
	FIEL_ERROR_CRT_NO_CONFIANZA(120,"El certificado no es válido o no se encuentra en las listas del SAT"),
	FIEL_ERROR_LECTURA_CERTIFICADO(121,"No fue posible extraer información del certificado raíz. Código de error:ACROOT_001"),
	
	MSG_ARA_ERROR_CONNECTION(200,"Falló el intento de conexión con la ARA"),
	MSG_NO_CERTIFICATE_FOUND(201,"No se ha podido recuperar el certificado desde la ARA"),
	MSG_ERROR_GET_SGI_CERTIFICATE_INSTANCE(202,"No se ha podido instanciar SGI certificado."),
	MSG_ERROR_FILE_DIALOG(203,"Need to set this on the mac to allow files to be chosen in FileDialog."),
	MSG_ERROR_FIRMAR_ELECT_GENERAL(204,"No se ha podido realizar el firmado, revise la traza."),
	MSG_ERROR_FIRMAR_ELECT_MASIVO_GENERAL(205,"No se ha podido realizar el firmado, revise la traza."),
	MSG_ERROR_FILE_DIALOG_APPLET(206,"No se pudo visualizar el cuadro de diálogo."),
	MSG_ERROR_GET_RFC_FORM(207,"No se pudo obtener el rfc del certificado, revise la traza."),
	MSG_ERROR_VALIDATE_RFC_SESSION(208,"Ocurrió un error general al momento de validar RFC de la Session.");
	
	private int codigo;
	private String mensaje;
	
	
	FielExceptionEnum(int codigo, String mensaje) {
		this.codigo = codigo;
		this.mensaje = mensaje;
	}
	public int getCodigo() {
		return codigo;
	}
	/**
	 * Enum constants are single shared instances, so a change made here alters the code every
	 * later user of the constant sees in the JVM.
	 */
	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}
	public String getMensaje() {
		return mensaje;
	}
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
}
