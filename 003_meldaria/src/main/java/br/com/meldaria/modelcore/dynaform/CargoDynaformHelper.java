/*
 * Ignores the TFPCAR.CODCBO field unless the pes.utiliza.campo.cbo parameter equals
 * BigDecimal.ZERO.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class CargoDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getIgnoredFields() throws Exception {
		
		Collection<String> result = new ArrayList<String>();
		// The field is ignored for any value other than BigDecimal.ZERO, including null. For
		// example, 1 ignores CODCBO, while ZERO returns an empty list.
		if (!BigDecimal.ZERO.equals(MGECoreParameter.getParameter("pes.utiliza.campo.cbo"))) {
			result.add("TFPCAR.CODCBO");
		}		
		
		return result;

	}
}
