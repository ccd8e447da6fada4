/*
 * Hides the TSICID.SEQENTREGA field when per-city delivery sequencing is turned off.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class CidadeDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		
		// Despite the local variable's name, this list is what getInvisibleFields returns. A true
		// parameter leaves it empty; a false one adds SEQENTREGA.
		Collection<String> ignoredFields = new ArrayList<String>();
		
		if (!(Boolean) MGECoreParameter.getParameter("com.sequencia.entrega.por.cidade")) {
			ignoredFields.add("TSICID.SEQENTREGA");
		}
		
		return ignoredFields;
	}
}
