/*
 * Ignores the TGWRFA.USAENDMANUAL field when the manual-addressing storage parameter is on.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class ConfiguracaoArmazenagemDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		
		Collection<String> result = new ArrayList<String>();
		
		// Unlike the other checks in this document, a true parameter here adds the field, so
		// enabling the feature removes it from the form.
		if(MGECoreParameter.getParameterAsBoolean("wms.enderecamento.manual.armazenagem")) {
			result.add("TGWRFA.USAENDMANUAL");
		}
		
		return result;
	}
}
