/*
 * Overrides the ignored-field hook rather than the invisible-field one, returning a fixed list of
 * eighteen TGFICP fields whose names all begin with CALC.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ProdServCompDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getIgnoredFields() throws Exception {

		// Each call builds a new list, so a caller can change it without affecting later calls;
		// entries keep the order of the adds below.
		Collection<String> ignoredFields = new ArrayList<>();
		ignoredFields.add("TGFICP.CALCATIVO");
		ignoredFields.add("TGFICP.CALCCODVOLPRO");
		ignoredFields.add("TGFICP.CALCCUSGER");
		ignoredFields.add("TGFICP.CALCCUSGERUNID");
		ignoredFields.add("TGFICP.CALCCUSMED");
		ignoredFields.add("TGFICP.CALCCUSMEDUNID");
		ignoredFields.add("TGFICP.CALCCUSREP");
		ignoredFields.add("TGFICP.CALCCUSREPUNID");
		ignoredFields.add("TGFICP.CALCCUSVAR");
		ignoredFields.add("TGFICP.CALCCUSVARUNID");
		ignoredFields.add("TGFICP.CALCMARCA");
		ignoredFields.add("TGFICP.CALCPERCCALCCUSVAR");
		ignoredFields.add("TGFICP.CALCPERCCUSREP");
		ignoredFields.add("TGFICP.CALCPERCUSCGER");
		ignoredFields.add("TGFICP.CALCPERCVLRVENDAFIXO");
		ignoredFields.add("TGFICP.CALCREFERENCIA");
		ignoredFields.add("TGFICP.CALCVLRVENDAFIXO");
		ignoredFields.add("TGFICP.CALCVLRVENDAFIXOUNID");

		return ignoredFields;
	}
}
