/*
 * Maps an instance name to an XML resource bundled next to this class and parses it into a JDOM
 * root element of embedded actions. Only one name is registered, so any other name yields null. A
 * failure while reading or parsing is logged and also yields null.
 */
package br.com.meldaria.modelcore.actionbutton.embedded;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

public class EmbeddedActionManager {
	private static final Logger LOGGER = LogManager.getLogger(EmbeddedActionManager.class);
	/**
	 * Filled once at class load. Each value is a resource name without a leading slash, so
	 * getResourceAsStream resolves it relative to this class's package.
	 */
	private static final Map<String, String> actionList = new HashMap<String, String>();

	static {
		actionList.put("InstanciaTarefa", "embedded_action_intancia_tarefa.xml");
	}

	public static Element loadActions(String instanceName)
			throws Exception {
		Element actionsElement = null;
		String fileEmbedded = (String) actionList.get(instanceName);

		// An unregistered name skips the classpath entirely and returns null.
		if (StringUtils.isNotEmpty(fileEmbedded)) {
			InputStream isEmbedded = null;
			try {
				isEmbedded = EmbeddedActionManager.class.getResourceAsStream(fileEmbedded);
				Document documentEmbedded = XMLUtils.buildDocumentFromStream(isEmbedded);
				actionsElement = documentEmbedded.getRootElement();
			} catch (Exception e) {
				LOGGER.error("Erro interno ao carregar EmbeddedAction " + fileEmbedded, e);
			} finally {
				// The stream is closed on every path, and an error while closing is dropped so it
				// cannot replace the parsed result.
				if (isEmbedded != null) {
					try {
						isEmbedded.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return actionsElement;
	}
}
