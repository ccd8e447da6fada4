/*
 * beforeDelete takes the event's value object as a DynamicVO and hands it to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; no JDBC wrapper is passed, and any exception
 * from the check propagates.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class DetalhamentoRendPgtoPJListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception{
		DynamicVO detRendPgtoPJ = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(detRendPgtoPJ);
	}
}
