/*
 * Builds the list of form fields to hide. The profit margin field is always hidden. When
 * MGEUtils.isSasPresent() is true and the license map lacks either of two product codes, two
 * deviation fields are hidden as well.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Classe que esconde a margem de lucro
 * 
 */
@SuppressWarnings("serial")
public class FormulaComposicaoProdutoDynaformHelper extends DynaformHelperAdapter
{

	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection<String> fields = new ArrayList<String>();
		fields.add( "TGFFCP.MARGLUCRO"  );
		
		if ( MGEUtils.isSasPresent() )
		{
			Map licences = SASComm.getLicensedProducts();
			// Both codes must be licensed to keep DESVIOINF and DESVIO visible, so a map holding
			// only one code still hides them; without SAS this check never runs and both fields
			// stay visible.
			if ( ! ( licences.containsKey( "30336" ) && licences.containsKey( "80084" ) ) )
			{
				fields.add( "TGFFCP.DESVIOINF" );
				fields.add( "TGFFCP.DESVIO" );
			}
		}
		
		return fields;
	}
}
