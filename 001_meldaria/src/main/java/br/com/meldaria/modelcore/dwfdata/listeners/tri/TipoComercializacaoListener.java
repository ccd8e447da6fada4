package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Before a row is deleted, ValidadorDelecaoEvento checks it as a child table under the event code
 * "R2050". Any exception propagates.
 */
public class TipoComercializacaoListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO tipoComercializacaoVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaFilha(event.getJdbcWrapper(), tipoComercializacaoVO, "R2050");
	}
}
