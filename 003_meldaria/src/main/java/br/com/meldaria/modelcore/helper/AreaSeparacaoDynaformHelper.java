/*
 * Hides TGWARS.PESOMAX and TGWARS.M3MAX when the parameter com.usa.data.ent.sai.serv is off;
 * otherwise no field is hidden.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class AreaSeparacaoDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> ignoredFields = new ArrayList<String>();
		if (!MGECoreParameter.getParameterAsBoolean("com.usa.data.ent.sai.serv")) {
			ignoredFields.add("TGWARS.PESOMAX");
			ignoredFields.add("TGWARS.M3MAX");
		}
		return ignoredFields;
	}

}
