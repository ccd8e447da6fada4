/*
 * beforeDelete passes the event's record, cast to DynamicVO, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai and does nothing else; any exception from that
 * call propagates unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class FechamentoReaberturaEventoPeriodicoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO fechamentoVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(fechamentoVO);
	}
}
