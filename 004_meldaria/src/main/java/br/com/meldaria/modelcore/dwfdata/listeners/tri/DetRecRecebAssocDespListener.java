/*
 * On beforeDelete, passes the event's JDBC wrapper, the record cast to DynamicVO and the code
 * "R2030" to ValidadorDelecaoEvento.validarDelecaoTabelaFilha, letting any exception it raises
 * propagate.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetRecRecebAssocDespListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO detRecRecebAssocDespVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),detRecRecebAssocDespVO,"R2030");
	}
}
