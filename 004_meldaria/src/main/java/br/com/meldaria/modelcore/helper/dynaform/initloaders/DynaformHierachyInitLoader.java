/*
 * Loads a user's tree hierarchy XML config, stored under "treeHierarchy." plus the resource ID,
 * and returns it as JSON under that same key; any failure yields null.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import java.math.BigDecimal;

import org.jdom.Element;

public class DynaformHierachyInitLoader implements DynaformInitializeConfigLoader {

	/**
	 * Shared by the key and the stored config name, e.g. resource "R1" gives "treeHierarchy.R1".
	 */
	private final String FORM_HIERACHY_PREFIX = "treeHierarchy.";
	
	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return FORM_HIERACHY_PREFIX + resourceID;
	}

	@Override
	public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
			DynaformInitMetadata metadata) {
		try {
			Element hierarchyConfig = ConfigUtils.getConfigAsXML(userID, FORM_HIERACHY_PREFIX + resourceID, false);
			// Converted with a null type map, and the key comes from getKey so both names stay
			// equal.
			return new DynaformConfig(getKey(userID, resourceID, entityName), Json2XMLParser.elementToJson(hierarchyConfig, null));
		} catch (Exception e) {
			// Any failure, including in conversion, returns null rather than throwing.
			return null;
		}
	}

}
