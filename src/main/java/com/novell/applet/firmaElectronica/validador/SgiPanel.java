/*
 * Applet that handles the certificate and signing steps of an electronic signature form. It lets
 * the user pick the certificate and key files through a native AWT file dialog, and remembers the
 * last folder between calls. It loads and classifies a certificate inside privileged blocks, and
 * asks the registration authority for the certificate's status, which it combines with a UTC
 * validity-date check. It also builds the pipe-delimited cadena original, signs it with the
 * private key into MIME Base64, checks that key and certificate match, and takes the RFC from the
 * holder field. The remaining fields are form values that are only set and read through accessors.
 */
package com.novell.applet.firmaElectronica.validador;

import com.novell.applet.firmaElectronica.exception.FielExceptionEnum;
import com.novell.applet.firmaElectronica.exception.SgiPanelException;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JApplet;

import mx.gob.sat.sgi.SgiCripto.SgiARA;
import mx.gob.sat.sgi.SgiCripto.SgiARAException;
import mx.gob.sat.sgi.SgiCripto.SgiCertificado;
import mx.gob.sat.sgi.SgiCripto.SgiCriptoException;
import mx.gob.sat.sgi.SgiCripto.SgiFirma;
import mx.gob.sat.sgi.SgiCripto.SgiLlavePrivada;
import mx.gob.sat.sgi.SgiCripto.ara.util.Certificado;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Class miembros de la Forma SgiPanel
 *
 */
public class SgiPanel extends JApplet implements ActionListener {


    private static final long serialVersionUID = 1L;
    /**
     * The fields from userPassword to numeroSerie, plus validacionARA and rfcSesion, are read and
     * written only by their accessors; no other method in this class reads them.
     */
    private String userPassword;
    private String cadenaOriginal;
    private String firmaElectronicaDigital;
    private String rfclargo;
    private String rfcCorto;
    private String workforceID;
    private String accion;
    private String fechaFirma;
    private String pathArchivoCert;
    private String pathArchivoKey;
    private String numeroSerie;
    private boolean validacionARA;
    /**
     * Starts at the user's home folder and is replaced only when the user accepts a file in
     * showFileDialog, so the next dialog opens where the last file was chosen.
     */
    private String lastFolderSelected =  System.getProperty("user.home");
    /**
     * Screen position of the hidden owner Frame, which places the file dialog near the top-left
     * corner.
     */
    private final static int COORDINATE_X = 100;
    private final static int COORDINATE_Y = 100;
    /**
     * Value that getCertType returns before any type inspection when the serial number matches its
     * digit pattern.
     */
    private final static int AGC_CERT_TYPE = 5;
    /**
     * Absolute path handed to SgiARA.Inicia each time a registration-authority connection is
     * opened.
     */
    private final static String ARA_CONFIG_FILE_AND_PATH = "/var/opt/novell/novlwww/ara.properties";
    private String rfcSesion;
    private static Logger log = Logger.getLogger(SgiPanel.class);

    /**
     * Loads log4j settings from the classpath resource and applies them. Any failure is caught and
     * ignored, including a missing resource (Properties.load on a null stream throws
     * NullPointerException), so the object is still built without configured logging.
     */
    public static void inicializeLogger(){
        try{
            Properties props = new Properties();
    
            props.load(SgiPanel.class.getClassLoader().getResourceAsStream("resources/log4j.properties"));
    
            PropertyConfigurator.configure (props);
            log.info("--- Probando lo4j para el applet, salida est\u00e1ndar. ");
        }catch(Exception e){
            ;
        }
    }

    /**
     * @return the pathArchivoKey
     */
    public String getPathArchivoKey() {
        return pathArchivoKey;
    }

    /**
     * @param pathArchivoKey the pathArchivoKey to set
     */
    public void setPathArchivoKey(String pathArchivoKey) {
        this.pathArchivoKey = pathArchivoKey;
    }

    /**
     * Each new instance reloads the static log4j configuration.
     */
    public SgiPanel() {
        inicializeLogger();
    }

    // <editor-fold desc="Getters && Setters">
    
    public String getCadenaOriginal() {
        return cadenaOriginal;
    }

    public void setCadenaOriginal(String cadenaOriginal) {
        this.cadenaOriginal = cadenaOriginal;
    }

    public String getFirmaElectronicaDigital() {
        return firmaElectronicaDigital;
    }

    public void setFirmaElectronicaDigital(String firmaElectronicaDigital) {
        this.firmaElectronicaDigital = firmaElectronicaDigital;
    }

    //</editor-fold>
    
    public String showFileDialog(String title, String pattern) {
        // Turns "*.cer" into ".cer" so it works as a suffix for the filter. A pattern without "*."
        // is used as it stands, so "key" would accept any name that ends in "key".
        String filterPattern = pattern;
        if (filterPattern.startsWith("*.")) {
            filterPattern = filterPattern.substring(1); // Removes '*' character, in order to work with FilenameFilter
        }
        final String filePattern = filterPattern;

        log.info("Showing file dialog for pattern: " + pattern + " and filter pattern: " + filterPattern);

        // Throwaway owner window for the dialog, which is disposed as soon as the dialog closes.
        Frame frame = new Frame();
        Point pLoc = new Point(COORDINATE_X, COORDINATE_Y);
        frame.setLocation(pLoc);

        FileDialog fd = new FileDialog(frame, title, FileDialog.LOAD);
        // Prefills the name box with the raw pattern, for example "*.cer", not the stripped
        // suffix.
        fd.setFile(pattern);

        // The local class captures the final filePattern. Its endsWith match is case-sensitive, so
        // with ".cer" a file named "A.CER" is rejected.
        class PatternFilter implements FilenameFilter {

            public boolean accept(File dir, String name) {
                return (name.endsWith(filePattern));
            }
        }
        FilenameFilter pf = new PatternFilter();
        fd.setFilenameFilter(pf);
        fd.setDirectory(lastFolderSelected);
        fd.setResizable(true);
        // The LOAD dialog is modal, so this call blocks until the user accepts or cancels.
        fd.setVisible(true);
        frame.dispose();

        // Cancelling leaves the file null. A literal "null" name is also treated as cancel, and
        // callers get "" instead of a path.
        if (fd.getFile() == null || fd.getFile().equalsIgnoreCase("null")) {
            return "";
        }

        lastFolderSelected = fd.getDirectory();
        log.info("Folder of last selected file: " + lastFolderSelected);

        // Joins the directory and file name exactly as the dialog reports them, with no separator
        // added; "/home/u/" plus "a.cer" gives "/home/u/a.cer".
        return (fd.getDirectory() + fd.getFile());
    }
  
    /**
     * Obtiene una instancia del certificado.
     * @param isCertificado
     * @return
     * @throws PrivilegedActionException
     */
    public SgiCertificado getCert(final InputStream isCertificado) throws PrivilegedActionException{
        // Runs the load under AccessController.doPrivileged, so permission checks stop at this
        // class's protection domain. Any failure becomes a SgiPanelException, which the caller
        // receives as the cause of a PrivilegedActionException.
        return (SgiCertificado) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
            public Object run() throws SgiPanelException {
                SgiCertificado cert = null;
                try {
                    cert = SgiCertificado.getInstance();
                    cert.inicia(1, isCertificado);
                    return cert;
                } catch (Exception e) {
                    log.error(e.toString());
                    throw new SgiPanelException(FielExceptionEnum.MSG_ERROR_GET_SGI_CERTIFICATE_INSTANCE, e);
                }
            }
        });
    }

    /**
     * Returns 5 for a matching serial number, then goes by cert.getType(): 1 and 2 are returned
     * unchanged, 3 triggers a key-usage inspection, and any other type or exception gives 3. For
     * example, the serial "12345699999912345678" yields 5 whatever its type.
     */
    public int getCertType(final SgiCertificado cert) throws SgiCriptoException, PrivilegedActionException{
        return (Integer) AccessController.doPrivileged(
                new PrivilegedExceptionAction() {
            public Object run() {
                // Default result for types outside 1–3, for each break out of the inspection, and
                // for exceptions outside the inner try, such as a null serial number reaching the
                // matcher.
                int derivedType = 3;
                try{
                    int certType = cert.getType();
                    String numSerie =  cert.getNumSerie();
                    // matches() needs the whole string, that is exactly 20 digits with 999999 in
                    // positions 7 to 12; any extra character gives no match.
                    Pattern p = Pattern.compile("\\d{6}999999\\d{8}");
                    Matcher m = p.matcher(numSerie);
                    if (m.matches()) {
                        return AGC_CERT_TYPE;
                    }
                    log.info(numSerie);
                    switch (certType) {
                        case 1:
                            return certType;
                        case 2:
                            return certType;
                        case 3:
                            try {
                                log.info("Desconocido, descartando opciones...");
                                // A null usage list, or one lacking digitalSignature or
                                // nonRepudiation, returns certType, which is 3 on this path.
                                List uso = cert.getKeyUsageExt();
                                if (uso != null) {
                                    if (uso.contains("digitalSignature")
                                            && uso.contains("nonRepudiation")) {

                                        // Branch for signing-only usage (no keyEncipherment and no
                                        // dataEncipherment). It returns 2 only when field 24 of
                                        // the holder is present and getNetscapeTypeCert throws
                                        // SgiCriptoException; every other outcome here ends as 3.
                                        if (!uso.contains("keyEncipherment") && !uso.contains("dataEncipherment")) {
                                            if (cert.getTitular(24) != null) {
                                                try {
                                                    cert.getNetscapeTypeCert();
                                                } catch (SgiCriptoException ex) {
                                                    log.info("ES SELLO");
                                                    return 2;
                                                }
                                                break;
                                            }
                                            log.info("desconocido retornando 3");
                                            return 3;
                                        } else if (uso.contains("keyAgreement")) {
                                            if (cert.getNetscapeTypeCert() != null) {
                                                log.info("ES FIEL ");
                                                return 1;
                                            }
                                        }
                                        break;
                                    }
                                    log.info("desconocido retornando 3");
                                    return certType;
                                }
                                log.info("desconocido retornando 3");
                                return certType;
                            } catch (Exception ex) {
                                log.error(ex.toString());
                                log.info("holaexception");
                                return 3;
                            }
                        default:
                            break;
                    }
                }catch(Exception ignore){;}
                    return derivedType;
                }
            });
    }
    
    //<editor-fold desc="GetSetters Generados">
    public String getRfclargo() {
        return rfclargo;
    }

    public void setRfclargo(String rfclargoValue) {
        rfclargo = rfclargoValue;
    }
    
    public String getRfcCorto() {
        return rfcCorto;
    }

    public void setRfcCorto(String rfcCortoValue) {
        rfcCorto = rfcCortoValue;
    }

    public String getWorkforceID() {
        return workforceID;
    }

    public void setWorkforceID(String workforceID) {
        this.workforceID = workforceID;
    }

    public String getAccion() {
        return accion;
    }

    public void setAccion(String accion) {
        this.accion = accion;
    }

    public String getFechaFirma() {
        return fechaFirma;
    }

    public void setFechaFirma(String fechaFirma) {
        this.fechaFirma = fechaFirma;
    }

    public String getPathArchivoCert() {
        return pathArchivoCert;
    }

    public void setPathArchivoCert(String pathArchivoCert) {
        this.pathArchivoCert = pathArchivoCert;
    }
    
    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
    
    public String getNumeroSerie() {
        return numeroSerie;
    }

    public void setNumeroSerie(String numeroSerie) {
        this.numeroSerie = numeroSerie;
    }
    
    //</editor-fold>
 
    public char validarCertificado(String serialNumber) throws SgiARAException, SgiPanelException {
        // Gives 'S' for an active certificate whose dates are valid now, and 'F' for an active one
        // that is outside its dates or has unparsable dates. For any other status it gives the
        // first character of the status, as returned by the authority. A failed connection or an
        // unknown serial number throws SgiPanelException instead.
        SgiARA ara = this.getRegistrationAuthorityConnection();
        Certificado cert = null;
        if ( ara == null ){
            throw new SgiPanelException(FielExceptionEnum.MSG_ARA_ERROR_CONNECTION);
        }
        try{
            cert = ara.SolCDxNS(serialNumber);
        }finally{
            ara.DesconectaARA();
        }
        if ( cert == null ){
            throw new SgiPanelException(FielExceptionEnum.MSG_NO_CERTIFICATE_FOUND);
        }
        // The comparison ignores case, so "a" also counts as active. A status string that is null
        // or empty throws before any value is returned.
        if (cert.getEstado().equalsIgnoreCase("A")) {
            log.info("Certificado activo validando vigencia....>>>  " + cert.getVigenciaInicial() + "   <<<  >>>" + cert.getVigenciaFinal());
            if (isExpired(cert.getVigenciaInicial(), cert.getVigenciaFinal())) {
                return 'F';
            } else {
                return 'S';
            }
        }
        return cert.getEstado().charAt(0);
    }
    
    /**
     * Inicia la conexion con la base de datos que contiene la informacion de los certificados.
     * @return regresa una instancia del objeto SgiARA si se establecio la conexion con la base de datos.
     * @throws SgiARAException si falla la conexion con la base de datos.
     */
    private SgiARA getRegistrationAuthorityConnection() throws SgiARAException{
        // A new SgiARA is built and configured from the properties file on every call. Inicia
        // throws SgiARAException on failure, while a false ConectaARA gives null, which
        // validarCertificado turns into MSG_ARA_ERROR_CONNECTION.
        SgiARA ara = new SgiARA();
        log.info("iniciando conexión con el repositorio de certificados");
        ara.Inicia(ARA_CONFIG_FILE_AND_PATH);
        if(ara.ConectaARA())
            return ara;
        return null;
    }    
    
    /**
     * Valida si el certificado ya expiro.
     * @param startDate Fecha inicial de the Certificado.
     * @param endDate Fecha final de the Certificado.
     * @return Estado de certificado. true si ya expiro
     */
    public static boolean isExpired(String startDate, String endDate){
        // Formats the current UTC time as yyMMddHHmmss and parses it back, so "now" is cut to
        // whole seconds and measured on the same scale as the certificate strings. A start after
        // now, or an end before now, counts as expired. An end equal to the current second is
        // still valid, and any unparsable string counts as expired.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        GregorianCalendar gc = new GregorianCalendar(tz);
        gc.setTimeInMillis( System.currentTimeMillis() );
        // With the two-digit "yy", SimpleDateFormat places each parsed year within the 80 years
        // before and 20 years after the moment the format object was created.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        sdf.setTimeZone(tz);
        String parsedLocalDate = sdf.format(gc.getTime());
        Date localDate = null;
        Date cerStartDate = null;
        Date cerEndDate = null;
        try{
            localDate = sdf.parse(parsedLocalDate);
            cerStartDate = sdf.parse(startDate);
            cerEndDate = sdf.parse(endDate);
            if ( cerStartDate.compareTo(localDate) > 0 ){
                log.info("Start date greater than actual");
                return true;
            }
            else if ( cerEndDate.compareTo(localDate) >= 0 ){
                log.info("Certificate OK");
                return false;
            }
            log.info("End date less than actual");
            return true;
        }catch(ParseException pe){
            log.error(pe.toString());
            return true;
        }
    }    
    
    public boolean getValidacionARA() {
        return validacionARA;
    }

    public void setValidacionARA(boolean validacionARA) {
        this.validacionARA = validacionARA;
    }

    public String formarCadenaOriginal(String numeroSerieCertificado, 
            String userRFC, String cadenaOriginalAplicativo) {
        // Builds "||serial|UTF-8|rfc|text||", so "S1", "R1" and "X" give "||S1|UTF-8|R1|X||". A
        // null argument shows up as "null". The declared UTF-8 matches the encoding that
        // obtenerSelloDigital signs.
        return "||" + numeroSerieCertificado + "|UTF-8|" + userRFC +"|" + cadenaOriginalAplicativo + "||";
    }

    public void setRfcSesion(String rfcSesion){
        this.rfcSesion = rfcSesion;
    }
    
    public String getRfcSesion(){
        return rfcSesion;
    }
    
    public void actionPerformed(ActionEvent e) {
        throw new UnsupportedOperationException("Not supported yet.");
    }   
    
    /**
     * Obtiene o genera el sello digital con la lleve privada y cadena original usando la API crypt
     * @param llavePrivada
     * @param claveLlavePrivada
     * @param cadenaOriginal
     * @return sello digital como catena en Base64.
     * @throws SgiCriptoException 
     */
    public String obtenerSelloDigital(InputStream llavePrivada,
            String claveLlavePrivada, String cadenaOriginal) throws SgiCriptoException{
        // A fresh signer and key object are made on each call, so no key material is shared
        // between calls.
        SgiFirma sello = new SgiFirma();
        SgiLlavePrivada key = new SgiLlavePrivada();
        // The password is turned into bytes with the platform default charset, the text into UTF-8,
        // the charset that the cadena original declares; the signature covers exactly those bytes.
        key.inicia(llavePrivada, claveLlavePrivada.getBytes());
        byte[] cadenaOriginalBytes = cadenaOriginal.getBytes(StandardCharsets.UTF_8);
        // The length passed is the byte count, not the character count: "año" has 3 characters but
        // 4 UTF-8 bytes.
        byte[] selloDigital = sello.genFirma(key,
                                                 9,
                                                 cadenaOriginalBytes,
                                                 cadenaOriginalBytes.length);
        // The MIME encoder breaks its output into lines of 76 characters, ended by the platform line
        // separator.
        return new String(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(selloDigital));
    }
    
    /**
     * Valida que la llava privada corresponda con el certificado.
     * @param certificado Certificado de la persona.
     * @param llavePrivada Llave privada de la persona.
     * @param contraseniaLlavePrivada Clave de acceso a the llave privada en bytes.
     * @return true si corresponden.
     * @throws SgiCriptoException
     * @throws SgiPanelException 
     */
    public boolean correspondenciaCertKey(SgiCertificado certificado,
            InputStream llavePrivada, String contraseniaLlavePrivada) 
            throws SgiCriptoException ,SgiPanelException
    {
        // Loads the key with the password's default-charset bytes, as obtenerSelloDigital does. It
        // never returns false: a mismatch throws FIEL_ERROR_CERT_NO_CORRES_KEY, so callers only
        // need to handle the exception.
        SgiLlavePrivada key = new SgiLlavePrivada();
        key.inicia(llavePrivada, contraseniaLlavePrivada.getBytes());
        if(!certificado.correspondeciaConLlavePrivada(key)){
            throw new SgiPanelException(FielExceptionEnum.FIEL_ERROR_CERT_NO_CORRES_KEY);
        }
        return true;
    }
    
    /**
     * Separa el RFC del campo OU en el certificado
     * @param certificado Certificado del cual se va a extraer el RFC
     * @return El RFC del certificado como una cadena.
     * @throws SgiPanelException Excepcion en caso de que falle la extraccion del RFC del certificado.
     */
    public String obtenerRFC(SgiCertificado certificado) throws SgiPanelException{
        String[] rfc = null;
        try{
            // Only the text before the first "/" is returned, trimmed, or the whole field if it has
            // none; a null field ends up as FIEL_ERROR_RFC_CERTIFICADO_INVALIDO.
            rfc = certificado.getTitular(1).split("/");
        }catch (Exception e){
            throw new SgiPanelException(FielExceptionEnum.FIEL_ERROR_RFC_CERTIFICADO_INVALIDO, e);
        }
        // An empty holder field splits into a single empty element, so the result is "" and no
        // exception is thrown.
        return rfc[0].trim();
    }
}
