package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Esta classe remove os campos que não tem finalidade para Rotas.
 * 
 *
 */
public class RotaDynaformHelper extends DynaformHelperAdapter {

	public RotaDynaformHelper() {
	}

	/**
	 * The ParceirosRota tab is always hidden, with no parameter or resource check.
	 */
	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		Collection<String> invisibleRelationships = new ArrayList<String>();
		invisibleRelationships.add("ParceirosRota");
		return invisibleRelationships;
	}
}
