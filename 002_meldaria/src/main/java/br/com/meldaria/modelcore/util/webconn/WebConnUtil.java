package br.com.meldaria.modelcore.util.webconn;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import org.jdom.Element;

/**
 * Helper that reads the web connection parameters and writes them into the page as JavaScript
 * variables.
 */
public class WebConnUtil {


	private static final int DEFAULT_HTTP_PORT = 9096;

	/**
	 * Verifica se deve usar webconnection:
	 * - se usa APP cubo
	 * - se usa APP impressora
	 *
	 * @return Boolean
	 */
	public static Boolean useWebConnection() {
		// Any exception while reading the parameters leaves this false, so a parameter read
		// failure turns web connection off.
		Boolean useWebConnection = false;

		try {
			// Short-circuit: when the print app parameter is true, the cube parameter is never
			// read.
			useWebConnection = usePrintApp() || useCubeApp();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return useWebConnection;
	}

	/**
	 * Verifica se usa o APP de impressão
	 *
	 * @return Boolean
	 * @throws Exception
	 */
	public static Boolean usePrintApp() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("global.usa.app.impressao");
	}

	/**
	 * Verifica se usa o APP cubo
	 *
	 * @return Boolean
	 * @throws Exception
	 */
	public static Boolean useCubeApp() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("global.usa.app.cubo");
	}

	/**
	 * Retorna a porta:
	 * - Se tiver parâmetro sistema informado na tabela TSIPAR KEY = global.porta.app.impressao
	 * - Em caso de erro na consulta usa a porta 9096
	 *
	 * @return int
	 */
	public static int getHTTPPort() {
		int port = 0;
		try {
			port = MGECoreParameter.getParameterAsInt("global.porta.app.impressao");
		} catch (Exception e) {
			e.printStackTrace();
			// The default port is used only when the read throws. A value that reads without error
			// is returned as it is.
			port = DEFAULT_HTTP_PORT;
		}

		return port;
	}

	/**
	 * Retorna a porta HTTPS (porta HTTP + 100)
	 *
	 * @return int
	 */
	public static int getHTTPSPort() {
		// Example: HTTP port 9096 gives HTTPS port 9196. The script below uses the same +100
		// offset, so both must change together.
		int port = getHTTPPort() + 100;
		return port;
	}

	/**
	 * Constroi o elemento javascript para ser utilizado na APP web connection.
	 *
	 * @return Element
	 */
	public static Element buildWebConnVarsElement() {

		StringBuilder scriptBuilder = new StringBuilder();
		// getHTTPPort runs twice here, once directly and once through getHTTPSPort, so the
		// parameter is read twice.
		scriptBuilder.append(" var printerAppPort = " + getHTTPPort()  + " \n");
		scriptBuilder.append(" var printerAppSSLPort = " + getHTTPSPort()  + " \n");
		scriptBuilder.append("try {\n");
		// In an Electron client, a port kept in sessionStorage overrides the server values, and
		// the SSL port is recomputed from it.
		scriptBuilder.append("   if(navigator.userAgent.indexOf(\"Electron\") !== -1){ \n");
		scriptBuilder.append("      if(sessionStorage.getItem(\"printerAppPort\")){  \n");
		scriptBuilder.append("\t\t\tprinterAppPort = parseInt(sessionStorage.getItem(\"printerAppPort\")); \n");
		scriptBuilder.append("\t\t\tprinterAppSSLPort = printerAppPort + 100;  \n");
		scriptBuilder.append("\t\t }\t\n");
		scriptBuilder.append("\t  }\t\n");
		scriptBuilder.append("} catch(err) { \n");
		scriptBuilder.append("\t\tconsole.log(\"Erro ao consultar porta do WC: \" + err);\n");
		scriptBuilder.append("}");


		Element scriptElem = new Element("SCRIPT");
		scriptElem.setAttribute("type", "text/javascript");
		scriptElem.addContent(scriptBuilder.toString());

		return scriptElem;
	}


}
