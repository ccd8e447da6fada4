/*
 * Validates release requests before they are stored and then carries approval or rejection over to
 * the linked Financeiro title. beforeInsert and beforeUpdate check the releasing user's
 * LimiteLiberacao rows (validarLimite), the user's authority through LiberacaoHelper
 * (validaAlcadaUsuario) and the event-18 value rule (validaVlrAtual); any failure is thrown as a
 * registered exception, which stops the write. beforeUpdate also blocks edits that would weaken a
 * release on a confirmed note and enforces the dynamic-rule lock on changing the liberator.
 * afterUpdate moves amounts between VLRDESDOB and VLRALIBERAR on the title. Session properties
 * switch individual checks off, and the title writes run with mov.financeiro.ignoraValidacao
 * raised.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.EnvioNotificacaoLiberacaoLimitesHelper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Locale;

import javax.ejb.FinderException;

/**
 * Listener que verifica se um usuario ultrapassou o limite que ele possui
 * para liberar um evento.
 */
public class LiberacaoLimiteListener extends PersistenceEventAdapter {
    /**
     * Event code whose released value may not rise once the note is confirmed, while other events
     * may not drop; validarLimite tests the same code as the literal 13.
     */
    private static final int EVENTO_VALOR_MINIMO_TIPO_NEGOCIACAO = 13;
    /**
     * Event code that beforeUpdate excludes from the limit check when a positive value is
     * released.
     */
    private static final int EVENTO_BONIFICACAO = 23;
    /**
     * Session property key; when true, both beforeInsert and beforeUpdate skip
     * validaAlcadaUsuario.
     */
    private static final String NAO_VALIDAR_ALCADA_USUARIO = "nao.validar.alcada.liberacao.limite.usuario";

    /**
     * Call by insert
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codUsuLib = vo.asBigDecimal("CODUSULIB");
        // A missing liberator is stored as zero so the zero test below works on a number; zero
        // means no authority check.
        if (codUsuLib == null) {
            vo.setProperty("CODUSULIB", BigDecimal.ZERO);
            codUsuLib = BigDecimal.ZERO;
        }

        // On insert the limit check runs only when the caller has set this session property to
        // true; the default false skips it.
        if ((Boolean) JapeSession.getProperty("autorizacao.pagamento.validarLimite", Boolean.FALSE)) {
            validarLimite(event.getJdbcWrapper(), vo, EntityFacadeFactory.getDWFFacade());
        }

        if (codUsuLib.intValue() != 0 && !JapeSession.getPropertyAsBoolean(NAO_VALIDAR_ALCADA_USUARIO, Boolean.FALSE)) {
            // The event's wrapper is opened before validaAlcadaUsuario, which receives it for its
            // lookup.
            event.getJdbcWrapper().openSession();
            validaAlcadaUsuario(codUsuLib, vo, dwfEntityFacade, event.getJdbcWrapper());
        }
        // Passing null marks the call as an insert, so the event-18 rule applies whichever fields
        // are set.
        validaVlrAtual(vo, null);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Java binds && before ||, so this reads as (TGFFIN and event 16) or (event 42 with a
        // nonzero VLRDESDOB); the TABELA test applies only to event 16.
        if ("TGFFIN".equals(vo.asString("TABELA")) && vo.asInt("EVENTO") == 16 ||
                vo.asInt("EVENTO") == 42 && vo.asDouble("VLRDESDOB") != 0) {

            // The previous flag value is saved so that each finally below restores it instead of
            // forcing false.
            boolean oldPropertyIgnoraValidacao = (boolean) JapeSessionContext
                    .getProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE);

            // A missing release timestamp or an explicit rejection both count as not approved.
            if (vo.asTimestamp("DHLIB") == null || "S".equals(vo.asString("REPROVADO"))) {
                //Não foi aprovado
                try {
                    // The flag stays raised only while the Financeiro row is rewritten; the
                    // finally restores it even on FinderException.
                    JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);
                    PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", vo.asBigDecimal("NUCHAVE"));
                    DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();

                    // The amount is moved from VLRDESDOB to VLRALIBERAR; event 42 zeroes
                    // VLRDESDOB, while event 16 leaves it, so both fields then hold the amount.
                    // Example: event 42 with VLRDESDOB 500 ends with VLRALIBERAR 500 and VLRDESDOB
                    // 0.
                    if (finVO.asDouble("VLRDESDOB") != 0) {
                        finVO.setProperty("VLRALIBERAR", finVO.asBigDecimal("VLRDESDOB"));
                        if (vo.asInt("EVENTO") != 16) {
                            finVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
                        }
                        persistentFinanceiro.setValueObject((EntityVO) finVO);
                    }
                } catch (FinderException e) {
                    // A missing title ends the listener quietly; no exception reaches the caller.
                    return; // Financeiro não localizado.
                } finally {
                    JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao);
                }
            } else {
                // On approval, event 16 gives the held amount back only when no other release is
                // still pending for the same key.
                if (vo.asInt("EVENTO") == 16) {
                    JdbcWrapper jdbc = null;
                    try {
                        // A second wrapper taken from the facade, opened here and closed by the
                        // outer finally even if the query or the update fails.
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();

                        NativeSql sql = new NativeSql(jdbc);
                        sql.loadSql(this.getClass(), "LiberacaoLimiteListener_queTSILIBPend.sql");
                        sql.setNamedParameter("NUCHAVE", vo.asBigDecimal("NUCHAVE"));
                        sql.setNamedParameter("EVENTO", vo.asBigDecimal("EVENTO"));
                        sql.setNamedParameter("TABELA", vo.asString("TABELA"));
                        sql.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
                        // Same NUCHAVE, EVENTO and TABELA, with SEQUENCIA 0 and TUDO 'S'; the
                        // first column of the result is read as a count.
                        sql.setNamedParameter("TUDO", "S");
                        ResultSet rs = sql.executeQuery();
                        // No row or a zero count means nothing else is pending.
                        if (!rs.next() || rs.getInt(1) == 0) {
                            try {
                                JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);
                                PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", vo.asBigDecimal("NUCHAVE"));
                                DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
                                // VLRALIBERAR is copied back and cleared only while VLRDESDOB is
                                // still zero, so a title that already holds a value is left alone.
                                if (finVO.asDouble("VLRDESDOB") == 0) {
                                    finVO.setProperty("VLRDESDOB", finVO.asBigDecimal("VLRALIBERAR"));
                                    finVO.setProperty("VLRALIBERAR", BigDecimal.ZERO);
                                    persistentFinanceiro.setValueObject((EntityVO) finVO);
                                }
                            } catch (FinderException e) {
                            } finally {
                                JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao);
                            }
                        }
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                } else {
                    // Reached only for event 42 with a nonzero VLRDESDOB. When the released value
                    // is below the current one, the new amount is VLRDESDOB minus VLRATUAL minus
                    // VLRLIBERADO, rounded to two places; for example 300, 100 and 40 give 160.
                    // Otherwise VLRDESDOB is used as it is.
                    BigDecimal vlrDesdobFin = null;
                    if (vo.asDouble("VLRLIBERADO") < vo.asDouble("VLRATUAL")) {
                        vlrDesdobFin = BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRDESDOB")
                                .subtract(vo.asBigDecimalOrZero("VLRATUAL"))
                                .subtract(vo.asBigDecimalOrZero("VLRLIBERADO")), 2);
                    } else {
                        vlrDesdobFin = vo.asBigDecimalOrZero("VLRDESDOB");
                    }

                    if (vlrDesdobFin != null) {
                        try {
                            JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);
                            PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", vo.asBigDecimal("NUCHAVE"));
                            DynamicVO finVO = (DynamicVO) persistentFinanceiro.getValueObject();
                            // The title is written only when its VLRDESDOB is zero, as the
                            // rejection branch leaves it for event 42.
                            if (finVO.asDouble("VLRDESDOB") == 0) {
                                finVO.setProperty("VLRDESDOB", vlrDesdobFin);
                                persistentFinanceiro.setValueObject((EntityVO) finVO);
                            }
                        } catch (FinderException e) {
                            return; // Financeiro não localizado.
                        } finally {
                            JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", oldPropertyIgnoraValidacao);
                        }
                    }
                }
            }
        }
    }

    /**
     * Validacao para verificar se o usuario ultrapassou o limite que possui para
     * liberar o evento
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Starts as true; the confirmed-note checks below run only when this becomes false.
        boolean cancelarLiberacao = true;
        double vlrLiberado = 0;
        BigDecimal codUsuLib = vo.asBigDecimal("CODUSULIB");
        if (codUsuLib == null) {
            codUsuLib = BigDecimal.ZERO;
            vo.setProperty("CODUSULIB", codUsuLib);
            // Requested because the VO was changed here.
            modifingFields.setReavaliate(true);
        }

        // Applies only to records already released (old DHLIB present) whose TABELA occurs inside
        // the literal "TGFCAB-TGFITE"; NUCHAVE is then read as the note key.
        if (modifingFields.getOldValue("DHLIB") != null && "TGFCAB-TGFITE".indexOf(vo.asString("TABELA")) > -1) {
            DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{vo.asBigDecimal("NUCHAVE")});
            if ("L".equals(cabecalhoVO.asString("STATUSNOTA"))) {
                // VERIFICANDO SE O PARAMETRO QUE CANCELA A VALIDACAO ESTA ATIVO
                boolean validarNotaConfirmada = (boolean) MGECoreParameter.getParameter("com.validar.nota.confirmada");
                // A true parameter enables the checks by setting cancelarLiberacao to false, and a
                // false parameter leaves them off.
                cancelarLiberacao = (validarNotaConfirmada) ? false : true;

                // ARMAZENA O VALOR LIBERADO ANTERIOR
                vlrLiberado = ((BigDecimal) modifingFields.getOldValue("VLRLIBERADO")).doubleValue();
            }
        }

        // The checks run in this order: a zeroed release, a rejection, an increase on event 13,
        // and a decrease on any other event. Example with an old VLRLIBERADO of 100: a new 80 on
        // event 5 throws "reduzida"; on event 13, 80 passes but 120 throws "ampliada".
        if (!cancelarLiberacao) {
            if (vo.asDouble("VLRLIBERADO") == 0) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02836", new PersistenceException("Nota já Confirmada, liberação não pode ser eliminada."));
            } else if ("S".equals(vo.asString("REPROVADO"))) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02837", new PersistenceException("Nota já Confirmada, liberação não pode ser reprovada."));
            } else if (vo.asInt("EVENTO") == EVENTO_VALOR_MINIMO_TIPO_NEGOCIACAO) {
                if (vo.asDouble("VLRLIBERADO") > vlrLiberado) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02839", new PersistenceException("Nota já Confirmada, liberação não pode ser ampliada."));
                }
            } else if (vo.asDouble("VLRLIBERADO") < vlrLiberado) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02838", new PersistenceException("Nota já Confirmada, liberação não pode ser reduzida."));
            }
        }

        // A title with DHBAIXA set blocks any change to its release.
        if ("TGFFIN".equals(vo.asString("TABELA"))) {
            validaFinanceiro(dwfEntityFacade, vo.asBigDecimal("NUCHAVE"));
        }

        if ("S".equals(vo.asString("REPROVADO"))) {
            // For these two events NUCHAVE is read as an NUAPO, and any TPRAPO row in situation
            // 'C' blocks the rejection.
            if (vo.asInt("EVENTO") == 80 ||
                    vo.asInt("EVENTO") == 81) {
                BigDecimal apontamentoConfirmado = NativeSql.getBigDecimal("COUNT(1)", "TPRAPO APO", "APO.SITUACAO = 'C' AND APO.NUAPO = ?", new Object[]{vo.asBigDecimal("NUCHAVE")});
                if (!BigDecimalUtil.isNullOrZero(apontamentoConfirmado)) {
                    throw new PersistenceException("Apontamento já confirmado, liberação não pode ser reprovada.");
                }
            }

            // A blank or missing OBSLIB receives the default rejection text, while text the user
            // typed is kept.
            if (StringUtils.getEmptyAsNull(vo.asString("OBSLIB")) == null) {
                vo.setProperty("OBSLIB", "LIBERAÇÃO NEGADA.");
            }

            // A rejection always zeroes the released value, after the checks above have read it.
            vo.setProperty("VLRLIBERADO", BigDecimal.ZERO);
        } else {
            // The limit is checked only for positive released values outside the bonus event.
            if (vo.asInt("EVENTO") != EVENTO_BONIFICACAO && vo.asDouble("VLRLIBERADO") > 0) {//se nao for bonificacao
                validarLimite(event.getJdbcWrapper(), vo, dwfEntityFacade);
            }
            // When a request is no longer rejected, the default rejection text is cleared
            // (compared in upper case); any other text stays.
            if (("LIBERAÇÃO NEGADA.").equals(StringUtils.getNullAsEmpty(vo.asString("OBSLIB")).toUpperCase())) {
                vo.setProperty("OBSLIB", "");
            }
        }

        // Releasing resets the previous percentage and value unless the session flag says the
        // authority helper is making the change.
        if (vo.getProperty("DHLIB") != null && !JapeSession.getPropertyAsBoolean("liberacao.alcada.helper.modificando.liberacao", false)) {
            vo.setProperty("PERCANTERIOR", BigDecimal.ZERO);
            vo.setProperty("VLRANTERIOR", BigDecimal.ZERO);
        }

        // Liberator changes are policed only outside the dynamic-rule session flag and only on
        // records that carry a rule in NURNG.
        if (modifingFields.isModifing("CODUSULIB") && !JapeSession.getPropertyAsBoolean("FROM_REGRA_DINAMICA_PROPERTY", false)) {
            DynamicVO oldVo = (DynamicVO) event.getOldVO();
            if (vo.getProperty("NURNG") != null) {
                DynamicVO regraNegocioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("RegraNegocio", new Object[]{vo.getProperty("NURNG")});
                boolean inibeAlteracaoLiberador = "S".equals(regraNegocioVO.asString("INIBELIB"));
                if (inibeAlteracaoLiberador) {
                    // Under an INIBELIB rule, clearing the liberator to zero restores the old one,
                    // replacing a nonzero old liberator throws, and filling in a liberator where
                    // the old one was zero is allowed.
                    if (vo.asInt("CODUSULIB") == 0) {
                        //Voltando a configuração do usuário que havia selecionado.
                        vo.setProperty("CODUSULIB", oldVo.asBigDecimalOrZero("CODUSULIB"));
                    } else if (oldVo.asInt("CODUSULIB") != 0) {
                        throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02840", new MGEModelException("Não é possível alterar o liberador quando a solicitação foi lançada por regra dinâmica."));
                    }
                }
            }
        }

        // codUsuLib was captured before the restore above, so a record cleared to zero and then
        // restored skips this check.
        if (codUsuLib.intValue() != 0 && !JapeSession.getPropertyAsBoolean(NAO_VALIDAR_ALCADA_USUARIO, Boolean.FALSE)) {
            // valida a alçada na troca do liberador ou na aprovação com valor liberado
            if (modifingFields.isModifing("CODUSULIB") || ("N".equals(vo.asString("REPROVADO"))
                    && modifingFields.isModifing("DHLIB") && vo.asDouble("VLRLIBERADO") != 0)) {
                validaAlcadaUsuario(codUsuLib, vo, dwfEntityFacade, event.getJdbcWrapper());
            }
        }
        validaVlrAtual(vo, modifingFields);
        // Reevaluation is requested on every update, after all VO changes made here.
        modifingFields.setReavaliate(true);
        // The notification runs last, so it is reached only when every check has passed.
        EnvioNotificacaoLiberacaoLimitesHelper.enviarNotificacao(vo);
    }

    /**
     * Event 18 requires VLRATUAL to be exactly 1 when read as a long; on updates this is checked
     * only when VLRATUAL is among the modified fields.
     */
    private void validaVlrAtual(DynamicVO libVO, ModifingFields modFields) throws Exception {
        boolean insert = modFields == null;
        if ((insert || modFields.containsKey("VLRATUAL")) && libVO.asInt("EVENTO") == 18) {
            if (libVO.asLong("VLRATUAL") != 1) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02841", new IllegalArgumentException("Evento de liberação de Confirmaçao de nota (Evento 18) não pode possuir valor diferente de 1."));
            }
        }
    }

    /**
     * The amount checked is VLRLIBERADO when nonzero and VLRATUAL otherwise, passed together with
     * VLRLIMITE, VLRTOTAL and the event; a false result throws.
     */
    private void validaAlcadaUsuario(BigDecimal codUsuLib, DynamicVO vo, EntityFacade dwfEntityFacade, JdbcWrapper jdbc) throws Exception {
        // Sem alçada para o valor, a liberação é impedida
        if (!LiberacaoHelper.usuarioPossuiAlcada(codUsuLib, (vo.asBigDecimalOrZero("VLRLIBERADO").doubleValue() != 0) ? vo.asBigDecimalOrZero("VLRLIBERADO") : vo.asBigDecimalOrZero("VLRATUAL"), vo.asBigDecimalOrZero("VLRLIMITE"), vo.asBigDecimalOrZero("VLRTOTAL"), vo.asInt("EVENTO"), jdbc)) {
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
            // The message shows VLRATUAL in Brazilian format, for example 1234.5 as "1.234,50",
            // even when VLRLIBERADO was the amount checked.
            DecimalFormat dfValor = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02842", new PersistenceException("O usuário " + codUsuLib + " - " + usuarioVO.asString("NOMEUSU") + " não possui alçada para o evento " + vo.asBigDecimal("EVENTO") + " com o valor solicitado de " + dfValor.format(vo.asBigDecimal("VLRATUAL"))));
        }
    }

    /**
     * nuFin is the NUCHAVE of a TGFFIN release; the title is looked up by it, and DHBAIXA decides
     * the outcome.
     */
    private void validaFinanceiro(EntityFacade dwfEntityFacade, BigDecimal nuFin) throws Exception {
        DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", nuFin);
        if (financeiroVO.asTimestamp("DHBAIXA") != null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02843", new PersistenceException("Título já está baixado. Não pode ser alterado."));
        }
    }

    /**
     * Verifica se o usuario possui um limite para o evento e se o valor
     * liberado respeita esse limite; caso contrario lanca excecao.
     */
    private void validarLimite(JdbcWrapper jdbc, DynamicVO liberacaoLimiteVO, EntityFacade dwfEntityFacade) throws Exception {
        // Stays true unless one of the branches below rejects the value.
        boolean result = true;
        // The whole check is skipped while a note confirmation is running in this session.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        if (confirmando) {
            return;
        }
        BigDecimal codUsuLib = liberacaoLimiteVO.asBigDecimal("CODUSULIB");
        DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});

        // Matches the event's limit rows of two kinds. User rows (CODGRU 0) match the liberator or
        // any user the liberator substitutes in a TSISUPL period covering today. Group rows
        // (CODUSU 0) match the liberator's group or the group of any user substituted that way.
        StringBuffer where = new StringBuffer();
        where.append(" this.EVENTO = ? ");
        where.append(" AND (((this.CODUSU = ? "); //o CODUSU de limite de Liberação seja igual a codUsuLib
        where.append("        OR this.CODUSU IN (SELECT CODUSU "); //OU a codUsuLib é o CODUSUSUPL da tabela TSISUPL
        where.append("                           FROM TSISUPL "); //e esta respectiva linha está vigente e o CODUSU é o CODUSU de limite de Liberação
        where.append("                           WHERE CODUSUSUPL = ? ");
        where.append("                              AND DTINICIO <= ? ");
        where.append("                              AND (DTFIM IS NULL OR DTFIM >= ?)))");
        where.append("        AND this.CODGRU = 0) ");
        where.append("        OR (this.CODUSU = 0 "); //OU a codUsuLib ao GRUPO que possui substituto vigente
        where.append("            AND (this.CODGRU = ? "); //ou seja, o CODGRUPO de limite de Liberação seja igual ao CODGRUPO do liberador
        where.append("                 OR this.CODGRU IN (SELECT U.CODGRUPO "); //OU é GRUPO do substituto desse liberador
        where.append("                                    FROM TSISUPL S, TSIUSU U "); //e esta respectiva linha está vigente e o CODUSU da tabela TSIUSU é o CODUSUSUPL de TSISUPL
        where.append("                                    WHERE S.CODUSUSUPL = ? "); //e o CODGRUPO é o CODGRUPO de limite de Liberação
        where.append("                                       AND DTINICIO <= ? "); // cadastrado para o
        where.append("                                       AND (DTFIM IS NULL OR DTFIM >= ?) "); //substituto pertencente
        where.append("                                       AND S.CODUSU = U.CODUSU))))");  // àquele grupo.

        Timestamp dataHoje = new Timestamp(TimeUtils.getToday());

        // The nine values follow the placeholder order: event, user twice, today twice, group,
        // user, today twice.
        FinderWrapper finder = new FinderWrapper("LimiteLiberacao", where.toString(), new Object[]{liberacaoLimiteVO.asBigDecimal("EVENTO"), codUsuLib, codUsuLib, dataHoje, dataHoje, usuarioVO.asBigDecimal("CODGRUPO"), codUsuLib, dataHoje, dataHoje});
        // The highest LIMITE comes first, so when several rows match, the largest limit is
        // applied.
        finder.setOrderBy(" this.LIMITE DESC ");
        Collection<DynamicVO> limiteLiberacao = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        if (!limiteLiberacao.isEmpty()) {
            DynamicVO limiteLiberacaoVO = (DynamicVO) limiteLiberacao.iterator().next();
            // Percentage limit. When the integer part of VLRTOTAL is zero and PERCLIMITE is
            // nonzero, the total is derived as VLRLIMITE / PERCLIMITE * 100. Example: VLRLIMITE 50
            // with PERCLIMITE 10 gives 500, and VLRLIBERADO 80 then gives (80 - 50) / 500 * 100 =
            // 6.
            if ("P".equals(limiteLiberacaoVO.asString("TIPOEVENTO"))) {
                MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
                BigDecimal BIG_100 = BigDecimal.valueOf(100);
                BigDecimal vlrTotal;
                if ((liberacaoLimiteVO.asBigDecimalOrZero("VLRTOTAL")).intValue() == 0 && liberacaoLimiteVO.asBigDecimal("PERCLIMITE").doubleValue() != 0) {
                    vlrTotal = (liberacaoLimiteVO.asBigDecimal("VLRLIMITE").divide(liberacaoLimiteVO.asBigDecimal("PERCLIMITE"), mathCtx)).multiply(BIG_100);
                } else {
                    vlrTotal = liberacaoLimiteVO.asBigDecimalOrZero("VLRTOTAL");
                }
                BigDecimal perc;
                // A zero total makes the percentage 100.
                if (vlrTotal.doubleValue() == 0) {
                    perc = BIG_100;
                } else {
                    perc = (liberacaoLimiteVO.asBigDecimal("VLRLIBERADO").subtract(liberacaoLimiteVO.asBigDecimal("VLRLIMITE"))).divide(vlrTotal, mathCtx).multiply(BIG_100);
                }
                // With a negative limit, or for events 19, 13 and 48, the percentage must reach
                // the limit; otherwise it must not exceed it. Continuing the example, 6 against
                // LIMITE 5 fails the second test.
                if ((limiteLiberacaoVO.asDouble("LIMITE") < 0) || (liberacaoLimiteVO.asInt("EVENTO") == 19) || (liberacaoLimiteVO.asInt("EVENTO") == 13) || (liberacaoLimiteVO.asInt("EVENTO") == 48)) {
                    result = (perc.doubleValue() >= limiteLiberacaoVO.asDouble("LIMITE"));
                } else {
                    result = (perc.doubleValue() <= limiteLiberacaoVO.asDouble("LIMITE"));
                }
            } else if ("M".equals(limiteLiberacaoVO.asString("TIPOLIMITE"))) {
                // retorna a soma de todos os valores já liberados para que seja possivel validar o total liberado por mês.
                NativeSql sql = new NativeSql(jdbc);
                // Monthly cap: TOTALLIB comes from this query over the current month for the event
                // and the liberator. Example: VLRLIBERADO 300, VLRLIMITE 100 and TOTALLIB 900 give
                // 200 + 900 = 1100, which fails against a LIMITE of 1000.
                sql.loadSql(this.getClass(), "queTotLiberado.sql");
                sql.setNamedParameter("EVENTO", liberacaoLimiteVO.asBigDecimal("EVENTO"));
                sql.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(TimeUtils.getToday())));
                sql.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(TimeUtils.getToday())));
                sql.setNamedParameter("CODUSULIB", codUsuLib);
                sql.setNamedParameter("DATHOJE", new Timestamp(TimeUtils.getToday()));

                ResultSet rs = sql.executeQuery();
                if (rs.next()) {
                    if ((liberacaoLimiteVO.asDouble("VLRLIBERADO") - liberacaoLimiteVO.asDouble("VLRLIMITE")) + rs.getDouble("TOTALLIB") > limiteLiberacaoVO.asDouble("LIMITE")) {
                        result = false;
                    }
                }
            } else if (limiteLiberacaoVO.asDouble("LIMITE") < 0) {
                //limite negativo
                if (liberacaoLimiteVO.asDouble("VLRLIMITE") - liberacaoLimiteVO.asDouble("VLRLIBERADO") > Math.abs(limiteLiberacaoVO.asDouble("LIMITE"))) {
                    // Negative limit: the reduction VLRLIMITE minus VLRLIBERADO may not exceed the
                    // limit's absolute value; for example, 100 - 70 = 30 fails against -20.
                    result = false;
                }
            } else if (liberacaoLimiteVO.asInt("EVENTO") != 13 && liberacaoLimiteVO.asInt("EVENTO") != 19) {
                // Fixed limit: the increase over VLRLIMITE must not exceed LIMITE.
                if ((liberacaoLimiteVO.asDouble("VLRLIBERADO") - liberacaoLimiteVO.asDouble("VLRLIMITE")) > limiteLiberacaoVO.asDouble("LIMITE")) {
                    result = false;
                }
            } else {
                // Events 13 and 19 instead require the reduction below VLRLIMITE to stay within
                // LIMITE.
                result = (liberacaoLimiteVO.asDouble("VLRLIMITE") - liberacaoLimiteVO.asDouble("VLRLIBERADO")) <= limiteLiberacaoVO.asDouble("LIMITE");
            }

            // The message depends only on the sign of LIMITE, not on which branch failed.
            if (!result) {
                if (limiteLiberacaoVO.asDouble("LIMITE") < 0) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02846", new PersistenceException(I18nServerSideBundle.getString("lblVlrAbaixoPermitido", LiberacaoLimiteListener.class)));
                } else {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02845", new PersistenceException(I18nServerSideBundle.getString("lblVlrAcimaPermitido", LiberacaoLimiteListener.class)));
                }
            }

        } else {
            // No matching limit row means the event has no limit for this user; the user's name is
            // appended to the message.
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02844", new PersistenceException(I18nServerSideBundle.getString("lblEventoNaoCadastradoPraUser", LiberacaoLimiteListener.class, liberacaoLimiteVO.asBigDecimal("EVENTO"), codUsuLib) + usuarioVO.asString("NOMEUSU")));
        }
    }
}
