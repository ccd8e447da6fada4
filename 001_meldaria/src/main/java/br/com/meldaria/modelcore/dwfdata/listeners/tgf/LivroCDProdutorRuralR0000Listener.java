/*
 * Before each insert and update, both hooks pass the event's value object to ajustarRegistro0000,
 * which may set DIGITADO to "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR0000Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0000VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0000(livroCDProdutorRuralR0000VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0000VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0000(livroCDProdutorRuralR0000VO);
	}
	
	private void ajustarRegistro0000(DynamicVO livroCDProdutorRuralR0000VO) {
		// DIGITADO is left as it is when it is already "S" or when the value object has a
		// PROCESSADO property at all; only presence is tested, not its value.
		if(!"S".equals(livroCDProdutorRuralR0000VO.asString("DIGITADO")) && !livroCDProdutorRuralR0000VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR0000VO.setProperty("DIGITADO", "S");
		}
	}
}
