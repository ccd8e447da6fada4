/*
 * beforeDelete casts the event's record to DynamicVO and passes it to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai, letting exceptions propagate.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class ProcDeRetTribListener {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO procDeRetTrib = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(procDeRetTrib);
	}

}
