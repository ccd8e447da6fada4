/*
 * Before a company personnel record is inserted or updated, snaps its REFERENCIA date to the first
 * day of its month. When REFERENCIA is empty it also clears DTATUAL.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;
import java.util.Calendar;

public class EmpresaPessoalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO)event.getVo();
		formatDataReferencia(newVo);
		if (newVo.asTimestamp("REFERENCIA") == null)
			newVo.setProperty("DTATUAL", null);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		formatDataReferencia(vo);
		if (vo.asTimestamp("REFERENCIA") == null)
			vo.setProperty("DTATUAL", null);
	}

	private void formatDataReferencia(DynamicVO vo) {
		Timestamp dataReferencia = vo.asTimestamp("REFERENCIA");
		if (dataReferencia != null) {
			Calendar dataReferenciaCal = Calendar.getInstance();
			dataReferenciaCal.setTime(dataReferencia);
			// Example: a reference on the 17th becomes the 1st of the same month, with the time of
			// day kept.
			dataReferenciaCal.set(Calendar.DAY_OF_MONTH, 1);
			vo.setProperty("REFERENCIA", new Timestamp(dataReferenciaCal.getTimeInMillis()));
		}
	}
}
