/*
 * Before each insert and update, ajustarRegistro9999 is run on the event's value object and may
 * set DIGITADO to "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR9999Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR9999VO = (DynamicVO) event.getVo();
		this.ajustarRegistro9999(livroCDProdutorRuralR9999VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR9999VO = (DynamicVO) event.getVo();
		this.ajustarRegistro9999(livroCDProdutorRuralR9999VO);
	}
	
	private void ajustarRegistro9999(DynamicVO livroCDProdutorRuralR9999VO) {
		// DIGITADO turns "S" only when it is not "S" yet and the value object has no PROCESSADO
		// property; presence is checked, never its value.
		if(!"S".equals(livroCDProdutorRuralR9999VO.asString("DIGITADO")) && !livroCDProdutorRuralR9999VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR9999VO.setProperty("DIGITADO", "S");
		}
	}
}
