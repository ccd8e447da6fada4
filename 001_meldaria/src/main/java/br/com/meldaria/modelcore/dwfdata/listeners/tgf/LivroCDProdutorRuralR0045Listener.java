/*
 * Before each insert and update, ajustarRegistro0045 gets the event's value object and may switch
 * DIGITADO to "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR0045Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0045VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0045(livroCDProdutorRuralR0045VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0045VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0045(livroCDProdutorRuralR0045VO);
	}
	
	private void ajustarRegistro0045(DynamicVO livroCDProdutorRuralR0045VO) {
		// Skips the change when DIGITADO already equals "S" or when PROCESSADO exists in the value
		// object, with no regard to the value it holds.
		if(!"S".equals(livroCDProdutorRuralR0045VO.asString("DIGITADO")) && !livroCDProdutorRuralR0045VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR0045VO.setProperty("DIGITADO", "S");
		}
	}
}
