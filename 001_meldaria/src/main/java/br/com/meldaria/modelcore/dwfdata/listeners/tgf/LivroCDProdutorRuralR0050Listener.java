/*
 * Before each insert and update, both hooks apply ajustarRegistro0050 to the event's value object,
 * which may set DIGITADO to "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR0050Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0050VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0050(livroCDProdutorRuralR0050VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0050VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0050(livroCDProdutorRuralR0050VO);
	}
	
	private void ajustarRegistro0050(DynamicVO livroCDProdutorRuralR0050VO) {
		// A PROCESSADO property present in the value object, whatever its value, or a DIGITADO
		// already equal to "S", leaves the flag untouched.
		if(!"S".equals(livroCDProdutorRuralR0050VO.asString("DIGITADO")) && !livroCDProdutorRuralR0050VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR0050VO.setProperty("DIGITADO", "S");
		}
	}
}
