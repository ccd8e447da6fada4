/*
 * Moves DTREF to the first day of its month before each insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class CabDeDocModelo21e22Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO cabDeDocModelo21e22 = (DynamicVO) event.getVo();
		this.ajustarRegistro(cabDeDocModelo21e22);
	}

	/**
	 * The VO is changed in place before it is persisted, so a DTREF on the 20th is stored as the
	 * 1st of that month.
	 */
	private void ajustarRegistro(DynamicVO cabDeDocModelo21e22) {
		cabDeDocModelo21e22.setProperty("DTREF", TimeUtils.getMonthStart(cabDeDocModelo21e22.asTimestamp("DTREF")));
	}
}
