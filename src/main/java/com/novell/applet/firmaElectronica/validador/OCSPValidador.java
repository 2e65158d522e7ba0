/*
 * Checks a user certificate against an OCSP responder, and offers date-range and DN helpers.
 * getEstatusOcsp builds a request for the user certificate's serial under the root (issuer)
 * certificate, with a time-based nonce, and posts it over HTTPS. It then checks that a successful
 * response is signed by the root or by a root-issued OCSP-signing certificate. Finally it matches
 * the nonce and CertificateID and maps the statuses to true or an OSCPFielException.
 * validarVigenciaCertificado and getIssuerOrSubject are separate from that flow.
 */
package com.novell.applet.firmaElectronica.validador;

import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.OSCPFielException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

public class OCSPValidador {

    private Properties prop;
    /**
     * getConnectionOCSP divides the HTTP status by this value to get its class, which must equal
     * HTTP_RESPONSE_STATUS_OK_BY_100 (2), so any 2xx code passes.
     */
    private static final int DIV_HTTP_RESPONSE = 100;
    private static final int HTTP_RESPONSE_STATUS_OK_BY_100 = 2;
    
    /**
     * Loads log4j settings from resources/log4j.properties on the classpath; any failure there,
     * including a missing resource, is caught and ignored, so construction still succeeds with
     * whatever logging is already configured.
     */
    public OCSPValidador(){
    	try {
    	Properties props = new Properties();
    	try (InputStream in = OCSPValidador.class.getClassLoader().getResourceAsStream(  "resources/log4j.properties" )) {
    		props.load(in);
    	}
    	PropertyConfigurator.configure(props);
		log.info("--- TEST lo4j para el applet, salida estándar. ");
    	}catch (Exception e) {
		}
    }
	private static Logger log = Logger.getLogger(OCSPValidador.class);
    
	/**
	 * Consulta por OCSP el estatus
	 * 
	 * @param is
	 * @param urlOcsp
	 * @param acRoot
	 * @return boolean
	 * @throws CertificateException 
	 * @throws IOException 
	 * @throws OCSPException 
	 */
	public boolean getEstatusOcsp(InputStream is, String urlOcsp, InputStream acRoot) throws CertificateException, IOException, OCSPException, OSCPFielException {

		log.info("Iniciando validación por OCSP");
		// Registers Bouncy Castle on every call; when it is already installed the call has no
		// effect. The "BC" provider name used to verify the response and read its certificates
		// depends on it.
		Security.addProvider(new BouncyCastleProvider());
		log.info("urlOcsp "+urlOcsp);
		// The root certificate is read into memory once because it is parsed twice, once to build
		// the request and once to verify the response signature, and an InputStream can be
		// consumed only once; this also closes acRoot.
		byte[] acRootBytes = leerBytes(acRoot);
		byte[] encode = getDatosCertificado(new ByteArrayInputStream(acRootBytes), is);
		OCSPResp ocspResponse = getConnectionOCSP(encode, urlOcsp);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate rootCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(acRootBytes));
		// The signature check comes before the status mapping, so a GOOD answer that is unsigned
		// or wrongly signed is rejected; the request is re-parsed from the same bytes so its nonce
		// and CertificateID can be compared with the response.
		verificarFirmaRespuesta(ocspResponse, rootCert);
		return obtenerEstatusCertificado(ocspResponse, urlOcsp, new OCSPReq(encode));
	}

	/**
	 * Copies the whole stream in 4096-byte chunks until read returns -1, and closes it in the
	 * finally block even when reading fails; an empty stream gives an empty array.
	 */
	private byte[] leerBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int leidos;
			while ((leidos = in.read(buffer)) != -1) {
				bos.write(buffer, 0, leidos);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Verifica que la respuesta OCSP esté firmada por la entidad emisora
	 * o por un respondedor autorizado por ella.
	 */
	private void verificarFirmaRespuesta(OCSPResp ocspResponse, X509Certificate rootCert) throws OCSPException, OSCPFielException {
		// Non-successful responses carry no signed body, so they are let through here and mapped
		// to their own error by obtenerEstatusCertificado.
		if (ocspResponse.getStatus() != OCSPRespGenerator.SUCCESSFUL) {
			return;
		}
		BasicOCSPResp brep = (BasicOCSPResp) ocspResponse.getResponseObject();
		// A response signed directly with the root key is accepted first; otherwise each
		// certificate embedded in the response is tried as a delegated responder.
		if (firmaValida(brep, rootCert.getPublicKey())) {
			return;
		}
		try {
			X509Certificate[] certs = brep.getCerts("BC");
			if (certs != null) {
				for (X509Certificate cert : certs) {
					// A delegate counts only if it was issued by the root, is inside its validity
					// period now, lists the OCSP-signing extended key usage, and its key verifies
					// the response; the first such certificate ends the search.
					if (esFirmanteOcsp(cert, rootCert) && firmaValida(brep, cert.getPublicKey())) {
						return;
					}
				}
			}
		} catch (GeneralSecurityException e) {
			log.error(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje());
			throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION, e);
		}
		// Reached when neither the root key nor any embedded certificate verifies the response,
		// including when the response carries no certificates.
		log.error(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje());
		throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION);
	}

	/**
	 * Any verification exception, such as a provider or encoding problem, is treated as an invalid
	 * signature rather than propagated.
	 */
	private boolean firmaValida(BasicOCSPResp brep, PublicKey key) {
		try {
			return brep.verify(key, "BC");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * verify and checkValidity throw on failure, so reaching the usage check means the certificate
	 * is root-signed and current; a certificate without the extended key usage extension returns
	 * false.
	 */
	private boolean esFirmanteOcsp(X509Certificate cert, X509Certificate rootCert) {
		try {
			cert.verify(rootCert.getPublicKey());
			cert.checkValidity();
			List<String> usos = cert.getExtendedKeyUsage();
			return usos != null && usos.contains(KeyPurposeId.id_kp_OCSPSigning.getId());
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
	
	/**
	 * 
	 * @param acRoot
	 * @param is
	 * @return byte[] encode
	 * @throws CertificateException
	 * @throws IOException
	 * @throws OCSPException
	 */
	@SuppressWarnings("unchecked")
	private byte[] getDatosCertificado(InputStream acRoot,InputStream is) throws CertificateException, IOException, OCSPException {
		log.info("getDatosCertificado - Bytes del certificado del USUARIO:  ["+is.available()+"]");
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate userCert = (X509Certificate) 
            cf.generateCertificate(is);
        is.close();
        
        log.info("getDatosCertificado - Bytes del certificado RAIZ:  ["+acRoot.available()+"]");
        X509Certificate rootCert = (X509Certificate) 
        	cf.generateCertificate(acRoot);
        acRoot.close();
        log.info("lectura de archivos finalizada...");
        log.info("generando id  con SHA1");

        // The CertificateID hashes the root certificate's name and key with SHA-1 and pairs them
        // with the user certificate's serial; obtenerEstatusCertificado later requires the
        // response entry to match this same ID.
        CertificateID id = new CertificateID(CertificateID.HASH_SHA1, rootCert, userCert.getSerialNumber());
        log.info("id compuesto  "+ id.getSerialNumber());
        
        OCSPReqGenerator gen = new OCSPReqGenerator();
        gen.addRequest(id);

        // The nonce is the current time in milliseconds, stored as a non-critical request
        // extension that the response must echo back.
        BigInteger             nonce = BigInteger.valueOf(System.currentTimeMillis());

        Vector                oids = new Vector();
        Vector                values = new Vector();

        oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        values.add(new X509Extension(false, new DEROctetString(nonce.toByteArray())));

        gen.setRequestExtensions(new X509Extensions(oids, values));

        // The request is generated unsigned; a responder that demands signed requests answers
        // SIG_REQUIRED, which obtenerEstatusCertificado maps to code 116.
        return gen.generate().getEncoded();
	}
	
	/**
	 * 
	 * @param encode
	 * @param urlOcsp 
	 * @return OCSPResp
	 * @throws IOException
	 * @throws OSCPFielException
	 */
	private OCSPResp getConnectionOCSP(byte[] encode, String urlOcsp) throws IOException, OSCPFielException {
		
		URL url = new URL(urlOcsp);
		log.info("inicializando url connection");
        // The cast requires an https URL; an http URL yields a connection of another type and a
        // ClassCastException here.
        HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
        https.setRequestProperty("Content-Type", "application/ocsp-request");
        https.setRequestProperty("Accept", "application/ocsp-response");

        // setDoOutput turns the request into a POST carrying the DER bytes; the stream is flushed
        // and closed before the response code is read, so the whole request is sent first.
        https.setDoOutput(true);
        OutputStream out = https.getOutputStream();
        log.info("terminando la conexion");
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
        dataOut.write(encode);
        dataOut.flush();
        dataOut.close();
        
        log.info("estatus del servidor: "+ https.getResponseCode()+"   "+https.getResponseMessage() );

        // Example: 200 / 100 = 2 passes, while 302 / 100 = 3 or 500 / 100 = 5 throws code 105
        // before any body is parsed.
        if ((https.getResponseCode() / DIV_HTTP_RESPONSE) != HTTP_RESPONSE_STATUS_OK_BY_100) { 
        	log.error(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje());
        	throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION);
        }

        InputStream in = (InputStream) https.getContent();

        return new OCSPResp(in);
	}
	
	/**
	 * 
	 * @param ocspResponse
	 * @param urlOcsp
	 * @param peticion la petición enviada: su nonce y su CertificateID
	 * @return boolean
	 * @throws OCSPException
	 * @throws OSCPFielException
	 */
	private boolean obtenerEstatusCertificado(OCSPResp ocspResponse, String urlOcsp, OCSPReq peticion) throws OCSPException, OSCPFielException {
		
        log.info("status de la peticion:   "+ ocspResponse.getStatus()  );

        switch(ocspResponse.getStatus()) {
        
        case OCSPRespGenerator.SUCCESSFUL:
        	
        		 log.info("RESPUESTA:: Confirmación de respuesta a la petición.. Validando estatus del certificado");

        		BasicOCSPResp brep = (BasicOCSPResp) ocspResponse.getResponseObject();
        		// Una respuesta sin el nonce de esta petición es de otra, quizá vieja: no vale.
        		String nonce = OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId();
        		if (!Arrays.equals(peticion.getExtensionValue(nonce), brep.getExtensionValue(nonce))) {
        			log.error(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje());
        			throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION);
        		}
        		// getDatosCertificado adds exactly one request, so the first entry holds the ID
        		// that was asked for.
        		CertificateID idPedido = peticion.getRequestList()[0].getCertID();
        		boolean respondido = false;
        		
 			   /**
 			    * for each resposnse of OCSP: only the one for the requested CertificateID counts,
 			    * and only while its nextUpdate, when given, has not passed
 			    */
 			   for (SingleResp sResp : brep.getResponses()) {  
 				   
 				   log.info("Serial del certificado "+ sResp.getCertID().getSerialNumber() );
 				   if (!sResp.getCertID().equals(idPedido)
 						   || (sResp.getNextUpdate() != null && sResp.getNextUpdate().before(new Date()))) {
 					   continue;
 				   }
 				   respondido = true;
 				   // A matching entry whose status is neither revoked nor unknown, including the
 				   // null Bouncy Castle uses for good, passes through without throwing.
 				   Object objEstatus = sResp.getCertStatus();

 					if (objEstatus instanceof RevokedStatus) {
	                     log.info("Certificate status es REVOKED");
	                     throw new OSCPFielException(FielExceptionEnum.FIEL_REVOCADO );
	                 }
	                 else if (objEstatus instanceof UnknownStatus) {
	                     log.info("Certificate status es UNKNOWN");
	                     throw new OSCPFielException(FielExceptionEnum.FIEL_DESCONOCIDO);
	                 }
                 }
 			   // No current entry for the requested certificate means the response does not answer
 			   // this request; this is reported as 105 rather than treated as good.
 			   if (!respondido) {
 				   log.error(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje());
 				   throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION);
 			   }
             break;
        case OCSPRespGenerator.MALFORMED_REQUEST:
             log.info("RESPUESTA:: Illegal confirmation request");
             throw new OSCPFielException(FielExceptionEnum.FIEL_OCSP_MALFORMED_REQUEST);
             
        case OCSPRespGenerator.INTERNAL_ERROR:
             log.info("RESPUESTA:: Internal error in issuer");
             throw new OSCPFielException(FielExceptionEnum.FIEL_OCSP_INTERNAL_ERROR);
             
        case OCSPRespGenerator.TRY_LATER:
             log.info("RESPUESTA:: No fue posible realizar la solicitud por favor intentelo nuevamente.");
             OSCPFielException errorReintentar = new OSCPFielException(FielExceptionEnum.FIEL_OCSP_TRY_LATER);
             // Only getMensaje carries the URL; getMessage still returns the enum text given to
             // the superclass. Example: a URL u gives the enum message, a space, u, then the
             // closing phrase.
             errorReintentar.setMensaje(errorReintentar.getMensaje()+" "+urlOcsp+" este disponible y vuelva a intentarlo");
        	 throw errorReintentar;
             
        case OCSPRespGenerator.SIG_REQUIRED:
             log.info("RESPUESTA:: La petición debe ser firmada");
             throw new OSCPFielException(FielExceptionEnum.FIEL_OCSP_SIG_REQUIRED);
             
        case OCSPRespGenerator.UNAUTHORIZED:
             log.info("RESPUESTA:: Su petición no fue autorizada");
             throw new OSCPFielException(FielExceptionEnum.FIEL_OCSP_UNAUTHORIZED);
             
        default:
             log.info("RESPUESTA:: estatus desconocido");
             throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION);
        }
        // Reached only after a SUCCESSFUL response whose entry for the requested certificate is
        // current and neither revoked nor unknown.
        log.info("Certificate status es GOOD");
        return true;
	}
	
	/**
	 * @return the prop
	 */
	public Properties getProp() {
		return prop;
	}

	/**
	 * @param prop
	 *            the prop to set
	 */
	public void setProp(Properties prop) {
		this.prop = prop;
	}
	
	/**
	 * Método que compara el certificado contra su fecha de caducidad
	 * 
	 * @param certFechaIni
	 * @param certFechaFin
	 * @return
	 * @throws OSCPFielException
	 */
	public boolean validarVigenciaCertificado(String certFechaIni, String certFechaFin) throws OSCPFielException{

		// Both dates must be twelve digits in the yyMMddHHmmss pattern, read as UTC.
		log.info(" certFechaIni  "+ certFechaIni + "certFechaFin "+ certFechaFin );	

		TimeZone tz = TimeZone.getTimeZone("UTC");
		GregorianCalendar gc = new GregorianCalendar(tz);
		gc.setTimeInMillis(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		sdf.setTimeZone(tz);
		// Formatting now and parsing it back drops milliseconds, so the comparison with the
		// certificate dates is made at whole-second precision.
		String parsedLocalDate = sdf.format(gc.getTime());
		log.info("Fecha Actual  "+parsedLocalDate);

		Date localDate = null;
		Date cerStartDate = null;
		Date cerEndDate = null;
		
		try {
			// With yy, SimpleDateFormat places a two-digit year within 80 years before and 20
			// years after the moment the formatter was created.
			localDate = sdf.parse(parsedLocalDate);
			cerStartDate = sdf.parse(certFechaIni);
			cerEndDate = sdf.parse(certFechaFin);
			/*Certificado Vigente*/
			if (cerStartDate.compareTo(localDate) > 0) {
				// A start date equal to now passes; only a start strictly later than now is
				// rejected with 108.
				log.info("la fecha de inicio  de vigencia del certificado es mayor a la actual- aun no esta en operacion");
				 throw new OSCPFielException(FielExceptionEnum.FIEL_FECHA_ACTUAL_MENOR_INICIAL);
					
			}else if(cerEndDate.compareTo(localDate)<0){
				// Likewise an end date equal to now still counts as valid; only an end that has
				// already passed gives 109.
				log.info("la fecha de caducidad del certificado es menor a la actual-certificado caducado o vencido");
				throw new OSCPFielException(FielExceptionEnum.FIEL_FECHA_ACTUAL_MAYOR_FINAL);
			}else if (cerEndDate.compareTo(localDate) < 0) {
				return false;
			}
		}catch (OSCPFielException e) {
			throw e;
		}catch (ParseException e) {
			// An unparseable date in either argument is reported as 114, with the ParseException
			// kept as the origin.
			throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_FORMATO_FECHA,e);
		}
		log.info("Certificate OK");
		return true;
	}
	
	/**
	 * emisor true returns the issuer DN and false returns the subject DN. The stream is not closed
	 * here. A certificate that cannot be parsed is reported as FIEL_ERROR_LECTURA_CERTIFICADO.
	 */
	public String getIssuerOrSubject(InputStream inStream, boolean emisor) throws OSCPFielException{
		Security.addProvider(new BouncyCastleProvider());
		X509Certificate certificado;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// Only one certificate is read from the stream; a non-X.509 or corrupt input throws
			// CertificateException, which is turned into 121 below.
			certificado = (X509Certificate) cf.generateCertificate(inStream);
			if (emisor) {
				return certificado.getIssuerDN().getName();
			} else {
				return certificado.getSubjectDN().getName();
			}
		} catch (CertificateException e) {
			throw new OSCPFielException(FielExceptionEnum.FIEL_ERROR_LECTURA_CERTIFICADO ,e);
		}
	}
}
