/*
 * Stamps the DTALTER column with today's date whenever a record is inserted or updated, so each
 * row carries the date of its last change.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class LogRemessaListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO financeiroVO = (DynamicVO) event.getVo();

		financeiroVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));

		// DTALTER was set inside the update callback, so the modified-fields set is flagged for
		// re-evaluation; the insert path has no such step.
		event.getModifingFields().setReavaliate(true);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO financeiroVO = (DynamicVO) event.getVo();

		financeiroVO.setProperty("DTALTER", new Timestamp(TimeUtils.getToday()));
	}
}
