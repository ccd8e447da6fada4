/*
 * Before each insert through this listener, it stamps TIPOCODIGO with E on the row, so a row
 * inserted here carries that code whatever value the caller sent.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class RoteamentoImpressaoEmpresaListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = -8626255929017191091L;

	public RoteamentoImpressaoEmpresaListener() {
		
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO roteamentoVO = (DynamicVO) event.getVo();
		roteamentoVO.setProperty("TIPOCODIGO", "E");
	}
}
