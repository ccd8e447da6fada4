/*
 * On beforeDelete, passes the event's value object, cast to DynamicVO, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; no other work is done, and exceptions propagate
 * unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class PagamentosNaoIdentificadosListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO pagtoNaoIdentificado = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(pagtoNaoIdentificado);
	}
}
