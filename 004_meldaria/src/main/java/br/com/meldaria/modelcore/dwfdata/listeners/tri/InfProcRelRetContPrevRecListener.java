/*
 * On beforeDelete, casts the event's value object to DynamicVO and calls
 * ValidadorDelecaoEvento.validarDelecaoTabelaFilha with the event's JDBC wrapper, that record and
 * "R2030"; exceptions propagate uncaught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class InfProcRelRetContPrevRecListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO InfProcRelRetContPrevRecVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),InfProcRelRetContPrevRecVO,"R2030");
	}
}
