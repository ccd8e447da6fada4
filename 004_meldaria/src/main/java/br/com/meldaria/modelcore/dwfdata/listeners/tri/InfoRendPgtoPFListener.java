/*
 * On beforeDelete, casts the event's value object to DynamicVO and forwards it to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; a cast failure or an exception from that call
 * propagates out.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class InfoRendPgtoPFListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception{
		DynamicVO infoRendPgtoPF = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(infoRendPgtoPF);
	}
}
