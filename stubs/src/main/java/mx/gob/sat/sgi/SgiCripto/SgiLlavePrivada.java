/*
 * Sustituto de la biblioteca SgiCripto del SAT, que ningún repositorio sirve: solo lo que el applet
 * llama, hecho con el JDK y BouncyCastle.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Llave privada de un archivo .key del SAT: un EncryptedPrivateKeyInfo de PKCS#8 en DER.
 */
public class SgiLlavePrivada {

	private PrivateKey llave;

	/**
	 * Descifra la llave con la contraseña; una contraseña errónea es una SgiCriptoException.
	 */
	public void inicia(InputStream archivoKey, byte[] contrasenia) throws SgiCriptoException {
		try (InputStream in = archivoKey) {
			EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(in.readAllBytes());
			PBEKeySpec clave = new PBEKeySpec(new String(contrasenia).toCharArray());
			llave = KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(
					SecretKeyFactory.getInstance(info.getAlgName()).generateSecret(clave)));
		} catch (Exception e) {
			throw new SgiCriptoException("No se pudo abrir la llave privada: " + e, e);
		}
	}

	PrivateKey getLlave() {
		return llave;
	}
}
