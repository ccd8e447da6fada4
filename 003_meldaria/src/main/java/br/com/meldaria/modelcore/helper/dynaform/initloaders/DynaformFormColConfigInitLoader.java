/*
 * Produces the per-screen field configuration as JSON under formColCfg.<resourceID>. When the
 * screen has no entry of its own, it falls back to the shared formColCfg.default entry. In that
 * case the root element is flagged fromDefault=true so consumers can tell the two sources apart.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import java.math.BigDecimal;

import org.jdom.Element;

/**
 * Classe que constrói o configuração dos campos de uma tela de um formulário.
 * 
 * 
 */
public class DynaformFormColConfigInitLoader implements DynaformInitializeConfigLoader {

    private final String FORM_COL_CONFIG_PREFIX = "formColCfg.";
    private final String DEFAULT = "default";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	return FORM_COL_CONFIG_PREFIX + resourceID;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {

	try {
	    Element formColConfig = ConfigUtils.getConfigAsXML(userID, FORM_COL_CONFIG_PREFIX + resourceID, false);
	    // Fallback lookup. If both entries are missing, formColConfig stays null and is still
	    // passed to elementToJson.
	    if (formColConfig == null) {
		formColConfig = ConfigUtils.getConfigAsXML(userID, FORM_COL_CONFIG_PREFIX + DEFAULT, false);
		if (formColConfig != null) {
		    formColConfig.setAttribute("fromDefault", "true");
		}
	    }

	    // The key in the result is always the screen-specific one, even when the content came from
	    // the default entry.
	    return new DynaformConfig(getKey(userID, resourceID, entityName),
		    Json2XMLParser.elementToJson(formColConfig, null));
	} catch (Exception e) {
	    // Any failure, whether in either lookup or in the JSON conversion, makes this loader
	    // return null instead of throwing.
	    return null;
	}
    }

}
