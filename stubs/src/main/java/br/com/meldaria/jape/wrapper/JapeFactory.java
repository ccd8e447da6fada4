/*
 * Replacement for the persistence layer class br.com.meldaria.jape.wrapper.JapeFactory.
 * Entry point of the fluid API: JapeFactory.dao("Entity").
 */
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityFacade;

public class JapeFactory {
	public JapeFactory() {
	}

	public static JapeWrapper dao(String entityName) {
		return new JapeWrapper(entityName);
	}

	public static EntityFacade getEntityFacade() {
		return EntityFacade.getDefault();
	}
}
