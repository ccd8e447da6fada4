/*
 * Enforces rules on administrative or judicial process records before they are inserted or
 * updated. Both hooks read the event's record. When the XML tag flag is on and the process is
 * active, each hook requires that the process already has at least one partner link and one TOP
 * link. An update also checks that suspension entries still fall within any changed validity
 * dates, and that no suspension rows exist when the flag changes. Each check opens its own JDBC
 * session and aborts the save by throwing a registered error.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tri;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;

public class ProcessoAdmJudicialListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO processoVO = (DynamicVO) event.getVo();

        // With ATIVO left empty and the flag on, the record is stored as inactive rather than
        // checked, so it can be saved before its TOP and partner links exist.
        if (processoVO.asString("ATIVO") == null && processoVO.asBoolean("GERTAGPROXMLNFE")) {
            processoVO.setProperty("ATIVO", "N");
        } else if (processoVO.asBoolean("ATIVO") && processoVO.asBoolean("GERTAGPROXMLNFE")) {
            validarRegraTopAndParc(event, processoVO);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO processoVO = (DynamicVO) event.getVo();

        ModifingFields modFields = event.getModifingFields();
        // The date check runs only when a validity date actually changed, so unrelated edits skip
        // the query.
        if (modFields.isModifingAny("DTINIVALIDADE,DTFIMVALIDADE")) {
            validarCamposData(event, processoVO);
        }
        // This throws whenever the flag is among the modified fields and any TRIPISET row exists
        // for the process, whichever value the flag now holds.
        if (modFields.isModifingAny("GERTAGPROXMLNFE")) {
            validarRegraTagXml(event, processoVO);
        }
        // Runs on every update of an active, flagged record, not only when ATIVO or the flag
        // changed, so any edit re-checks the links.
        if (processoVO.asBoolean("ATIVO") && processoVO.asBoolean("GERTAGPROXMLNFE")) {
            validarRegraTopAndParc(event, processoVO);
        }
    }

    private void validarRegraTagXml(PersistenceEvent event, DynamicVO processoVO) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rsetExisteInfoSusp = null;
        NativeSql sqlExisteInfoSusp = null;
        boolean existeInfoSusp = false;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sqlExisteInfoSusp = new NativeSql(jdbc);
            sqlExisteInfoSusp.appendSql("SELECT 1 ");
            sqlExisteInfoSusp.appendSql("FROM TRIPISET ");
            sqlExisteInfoSusp.appendSql("WHERE NUPROCESSO = :NUPROCESSO ");
            sqlExisteInfoSusp.setNamedParameter("NUPROCESSO", processoVO.asBigDecimalOrZero("NUPROCESSO"));

            rsetExisteInfoSusp = sqlExisteInfoSusp.executeQuery();
            // Only the existence of a row matters; the selected constant is never read.
            existeInfoSusp = rsetExisteInfoSusp.next();
            if (existeInfoSusp) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06622", new Exception("Nao e possivel desmarcar o campo 'Gerar Tag\u00b4s do grupo procRef no XML da NF-e' quando existem registros filhos localizados na entidade 'Informações da Suspensão de Exigibilidade dos Tributos'"));
            }
        } finally {
            // Resources are released in the finally block even when the error above is thrown; a
            // null session or statement is passed through unchanged when opening failed.
            NativeSql.releaseResources(sqlExisteInfoSusp);
            JdbcUtils.closeResultSet(rsetExisteInfoSusp);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void validarRegraTopAndParc(PersistenceEvent event, DynamicVO processoVO) throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rsetExisteVinculo = null;
        NativeSql sqlExisteVinculo = null;
        boolean existeVinculoTop = false;
        boolean existeVinculoParc = false;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sqlExisteVinculo = new NativeSql(jdbc);
            // Each branch of the UNION yields one row with one count filled and the other zero,
            // and the outer SUM merges them into a single row. For example, two TOP links and no
            // partner give TTOP 2 and TPARC 0.
            sqlExisteVinculo.appendSql("SELECT SUM(COUNTTOP)TTOP, SUM(COUNTPARC)TPARC ");
            sqlExisteVinculo.appendSql("  FROM (SELECT COUNT(TTOP.NUPROCESSO)COUNTTOP, (0)COUNTPARC ");
            sqlExisteVinculo.appendSql("          FROM TRIPTOP TTOP ");
            sqlExisteVinculo.appendSql("         WHERE TTOP.NUPROCESSO = :NUPROCESSO ");
            sqlExisteVinculo.appendSql("        UNION ");
            sqlExisteVinculo.appendSql("        SELECT (0)COUNTTOP, COUNT(TPARC.NUPROCESSO)COUNTPARC ");
            sqlExisteVinculo.appendSql("          FROM TRIPPARC TPARC ");
            sqlExisteVinculo.appendSql("         WHERE TPARC.NUPROCESSO = :NUPROCESSO) TEMP");
            // A missing process number is sent as zero, which matches no links, so the check then
            // fails.
            sqlExisteVinculo.setNamedParameter("NUPROCESSO", processoVO.asBigDecimalOrZero("NUPROCESSO"));

            rsetExisteVinculo = sqlExisteVinculo.executeQuery();
            if (rsetExisteVinculo.next()) {
                existeVinculoParc = rsetExisteVinculo.getInt("TPARC") > 0;
                existeVinculoTop = rsetExisteVinculo.getInt("TTOP") > 0;
                // Both counts must be positive; in the example above, TPARC 0 triggers the error.
                if (!existeVinculoParc || !existeVinculoTop) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06623", new Exception("Não é possível ativar 'Processos Administrativos/Judiciais'.<br/>Para configuração utilizando campo 'Gerar Tag\u00b4s do grupo procRef no XML da NF-e' ligado, será necessário vincular ao menos um parceiro e uma top. "));
                }
            }
        } finally {
            NativeSql.releaseResources(sqlExisteVinculo);
            JdbcUtils.closeResultSet(rsetExisteVinculo);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void validarCamposData(PersistenceEvent event, DynamicVO processoVO) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sqlInfoSuspensao = null;
        ResultSet rsetInfoSuspensao = null;
        try {
            // Unlike the other checks, this one uses the event's own JDBC wrapper instead of a new
            // one from the facade.
            jdbc = event.getJdbcWrapper();
            jdbc.openSession();
            sqlInfoSuspensao = new NativeSql(jdbc);
            sqlInfoSuspensao.loadSql(this.getClass(), "queValidaData.sql");

            sqlInfoSuspensao.setNamedParameter("NUPROCESSO", processoVO.asBigDecimal("NUPROCESSO"));
            sqlInfoSuspensao.setNamedParameter("DTINIVALIDADE", processoVO.asTimestamp("DTINIVALIDADE"));
            // An open-ended validity period is checked against the current moment, so entries
            // dated after now count as outside the period.
            sqlInfoSuspensao.setNamedParameter("DTFIMVALIDADE", (processoVO.asTimestamp("DTFIMVALIDADE") == null ? TimeUtils.getNow() : processoVO.asTimestamp("DTFIMVALIDADE")));
            rsetInfoSuspensao = sqlInfoSuspensao.executeQuery();
            // Any row returned by the query counts as a violation.
            if (rsetInfoSuspensao.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04540", new Exception(
                        "Existem campos de data nas Informações de Suspensão de Exigibilidade de Tributos: \"Data Decisão\", \"Data Início Vigor\" ou \"Data Fim Vigor\" que estão fora do período de validade do processo. Verifique!"));
            }
        } finally {
            NativeSql.releaseResources(sqlInfoSuspensao);
            JdbcUtils.closeResultSet(rsetInfoSuspensao);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Compares calendar dates only, ignoring time of day. A null date is never outside the period.
     * A date one day before the start compares below zero and yields true, as does a date after
     * the end.
     */
    private boolean isDataForaIntervaloProcesso(Timestamp dateParaValidar, Timestamp dtIniValidade, Timestamp dtFimValidade) throws java.lang.Exception {
        boolean isDataForaIntervaloProcesso = false;
        if (dateParaValidar != null) {
            isDataForaIntervaloProcesso = TimeUtils.compareOnlyDates(dateParaValidar, dtIniValidade) < 0 ||
                    TimeUtils.compareOnlyDates(dateParaValidar, dtFimValidade) > 0;
        }

        return isDataForaIntervaloProcesso;
    }

}
