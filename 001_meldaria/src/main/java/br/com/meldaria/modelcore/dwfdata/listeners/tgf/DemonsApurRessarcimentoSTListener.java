/*
 * Guards the header of a monthly ST reimbursement statement keyed by company and period. On insert
 * the period must run from the first day of a month to the last day of that same month, with the
 * end not before the start. Once ARQCONFIRMADO is "S" the header cannot be deleted, and it can be
 * updated only when the update also changes that flag. Changes to presentation purpose, layout
 * version or profile are copied onto the matching 0000 record, whose key is the header's company
 * and dates plus the code "0000".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.util.Calendar;

public class DemonsApurRessarcimentoSTListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) event.getVo();

		// The ordering check comes first, so an end date before the start reports that error
		// rather than a month-boundary error; a start on day 1 and an end on day 31 of a 31-day
		// month pass all three checks.
		if (TimeUtils.compareOnlyDates(demonsApurRessarcimentoSTVO.asTimestamp("DTFINAL"),
									   demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL")) < 0)	{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01765", new Exception("A Dt. Final não pode ser menor que a Dt. Inicial."));
		}

		validarDtInicial(demonsApurRessarcimentoSTVO);
		validarDtFinal(demonsApurRessarcimentoSTVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();

		// An update that modifies ARQCONFIRMADO is let through even when the flag reads "S", so
		// the flag itself can still be changed.
		if ("S".equals(demonsApurRessarcimentoSTVO.asString("ARQCONFIRMADO")) && !(modifingFields.isModifing("ARQCONFIRMADO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01766", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível editá-lo."));
		}

		if (modifingFields.isModifingAny("FINAPRESENTACAO,VERSAOLAYOUT,INDPERFIL")) {
			ajustarRegistro0000(demonsApurRessarcimentoSTVO);
		}
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) event.getVo();

		if ("S".equals(demonsApurRessarcimentoSTVO.asString("ARQCONFIRMADO"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01767", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível deletá-lo."));
		}
	}

	private void ajustarRegistro0000(DynamicVO demonsApurRessarcimentoSTVO) throws Exception {
		// Any exception while loading or writing the 0000 record, including when none exists, is
		// swallowed, so the header update still goes ahead; a null layout version or purpose is
		// written as zero.
		try {
			PersistentLocalEntity demonsApurRessarcimentoSTR0000Entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("DemonsApurRessarcimentoSTR0000", new Object[] {demonsApurRessarcimentoSTVO.asBigDecimal("CODEMP"), demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL"), demonsApurRessarcimentoSTVO.asTimestamp("DTFINAL"), "0000"});
			DynamicVO demonsApurRessarcimentoSTR0000VO = (DynamicVO) demonsApurRessarcimentoSTR0000Entity.getValueObject();
			demonsApurRessarcimentoSTR0000VO.setProperty("CODVER", demonsApurRessarcimentoSTVO.asBigDecimalOrZero("VERSAOLAYOUT"));
			demonsApurRessarcimentoSTR0000VO.setProperty("CODFIN", demonsApurRessarcimentoSTVO.asBigDecimalOrZero("FINAPRESENTACAO"));
			demonsApurRessarcimentoSTR0000VO.setProperty("INDPERFIL", demonsApurRessarcimentoSTVO.asString("INDPERFIL"));
			demonsApurRessarcimentoSTR0000Entity.setValueObject((EntityVO) demonsApurRessarcimentoSTR0000VO);
		}
		catch (Exception ignored) {}
	}

	private void validarDtInicial(DynamicVO demonsApurRessarcimentoSTVO) throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL"));

		// A start on day 15, for instance, is rejected; only day 1 passes, read in the default
		// Calendar time zone.
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01768", new Exception("A \"Dt. Inicial\" deve possuir o primeiro dia do mês."));
        }
	}

	private void validarDtFinal(DynamicVO demonsApurRessarcimentoSTVO) throws Exception {
		if (TimeUtils.compareOnlyDates(demonsApurRessarcimentoSTVO.asTimestamp("DTFINAL"),
									   TimeUtils.getFinalPeriodo(demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL"), TimeUtils.TipoPeriodo.MES)) != 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01769", new Exception("A \"Dt. Final\" deve ser o último dia do mês."));
		}
	}
	
}
