/*
 * Loads the numbering configuration stored under the resource ID plus ".numeracao" and returns it
 * as JSON through DynaformInitializeHelper. For example, resource X is read from X.numeracao.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;

import java.math.BigDecimal;

public class DynaformNumberConfigInitLoader implements DynaformInitializeHelper.DynaformInitializeConfigLoader {
	
    private static final String COMPLEMENTO_RESOURCEID_NUMERACAO = ".numeracao";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
        return resourceID + COMPLEMENTO_RESOURCEID_NUMERACAO;
    }

    @Override
    public DynaformInitializeHelper.DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitializeHelper.DynaformInitMetadata metadata) {
    	return DynaformInitializeHelper.getConfigurationAsJson(userID, getKey(userID, resourceID, entityName));
    }
	
}
