/*
 * Both persistence hooks, before insert and before update, route the event's value object through
 * ajustarRegistro0040, which may set DIGITADO to "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR0040Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0040VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0040(livroCDProdutorRuralR0040VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0040VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0040(livroCDProdutorRuralR0040VO);
	}
	
	private void ajustarRegistro0040(DynamicVO livroCDProdutorRuralR0040VO) {
		// DIGITADO becomes "S" unless it already is, or the value object contains a PROCESSADO
		// property; the mere presence of that property keeps the current value.
		if(!"S".equals(livroCDProdutorRuralR0040VO.asString("DIGITADO")) && !livroCDProdutorRuralR0040VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR0040VO.setProperty("DIGITADO", "S");
		}
	}
}
