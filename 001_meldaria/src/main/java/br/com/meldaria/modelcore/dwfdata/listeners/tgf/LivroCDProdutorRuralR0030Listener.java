/*
 * Before each insert and update, ajustarRegistro0030 receives the event's value object and may set
 * its DIGITADO flag to "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR0030Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0030VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0030(livroCDProdutorRuralR0030VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0030VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0030(livroCDProdutorRuralR0030VO);
	}
	
	private void ajustarRegistro0030(DynamicVO livroCDProdutorRuralR0030VO) {
		// The flag is set only if it is not yet "S" and the value object carries no PROCESSADO
		// property; a PROCESSADO of any value, even null, blocks the change.
		if(!"S".equals(livroCDProdutorRuralR0030VO.asString("DIGITADO")) && !livroCDProdutorRuralR0030VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR0030VO.setProperty("DIGITADO", "S");
		}
	}
}
