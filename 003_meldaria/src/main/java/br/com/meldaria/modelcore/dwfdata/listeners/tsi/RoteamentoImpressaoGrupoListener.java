/*
 * Before each insert through this listener, it sets TIPOCODIGO to G on the row, so a value the
 * caller supplied for that column is overwritten.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RoteamentoImpressaoGrupoListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = -3850025703639097705L;

	public RoteamentoImpressaoGrupoListener() {
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO roteamentoVO = (DynamicVO) event.getVo();
		roteamentoVO.setProperty("TIPOCODIGO", "G");
	}
}
