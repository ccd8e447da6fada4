/*
 * Forwards the record being deleted, read from the event and cast to DynamicVO, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; any exception it throws escapes beforeDelete.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DependenteBeneficiarioPensaoListener {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO dependenteBeneficiarioPensao = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(dependenteBeneficiarioPensao);
	}				

}
