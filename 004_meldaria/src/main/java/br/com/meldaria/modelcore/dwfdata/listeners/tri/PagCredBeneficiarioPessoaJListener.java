/*
 * beforeDelete gets the event's record, casts it to DynamicVO and calls
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai with only that record; any exception it throws
 * propagates out.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class PagCredBeneficiarioPessoaJListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO pagCredBeneficiarioPessoaJ = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(pagCredBeneficiarioPessoaJ);
	}
}
