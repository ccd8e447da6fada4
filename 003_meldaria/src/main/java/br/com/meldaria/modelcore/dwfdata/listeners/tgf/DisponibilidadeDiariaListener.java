/*
 * Fills defaults on a daily-availability record before it is inserted. A null CONTROLE becomes a
 * single space. DISPONIBILIDADE, DISPMAX and CODLOCAL become zero when null. A missing DTMOV
 * becomes today with the time of day cleared.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class DisponibilidadeDiariaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();
		// Only null is replaced; an empty string is kept as given.
		if (vo.asString("CONTROLE") == null) {
			vo.setProperty("CONTROLE", " ");
		}
		
		vo.setProperty("DISPONIBILIDADE", vo.asBigDecimalOrZero("DISPONIBILIDADE"));
		vo.setProperty("DISPMAX", vo.asBigDecimalOrZero("DISPMAX")); 
		vo.setProperty("CODLOCAL", vo.asBigDecimalOrZero("CODLOCAL")); 

		if (vo.asTimestamp("DTMOV") == null) {
			vo.setProperty("DTMOV", new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())));
		}
	}

}
