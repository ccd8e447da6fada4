/*
 * Declares a key that resolves to a PersistentLocalEntity through an EntityFacade, plus equals and
 * hashCode, which every class already inherits from Object.
 */
package br.com.meldaria.modelcore.helper.wms;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;

public abstract interface IItemTarefaPK {
	public abstract PersistentLocalEntity findEntity(EntityFacade entity) throws Exception;

	public abstract boolean equals(Object obj);

	public abstract int hashCode();
}
