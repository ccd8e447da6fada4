/*
 * Leaves TSIGRE.GRAU out of the form as the only ignored field; every other hook keeps the adapter
 * default.
 */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class GrupoRelatorioDynaformHelper extends DynaformHelperAdapter {

	public GrupoRelatorioDynaformHelper() {
	}

	public Collection<String> getIgnoredFields() throws Exception {
		Collection<String> fields = new ArrayList<String>();
		fields.add("TSIGRE.GRAU");
		return fields;
	}

}
