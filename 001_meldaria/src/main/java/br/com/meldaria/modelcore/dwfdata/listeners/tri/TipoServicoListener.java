/*
 * Checks the row's CODLST value through ServicoUtils.validarTipoServicoAnalitico before every
 * insert and update, so any exception from that check propagates out of the hook.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ServicoUtils;

public class TipoServicoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ServicoUtils.validarTipoServicoAnalitico(vo.asBigDecimal("CODLST"));
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();

		// Unlike a field-filtered check, this runs on every update, even one that leaves CODLST
		// unchanged.
		ServicoUtils.validarTipoServicoAnalitico(vo.asBigDecimal("CODLST"));
	}
}
