package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Classe que oculta o campo código do bem atual de movimentação de bens.
 * 
 */
public class MovimentacaoBemDynaformHelper extends DynaformHelperAdapter
{
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		// A new list on every call, always holding just the current asset code.
		Collection<String> fields = new ArrayList<String>();
		fields.add("TCIBEM.CODBEMATUAL");
		return fields;
	}
}
