/*
 * Always hides TGFFCP.MARGLUCRO. DESVIOINF and DESVIO are hidden only when licence data is present
 * and neither product key is licensed.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class FormulaComposicaoProdutoDynaformHelper extends DynaformHelperAdapter
{

	public FormulaComposicaoProdutoDynaformHelper()
	{
	}

	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection<String> fields = new ArrayList<>();
		fields.add("TGFFCP.MARGLUCRO");

		// Without isSasPresent, the licence test is skipped and DESVIOINF and DESVIO stay visible.
		if (MGEUtils.isSasPresent()){
			@SuppressWarnings("unchecked")
			Map<String, Object> licences = SASComm.getLicensedProducts();
			
			if(!licences.containsKey("30336") && !licences.containsKey("80084")){
				fields.add("TGFFCP.DESVIOINF");
				fields.add("TGFFCP.DESVIO");
			}
		}

		return fields;
	}

}
