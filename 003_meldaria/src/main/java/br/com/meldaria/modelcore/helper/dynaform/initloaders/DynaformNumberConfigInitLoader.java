/*
 * Loads the numbering screen configuration of a form as JSON. The entry is keyed by the resource
 * ID with .numeracao appended. loadConfig derives that key through getKey and calls
 * DynaformInitializeHelper.getConfigurationAsJson without any type map.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;

import java.math.BigDecimal;

/**
 * Classe que efetua a construção da configuração da tela de numeração de um formulário.
 * 
 *
 */
public class DynaformNumberConfigInitLoader implements DynaformInitializeConfigLoader {
    
    private static final String COMPLEMENTO_RESOURCEID_NUMERACAO = ".numeracao";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	// For example, resource ID X gives X.numeracao. A null resource ID gives null.numeracao.
	return resourceID+COMPLEMENTO_RESOURCEID_NUMERACAO;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	// The same key built by getKey is used for the lookup, so the two methods always agree.
	return DynaformInitializeHelper.getConfigurationAsJson(userID, getKey(userID, resourceID, entityName));
    }

}
