/*
 * Guards the lifecycle of meta records and keeps their dependent rows and schedule consistent.
 * Deletion is refused while other metas depend on the meta; otherwise its MetaExercicio,
 * FaixaFarol and ParametroMeta rows go first. Inserts and updates run cyclic-reference checks
 * through MetasGestaoIndicadoresHelper, with one cache map per event. A periodicity change
 * rebuilds the planned values for each exercise, and a schedule change recomputes DHPROXATUAL.
 * After a record copy, three child collections are cloned from the source meta. Delete and update
 * both drop the meta's entry from the static AtualizadorMetasUtil.ultimoErroPorMetas map shared
 * with that utility.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.AtualizadorMetasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaGestaoIndicadoresListener extends PersistenceEventAdapter {

    /**
     * The dependents check runs before any removal, so when the exception is thrown no child rows
     * have been deleted yet.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {

        DynamicVO metVO = (DynamicVO) event.getVo();
        final BigDecimal nuMet = metVO.asBigDecimal("NUMET");

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        List<BigDecimal> metasDependentes = MetasGestaoIndicadoresHelper.getListDependentes(nuMet, dwfEntityFacade);
        if (metasDependentes.size() > 0) {

            StringBuffer listaDependentes = new StringBuffer();
            for (BigDecimal nuMetDependente : metasDependentes) {
                listaDependentes.append(nuMetDependente);
                listaDependentes.append(", ");
            }
            // Trims the trailing separator; dependents 7 and 9 build "7, 9, " and end as "7, 9".
            // This only runs when the list is non-empty, so at least two characters are always
            // there to remove.
            listaDependentes.delete(listaDependentes.length() - 2, listaDependentes.length());

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01742", new Exception("A meta " + nuMet + " não pode ser excluída porque a(s) seguinte(s) meta(s) depende(m) dela: " + listaDependentes.toString()));
        }

        String whereMeta = "this.NUMET = ?";
        Object[] paramMeta = new Object[]{nuMet};

        // Child rows keyed by NUMET are removed in the before-delete phase, ahead of the meta row
        // itself.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("MetaExercicio", whereMeta, paramMeta));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("FaixaFarol", whereMeta, paramMeta));
        dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametroMeta", whereMeta, paramMeta));

        cleanErrorsAtualizadorMetas(nuMet);
    }


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO metVO = (DynamicVO) event.getVo();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // The same map is passed to both validation calls, so anything the helper stores in it
        // during the first call is visible to the second.
        Map<BigDecimal, DynamicVO> cacheMetasVO = new HashMap<BigDecimal, DynamicVO>();

        // The first call passes no field list and the second passes the four expression fields, so
        // both kinds of reference are checked on every insert.
        MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, null, cacheMetasVO, dwfEntityFacade);
        MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, new String[]{"EXPVALPREVPER", "EXPVALPREVACUM", "EXPVALREALPER", "EXPVALREALACUM"}, cacheMetasVO, dwfEntityFacade);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO metVO = (DynamicVO) event.getVo();
        final BigDecimal nuMet = metVO.asBigDecimal("NUMET");

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Map<BigDecimal, DynamicVO> cacheMetasVO = new HashMap<BigDecimal, DynamicVO>();

        // The parent link is re-validated only when NUMETPAI is among the modified fields.
        if (event.getModifingFields().containsKey("NUMETPAI"))
            MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, null, cacheMetasVO, dwfEntityFacade);

        // A periodicity change also re-runs the expression check, even when no expression field
        // was edited.
        if (event.getModifingFields().isModifingAny("EXPVALPREVPER,EXPVALPREVACUM,EXPVALREALPER,EXPVALREALACUM") || event.getModifingFields().containsKey("PERIODICIDADE"))
                MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, new String[]{"EXPVALPREVPER", "EXPVALPREVACUM", "EXPVALREALPER", "EXPVALREALACUM"}, cacheMetasVO, dwfEntityFacade);

        if (event.getModifingFields().containsKey("PERIODICIDADE")) {
            MetasGestaoIndicadoresHelper.validaPeriodicidadeMetasDependentes(metVO, cacheMetasVO, dwfEntityFacade);

            // Realized rows are deleted, and planned values are then regenerated for each exercise
            // linked through MetaExercicio, using the meta's new periodicity.
            dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ?", new Object[]{nuMet}));

            Collection<?> exerciciosMeta = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MetaExercicio", "this.NUMET = ?", new Object[] { metVO.asBigDecimal("NUMET") }));

            Iterator<?> ite = exerciciosMeta.iterator();
            while (ite.hasNext()) {
                DynamicVO mxeVO = (DynamicVO) ite.next();
                MetasGestaoIndicadoresHelper.geraPrevistosMetaNoExercicio(metVO, mxeVO.asDymamicVO("ExercicioGestaoIndicadores"));
            }
        }

        // The next-run time is recomputed only when PERIODICIDADEATU or HORARIOATU changes, and it
        // is written onto the VO being saved.
        if (event.getModifingFields().containsKey("PERIODICIDADEATU") || event.getModifingFields().containsKey("HORARIOATU")) {
            agendarProximaAtualizacao(metVO);
        }

        cleanErrorsAtualizadorMetas(nuMet);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {

        // This runs only on the copy path flagged in the session; if the source NUMET property is
        // absent, nothing is cloned.
        if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
            BigDecimal nuMetOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUMET");
            BigDecimal nuMetDest = ((DynamicVO) event.getVo()).asBigDecimal("NUMET");
            if (nuMetOrigem != null) {
                duplicaRelacionamento("FaixaFarol", nuMetOrigem, nuMetDest);
                duplicaRelacionamento("MetaExercicio", nuMetOrigem, nuMetDest);
                duplicaRelacionamento("ParametroMeta", nuMetOrigem, nuMetDest);
            }
        }
    }

    /**
     * Loads the source meta and walks its child collection named entityName. Each child has its
     * references cleared and NUMET repointed to the destination before it is created as a new row.
     */
    private void duplicaRelacionamento(String entityName, BigDecimal nuMetOrigem, BigDecimal nuMetDest) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO metVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores", new Object[]{nuMetOrigem});
        Collection<EntityVO> destino = metVO.asCollection(entityName);
        for (EntityVO destinoVO : destino) {
            ((DynamicVO) destinoVO).clearReferences();
            ((DynamicVO) destinoVO).setProperty("NUMET", nuMetDest);
            dwfFacade.createEntity(entityName, destinoVO);
        }
    }

    private void cleanErrorsAtualizadorMetas(BigDecimal nuMeta) {
        if (AtualizadorMetasUtil.ultimoErroPorMetas.containsKey(nuMeta)) {
            AtualizadorMetasUtil.ultimoErroPorMetas.remove(nuMeta);
        }
    }

    /**
     * Starts from TimeUtils.getToday() and advances according to the periodicity code, then
     * applies HORARIOATU. Codes other than 2 to 5, including 0, fall to the one-day default.
     */
    private void agendarProximaAtualizacao(DynamicVO metVO) {
        int periodicidadeAtualizacao = metVO.asInt("PERIODICIDADEATU");
        int horarioAtualizacao = metVO.asInt("HORARIOATU");
        int semana;
        int quinzena;
        Calendar proxAtualizacao = new GregorianCalendar();
        proxAtualizacao.setTimeInMillis(TimeUtils.getToday());
        switch (periodicidadeAtualizacao) {
            case 2: // Semanal
                // Advances one day at a time until DAY_OF_WEEK_IN_MONTH changes, which happens
                // after days 7, 14, 21 and 28 and at month end. For example, from day 10 (value 2)
                // it stops on day 15 (value 3).
                semana = proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                while (semana == proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                    proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case 3: // Quinzenal
                // Day/16 is 0 for days 1 to 15 and 1 for days 16 to 31. So from day 10 it stops on
                // the 16th, and from day 20 it stops on the 1st of the next month.
                quinzena = proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16;
                while (quinzena == proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16) {
                    proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            case 4: // Mensal
                // Jumps to the time TimeUtils.getMonthEnd returns and then adds one day, landing
                // after the month's end.
                proxAtualizacao.setTimeInMillis(TimeUtils.getMonthEnd(proxAtualizacao.getTimeInMillis()));
                proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case 5: // Próximo domingo
                // When today is already Sunday it steps forward first, so the result is always a
                // later Sunday and never today.
                if (proxAtualizacao.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                }
                while (proxAtualizacao.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                    proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            default: // Diario ou inválido
                proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }

        // HORARIOATU is read as HHMM, so 1430 sets 14:30. A value of zero or below keeps the time
        // of day from getToday.
        if (horarioAtualizacao > 0) {
            int horas = horarioAtualizacao / 100;
            int minutos = horarioAtualizacao % 100;
            proxAtualizacao.set(Calendar.HOUR_OF_DAY, horas);
            proxAtualizacao.set(Calendar.MINUTE, minutos);
        }

        metVO.setProperty("DHPROXATUAL", new Timestamp(proxAtualizacao.getTimeInMillis()));
    }
}
