/*
 * Lists TGFETA fields to leave out of the form: two on every call, GERARAMOSTRA by a parameter,
 * and VALIDAWMS by licensed products and the WMS parameter.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class EtapaProducaoDynaformHelper extends DynaformHelperAdapter
{

	public EtapaProducaoDynaformHelper()
	{
	}

	public Collection<String> getIgnoredFields() throws Exception
	{
		Collection<String> ignoredFields = new ArrayList<>();
		ignoredFields.add("TGFETA.TOPDEVMP");
		ignoredFields.add("TGFETA.SEQOTICA");
		// GERARAMOSTRA is ignored only while mge.prod.controla.laudo.amostra is false; the
		// parameter must hold a Boolean.
		if(!(Boolean)MGECoreParameter.getParameter("mge.prod.controla.laudo.amostra")){
			ignoredFields.add("TGFETA.GERARAMOSTRA");
		}
		// The licence test runs only when isSasPresent is true, and VALIDAWMS is ignored only if
		// neither key is licensed and the WMS parameter is false.
		if (MGEUtils.isSasPresent()){
			Map licenses = SASComm.getLicensedProducts();

			if (!licenses.containsKey("80084") && !licenses.containsKey("30336") 
				&& !(Boolean) MGECoreParameter.getParameter("mge.utiliza.integracao.producao.wms")) {
				ignoredFields.add("TGFETA.VALIDAWMS");
			}
		}

		return ignoredFields;
	}
	
}
