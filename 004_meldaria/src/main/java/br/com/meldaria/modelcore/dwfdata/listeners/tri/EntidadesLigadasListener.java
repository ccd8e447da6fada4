/*
 * On beforeDelete, reads the record from the event, casts it to DynamicVO (a ClassCastException if
 * it is not one) and passes it to ValidadorDelecaoEvento.validarDelecaoTabelaPai.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class EntidadesLigadasListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO entidadesLigVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(entidadesLigVO);
	}
}
