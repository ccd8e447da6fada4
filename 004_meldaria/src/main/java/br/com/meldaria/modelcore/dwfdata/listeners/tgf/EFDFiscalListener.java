/*
 * Guards EFD Fiscal header rows. Insert requires DTREF to be the first day of a month. Once
 * ARQCONFIRMADO is "S", deletes are refused, and so are updates unless they change ARQCONFIRMADO
 * itself.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Calendar;

public class EFDFiscalListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO EFDFiscalVO = (DynamicVO) event.getVo();

		validarReferencia(EFDFiscalVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO EFDFiscalVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		// The check applies only when the row's ARQCONFIRMADO reads "S", and a null flag counts as
		// not confirmed. An update that modifies ARQCONFIRMADO passes even if other fields change
		// in the same update.
		if ("S".equals(EFDFiscalVO.asString("ARQCONFIRMADO"))
				&& !modifingFields.isModifing("ARQCONFIRMADO")) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06564", new Exception(
					"O arquivo do registro já foi marcado como confirmado. Não é possível editá-lo."));
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO EFDFiscalVO = (DynamicVO) event.getVo();

		// Unlike update, there is no exception here: a confirmed row cannot be deleted in any
		// case.
		if ("S".equals(EFDFiscalVO.asString("ARQCONFIRMADO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06565", new Exception(
					"O arquivo do registro já foi marcado como confirmado. Não é possível deletá-lo."));
		}
	}

	private void validarReferencia(DynamicVO EFDFiscalVO) throws Exception {
		// Uses the default calendar and time zone. A DTREF on the 1st passes, while one on the
		// 15th throws CORE_E06566. A null DTREF fails in setTime before reaching the registered
		// error.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(EFDFiscalVO.asTimestamp("DTREF"));
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06566",
					new Exception("A \"Dt. Referência\" deve possuir o primeiro dia do mês."));
		}
	}

}
