/*
 * On beforeDelete, casts the event's record to DynamicVO and passes only that record to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; any exception it throws propagates.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetalhamentoRendPagamentoListener {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO detalhamentoRendPagamento = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(detalhamentoRendPagamento);
	}

}
