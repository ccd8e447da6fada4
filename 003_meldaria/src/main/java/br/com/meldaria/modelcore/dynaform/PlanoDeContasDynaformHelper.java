/*
 * Builds the invisible-field list from the current application profile, hiding TCBPLA.PROJOBRIG
 * only when that profile reports JivaW.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfile;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import java.util.ArrayList;
import java.util.Collection;

public class PlanoDeContasDynaformHelper extends DynaformHelperAdapter {
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<>();
		
		ApplicationProfile apm = ApplicationProfileManager.getInstance();
		
		// Under any other profile the returned list is empty.
		if (apm.isJivaW()) {
			fields.add("TCBPLA.PROJOBRIG");
		}
		
		return fields;
	}
}
