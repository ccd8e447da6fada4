/*
 * beforeDelete forwards the event's JDBC wrapper, the record being deleted as a DynamicVO and the
 * code "R4080" to ValidadorDelecaoEvento.validarDelecaoTabelaFilha, without catching exceptions.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetalhamentoRecebimentoListener {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO detalhamentoRecRendVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),detalhamentoRecRendVO,"R4080");
	}

}
