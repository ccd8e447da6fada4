/*
 * beforeDelete passes the event's JDBC wrapper, the record cast to DynamicVO and the code "R4080"
 * to ValidadorDelecaoEvento.validarDelecaoTabelaFilha, leaving exceptions uncaught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class ProcRelacionadosNaoRetTributosListener {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO procRelacNaoRetTribVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),procRelacNaoRetTribVO,"R4080");
	}
}
