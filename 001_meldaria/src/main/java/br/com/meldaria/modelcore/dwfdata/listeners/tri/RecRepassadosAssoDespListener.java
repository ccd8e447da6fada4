/*
 * Before this row is deleted, passes only the row, with no JDBC wrapper or event code, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; any exception it throws propagates.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RecRepassadosAssoDespListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO recRepassadosAssoDespVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(recRepassadosAssoDespVO);
	}
}
