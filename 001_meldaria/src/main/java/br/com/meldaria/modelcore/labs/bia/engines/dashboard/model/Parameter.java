/*
 * Describes a prompt parameter as a bean of id, description, metadata, flags, an optional time
 * range and options, and separately parses the prompt-parameters section of a configuration XML
 * string into a list of nested pairs. getParameters builds no Parameter instances; each entry
 * pairs (upper-cased id, description) with (metadata, options), where options is a query string, a
 * value-to-label map or null depending on listType.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import br.com.meldaria.modelcore.labs.bia.util.BiaXmlUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Parameter {
	private String							id;										// Mapeamento
	private String							description;					// Descricao
	private String							metadata;							// Metadado relacionado
	private boolean							required;							// Valor obrigatorio
	private boolean							keepLast;							// definir se é para manter o último parâmetro do usuário
	private boolean							keepDate;							// definir se Manter a Data quando manter último valor
	/**
	 * Boxed so it can be unset, but getRangeIni unboxes it, so that getter needs a prior non-null
	 * setRangeIni call; the same holds for rangeFin and getRangeFin.
	 */
	private Double							rangeIni;							// Data/hora inicial para filtrar periodo
	private Double							rangeFin;							// Data/hora final para filtrar periodo
	private Map<String, String>	options;							// Opcoes

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMetadata() {
		return this.metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public boolean isRequired() {
		return this.required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}
	
	

	public boolean isKeepLast() {
		return this.keepLast;
	}

	public void setKeepLast(boolean keepLast) {
		this.keepLast = keepLast;
	}

	public boolean isKeepDate() {
		return this.keepDate;
	}

	public void setKeepDate(boolean keepDate) {
		this.keepDate = keepDate;
	}

	public double getRangeIni() {
		return this.rangeIni;
	}

	public void setRangeIni(Double rangeIni) {
		this.rangeIni = rangeIni;
	}

	public double getRangeFin() {
		return this.rangeFin;
	}

	public void setRangeFin(Double rangeFin) {
		this.rangeFin = rangeFin;
	}
	

	public Map<String, String> getOptions() {
		return this.options;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	/**
	 * Obtem os parametros do prompt; as opcoes podem ser uma string SQL ou um mapa valor/rotulo
	 */
	public static ArrayList<AbstractMap.SimpleEntry<AbstractMap.SimpleEntry<String, String>, AbstractMap.SimpleEntry<String, Object>>> getParameters(String config) {

		ArrayList<AbstractMap.SimpleEntry<AbstractMap.SimpleEntry<String, String>, AbstractMap.SimpleEntry<String, Object>>> parameterList = new ArrayList<AbstractMap.SimpleEntry<AbstractMap.SimpleEntry<String, String>, AbstractMap.SimpleEntry<String, Object>>>();

		// The prompt-parameters element is looked up first and its parameter children are then
		// walked, with the result list built in the order getChilds returns them.
		BiaXmlUtil prompt_parameters = new BiaXmlUtil((new BiaXmlUtil(config)).getElement("prompt-parameters"));

		NodeList parameters = prompt_parameters.getChilds("parameter");
		for (int i = 0; i < parameters.getLength(); i++) {
			Element parameter = (Element) parameters.item(i);

			// The id is upper-cased, e.g. codEmp becomes CODEMP, matching the upper-cased keys
			// that Component and Gadget produce for their arguments.
			AbstractMap.SimpleEntry<String, String> info = new AbstractMap.SimpleEntry<String, String>(parameter.getAttribute("id").toUpperCase(), parameter.getAttribute("description"));
			Object options = null;

			// For listType sql, options becomes the raw text of the parameter's expression child,
			// an unparsed query string left for the caller to run.
			if ("sql".equals(parameter.getAttribute("listType")) || "sql".equals(parameter.getAttribute("listType"))) {
				options = (new BiaXmlUtil(parameter)).getElement("expression").getTextContent();
			} else if ("text".equals(parameter.getAttribute("listType"))) {
				options = new HashMap<String, String>();
				NodeList items = (new BiaXmlUtil(parameter)).getChilds("item");

				for (int j = 0; j < items.getLength(); j++) {
					Element item = (Element) items.item(j);
					((HashMap<String, String>) options).put(item.getAttribute("value"), item.getAttribute("label"));
				}
			}

			// Example: id codEmp, description Empresa, metadata M and listType text with one item
			// of value 1 and label A yields ((CODEMP, Empresa), (M, {1=A})).
			parameterList.add(new AbstractMap.SimpleEntry<AbstractMap.SimpleEntry<String, String>, AbstractMap.SimpleEntry<String, Object>>(info, new AbstractMap.SimpleEntry<String, Object>(parameter.getAttribute("metadata"), options)));
		}

		return parameterList;
	}
}
