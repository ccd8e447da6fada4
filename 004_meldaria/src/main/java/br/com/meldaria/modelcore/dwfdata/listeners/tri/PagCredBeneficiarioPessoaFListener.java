/*
 * On beforeDelete, hands the record being deleted, cast to DynamicVO, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai and catches nothing, so its exceptions reach the
 * caller.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class PagCredBeneficiarioPessoaFListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {

		DynamicVO pagCredBeneficiarioPessoaF = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(pagCredBeneficiarioPessoaF);
	}
}
