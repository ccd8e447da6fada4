/*
 * Keeps the CODROTA field of a Parceiro in step with its ParceirosRota rows. Before an insert, a
 * lookup by CODPARC rejects the new row if that partner already has one, so this path never adds a
 * second row for a partner. After the insert, the Parceiro is loaded by primary key and its
 * CODROTA is set to the new row's route. Before a delete, that same Parceiro's CODROTA is cleared.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class ParceirosRotaListener extends PersistenceEventAdapter {
	public void afterInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		// The new row's CODPARC is used directly as the Parceiro primary key.
		PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory
				.getDWFFacade().findEntityByPrimaryKey("Parceiro",
						(Object) vo.getProperty("CODPARC"));

		DynamicVO parceiroVO = (DynamicVO) persistentLocalEntity
				.getValueObject();
		parceiroVO.setProperty("CODROTA", vo.getProperty("CODROTA"));
		// The edited VO is handed back to the entity so the new CODROTA is applied to the
		// Parceiro.
		persistentLocalEntity.setValueObject((EntityVO) parceiroVO);
	}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO vo = (DynamicVO) event.getVo();

		Collection result = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ParceirosRota",
						"this.CODPARC = ?", new Object[] { vo
								.getProperty("CODPARC") }));

		// Any existing row for the partner blocks the insert. The message quotes the route of the
		// first match returned.
		if (!(result.isEmpty())) {
			DynamicVO parcVO = (DynamicVO) result.iterator().next();
			throw new PersistenceException(
					"Este parceiro já se encontra na rota \""
							+ parcVO.getProperty("CODROTA") + "\".");
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory
				.getDWFFacade().findEntityByPrimaryKey("Parceiro",
						(Object) vo.getProperty("CODPARC"));
		DynamicVO parceiroVO = (DynamicVO) persistentLocalEntity
				.getValueObject();
		// CODROTA is cleared whatever route the deleted row named.
		parceiroVO.setProperty("CODROTA", null);
		persistentLocalEntity.setValueObject((EntityVO) parceiroVO);
	}
}
