/*
 * Before this row is deleted, hands the row, the event's JDBC wrapper and event code "R2020" to
 * ValidadorDelecaoEvento.validarDelecaoTabelaFilha, the same code as the other prestado listeners;
 * any exception it throws propagates out.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class ProcAdicionalServicoPrestadoListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO processoAdicServicoPrestadoVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(), processoAdicServicoPrestadoVO, "R2020");
	}
}
