/*
 * Guards records of this entity. On insert, the period must start on the first day of a month and
 * end on the last day of that month. Updates and deletes are refused once ARQCONFIRMADO is 'S'.
 * Changing FINAPRESENTACAO, VERSAOLAYOUT or INDPERFIL copies those values into the matching
 * register "0000" record. Each rejection is raised through SKError.registry as an ERROR with its
 * own code.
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
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) event.getVo();

        // Compares dates only, ignoring the time, and equal dates pass. Because this check runs
        // first, a reversed period gets its own message before the day-of-month checks run.
        if (TimeUtils.compareOnlyDates(demonsApurRessarcimentoSTVO.asTimestamp("DTFINAL"), demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL")) < 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01765", new Exception("A Dt. Final não pode ser menor que a Dt. Inicial."));
        }

        validarDtInicial(demonsApurRessarcimentoSTVO);
        // For a DTINICIAL on day 1 of a 30-day month, DTFINAL must be day 30 of that same month;
        // day 29, or any day of the next month, is rejected.
        validarDtFinal(demonsApurRessarcimentoSTVO);
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        final DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) event.getVo();
        final ModifingFields modifingFields = event.getModifingFields();

        // The event VO holds the values after the change. An update that itself changes
        // ARQCONFIRMADO passes, so the flag can still be set or cleared, but any other edit of a
        // confirmed row is refused.
        if ("S".equals(demonsApurRessarcimentoSTVO.asString("ARQCONFIRMADO")) && !modifingFields.isModifing("ARQCONFIRMADO")) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01766", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível editá-lo."));
        }

        // Only a change to one of these three fields starts the copy into register 0000.
        if (modifingFields.isModifingAny("FINAPRESENTACAO,VERSAOLAYOUT,INDPERFIL")) {
            ajustarRegistro0000(demonsApurRessarcimentoSTVO);
        }

    }

    public void beforeDelete(final PersistenceEvent event) throws Exception {
        final DynamicVO demonsApurRessarcimentoSTVO = (DynamicVO) event.getVo();

        if ("S".equals(demonsApurRessarcimentoSTVO.asString("ARQCONFIRMADO"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01767", new Exception("O arquivo do registro já foi marcado como confirmado. Não é possível deletá-lo."));
        }
    }

    private void ajustarRegistro0000(DynamicVO demonsApurRessarcimentoSTVO) throws Exception {
        // If the 0000 record is not found or saving it fails, the exception is swallowed and the
        // update of this record goes on without the copy.
        try {
            // Looks up register "0000" by CODEMP, DTINICIAL, DTFINAL and the literal "0000", in
            // that order.
            final PersistentLocalEntity demonsApurRessarcimentoSTR0000Entity = EntityFacadeFactory.getDWFFacade() .findEntityByPrimaryKey("DemonsApurRessarcimentoSTR0000",
                    new Object[]{demonsApurRessarcimentoSTVO.asBigDecimal("CODEMP"), demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL"), demonsApurRessarcimentoSTVO.asTimestamp("DTFINAL"), "0000"});

            final DynamicVO demonsApurRessarcimentoSTR0000VO = (DynamicVO) demonsApurRessarcimentoSTR0000Entity.getValueObject();

            // A null VERSAOLAYOUT or FINAPRESENTACAO is stored as 0 in CODVER and CODFIN.
            demonsApurRessarcimentoSTR0000VO.setProperty("CODVER", demonsApurRessarcimentoSTVO.asBigDecimalOrZero("VERSAOLAYOUT"));
            demonsApurRessarcimentoSTR0000VO.setProperty("CODFIN", demonsApurRessarcimentoSTVO.asBigDecimalOrZero("FINAPRESENTACAO"));
            demonsApurRessarcimentoSTR0000VO.setProperty("INDPERFIL", demonsApurRessarcimentoSTVO.asString("INDPERFIL"));

            demonsApurRessarcimentoSTR0000Entity.setValueObject((EntityVO) demonsApurRessarcimentoSTR0000VO);
        } catch (final Exception ignored) { }
    }

    private void validarDtInicial(final DynamicVO demonsApurRessarcimentoSTVO) throws Exception {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL"));

        // Calendar reads the date in the default time zone, so a DTINICIAL on day 2 or day 15
        // fails here.
        if (calendar.get(Calendar.DAY_OF_MONTH) != 1){
            throw SKError.registry(TSLevel.ERROR, "CORE_E01768", new Exception("A \"Dt. Inicial\" deve possuir o primeiro dia do mês."));
        }
    }

    private void validarDtFinal(final DynamicVO demonsApurRessarcimentoSTVO) throws Exception {
        if (TimeUtils.compareOnlyDates(demonsApurRessarcimentoSTVO.asTimestamp("DTFINAL"), TimeUtils.getFinalPeriodo(demonsApurRessarcimentoSTVO.asTimestamp("DTINICIAL"), TimeUtils.TipoPeriodo.MES)) != 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01769", new Exception("A \"Dt. Final\" deve ser o último dia do mês."));
        }
    }

}
