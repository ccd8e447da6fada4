/*
 * Before each insert and update, both hooks hand the event's value object to ajustarRegistro0010,
 * which may mark DIGITADO as "S".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class LivroCDProdutorRuralR0010Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0010VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0010(livroCDProdutorRuralR0010VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralR0010VO = (DynamicVO) event.getVo();
		this.ajustarRegistro0010(livroCDProdutorRuralR0010VO);
	}
	
	private void ajustarRegistro0010(DynamicVO livroCDProdutorRuralR0010VO) {
		// No change when DIGITADO is already "S", or when PROCESSADO is present in the value
		// object, whatever value it holds, since containsProperty checks presence only.
		if(!"S".equals(livroCDProdutorRuralR0010VO.asString("DIGITADO")) && !livroCDProdutorRuralR0010VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralR0010VO.setProperty("DIGITADO", "S");
		}
	}
}
