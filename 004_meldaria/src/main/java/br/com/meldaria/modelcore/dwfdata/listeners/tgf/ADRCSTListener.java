/*
 * Normalises the REFERENCIA timestamp of each new record before insert, storing whatever
 * TimeUtils.getMonthStart returns for the value entered.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class ADRCSTListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO adrcstVO = (DynamicVO) event.getVo();
		
		this.ajustarRegistro(adrcstVO);
	}

	/**
	 * This listener touches REFERENCIA only on insert; updates keep it as given.
	 */
	private void ajustarRegistro(DynamicVO adrcstVO) {
		adrcstVO.setProperty("REFERENCIA", TimeUtils.getMonthStart(adrcstVO.asTimestamp("REFERENCIA")));
	}
}
