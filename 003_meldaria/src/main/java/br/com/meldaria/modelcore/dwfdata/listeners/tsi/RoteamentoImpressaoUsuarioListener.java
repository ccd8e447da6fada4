/*
 * Before each insert through this listener, it sets TIPOCODIGO to U on the row, so a value the
 * caller supplied for that column is overwritten.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RoteamentoImpressaoUsuarioListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 3401120099811924416L;

	public RoteamentoImpressaoUsuarioListener() {
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO roteamentoVO = (DynamicVO) event.getVo();
		roteamentoVO.setProperty("TIPOCODIGO", "U");
	}
}
