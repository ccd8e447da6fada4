/*
 * Calls ValidadorDelecaoEvento.validarDelecaoTabelaFilha from beforeDelete with the event's JDBC
 * wrapper, the record cast to DynamicVO and the code "R4080", leaving exceptions uncaught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetalhesNaturezaRendimentoListener {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO detalhesNatRendVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),detalhesNatRendVO,"R4080");
	}

}
