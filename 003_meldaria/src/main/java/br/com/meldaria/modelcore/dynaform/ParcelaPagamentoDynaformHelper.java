/*
 * Supplies the form's invisible-field list, hiding only TGFPPG.SEQUENCIA; each call builds and
 * returns a new list.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class ParcelaPagamentoDynaformHelper extends DynaformHelperAdapter {
	
	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<>();
		fields.add("TGFPPG.SEQUENCIA");
		return fields;
	}
}
