/*
 * On beforeDelete, casts the event's value object to DynamicVO and passes it to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; any exception from that call propagates out
 * unhandled.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ConsolidadoPorReferenciaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO consolidadoPorReferenciaVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(consolidadoPorReferenciaVO);
	}
}
