/*
 * Always hides the TGFCTB operation-type and sequence fields. Under the JivaW application profile
 * it also hides the two project fields.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import java.util.ArrayList;
import java.util.Collection;

public class ContabilizacaoTopDynaformHelper extends DynaformHelperAdapter
{
	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection fields = new ArrayList();

		fields.add("TGFCTB.CODTIPOPER");
		fields.add("TGFCTB.SEQUENCIA");
		
		// Under any other profile only CODTIPOPER and SEQUENCIA are returned.
		if(ApplicationProfileManager.getInstance().isJivaW()){
			fields.add("TGFCTB.PROJCONST");
			fields.add("TGFCTB.CODPROJ");
		}
		
		return fields;
	}
}
