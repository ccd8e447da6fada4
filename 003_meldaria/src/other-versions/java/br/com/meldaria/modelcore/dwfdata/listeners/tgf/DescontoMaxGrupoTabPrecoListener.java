/*
 * Rejects maximum-discount records on insert or update when DTINICIAL is after DTFINAL, or earlier
 * than 60 days before the current instant.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DescontoMaxGrupoTabPrecoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validateFields((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validateFields((DynamicVO) event.getVo());
	}

	private void validateFields(DynamicVO vo) throws Exception {
		// Both operands test the same ordering, so equal start and end dates pass.
		if ((vo.asTimestamp("DTINICIAL").after(vo.asTimestamp("DTFINAL")))
				|| (vo.asTimestamp("DTFINAL").before(vo.asTimestamp("DTINICIAL")))) {
			throw new PersistenceException("Data Final deve ser maior ou igual a Data Inicial.");
		}
		// The cutoff keeps the time of day. A start exactly 60 days ago but at an earlier hour
		// than now is rejected.
		Calendar calSessentaDiasAtras = new GregorianCalendar();
		calSessentaDiasAtras.setTime(new Date());
		calSessentaDiasAtras.add(Calendar.DAY_OF_MONTH, -60);
		if (vo.asTimestamp("DTINICIAL").before(calSessentaDiasAtras.getTime()))
			throw new PersistenceException("A Data Inicial não pode ser anterior a 60 dias.");
	}
}
