/*
 * An applet that validates a user's certificate and private key and produces digital signatures,
 * either over one original string or over each entry of a JSON list of documents. On init it reads
 * the methodName and methodParameters applet parameters and reflectively calls the matching public
 * method of its own class with String arguments. The methods that read files or register providers
 * do so inside AccessController.doPrivileged. Signing runs trust-chain, type, validity, serial,
 * RFC and key-match checks, then an OCSP status query, then signs. Results are stored in the
 * shared SgiPanel and read back through the getters, and panel, ocsp and certificado persist
 * across calls.
 */
package com.novell.applet.firmaElectronica.main;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.novell.applet.firmaElectronica.exception.FIELExceptions;
import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.OSCPFielException;
import com.novell.applet.firmaElectronica.exception.RFCException;
import com.novell.applet.firmaElectronica.exception.SgiAppletException;
import com.novell.applet.firmaElectronica.validador.OCSPValidador;
import com.novell.applet.firmaElectronica.validador.SgiPanel;
import com.novell.applet.firmaElectronica.vo.DocumentoVO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.util.List;
import java.util.Properties;

import javax.swing.JApplet;

import mx.gob.sat.sgi.SgiCripto.SgiCertificado;
import mx.gob.sat.sgi.SgiCripto.SgiCriptoException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SgiApplet extends JApplet {
	private static Logger log = Logger.getLogger(SgiApplet.class);
	private static final String STR_PROD_MIN = "prod";
	private static final String STR_PATH_RESOURCES = "resources/";
	private static final String STR_INICIO_LOG = "-->>  ";
	
	/**
	 * Holds the signing inputs and outputs between calls. Created in init and re-created on demand
	 * by the signing and file dialog methods when it is null.
	 */
	private SgiPanel panel;
	/**
	 * Its Properties are reloaded from resources/ocsp.properties on every signing call, and the
	 * OCSP URL lookup later in the same call reads them.
	 */
	private OCSPValidador ocsp;
	/**
	 * Starts as an empty string so that init can call length() on it; staying empty means init
	 * invokes nothing.
	 */
	private String methodName = ""; //$NON-NLS-1$
	/**
	 * Stays null when the parameter is absent; each element is passed to the invoked method as a
	 * String argument.
	 */
	private String[] methodParameters;
	/**
	 * The last certificate loaded by any method; every signing or RFC call overwrites it.
	 */
	private SgiCertificado certificado;
	
	private static final long serialVersionUID = -2336389232609277816L;
	
	static {	
		try {			
			// Runs once at class load, before any other logging in the block, so the messages
			// below go to the configured appenders.
			inicializeLogger();
			AccessController.doPrivileged(
				new PrivilegedExceptionAction() {
	                 public Object run() throws SgiAppletException {
	                    try {
	                    	 log.info("Setting system properties..."); //$NON-NLS-1$
	                         // With false, the AWT file dialog on macOS selects files rather than
	                         // directories.
	                         System.setProperty("apple.awt.fileDialogForDirectories", "false"); //$NON-NLS-1$ //$NON-NLS-2$
	                    } catch (Exception e) {
	                    	log.error(e.toString());                            
	                    	// doPrivileged wraps this in a PrivilegedActionException, which the
	                    	// outer catch only logs, so class loading still succeeds.
	                    	throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FILE_DIALOG, e);
	                    }
	                 return null;
	              }			     
	          }
	      );
		} catch (Exception e) {
			log.error("Unable to set system property: apple.awt.fileDialogForDirectories"); //$NON-NLS-1$
		}
	}
	
	/**
	 * método incializaLogger.
	 */
	public static void inicializeLogger() {
		try {
			Properties props = new Properties();
			// If the resource is missing, getResourceAsStream returns null and load throws; the
			// catch below swallows that and log4j stays unconfigured.
			props.load(SgiApplet.class.getClassLoader().getResourceAsStream(
					STR_PATH_RESOURCES + "log4j.properties"));
			
			PropertyConfigurator.configure(props);
			log.info("--- Probando lo4j para el applet, salida estándar. ");  //$NON-NLS-1$
		} catch (Exception e) {
			// se ignora: log4j aún no está configurado
		}
	}
	
	@Override
	public void init() {
		log.info("Inicializando applet de Firmado Electrónico"); //$NON-NLS-1$
		
		// Parameters are read before panel and ocsp are built, and both exist before the
		// reflective call, so the invoked method finds them initialized.
		loadAppletParameters();
		
		panel = new SgiPanel();
		ocsp = new OCSPValidador();
		
		if (methodName.length() > 0) {
			try {
				Class c = getClass();
				Method method;
				// Example: methodParameters "a,b" gives two Strings, so the lookup is
				// getDeclaredMethod(name, String.class, String.class). Only methods declared on
				// the runtime class itself, with exactly that many String parameters, can match.
				if (methodParameters != null && methodParameters.length > 0) {
					Class[] argTypes = new Class[methodParameters.length];
					for (int i=0;i < methodParameters.length;i++) {
						argTypes[i] = String.class;
					}
					method = c.getDeclaredMethod(methodName, argTypes);
				} else {
					method = c.getDeclaredMethod(methodName);
				}
				// Non-public declared methods are reported as if they did not exist.
				if (!Modifier.isPublic(method.getModifiers())) {
					throw new NoSuchMethodException(methodName);
				}
				try {
					Object o;
					if (methodParameters != null && methodParameters.length > 0) {
						// The cast spreads the array as the argument list instead of passing it as
						// one argument.
						o = method.invoke(this, (Object[]) methodParameters);
					} else {
						o = method.invoke(this);
					}
					// The result is only logged; a void method logs null.
					log.info(methodName + "() returned: " + o); //$NON-NLS-1$
				} catch (InvocationTargetException x) {
					// An exception thrown inside the invoked method arrives wrapped, so only its
					// cause is logged and init goes on.
					log.error(x.getCause());
				}
			} catch (NoSuchMethodException e) {
				log.error(e.toString());
			} catch (IllegalAccessException e) {
				log.error(e.toString());
			}
		}
		
		log.info("Carga de applet finalizada"); //$NON-NLS-1$	
	}
	
	/**
	 * método getFirma.
	 * 
	 * @return 
	 */
	public String getFirma() {
		// Returns whatever the last successful signing call stored; after the bulk method this is
		// a JSON array of documents.
		return panel.getFirmaElectronicaDigital();
	}
	
	/**
	 * método getCadena.
	 * 
	 * @return 
	 */
	public String getCadena() {
		// After single signing this is the formed original string; after bulk signing it is the
		// raw JSON input.
		return panel.getCadenaOriginal();
	}
	
	/**
	 * método getNumeroSerieCertificado.
	 * 
	 * @return 
	 */
	public String getNumeroSerieCertificado() {
		// Set from the certificate during signing validation, before the RFC check.
		return panel.getNumeroSerie();
	}
	
	/**
	 * método validacionAra.
	 * 
	 * @return 
	 */
	public boolean validacionAra() {
		return panel.getValidacionARA();
	}
	
	/**
	 * método getErrorMessages.
	 * 
	 * @return 
	 */
	public String getErrorMessages(FIELExceptions ex) {	
		// Logs the message and returns it unchanged.
		log.error("Error : " + ex.getMensaje()); //$NON-NLS-1$
		return ex.getMensaje();
	}
	
	/**
	 * método firmarElectronicamente.
	 * @param rfcLargo
	 * @param userPassword
	 * @param certFileName
	 * @param keyFileName
	 * @param numeroSerie
	 * @param cadenaOriginal
	 * @param workMode
	 * @throws SgiAppletException 
	 */
	public void firmarElectronicamente(final String rfcLargo,
									 	final String userPassword,
									 	final String certFileName,
									 	final String keyFileName,
									 	final String numeroSerie,
									 	final String cadenaOriginal, 
									 	final String workMode) throws SgiAppletException {
		// One privileged action runs two phases. In validation, a failed check returns a message
		// and an unexpected exception throws. In OCSP and signing, any exception becomes its
		// message. The action yields "ok" on success; any other string is rethrown below and
		// wrapped as MSG_ERROR_FIRMAR_ELECT_GENERAL.
		try {
			log.info("iniciando ... en modo " + workMode); //$NON-NLS-1$
			
			// panel and ocsp are created here when the method is called before init has built
			// them.
			if (panel == null) {
				panel = new SgiPanel();	
			}
			 
			log.info(STR_INICIO_LOG +  panel); 
			 
			if (ocsp == null){
				ocsp = new OCSPValidador();
			}
			
			log.info(STR_INICIO_LOG +  ocsp);
			
			String exception = (String) AccessController.doPrivileged(
				       new PrivilegedExceptionAction() {
			               public Object run() throws SgiAppletException {
			            	  InputStream cadenasStream = null;
			            	  String acRootFile = "";
			            	  try {
			            		  log.info(STR_INICIO_LOG + "method run()");
				            	  // Security.addProvider returns -1 without adding anything when a
				            	  // provider of that name is already installed, so repeated calls
				            	  // add no duplicates.
				            	  Security.addProvider(new BouncyCastleProvider());
				            	  log.info(STR_INICIO_LOG + "affter castleprovider  ");
				            	  InputStream isCertificadoUsuario = new FileInputStream(certFileName); 
				            	  log.info(STR_INICIO_LOG + "affter cerFileName  " + certFileName);
				            	  // The properties are reloaded on every call, and the OCSP URL
				            	  // lookup in the second phase reads this same object.
				            	  ocsp.setProp(new Properties());
				            	  ocsp.getProp().load(SgiApplet.class.getClassLoader().getResourceAsStream(STR_PATH_RESOURCES + "ocsp.properties"));  
				            	  log.info(STR_INICIO_LOG + "affter loadProperties  ");
				            	  
				            	  // A comma-separated list of resource names under resources/.
				            	  // Example: "a.cer,b.cer" tries resources/a.cer and then
				            	  // resources/b.cer. An absent key makes split throw, which ends
				            	  // in the general error.
				            	  String[] acRootList = getProperty(ocsp.getProp(), "prop.ac.root").split(",");
				            	  log.info(STR_INICIO_LOG + "affter split ac root ");
				            	  // true extracts the issuer of the user's certificate; false, in
				            	  // the loop, extracts the subject of each root.
				            	  String issuerCertFiel = ocsp.getIssuerOrSubject(isCertificadoUsuario, true);
				            	  log.info(STR_INICIO_LOG + "affter validate issuer or subject ");
				            	  String subjectAcRoot;
				            	  boolean crtCorrecto = false;
								
				            	  log.info("Validando issuer de FIEL: \n" + issuerCertFiel + " \nvs subject_ACRoot: ");
								
				            	  // The first root whose subject equals the user's issuer,
				            	  // ignoring case, wins, and acRootFile keeps its prefixed path
				            	  // for the OCSP step.
				            	  for (String file : acRootList) {
				            		  acRootFile = STR_PATH_RESOURCES + file;
				            		  cadenasStream = SgiApplet.class.getClassLoader().getResourceAsStream(STR_PATH_RESOURCES + file);
				            		  subjectAcRoot = ocsp.getIssuerOrSubject(cadenasStream, false);
									
				            		  if (issuerCertFiel.equalsIgnoreCase(subjectAcRoot)) {
				            			  crtCorrecto = true;
				            			  log.info(subjectAcRoot + "\nCertificado encontrado. Utilizando: " + file); //$NON-NLS-1$
				            			  break;
				            		  }
				            	  }
								
				            	  // Returning the message instead of throwing lets it reach the
				            	  // "ok" check, where it becomes the exception text.
				            	  if (!crtCorrecto){
									return FielExceptionEnum.FIEL_ERROR_CRT_NO_CONFIANZA.getMensaje();
				              	}
								
				            	  // The certificate file is opened again because the first stream
				            	  // was read by the issuer extraction.
				            	  certificado = panel.getCert(new FileInputStream(certFileName));
				            	  int tipoCertificado = panel.getCertType(certificado);
								
				            	  log.info("validando tipo de certificado...    " + tipoCertificado); //$NON-NLS-1$
								
				            	  // Only certificate type 1 is accepted.
				            	  if (tipoCertificado != 1) {
				            		  return FielExceptionEnum.FIEL_TIPO_CERT_INCORRECTO.getMensaje();
								}
								
				            	  log.info("Validando vigencia del certificado:  " + certificado.getVigenciaInicial()); //$NON-NLS-1$
								
				            	  // Any exception from this check falls into the catch below and
				            	  // aborts with the general error.
				            	  ocsp.validarVigenciaCertificado(certificado.getVigenciaInicial(), certificado.getVigenciaFinal());
				            	  
				            	  log.info("Validando numero de serie del certificado"); //$NON-NLS-1$
								
				            	  // The serial is checked only when the caller supplies a
				            	  // non-empty one; it is trimmed and compared ignoring case.
				            	  if (numeroSerie != null && !numeroSerie.isEmpty() && numeroSerie.length() > 0) {
				            		  log.info(numeroSerie.trim() + "  ---   " + certificado.getNumSerie()); //$NON-NLS-1$
									
				            		  if (!numeroSerie.trim().equalsIgnoreCase(certificado.getNumSerie())) {
				            			  return FielExceptionEnum.FIEL_ERROR_NUMERO_SERIE.getMensaje();
									}
								}
								
				            	  log.info("Validando el rfc del certificado"); //$NON-NLS-1$
								
				            	  // Only the text before the first "/" is compared with rfcLargo.
				            	  // Example: "AAA010101AAA / BBB010101BB1" compares as
				            	  // "AAA010101AAA".
				            	  String rfcCertValue = certificado.getTitular(1);
								
				            	  log.info("certificado RFC:   " + rfcCertValue); //$NON-NLS-1$
								
				            	  // The serial is stored before the RFC check, so the panel keeps
				            	  // it even when the RFC does not match.
				            	  panel.setNumeroSerie(certificado.getNumSerie());
								
				            	  if (!rfcLargo.trim().equalsIgnoreCase(rfcCertValue.split("/")[0].trim())) {
				            		  return FielExceptionEnum.FIEL_ERROR_RFC_INVALIDO.getMensaje();
								} 
								
				            	  panel.setRfclargo(rfcLargo);
								
				            	  log.info("Validando correspondencia del certificado con la llave publica"); //$NON-NLS-1$
								
				            	  // The last validation: the key file, opened with the password,
				            	  // must correspond to the certificate.
				            	  panel.correspondenciaCertKey(certificado, new FileInputStream(keyFileName), userPassword);	
			                 } catch (Exception e) {
				            	 log.error(e.toString());
				            	 // Throwing from run makes doPrivileged wrap the exception; the
				            	 // outer catch wraps it again as the general error.
				            	 throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FIRMAR_ELECT_GENERAL, e);
				             }

			            	 
						try {
						    
							InputStream usrCertStream = new FileInputStream (certFileName);
						    log.info("firmando cadena original"); //$NON-NLS-1$
								
							String urlOcsp = "";
							
							// "prod" or "uat", in any case, selects the URL; any other value
							// passes an empty URL to the OCSP query.
							if (workMode.equalsIgnoreCase(STR_PROD_MIN)) {
								urlOcsp = getProperty(ocsp.getProp(), "prod.ocsp.url.https");
							}
							if (workMode.equalsIgnoreCase("uat")) {
								urlOcsp = getProperty(ocsp.getProp(), "uat.ocsp.url.https");
							}
							
							log.info("datos de entrada --  url:  " + urlOcsp); //$NON-NLS-1$
							
							InputStream certificadoRaiz;
							 
							// acRootFile already carries the resources/ prefix, so it is loaded as
							// is.
							certificadoRaiz = SgiApplet.class.getClassLoader().getResourceAsStream(
								acRootFile);
							
							if (ocsp.getEstatusOcsp(usrCertStream, urlOcsp, certificadoRaiz)) {
								
								// The signed text is built from the certificate serial, the RFC
								// and the caller's string; it is stored first and then read back
								// for signing.
								panel.setCadenaOriginal(panel.formarCadenaOriginal(
									panel.getNumeroSerie(), panel.getRfclargo(), cadenaOriginal));

								String firmaDigital = panel.obtenerSelloDigital(new FileInputStream(keyFileName),
										userPassword, panel.getCadenaOriginal());

								panel.setFirmaElectronicaDigital(firmaDigital);
								
								log.info("Se ha firmado correctamente la cadena"); //$NON-NLS-1$
							} else {
								return FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje();
							}
							// This sentinel is the only value the caller treats as success.
							return "ok";
						} catch (Exception e) {
						  	log.error(e.toString());
							return e.getMessage();
						}
			           }		     
			      });

			if (!exception.equalsIgnoreCase("ok")) {					
				throw new Exception(exception);
			}
		} catch (Exception e) {
			log.error(e.toString());
			throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FIRMAR_ELECT_GENERAL,e);
		}
	}

	/**
	 * método firmarElectronicamente.
	 * @param rfcLargo
	 * @param userPassword
	 * @param certFileName
	 * @param keyFileName
	 * @param numeroSerie
	 * @param cadenasOriginales
	 * @param workMode
	 * @param masivo
	 * @throws SgiAppletException 
	 */
	public void firmarElectronicamente(final String rfcLargo,
									 	final String userPassword,
									 	final String certFileName,
									 	final String keyFileName,
									 	final String numeroSerie,
									 	final String cadenasOriginales,
									 	final String workMode,
									 	final boolean masivo) throws SgiAppletException {
	

		// Runs the same checks as the single-string method. Here the trust-chain and type checks
		// live in helpers that throw SgiAppletException, and run() turns that into its message.
		// cadenasOriginales is a JSON array of DocumentoVO; each entry is signed on its own, and
		// the updated list is stored back as JSON. masivo is only logged.
		try {
			log.info("iniciando ... firmado electrónico masivo " + masivo); //$NON-NLS-1$
			log.info("iniciando ... en modo " + workMode); //$NON-NLS-1$
			
			if (panel == null) {
				panel = new SgiPanel();	
			}
			 
			log.info(STR_INICIO_LOG +  panel); 
			 
			 if (ocsp == null) {
			 	ocsp = new OCSPValidador();
			 }
			 
			log.info(STR_INICIO_LOG +  ocsp);
			
			String exception = (String) AccessController.doPrivileged(
			       new PrivilegedExceptionAction() {
					
					// Returns the prefixed path of the matching root resource, or throws
					// FIEL_ERROR_CRT_NO_CONFIANZA. It also reloads the OCSP properties, so it must
					// run before any getProperty call in run.
					private String validateIssuerOrSubject() throws IOException, 
										 OSCPFielException, SgiAppletException {
						log.info(STR_INICIO_LOG + " validateIssuerOrSubject()-- Validando IssuerObject ");  //$NON-NLS-1$							
						String acRootFile = "";
						InputStream isCertificadoUsuario = new FileInputStream(certFileName); 
						log.info(STR_INICIO_LOG + "affter cerFileName  " + certFileName);
						ocsp.setProp(new Properties());
						ocsp.getProp().load(SgiApplet.class.getClassLoader().getResourceAsStream(STR_PATH_RESOURCES + "ocsp.properties"));  
						log.info(STR_INICIO_LOG + "affter validate issuer or subject ");
						InputStream cadenasStream = null;
						
						boolean crtCorrecto = false;
						String subjectAcRoot;
						String issuerCertFiel = ocsp.getIssuerOrSubject(isCertificadoUsuario, true);						
						
						log.info("Validando issuer de FIEL: \n " + issuerCertFiel + " \nvs subject_ACRoot: ");
						String[] acRootList = getProperty(ocsp.getProp(), "prop.ac.root").split(",");
						
						for (String file : acRootList) {
							acRootFile = STR_PATH_RESOURCES + file;							
							cadenasStream = SgiApplet.class.getClassLoader().getResourceAsStream(STR_PATH_RESOURCES + file);
							subjectAcRoot = ocsp.getIssuerOrSubject(cadenasStream, false);
							
							if (issuerCertFiel.equalsIgnoreCase(subjectAcRoot)) {
								crtCorrecto = true;
								log.info(subjectAcRoot + " \nCertificado encontrado. Utilizando: " + file); //$NON-NLS-1$
								break;
							}
						}
						
						if (!crtCorrecto){							
							throw new SgiAppletException(FielExceptionEnum.FIEL_ERROR_CRT_NO_CONFIANZA);
						}
						return acRootFile;
					}
					
					// Signals a wrong type by throwing, where the single-string method returns a
					// message.
					private void validateTypeCertificate(SgiCertificado certificado) throws SgiCriptoException,
					 															 PrivilegedActionException,
					 															 SgiAppletException {
						log.info(STR_INICIO_LOG +  " method validateTypeCertificate() -- validando tipo certificado.");  //$NON-NLS-1$	
						int tipoCertificado = panel.getCertType(certificado);
						log.info(" validando tipo de certificado...    " + tipoCertificado); //$NON-NLS-1$							
						if (tipoCertificado != 1) {				            		  
							throw new SgiAppletException(FielExceptionEnum.FIEL_TIPO_CERT_INCORRECTO);
						}
					}
			               public Object run() throws SgiAppletException {
			            	  String acRootFile = "";
			            	  
			            	  try {
			            		  log.info(STR_INICIO_LOG +  "method run()");  //$NON-NLS-1$	
				            	  Security.addProvider(new BouncyCastleProvider());
				            	  
				            	  acRootFile = validateIssuerOrSubject();
				            	  	
				            	  certificado = panel.getCert(new FileInputStream(certFileName));
				            	  
				            	  validateTypeCertificate(certificado);
								
				            	  log.info("Validando vigencia del certificado:  " + certificado.getVigenciaInicial()); //$NON-NLS-1$
								
				            	  ocsp.validarVigenciaCertificado(certificado.getVigenciaInicial(), certificado.getVigenciaFinal());
				            	  
				            	  log.info("Validando numero de serie del certificado"); //$NON-NLS-1$
								
				            	  if (numeroSerie != null && !numeroSerie.isEmpty() && numeroSerie.length() > 0) {
				            		  log.info(numeroSerie.trim() + "  ---   " + certificado.getNumSerie()); //$NON-NLS-1$
									
				            		  if (!numeroSerie.trim().equalsIgnoreCase(certificado.getNumSerie())) {
				            			  return FielExceptionEnum.FIEL_ERROR_NUMERO_SERIE.getMensaje();
				            		  }
				            	  }
								
				            	  log.info("Validando el rfc del certificado"); //$NON-NLS-1$
								
				            	  String rfcCertValue = certificado.getTitular(1);
								
				            	  log.info("certificado RFC:   " + rfcCertValue); //$NON-NLS-1$
								
				            	  panel.setNumeroSerie(certificado.getNumSerie());
								
				            	  if (!rfcLargo.trim().equalsIgnoreCase(rfcCertValue.split("/")[0].trim())) {
				            		  return FielExceptionEnum.FIEL_ERROR_RFC_INVALIDO.getMensaje();
				            	  }
								
				            	  panel.setRfclargo(rfcLargo);
								
				            	  log.info("Validando correspondencia del certificado con la llave publica"); //$NON-NLS-1$
								
				            	  panel.correspondenciaCertKey(certificado, new FileInputStream(keyFileName), userPassword);	
								
			                 } catch (SgiAppletException sg) {
			                	 return sg.getMensaje();
			                 }
			            	 catch (Exception e) {
				            	 log.error(e.toString());
				            	 throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FIRMAR_ELECT_MASIVO_GENERAL, e);
				             }
			            	 
						try {
								InputStream usrCertStream = new FileInputStream (certFileName);									
									
								log.info("firmando cadena original"); //$NON-NLS-1$
	
								String urlOcsp = "";                                                      
																	
								if (workMode.equalsIgnoreCase(STR_PROD_MIN)) {                                             
									urlOcsp = getProperty(ocsp.getProp(), "prod.ocsp.url.https");
								}
								
								if (workMode.equalsIgnoreCase("uat")) {
									urlOcsp = getProperty(ocsp.getProp(), "uat.ocsp.url.https");
								}
								
								log.info("datos de entrada --  url:  " + urlOcsp); //$NON-NLS-1$
								
								InputStream certificadoRaiz;
								 
								certificadoRaiz = SgiApplet.class.getClassLoader().getResourceAsStream(
								acRootFile);
								
								if (ocsp.getEstatusOcsp(usrCertStream, urlOcsp, certificadoRaiz)) {
									Gson converter = new Gson();
																		
									List<DocumentoVO> list = null;
									
									try {
										log.info("Cadenas originales entrada: " + cadenasOriginales); //$NON-NLS-1$
										// The anonymous TypeToken subclass keeps the generic
										// element type, so Gson builds DocumentoVO objects instead
										// of maps.
										Type type = new TypeToken<List<DocumentoVO>>(){}.getType();
										// A parse failure returns its message, which the caller
										// rethrows as the exception text.
										list = converter.fromJson(cadenasOriginales, type);
									} catch (Exception e) {
										log.error(e.toString());
										return e.getMessage();
									}
									
									// Null array elements are skipped and remain null in the
									// output JSON.
									for (DocumentoVO dc : list) {
										if (dc != null) {
											// Each document gets its own formed string and
											// signature. The key file is reopened per document and
											// closed by try-with-resources; for three documents it
											// is read three times.
											String cadenaOriginal = panel.formarCadenaOriginal(
												panel.getNumeroSerie(), panel.getRfclargo(), dc.getCadenaOriginal());
											
											String firmaDigital;
											try (InputStream llavePrivada = new FileInputStream(keyFileName)) {
												firmaDigital = panel.obtenerSelloDigital(llavePrivada,
														userPassword, cadenaOriginal);
											}
											
											// The document's text is replaced by the exact formed
											// string that was signed, so the output JSON pairs
											// each signature with its signed text.
											dc.setCadenaOriginal(cadenaOriginal);
											dc.setFirmaDigital(firmaDigital);
										}
									}
									
									String firmasDigitales = null;
									
									try {
										firmasDigitales = converter.toJson(list);
									} catch (Exception e) {
										log.error(e.toString());
										return e.getMessage();
									}
									
									// The panel keeps the raw input JSON as the original string
									// and the output JSON array as the signature.
									panel.setCadenaOriginal(cadenasOriginales);
									panel.setFirmaElectronicaDigital(firmasDigitales);
								
									log.info("Se ha firmado correctamente la cadena"); //$NON-NLS-1$
								} else {
									return FielExceptionEnum.FIEL_ERROR_OSCP_VALIDACION.getMensaje();
								}
								return "ok";
								} catch (Exception e) {
							  		log.error(e.toString());
									return e.getMessage();
								}
			           }		     
			      });
			
			if (!exception.equalsIgnoreCase("ok")) {					
				throw new Exception(exception);
			}
			
			} catch (Exception e) {
			log.error(e.toString());
			throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FIRMAR_ELECT_MASIVO_GENERAL, e);
		}
	
	}
	
	private String getProperty(Properties prop, String key) {
		// Returns null when the key is absent.
		return prop.getProperty(key);
	}
	
	/**
	 * método showFileDialog.
	 * @param title
	 * @param pattern
	 * @return
	 * @throws SgiAppletException 
	 */
	public String showFileDialog(final String title, final String pattern) throws SgiAppletException {
		// A failure to register the provider throws. An error inside the dialog is only logged and
		// yields an empty path, so callers should treat "" as no selection.
		try {
			if (panel == null) {
				panel = new SgiPanel();
			}
			
			log.info("mostrando dialogo"); //$NON-NLS-1$
			
			String path = (String) java.security.AccessController.doPrivileged(
				      new java.security.PrivilegedExceptionAction() {
			        public Object run() throws SgiAppletException {
			        	try {
							Security.addProvider(new BouncyCastleProvider());
			        	} catch (Exception e) {
			        		throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FILE_DIALOG_APPLET, e);
			        	}
			        	try {
			        		return panel.showFileDialog(title, pattern);
			        	} catch (Exception e) {
			        		log.info("Error al tratar de buscar el archivo"); //$NON-NLS-1$
							log.error(e.toString());
			        	}
			        	return "";
			        }
				 });
			
			return path;
		} catch (Exception e) {
			log.error(e.toString());
			throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_FILE_DIALOG_APPLET, e);
		}
	}
	
	/**
	 * método getRfcFormCertificate.
	 * @param filename
	 * @return
	 * @throws SgiAppletException 
	 */
	public String getRfcFormCertificate(final String filename) throws SgiAppletException {
		try {
				log.info("obteniendo rfc de certificado"); //$NON-NLS-1$
				
				// The certificate stream is closed by try-with-resources, and the loaded
				// certificate replaces certificado. obtenerRFC runs twice, once for the log and
				// once for the result. An inner failure is wrapped once inside run and again by
				// the outer catch, both as MSG_ERROR_GET_RFC_FORM.
				return (String) AccessController.doPrivileged(
						new PrivilegedExceptionAction() {
							public Object run() throws SgiAppletException {
								 
							try {
								try (InputStream isCertificado = new FileInputStream(filename)) {
									certificado = panel.getCert(isCertificado);
								}
								log.info("retornando : " + panel.obtenerRFC(certificado)); //$NON-NLS-1$
								return panel.obtenerRFC(certificado);
							} catch (Exception e) {
								log.error(e.toString());
								throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_GET_RFC_FORM, e);
							}
						}
					}
				);
		} catch (Exception e) {
			log.error(e.toString());
			throw new SgiAppletException(FielExceptionEnum.MSG_ERROR_GET_RFC_FORM, e);
		}
	}
	
	/**
	 * método validarRfcSesion.
	 * 
	 * @param rfcSesion
	 * @param filename
	 * @return
	 * @throws SgiAppletException 
	 * @throws RFCException 
	 * @throws PrivilegedActionException 
	 */
	public String validarRfcSesion(final String rfcSesion, final String filename) 
			throws SgiAppletException, PrivilegedActionException, RFCException {
		
		// run returns "ok" or a FielExceptionEnum, and any enum is turned into an RFCException
		// below. A null or blank session RFC gives FIEL_ERROR_RFC_SESION_NULL. A mismatch or any
		// exception gives FIEL_ERROR_RFC_SESION. The certificate is read before the null check, so
		// an unreadable file gives FIEL_ERROR_RFC_SESION even when rfcSesion is null.
		Object respuesta = AccessController.doPrivileged(
			    new PrivilegedExceptionAction() {
					public Object run() {
							try {
								Security.addProvider(new BouncyCastleProvider());
								try (InputStream isCertificado = new FileInputStream(filename)) {
									certificado = panel.getCert(isCertificado);
								}
								
								String rfcCertValue = panel.obtenerRFC(certificado);
								log.info("iniciando validación" + "\n" + "RFC-FIEL: " + certificado.getTitular(1)); //$NON-NLS-1$
								
								if (rfcSesion == null) {
									log.info("rfc nulo"); //$NON-NLS-1$
									return FielExceptionEnum.FIEL_ERROR_RFC_SESION_NULL;
								}
								if (rfcSesion.trim().isEmpty()) {
									log.info("rfc vacio"); //$NON-NLS-1$
									return FielExceptionEnum.FIEL_ERROR_RFC_SESION_NULL;
								}
								
								if (panel == null) {
									panel = new SgiPanel();
								}
								
								// Only the text before the first "/" of the certificate's RFC
								// value is compared, trimmed and ignoring case.
								if (rfcSesion.trim().equalsIgnoreCase(rfcCertValue.split("/")[0].trim())) { //$NON-NLS-1$
									return "ok";
								} else {
									log.info("RFC-FIEL INCORRECTO: " +  rfcCertValue.split("/")[0] +  //$NON-NLS-1$ //$NON-NLS-2$
											" rfc de sesion: " + rfcSesion); //$NON-NLS-1$
									return FielExceptionEnum.FIEL_ERROR_RFC_SESION;
								}
							} catch(Exception e) {	
								log.error(e.toString());
								return FielExceptionEnum.FIEL_ERROR_RFC_SESION; 
							}
						}
					}
			);
		
		if (respuesta instanceof FielExceptionEnum) {
			throw new RFCException((FielExceptionEnum)respuesta);
		}
		// Reached only when run returned "ok".
		return "ok";
	}
	
	/**
	 * método initPanelProperties.
	 * 
	 * @param pathArchivoCert
	 * @param pathArchivoKey
	 * @param userPassword
	 * @param userRFC
	 */
	public void initPanelProperties(String pathArchivoCert, String pathArchivoKey,
			String userPassword, String userRFC) {
		
		// The panel must already exist, since this method does not create it.
		panel.setPathArchivoCert(pathArchivoCert);
		panel.setPathArchivoKey(pathArchivoKey);
		panel.setUserPassword(userPassword);
		panel.setRfclargo(userRFC);
	}
	
	/**
	 * Lee los parámetros methodName y methodParameters del applet.
	 */
	private void loadAppletParameters() {
		try {
			// A literal "null", in any case, counts as absent, just like a missing or empty
			// parameter.
			String methodNameParam = getParameter("methodName"); //$NON-NLS-1$
			if (methodNameParam != null && 
					methodNameParam.length() > 0 && 
					!methodNameParam.equalsIgnoreCase("null")) { //$NON-NLS-1$
				methodName = methodNameParam;
			}
			
			String methodParametersParam = getParameter("methodParameters"); //$NON-NLS-1$
			
			if (methodParametersParam != null && methodParametersParam.length() > 0 &&
					!methodParametersParam.equalsIgnoreCase("null")) { //$NON-NLS-1$
				// The limit of -1 keeps trailing empty fields. Example: "a,," gives three Strings,
				// "a", "" and "", so init looks up a method with three String parameters.
				methodParameters = methodParametersParam.split(",", -1); //$NON-NLS-1$
			} 	
		} catch (Exception e) {
			// On failure the fields keep their defaults, and init then invokes nothing.
			log.error(e.toString());
		}
	}
}
