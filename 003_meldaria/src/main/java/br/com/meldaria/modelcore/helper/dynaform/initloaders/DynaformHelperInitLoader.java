/*
 * Reserves the key dynaform.helper among the form initialization loaders but supplies no
 * configuration. getKey returns that constant and loadConfig returns null for every input.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;

import java.math.BigDecimal;

/**
 * Classe que efetua o gerenciamento da inicialização de helpers no dynaform.
 * 
 *
 */
public class DynaformHelperInitLoader implements DynaformInitializeConfigLoader {
    
    /**
     * Fixed key, independent of user, resource and entity, so every form reports the same entry.
     */
    private static final String CONFIG_KEY = "dynaform.helper";

    @Override
    public String getKey(BigDecimal userID, String resourceID, String entityName) {
	return CONFIG_KEY;
    }

    @Override
    public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName,
	    DynaformInitMetadata metadata) {
	// All arguments are ignored, and callers asking for this key get no config object.
	return null;
    }

}
