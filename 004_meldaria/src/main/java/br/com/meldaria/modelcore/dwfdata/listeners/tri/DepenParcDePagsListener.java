/*
 * beforeDelete casts the event's value object to DynamicVO and hands it to
 * ValidadorDelecaoEvento.validarDelecaoTabelaPai; a value that is not a DynamicVO throws
 * ClassCastException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;

public class DepenParcDePagsListener {

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO depenParcDePags = (DynamicVO) event.getVo();
		ValidadorDelecaoEvento.validarDelecaoTabelaPai(depenParcDePags);
	}				

}
