/*
 * Loads the filter-panel configuration as JSON. It is stored per resource under the resource ID
 * followed by .DynamicFilterAccordion. loadConfig builds that key through getKey and hands it to
 * DynaformInitializeHelper.getConfigurationAsJson together with a type map for the parameter list.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import java.math.BigDecimal;

/**
 * Classe que gerencia a inicialização do dynamicFilterAccordion, componente necessário para efetuar
 * a renderização do filter-panel (formulário de filtro das pesquisas).
 * 
 * 
 */
public class DynaformFilterPanelInitLoader implements DynaformInitializeConfigLoader {

    private static String CONFIG_SUFFIX = ".DynamicFilterAccordion";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	// For resource ID X the key is X.DynamicFilterAccordion. A null resource ID gives
	// null.DynamicFilterAccordion, because string concatenation turns null into text.
	return resourceID + CONFIG_SUFFIX;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	Json2XMLParser.Types dynaformConfigTypes = new Json2XMLParser.Types();
	// Registers params/param as an array type for the XML-to-JSON conversion, so the param entries
	// come out as a JSON array.
	dynaformConfigTypes.registerType("params/param", Json2XMLParser.JsonType.ARRAY);

	return DynaformInitializeHelper.getConfigurationAsJson(userID, getKey(userID, resourceID, entityName),
		dynaformConfigTypes);
    }

}
