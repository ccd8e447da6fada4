/*
 * Hooks the insert, update and delete events of a budget-allocation entity and hands each one to
 * GestaoVerbaHelper for validation. Insert and update pass the database's current time, not the
 * JVM clock. Update first reopens a row: when any field changes on a row whose previous STATUS was
 * "F", STATUS is set to "A" before validation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.DateTimeUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;

import java.sql.Timestamp;

public class GestaoVerbaListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		// The time is read through the event's connection, so the helper compares dates against
		// the database server's clock.
		Timestamp horaAtualBD = DateTimeUtil.getCurrentDateTimeFromDB(event.getJdbcWrapper());

		GestaoVerbaHelper.validarInsercaoVerba(newVo, horaAtualBD);

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO newVo = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		ModifingFields modifingFields = event.getModifingFields();

		// For example, editing any field of a row stored with STATUS "F" saves it as "A". An
		// update with no modified fields keeps "F".
		if (!modifingFields.isEmpty() && "F".equals(oldVO.asString("STATUS"))) {
			newVo.setProperty("STATUS", "A");
		}

		Timestamp horaAtualBD = DateTimeUtil.getCurrentDateTimeFromDB(event.getJdbcWrapper());

		// This runs after the STATUS reset, so the helper sees the new VO with "A" while oldVO
		// still holds "F".
		GestaoVerbaHelper.validarAtualizacaoVerba(newVo, oldVO, modifingFields, horaAtualBD);

	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		// On delete the event's VO is the removed row, and validarDelete receives it only after
		// the delete has been carried out.
		DynamicVO newVo = (DynamicVO) event.getVo();

		GestaoVerbaHelper.validarDelete(newVo);

	}
}
