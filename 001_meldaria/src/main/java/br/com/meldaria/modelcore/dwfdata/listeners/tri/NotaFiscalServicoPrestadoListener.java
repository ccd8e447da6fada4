/*
 * Before this row is deleted, hands the row, the event's JDBC wrapper and event code "R2020" to
 * ValidadorDelecaoEvento.validarDelecaoTabelaFilha; any exception it throws propagates out of the
 * hook.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class NotaFiscalServicoPrestadoListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO nfServicoPrestadoVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(), nfServicoPrestadoVO, "R2020");
	}
}
