/*
 * Rejects, on insert and update, a DIFAL sharing percentage outside 0 to 100. The check reads
 * PERCPARTDIFAL as a double. It throws with a message taken from the server-side bundle under the
 * key "validaPercentual".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

public class PercentuaisPartilhaDifalListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		validaPercentualDifal(newVO);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVO = (DynamicVO) event.getVo();
		validaPercentualDifal(newVO);
	}
	
	private void validaPercentualDifal(DynamicVO percVO) throws Exception{
		// Both bounds are inclusive, so 0 and 100 are accepted while -0.01 or 100.5 fail.
		if(percVO.asDouble("PERCPARTDIFAL") < 0 || percVO.asDouble("PERCPARTDIFAL") > 100){
			throw new Exception(I18nServerSideBundle.getString("validaPercentual", PercentuaisPartilhaDifalListener.class));
		}
	}
		
}
