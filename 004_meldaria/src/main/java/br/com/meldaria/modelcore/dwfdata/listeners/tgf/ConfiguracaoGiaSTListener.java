/*
 * Before a row is inserted, moves its DTREF to the start of that month, so a mid-month date is
 * stored as the first day; a null DTREF is left as it is.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

public class ConfiguracaoGiaSTListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		if (vo.asTimestamp("DTREF") != null) {
			vo.setProperty("DTREF", TimeUtils.getMonthStart(vo.asTimestamp("DTREF")));
		}

	}

}
