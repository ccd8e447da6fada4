/*
 * Tells the dynaform framework to hide one field, TGFCTT.CODPARC, by returning a new list holding
 * only that field on each call.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dynaform.DynaformHelperAdapter;

import java.util.ArrayList;
import java.util.Collection;

public class ContatoFichaDeParceiroDynaformHelper extends DynaformHelperAdapter {

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		fields.add("TGFCTT.CODPARC");
		return fields;
	}
}
