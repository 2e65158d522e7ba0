/*
 * Sustituto de la biblioteca SgiCripto del SAT, que ningún repositorio sirve: solo lo que el applet
 * llama, hecho con el JDK y BouncyCastle.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Certificado X.509 (DER o PEM) leído con el JDK.
 */
public class SgiCertificado {

	/** Uso de llave en el orden de los bits de la extensión de X.509. */
	private static final String[] USOS_LLAVE = {"digitalSignature", "nonRepudiation",
			"keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign",
			"encipherOnly", "decipherOnly"};
	private static final String OID_NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";
	private static final int NO_DETERMINADO = 3;

	private X509Certificate certificado;

	public static SgiCertificado getInstance() {
		return new SgiCertificado();
	}

	/**
	 * Lee el certificado del flujo; el origen (1, un flujo) no cambia la lectura.
	 */
	public void inicia(int origen, InputStream flujo) throws SgiCriptoException {
		try {
			certificado = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(flujo);
		} catch (Exception e) {
			throw new SgiCriptoException("No se pudo leer el certificado: " + e, e);
		}
	}

	/**
	 * Los números de serie del SAT son 20 dígitos escritos como los bytes ASCII del número de serie.
	 */
	public String getNumSerie() {
		return new String(certificado.getSerialNumber().toByteArray(), StandardCharsets.US_ASCII);
	}

	public String getVigenciaInicial() {
		return fecha(certificado.getNotBefore());
	}

	public String getVigenciaFinal() {
		return fecha(certificado.getNotAfter());
	}

	private static String fecha(Date fecha) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(fecha);
	}

	/**
	 * Un atributo del sujeto por índice: 1, x500UniqueIdentifier (el SAT pone ahí "RFC / CURP");
	 * 24, organizationalUnitName. Null cuando el sujeto no lo tiene.
	 */
	public String getTitular(int indice) throws SgiCriptoException {
		String oid;
		switch (indice) {
			case 1:
				oid = "2.5.4.45";
				break;
			case 24:
				oid = "2.5.4.11";
				break;
			default:
				throw new SgiCriptoException("Atributo del titular no soportado: " + indice);
		}
		try {
			Vector valores = PrincipalUtil.getSubjectX509Principal(certificado)
					.getValues(new DERObjectIdentifier(oid));
			return valores.isEmpty() ? null : (String) valores.get(0);
		} catch (Exception e) {
			throw new SgiCriptoException("No se pudo leer el titular: " + e, e);
		}
	}

	/**
	 * Sin la tabla de políticas del SAT, el tipo queda sin determinar (3).
	 */
	public int getType() {
		return NO_DETERMINADO;
	}

	/**
	 * Los usos de la llave como los nombra X.509, o null sin la extensión.
	 */
	public List<String> getKeyUsageExt() {
		boolean[] bits = certificado.getKeyUsage();
		if (bits == null) {
			return null;
		}
		List<String> usos = new ArrayList<String>();
		for (int i = 0; i < bits.length && i < USOS_LLAVE.length; i++) {
			if (bits[i]) {
				usos.add(USOS_LLAVE[i]);
			}
		}
		return usos;
	}

	/**
	 * La extensión de tipo de certificado de Netscape; una SgiCriptoException cuando no la tiene.
	 */
	public String getNetscapeTypeCert() throws SgiCriptoException {
		byte[] valor = certificado.getExtensionValue(OID_NETSCAPE_CERT_TYPE);
		if (valor == null) {
			throw new SgiCriptoException("El certificado no tiene tipo de Netscape");
		}
		try {
			return new NetscapeCertType((DERBitString) X509ExtensionUtil.fromExtensionValue(valor)).toString();
		} catch (Exception e) {
			throw new SgiCriptoException("Tipo de Netscape ilegible: " + e, e);
		}
	}

	/**
	 * Si la llave es la del certificado: lo que firma se verifica con la llave pública.
	 */
	public boolean correspondeciaConLlavePrivada(SgiLlavePrivada llave) throws SgiCriptoException {
		try {
			byte[] prueba = certificado.getEncoded();
			byte[] resultado = new SgiFirma().genFirma(llave, SgiFirma.SHA256_RSA, prueba, prueba.length);
			Signature firma = Signature.getInstance(SgiFirma.ALGORITMO);
			firma.initVerify(certificado.getPublicKey());
			firma.update(prueba);
			return firma.verify(resultado);
		} catch (Exception e) {
			throw new SgiCriptoException("No se pudo comparar la llave: " + e, e);
		}
	}
}
