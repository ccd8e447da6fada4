/*
 * Reads web connection settings from core parameters and renders them as an inline JavaScript
 * element. The boolean helpers decide whether any web app is in use. The port helpers feed
 * buildWebConnVarsElement.
 */
package br.com.meldaria.modelcore.util.webconn;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.jdom.Element;

public class WebConnUtil {

	private static final int DEFAULT_HTTP_PORT = 9096;

	public static Boolean useWebConnection() {

		Boolean useWebConnection = false;

		try {
			// Short-circuits, so useCubeApp is not read when usePrintApp is true. Any exception,
			// including unboxing a null result, leaves the value false.
			useWebConnection = usePrintApp() || useCubeApp();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return useWebConnection;

	}

	public static Boolean usePrintApp() throws Exception {

		return MGECoreParameter
				.getParameterAsBoolean("global.usa.app.impressao");

	}

	public static Boolean useCubeApp() throws Exception {

		return MGECoreParameter.getParameterAsBoolean("global.usa.app.cubo");

	}

	public static int getHTTPPort() {

		int port = 0;

		try {
			port = MGECoreParameter.getParameterAsInt("global.porta.app.impressao");

		}
		catch (Exception e) {
			e.printStackTrace();
			// Falls back to 9096 only when reading the parameter throws; a stored value is
			// returned as is.
			port = DEFAULT_HTTP_PORT;
		}

		return port;

	}

	public static int getHTTPSPort() {

		// The SSL port is the HTTP port plus 100, for example 9096 becomes 9196.
		return getHTTPPort() + 100;
	}

	public static Element buildWebConnVarsElement() {

		StringBuilder scriptBuilder = new StringBuilder();

		// Each declaration ends with a newline, giving two script lines for printerAppPort and
		// printerAppSSLPort.
		scriptBuilder.append(new StringBuilder(" var printerAppPort = ")
				.append(getHTTPPort()).append(" \n").toString());
		scriptBuilder.append(new StringBuilder(" var printerAppSSLPort = ")
				.append(getHTTPSPort()).append(" \n").toString());

		Element scriptElem = new Element("SCRIPT");
		scriptElem.setAttribute("type", "text/javascript");
		scriptElem.addContent(scriptBuilder.toString());

		return scriptElem;

	}

}
