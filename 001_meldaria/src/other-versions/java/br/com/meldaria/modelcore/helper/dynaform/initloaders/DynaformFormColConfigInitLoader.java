/*
 * Loads the form-column configuration for a resource under "formColCfg." plus the resource ID. If
 * that entry is missing, it falls back to the shared formColCfg.default entry and marks it with
 * fromDefault="true". The JSON is always returned under the resource-specific key, even when the
 * default was used.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import java.math.BigDecimal;

import org.jdom.Element;

public class DynaformFormColConfigInitLoader implements DynaformInitializeHelper.DynaformInitializeConfigLoader {

	private final String FORM_COL_CONFIG_PREFIX = "formColCfg.";
	private final String DEFAULT = "default"; 
	
	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return FORM_COL_CONFIG_PREFIX + resourceID;
	}

	@Override
	public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
        try {
        	Element formColConfig = ConfigUtils.getConfigAsXML(userID, getKey(userID, resourceID, entityName), false);
        	if (formColConfig == null) {
        		formColConfig = ConfigUtils.getConfigAsXML(userID, FORM_COL_CONFIG_PREFIX + DEFAULT, false);
        		if(formColConfig != null) {
        			formColConfig.setAttribute("fromDefault", "true");
        		}
        	}
        	// Passes null Types, so no element paths are registered. Any exception in this block
        	// is swallowed and the method returns null.
        	return new DynaformInitializeHelper.DynaformConfig(getKey(userID, resourceID, entityName), Json2XMLParser.elementToJson(formColConfig, null));

        } catch (Exception e) {
        }

		return null;
	}
}
