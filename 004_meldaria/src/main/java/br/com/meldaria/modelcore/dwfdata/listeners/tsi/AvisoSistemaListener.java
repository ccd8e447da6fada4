/*
 * Before a notice is inserted, the current session registers a pessimistic lock on the
 * AvisoSistema entity and DHCRIACAO is stamped with the current time. Before a notice is deleted,
 * every AvisoSistema row whose NUAVISOPAI equals its NUAVISO is removed.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;

public class AvisoSistemaListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		JapeSession.getCurrentSession().addPessimisticLockEntity("mge-dwf@AvisoSistema");
		
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("DHCRIACAO", new Timestamp(System.currentTimeMillis()));
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Only rows naming this notice as their parent are selected, and they are removed before
		// the parent itself.
		FinderWrapper finderFilhos = new FinderWrapper("AvisoSistema", "this.NUAVISOPAI = ?",new Object[] { vo.asBigDecimal("NUAVISO") });

		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderFilhos);
	}
}
