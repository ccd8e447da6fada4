/*
 * On beforeDelete, passes the event's record, cast to DynamicVO, to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai without catching any of its exceptions.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DedRendiTribListener {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO dedRendiTrib = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(dedRendiTrib);
	}				

}
