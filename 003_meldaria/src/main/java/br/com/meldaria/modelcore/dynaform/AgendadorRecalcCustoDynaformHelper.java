/*
 * Hides the single field TGFTAG.TIPOEXEC on this form; each call builds a new list, so changing it
 * does not affect later calls.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class AgendadorRecalcCustoDynaformHelper extends DynaformHelperAdapter
{

	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection fields = new ArrayList();

		fields.add("TGFTAG.TIPOEXEC");

		return fields;
	}
}
