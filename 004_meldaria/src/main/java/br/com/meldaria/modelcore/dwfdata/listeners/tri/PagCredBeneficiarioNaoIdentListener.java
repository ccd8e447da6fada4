/*
 * beforeDelete casts the event's value object to DynamicVO and passes it to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; a cast failure or an exception from that call
 * leaves beforeDelete uncaught.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class PagCredBeneficiarioNaoIdentListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO pagCredBeneficiarioNaoIdentVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(pagCredBeneficiarioNaoIdentVO);
	}
}
