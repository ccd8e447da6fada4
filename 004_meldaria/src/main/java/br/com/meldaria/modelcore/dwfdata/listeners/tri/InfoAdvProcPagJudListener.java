/*
 * beforeDelete obtains the event's record as a DynamicVO and passes it alone to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; whatever that method throws leaves beforeDelete
 * unchanged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class InfoAdvProcPagJudListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception{
		DynamicVO infoAdvProcPagJudVO = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(infoAdvProcPagJudVO);
	}
}
