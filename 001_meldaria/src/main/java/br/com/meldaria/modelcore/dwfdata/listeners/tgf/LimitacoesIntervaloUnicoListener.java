/*
 * Validates and fills in a limit row before it is inserted or updated, and writes a log row after
 * each insert or update. Both before-hooks call validaLimiteIntervaloUnico with a flag that tells
 * update from insert. That method loads the ConfiguracaoMeta the row points to through CODMETA and
 * throws a registered error when a rule fails. It then stamps the user and date and derives
 * CODCENCUSFIM. Both after-hooks call criaLogTGMCFGI, which creates one
 * LogLimitacoesIntervaloUnico entity; message keys and SQL files are looked up relative to
 * ConfiguracaoMetasListener.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class LimitacoesIntervaloUnicoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaLimiteIntervaloUnico(event, false);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaLimiteIntervaloUnico(event, true);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        criaLogTGMCFGI(event, false);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        criaLogTGMCFGI(event, true);
    }

    private void validaLimiteIntervaloUnico(PersistenceEvent event, boolean isUpdate) throws Exception {
        DynamicVO limitacoesIntervaloUnicoVO = (DynamicVO) event.getVo();
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        // The configuration is read by primary key using only the CODMETA of the row being saved,
        // and every later rule reads from it.
        DynamicVO configMetaVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", new Object[]{limitacoesIntervaloUnicoVO.asBigDecimal("CODMETA")});

        ConfiguracaoMetasUtils.validaMetaSimplicada(configMetaVO);
        ConfiguracaoMetasUtils.ValidarLimitacoes(configMetaVO, limitacoesIntervaloUnicoVO);

        // On insert the only extra rule is that the configuration must be inactive: a
        // configuration with ATIVO true refuses the row with CORE_E01447.
        if (!isUpdate) {
            if (configMetaVO.asBoolean("ATIVO")){
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01447", new BusinessException(I18nServerSideBundle.getString("msgParaEstabLimiMeta", ConfiguracaoMetasListener.class) + "."));
            }
        } else {
            if(ConfiguracaoMetasUtils.ehIntervaloUnico(configMetaVO)){
                // Single-interval configurations may only move the end date later: a new DTFIM on
                // the same day as the old one, or earlier, throws. Only dates are compared, so
                // changing just the time of day is refused too.
                if(TimeUtils.compareOnlyDates(limitacoesIntervaloUnicoVO.asTimestamp("DTFIM"), ((Timestamp) event.getModifingFields().getOldValue("DTFIM"))) <= 0) {
                    throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01444", new BusinessException(I18nServerSideBundle.getString("msgDataFinalSoExtendida", ConfiguracaoMetasListener.class) + "."));
                }
            }

            Timestamp dtAntFinal = (Timestamp) event.getModifingFields().getOldValue("DTFIM");

            // When the end date stays or moves earlier, two count queries look for dependent data
            // past the old end. Single-interval configurations already threw above in this case,
            // so only other configurations reach these queries.
            if(TimeUtils.compareOnlyDates(dtAntFinal, limitacoesIntervaloUnicoVO.asTimestamp("DTFIM")) >= 0){
                JdbcWrapper jdbc = null;
                NativeSql query = null;
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    query = new NativeSql(jdbc);
                    query.setNamedParameter("CODMETA", configMetaVO.asBigDecimal("CODMETA"));
                    query.setNamedParameter("CODTIPOPER", BigDecimal.ZERO);
                    query.setNamedParameter("DAT", new Timestamp(TimeUtils.add(dtAntFinal.getTime(), 1, 5)));
                    query.setReuseStatements(true);
                    query.loadSql(ConfiguracaoMetasListener.class, "ConfiguracaoMetasListener_queValCFGI.sql");
                    ResultSet rs = query.executeQuery();

                    // A QTD above zero aborts the update; the throw skips rs.close, but the
                    // finally block still releases the query and closes the session.
                    if(rs.next() && rs.getInt("QTD") > 0){
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01445", new Exception(I18nServerSideBundle.getString("msgPedidoDataFinal", ConfiguracaoMetasListener.class) + "."));
                    }
                    rs.close();

                    // The same NativeSql runs the second file with the CODMETA, CODTIPOPER and DAT
                    // values bound above; none is set again.
                    query.resetSqlBuf();
                    query.loadSql(ConfiguracaoMetasListener.class, "ConfiguracaoMetasListener_queValFin.sql");
                    rs = query.executeQuery();

                    if(rs.next() && rs.getInt("QTD") > 0){
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01446", new Exception(I18nServerSideBundle.getString("msgFinancDatFinal", ConfiguracaoMetasListener.class) + "."));
                    }
                    rs.close();
                } finally {
                    NativeSql.releaseResources(query);
                    JdbcWrapper.closeSession(jdbc);
                }

            }
        }

        // Applies to insert and update alike: DTINIC on the 10th with DTFIM on the 5th of the same
        // month throws CORE_E01448, while equal dates pass.
        if(TimeUtils.compareOnlyDates(limitacoesIntervaloUnicoVO.asTimestamp("DTINIC"), limitacoesIntervaloUnicoVO.asTimestamp("DTFIM")) > 0){
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01448", new Exception(I18nServerSideBundle.getString("msgDataFinalMaiorInicial", ConfiguracaoMetasListener.class) + "."));
        }

        BigDecimal codUsuLogado = ConfiguracaoMetasUtils.getCodUsuarioLogado();
        // User and change date are stamped only when a logged user code is found; with none,
        // CODUSU and DTALTER keep what the row already had.
        if(codUsuLogado != null){
            limitacoesIntervaloUnicoVO.setProperty("CODUSU", codUsuLogado);
            limitacoesIntervaloUnicoVO.setProperty("DTALTER", TimeUtils.getNow());

            if(isUpdate){
                event.getModifingFields().setReavaliate(true);
            }
        }

        // Verificação do Centro de Resultado fim.
        if(limitacoesIntervaloUnicoVO.asBigDecimalOrZero("CODCENCUS").compareTo(limitacoesIntervaloUnicoVO.asBigDecimalOrZero("CODCENCUSFIM")) != 0){
            // Runs only when the two codes differ, both read as zero when null. CODCENCUSFIM is
            // first reset to CODCENCUS; with CODCENCUS 0 nothing more happens.
            limitacoesIntervaloUnicoVO.setProperty("CODCENCUSFIM", limitacoesIntervaloUnicoVO.asBigDecimalOrZero("CODCENCUS"));

            if(BigDecimal.ZERO.compareTo(limitacoesIntervaloUnicoVO.asBigDecimalOrZero("CODCENCUS")) != 0){
                JdbcWrapper jdbc = null;
                NativeSql query = null;
                try {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfFacade.getJdbcWrapper();
                    query = new NativeSql(jdbc);
                    query.appendSql(" SELECT ");
                    query.appendSql("    CODCENCUS ");
                    query.appendSql(" FROM ");
                    query.appendSql("    TSICUS ");
                    query.appendSql(" WHERE CODCENCUS = :CODCENCUS");
                    query.appendSql(" AND ATIVO = 'S'");
                    query.appendSql(" AND ANALITICO = 'N'");
                    query.setNamedParameter("CODCENCUS", limitacoesIntervaloUnicoVO.asBigDecimalOrZero("CODCENCUS"));
                    ResultSet res = query.executeQuery();
                    // Only an active, non-analytic TSICUS row makes the end code come from
                    // MGEUtils.getCodigoFinal under the result-center mask; with no match,
                    // CODCENCUSFIM stays equal to CODCENCUS.
                    if(res.next()){
                        limitacoesIntervaloUnicoVO.setProperty("CODCENCUSFIM", MGEUtils.getCodigoFinal(limitacoesIntervaloUnicoVO.asBigDecimalOrZero("CODCENCUS"), "mge.mascara.centro.resultado"));
                    }
                } finally {
                    NativeSql.releaseResources(query);
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }
    }

    /**
     * Runs after the row is stored, so a save rejected by the before-hooks writes no log. Each
     * call records the row's CODMETA and DTFIM, the logged user code (which may be null) and the
     * current time.
     */
    private void criaLogTGMCFGI(PersistenceEvent event, boolean isUpdate) throws Exception {
        DynamicVO limitacoesIntervaloUnicoVO = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO logLimitIntervalUnicVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LogLimitacoesIntervaloUnico");
        logLimitIntervalUnicVO.setProperty("CODMETA", limitacoesIntervaloUnicoVO.asBigDecimal("CODMETA"));
        logLimitIntervalUnicVO.setProperty("DTFIM", limitacoesIntervaloUnicoVO.asTimestamp("DTFIM"));
        logLimitIntervalUnicVO.setProperty("CODUSU", ConfiguracaoMetasUtils.getCodUsuarioLogado());
        logLimitIntervalUnicVO.setProperty("DTALTER", TimeUtils.getNow());
        dwfEntityFacade.createEntity("LogLimitacoesIntervaloUnico", (EntityVO) logLimitIntervalUnicVO);

    }
}
