/*
 * Ignores the dock printer field TGWDCA.IMPRESSORADOCA when the pallet-label parameter is false.
 * The resourceID field is never assigned or read in this class.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class DocasDynaformHelper extends DynaformHelperAdapter
{
	private String resourceID = null;
	
	@Override
	public Collection<String> getIgnoredFields() throws Exception
	{
		Collection<String> ignoredFields = new ArrayList<String>();
		
		// Cast to Boolean and then unboxed by the negation below; true leaves the list empty,
		// false adds the single field.
		Boolean usaEtiquetaPalete = (Boolean) MGECoreParameter.getParameter("wms.usa.etiqueta.palete");
		if (!usaEtiquetaPalete)
			ignoredFields.add("TGWDCA.IMPRESSORADOCA");
		
		return ignoredFields;
	}
}
