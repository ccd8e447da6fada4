/*
 * On beforeDelete, calls ValidadorDelecaoEvento.validarDelecaoTabelaFilha with the event's JDBC
 * wrapper, its record cast to DynamicVO, and the code "R4040"; exceptions propagate uncaught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetalhamentoNaturezaRendimentoListener {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO detalhamentoNatRendVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),detalhamentoNatRendVO,"R4040");
	}

}
