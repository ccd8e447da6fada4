/*
 * Adapts the form to the logged-in user and to the resource it is opened from. When the current
 * authentication carries a contact code, five USUARIO fields are hidden and the form and grid
 * configurers are disabled. The DBNav remove button is disabled only after setResourceID has
 * stored the matriculaclientes resource id, so that setter must run before getToolBarManager. No
 * one-to-many tab is ever hidden.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

public class AlunoUniversidadeDynaformHelper extends DynaformHelperAdapter {
	/**
	 * Stays null until setResourceID is called; with null, the equalsIgnoreCase test in
	 * getToolBarManager is false and the remove button keeps its default.
	 */
	private String resourceID = null;

	@Override
	public Collection<String> getInvisibleFields() throws Exception {
		Collection fields = new ArrayList();

		// The same non-null contact-code test is repeated in getToolBarManager, so hidden fields
		// and disabled configurers always go together.
		if (AuthenticationInfo.getCurrent().getCodContato() != null) {
			fields.add("USUARIO.NIVEL");
			fields.add("USUARIO.TODASEMPRESAS");
			fields.add("USUARIO.CONCOMITANTE");
			fields.add("USUARIO.INSTITUTIONID");
			fields.add("USUARIO.NOVATO");
		}

		return fields;
	}

	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception {
		// Always returned empty, so no relation tab is hidden for this form.
		Collection abasOcultas = new ArrayList();

		return abasOcultas;
	}

	@Override
	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	@Override
	public DynaformToolBarManager getToolBarManager() throws Exception {
		DynaformToolBarManager manager = new DynaformToolBarManager();

		if (AuthenticationInfo.getCurrent().getCodContato() != null) {
			manager.setUseFormConfigger(Boolean.FALSE);
			manager.setUseGridConfigger(Boolean.FALSE);
		}

		// The match ignores case, so the id is recognised in upper or mixed case as well.
		if ("br.com.meldaria.core.cad.matriculaclientes".equalsIgnoreCase(resourceID)) {
			manager.setUseDBNavRemoveButton(Boolean.FALSE);
		}

		return manager;
	}
}
