/*
 * On beforeDelete, calls ValidadorDelecaoEvento.validarDelecaoTabelaFilha with the event's JDBC
 * wrapper, the record cast to DynamicVO and the code "R2030"; any exception from that call
 * propagates out.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class NotaRecRecebAssocDespListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO notaRecRecebAssocDespVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),notaRecRecebAssocDespVO,"R2030");
	}
}
