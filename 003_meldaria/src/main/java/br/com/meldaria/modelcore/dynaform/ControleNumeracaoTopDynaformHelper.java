/*
 * Ignores three TGFNUM fields (CODMAQ, NOMEARQ, ARQUIVO) unconditionally, returning them in a new
 * list on every call.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ControleNumeracaoTopDynaformHelper extends DynaformHelperAdapter
{
	@Override
	public Collection<String> getIgnoredFields() throws Exception
	{

		Collection fields = new ArrayList();

		fields.add("TGFNUM.CODMAQ");
		fields.add("TGFNUM.NOMEARQ");
		fields.add("TGFNUM.ARQUIVO");

		return fields;

	}

}
