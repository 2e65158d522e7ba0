/*
 * Sustituto de la biblioteca SgiCripto del SAT y de la ARA, su repositorio de certificados, que
 * aquí no se tienen: el repositorio es un archivo de texto con un registro por línea,
 * serie|estado|vigenciaInicial|vigenciaFinal.
 */
package mx.gob.sat.sgi.SgiCripto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mx.gob.sat.sgi.SgiCripto.ara.util.Certificado;

/**
 * Conexión con la ARA. La configuración nombra el almacén en <code>ara.almacen</code>; una ruta
 * relativa parte de la carpeta de la configuración.
 */
public class SgiARA {

	private File almacen;
	private Map<String, Certificado> certificados;

	/**
	 * Lee la configuración; una SgiARAException cuando no se puede.
	 */
	public void Inicia(String archivoConfiguracion) throws SgiARAException {
		File configuracion = new File(archivoConfiguracion);
		Properties prop = new Properties();
		try (InputStream in = new FileInputStream(configuracion)) {
			prop.load(in);
		} catch (Exception e) {
			throw new SgiARAException("No se pudo leer la configuración de la ARA: " + archivoConfiguracion, e);
		}
		almacen = new File(prop.getProperty("ara.almacen", ""));
		if (!almacen.isAbsolute()) {
			almacen = new File(configuracion.getAbsoluteFile().getParentFile(), almacen.getPath());
		}
	}

	/**
	 * Abre el almacén; false cuando no se puede.
	 */
	public boolean ConectaARA() {
		try {
			Map<String, Certificado> leidos = new HashMap<String, Certificado>();
			for (String linea : Files.readAllLines(almacen.toPath(), StandardCharsets.UTF_8)) {
				String[] campos = linea.trim().split("\\|");
				if (campos.length == 4) {
					leidos.put(campos[0], new Certificado(campos[1], campos[2], campos[3]));
				}
			}
			certificados = leidos;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * El registro del número de serie, o null cuando la ARA no lo tiene.
	 */
	public Certificado SolCDxNS(String numeroSerie) {
		return certificados.get(numeroSerie);
	}

	public void DesconectaARA() {
		certificados = null;
	}
}
