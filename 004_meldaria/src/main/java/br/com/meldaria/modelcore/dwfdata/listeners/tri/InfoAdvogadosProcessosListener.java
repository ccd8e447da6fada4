/*
 * beforeDelete hands the event's record, cast to DynamicVO, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; any exception it throws is not caught here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class InfoAdvogadosProcessosListener {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO infoAdvogadosProcessos = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(infoAdvogadosProcessos);
	}

}
