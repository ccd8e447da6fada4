/*
 * Loads the filter-panel configuration stored under the resource ID plus ".DynamicFilterAccordion"
 * and returns it as JSON, with params/param registered as an array.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import java.math.BigDecimal;

public class DynaformFilterPanelInitLoader implements DynaformInitializeHelper.DynaformInitializeConfigLoader {
	private static String CONFIG_SUFFIX = ".DynamicFilterAccordion";
	
	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return resourceID + CONFIG_SUFFIX;
	} 

    @Override
    public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
        Json2XMLParser.Types dynaformConfigTypes = new Json2XMLParser.Types();
        dynaformConfigTypes.registerType("params/param", Json2XMLParser.JsonType.ARRAY);
    	// Reuses getKey, so the key used for the lookup and the key reported for the config stay
    	// the same. For example, resource X is read from X.DynamicFilterAccordion.
    	return DynaformInitializeHelper.getConfigurationAsJson(userID, getKey(userID, resourceID, entityName), dynaformConfigTypes);
    }
    
    

}
