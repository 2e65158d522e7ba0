/*
 * Sustituto del plug-in de Java del navegador, que aquí no se tiene: crea el applet, le da los
 * <param> de la página y hace las llamadas de su script, leídas de la entrada estándar.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Uso: PluginNavegador clase-del-applet [nombre=valor ...], y en la entrada una llamada por línea,
 * un arreglo JSON: el nombre del método y sus argumentos (cadenas o booleanos).
 */
public class PluginNavegador implements AppletStub {

	private final Map<String, String> parametros = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		PluginNavegador plugin = new PluginNavegador();
		for (int i = 1; i < args.length; i++) {
			String[] par = args[i].split("=", 2);
			plugin.parametros.put(par[0], par.length > 1 ? par[1] : "");
		}
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(plugin);
		applet.init();
		applet.start();
		BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String linea;
		while ((linea = entrada.readLine()) != null) {
			if (!linea.isBlank()) {
				llamar(applet, JsonParser.parseString(linea).getAsJsonArray());
			}
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	/**
	 * Llama al método público de ese nombre y número de argumentos, e imprime lo que devuelve o el
	 * mensaje de error que la página mostraría.
	 */
	private static void llamar(Applet applet, JsonArray llamada) throws Exception {
		String nombre = llamada.get(0).getAsString();
		Object[] argumentos = new Object[llamada.size() - 1];
		for (int i = 1; i < llamada.size(); i++) {
			JsonPrimitive valor = llamada.get(i).getAsJsonPrimitive();
			argumentos[i - 1] = valor.isBoolean() ? (Object) valor.getAsBoolean() : valor.getAsString();
		}
		Method metodo = buscar(applet, nombre, argumentos);
		if (metodo == null) {
			System.out.println(nombre + " !! no hay un método público con " + argumentos.length + " argumentos");
			return;
		}
		try {
			Object resultado = metodo.invoke(applet, argumentos);
			System.out.println(nombre + " -> " + (metodo.getReturnType() == void.class ? "(sin valor)" : resultado));
		} catch (InvocationTargetException e) {
			Throwable error = e.getCause();
			Method mensajes = buscar(applet, "getErrorMessages", new Object[] {error});
			if (mensajes == null) {
				System.out.println(nombre + " !! " + error);
				return;
			}
			String texto = nombre + " !! " + mensajes.invoke(applet, error);
			try {
				Object origen = error.getClass().getMethod("getErrorOrigen").invoke(error);
				if (origen != null) {
					Throwable causa = (Throwable) origen;
					texto += " | " + (causa.getMessage() != null ? causa.getMessage() : causa);
				}
			} catch (NoSuchMethodException sinOrigen) {
				// la excepción no lleva un error de origen
			}
			System.out.println(texto);
		}
	}

	private static Method buscar(Applet applet, String nombre, Object[] argumentos) {
		for (Method metodo : applet.getClass().getMethods()) {
			if (metodo.getName().equals(nombre) && metodo.getParameterCount() == argumentos.length) {
				Class<?>[] tipos = metodo.getParameterTypes();
				boolean acepta = true;
				for (int i = 0; i < tipos.length; i++) {
					Class<?> tipo = tipos[i] == boolean.class ? Boolean.class : tipos[i];
					acepta &= tipo.isInstance(argumentos[i]);
				}
				if (acepta) {
					return metodo;
				}
			}
		}
		return null;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String nombre) {
		return parametros.get(nombre);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int ancho, int alto) {
	}
}
