/*
 * Guards the main EFD-Contribuições rows. On insert, DTREF must fall on the first day of a month.
 * On update and delete, a registered SKError is raised once ARQCONFIRMADO is "S". Only
 * beforeInsert calls validarReferencia, so the date rule is checked on insert alone.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Calendar;

@SuppressWarnings("serial")
public class EFDContribuicoesListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesVO = (DynamicVO) event.getVo();
		validarReferencia(efdContribuicoesVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		// An update that includes ARQCONFIRMADO among its modified fields passes, so the
		// confirmation can be undone. Any other edit to a row holding "S" throws CORE_E06754.
		if (("S".equals(efdContribuicoesVO.asString("ARQCONFIRMADO")))
				&& (!modifingFields.isModifing("ARQCONFIRMADO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06754",
					new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível editá-lo."));
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesVO = (DynamicVO) event.getVo();
		// This has no modified-field exemption: a delete of any row with ARQCONFIRMADO "S" throws
		// CORE_E06755. A null value passes, because equals is called on the literal.
		if ("S".equals(efdContribuicoesVO.asString("ARQCONFIRMADO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06755",
					new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível deletá-lo."));
		}
	}

	private void validarReferencia(DynamicVO efdContribuicoesVO) throws Exception {
		// Calendar.getInstance uses the JVM default time zone and locale, so the day of the month
		// is read in that zone. For example, a DTREF on the 1st passes, while one on the 15th
		// throws CORE_E06756.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(efdContribuicoesVO.asTimestamp("DTREF"));
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06756",
					new Exception("A \"Dt. Referência\" deve possuir o primeiro dia do mês."));
	}
}
