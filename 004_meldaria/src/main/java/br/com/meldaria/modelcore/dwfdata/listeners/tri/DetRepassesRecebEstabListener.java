/*
 * beforeDelete casts the event's value object to DynamicVO and calls
 * ValidadorDelecaoEvento.validarDelecaoTabelaFilha with it, the event's JDBC wrapper and "R2030";
 * exceptions from that call are not caught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetRepassesRecebEstabListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO detRepassesRecebEstabVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(),detRepassesRecebEstabVO,"R2030");
	}
}
