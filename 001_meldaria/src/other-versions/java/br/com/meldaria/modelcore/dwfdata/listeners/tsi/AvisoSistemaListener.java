/*
 * Sets DHCRIACAO to the current time when a system notice is inserted. Before a notice is deleted,
 * one criteria delete removes every AvisoSistema row whose NUAVISOPAI equals the notice's NUAVISO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Timestamp;

public class AvisoSistemaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("DHCRIACAO", new Timestamp(System.currentTimeMillis()));
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		FinderWrapper finderFilhos = new FinderWrapper("AvisoSistema", "this.NUAVISOPAI = ?", new Object[] { vo.asBigDecimal("NUAVISO") } );
		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderFilhos);
	}

	
	
}
