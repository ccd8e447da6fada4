/*
 * Hides the single field TGFTAG.TIPOEXEC on this form by returning it as the only invisible field,
 * in a new list on every call.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class AgendadorJuncaoVendaTrocaDynaformHelper extends DynaformHelperAdapter
{
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{

		Collection fields = new ArrayList();

		fields.add("TGFTAG.TIPOEXEC");

		return fields;

	}

}
