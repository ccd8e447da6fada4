/*
 * Runs the stored-procedure rules configured for a table, a place (onde), a moment (quando) and an
 * operation type, and turns their results into release requests stored as LiberacaoLimite
 * entities. The caller constructs the helper, sets pk1 and optionally pk2, then calls
 * executarRegrasDaTop. That method loads the rules, calls each procedure through callProcedure,
 * and then does one of three things: it blocks the operation, updates or removes the record that
 * carregaLiberacao finds, or creates a record numbered by getNextSeqCascata. Requests still
 * awaiting release accumulate in solicitacoesLiberacao, which only has content after
 * executarRegrasDaTop has run.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

public class RegraDinamicaHelper {

    /**
     * Of these codes, only STORED_PROCEDURE is read in this class, where it is compared with each
     * rule's TIPOEXPRESSAO.
     */
    public static String PORTAIS = "PORTAIS";
    public static String FINANCEIRO = "FINANC";
    public static String CONFIRMACAO = "CONFIRM";
    public static String SALVAR_CABECALHO = "SAVECAB";
    public static String SALVAR_ITEM = "SAVEITE";
    public static String STORED_PROCEDURE = "STP";
    public static String SCRIPT = "SCRIPT";

    /**
     * Property set to true in the JapeSession while the dynamic rules are being executed.
     */
    public static final String FROM_REGRA_DINAMICA_PROPERTY = "FROM_REGRA_DINAMICA_PROPERTY";

    /**
     * Gets one entry per rule whose release is still pending. It is never cleared, so a second
     * executarRegrasDaTop call on the same instance appends to the first call's results.
     */
    private Collection<LiberacaoSolicitada> solicitacoesLiberacao = new ArrayList<LiberacaoSolicitada>();

    private String onde;
    private String quando;
    private BigDecimal usuarioLogado;
    private BigDecimal pk1;
    private BigDecimal pk2;
    private String nomeTabela;

    public RegraDinamicaHelper(String nomeTabela, String onde, String quando) {
        this.nomeTabela = nomeTabela;
        this.onde = onde;
        this.quando = quando;
        // The requesting user is captured once, at construction, and written as CODUSUSOLICIT on
        // new release records, so an authenticated context must exist when the helper is built.
        this.usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
    }

    /**
     * pk1 is both the NUCHAVE of every TSILIB lookup and the first procedure argument, so it must
     * be set before executarRegrasDaTop.
     */
    public void setPk1(BigDecimal value) {
        pk1 = value;
    }
    /**
     * pk2 is optional. When it is null, queries and new records use zero for SEQUENCIA, and the
     * procedure receives only pk1.
     */
    public void setPk2(BigDecimal value) {
        pk2 = value;
    }

    /**
     * Soh serah valido apos a chamada a {@link #executarRegrasDaTop(BigDecimal, BigDecimal)}
     */
    public Collection<LiberacaoSolicitada> getSolicitacoesLiberacao() {
        return solicitacoesLiberacao;
    }

    public void executarRegrasDaTop(BigDecimal codTipOper, BigDecimal vlrSolicitado) throws Exception {
        JdbcWrapper jdbc = null;

        JapeSession.putProperty(FROM_REGRA_DINAMICA_PROPERTY, true);

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Prepared once and reused for every new release in the loop, while getNextSeqCascata
            // rebinds its four parameters on each call. It returns the highest SEQCASCATA and the
            // row count among active rows (NUCLL = 0) for this key, table, event and sequence.
            NativeSql querySeqCascata = new NativeSql(jdbc);
            querySeqCascata.appendSql(
                    " SELECT "
                            + "    MAX(SEQCASCATA), "
                            + "    COUNT(1) "
                            + " FROM "
                            + "    TSILIB "
                            + " WHERE "
                            + "    NUCHAVE = :NUCHAVE AND "
                            + "    TABELA = :TABELA AND "
                            + "    EVENTO = :EVENTO AND "
                            + "    SEQUENCIA = :SEQUENCIA AND "
                            + "    NUCLL = 0 "
            );
            querySeqCascata.setReuseStatements(true);

            NativeSql query = new NativeSql(jdbc);
            // The rules come from TGFRNG.sql filtered by onde, quando and operation type. Each row
            // is read for DESCRICAO, TIPOEXPRESSAO, EVENTO, EXPRESSAO, CODUSULIB, NURNG and column
            // 1, which appears in error messages.
            query.loadSql(this.getClass(), "TGFRNG.sql");
            query.setNamedParameter("ONDE", this.onde);
            query.setNamedParameter("QUANDO", this.quando);
            query.setNamedParameter("CODTIPOPER", codTipOper);

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                ResultadoExecucao resultado = null;
                String descricaoRegra = rs.getString("DESCRICAO");
                String tipo = rs.getString("TIPOEXPRESSAO");
                // Any rule type other than "STP" aborts the whole run, even after earlier rules in
                // the loop have already changed release records.
                if (!STORED_PROCEDURE.equals(tipo)) {
                    throw new IllegalStateException(String.format(
                            "O tipo de regra dinâmica \"%s\" ainda não é suportado aqui. [Regra: %s]", tipo, descricaoRegra));
                }
                BigDecimal evento = rs.getBigDecimal("EVENTO");

                try {
                    // Only the message of a procedure failure survives; it is rethrown prefixed
                    // with column 1 and the rule description.
                    resultado = callProcedure(jdbc.getConnection(), rs.getString("EXPRESSAO"));
                } catch (Exception e) {
                    throw new Exception(new StringBuilder("Erro ao executar a Regra de negócio \"").append(rs.getBigDecimal(1)).append("-").append(descricaoRegra).append("\".\n")
                            .append(e.getMessage()).toString());
                }

                // A rule without EVENTO is a plain validation. A failure blocks the operation,
                // with the procedure's message appended when it is not empty. A success moves on
                // without touching any release record.
                if (evento == null){
                    if (!resultado.isSucesso()) {
                        StringBuffer buf = new StringBuffer();
                        buf.append("A regra \"").append(descricaoRegra).append("\" não permitiu a operação.");
                        if (StringUtils.isNotEmpty(resultado.getMensagem())) {
                            buf.append("\n\n").append(resultado.getMensagem());
                        }
                        throw new IllegalStateException(buf.toString());
                    }
                    continue;
                }

                // O usuario liberador eh o informado "pela proc"; se a proc nao
                // informar nenhum, serah usado o da regra (CODUSULIB da consulta)
                BigDecimal liberador = resultado.getCodUsuLib();
                // getCodUsuLib is never null, because buildFromCaller turns a null output into
                // zero.
                if (liberador.intValue() == 0) {
                    liberador = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODUSULIB"));
                }

                BigDecimal nuRng = rs.getBigDecimal("NURNG");
                // Finds the most relevant earlier release for this rule, key, table, event and
                // sequence, or null; carregaLiberacao defines which row wins.
                PersistentLocalEntity liberacaoEntity = carregaLiberacao(dwfEntityFacade, nuRng, evento);
                DynamicVO liberacaoAnteriorVO = null;

                if (liberacaoEntity != null) {
                    liberacaoAnteriorVO = (DynamicVO) liberacaoEntity.getValueObject();
                }

                try {
                    // On success, a record already released (DHLIB set and REPROVADO not "S") is
                    // kept, with VLRATUAL updated to the new value. Any other earlier record,
                    // whether pending or rejected, is deleted, so the request disappears once the
                    // rule passes.
                    if (resultado.isSucesso()) {
                        if (liberacaoAnteriorVO != null) {
                            boolean eventoJaLiberado = liberacaoAnteriorVO.getProperty("DHLIB") != null && !"S".equals(liberacaoAnteriorVO.getProperty("REPROVADO"));
                            if (eventoJaLiberado) {
                                liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
                                liberacaoEntity.setValueObject((EntityVO) liberacaoAnteriorVO);
                            } else {
                                liberacaoEntity.remove();
                                liberacaoAnteriorVO = null;
                            }
                        }
                        continue;

                    }

                    // ResultadoExecucao turns a null message into an empty one, and getEmptyAsNull
                    // turns empty back into null here, so an empty procedure message falls back to
                    // the rule description.
                    String msgObservacao = StringUtils.getEmptyAsNull(resultado.getMensagem());
                    if (msgObservacao == null) {
                        msgObservacao = descricaoRegra;
                    }

                    //Nao gera solicitacao de liberacao quando a liberacao de alcada deve ser ignorada
                    if(LiberacaoAlcadaHelper.ignorarLiberacaoAlcada()) {
                        continue;
                    }

                    // A new record starts with VLRLIMITE zero and the requested value in VLRATUAL.
                    // Its SEQCASCATA is computed from the existing TSILIB rows for the same key
                    // and event.
                    if (liberacaoAnteriorVO == null) {
                        liberacaoAnteriorVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");
                        liberacaoAnteriorVO.setProperty("NUCHAVE", pk1);
                        liberacaoAnteriorVO.setProperty("TABELA", nomeTabela);
                        liberacaoAnteriorVO.setProperty("EVENTO", evento);
                        liberacaoAnteriorVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(pk2));
                        liberacaoAnteriorVO.setProperty("CODUSUSOLICIT", usuarioLogado);
                        liberacaoAnteriorVO.setProperty("NURNG", nuRng);
                        liberacaoAnteriorVO.setProperty("SEQCASCATA", getNextSeqCascata(querySeqCascata, evento));
                        liberacaoAnteriorVO.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
                        liberacaoAnteriorVO.setProperty("VLRLIMITE", BigDecimal.ZERO);
                        liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
                        liberacaoAnteriorVO.setProperty("CODUSULIB", liberador);
                        liberacaoAnteriorVO.setProperty("OBSERVACAO", msgObservacao);
                        liberacaoEntity = dwfEntityFacade.createEntity("LiberacaoLimite",(EntityVO) liberacaoAnteriorVO);
                    } else {
                        // An existing record keeps its releasing user unless that user is zero. A
                        // rejection is reopened only when the requested value changed. For
                        // example, a record rejected at 100 and requested again at 100 stays
                        // rejected, while a request for 120 sets REPROVADO to "N".
                        if (liberacaoAnteriorVO.asBigDecimalOrZero("CODUSULIB").compareTo(BigDecimal.ZERO) == 0) {
                            liberacaoAnteriorVO.setProperty("CODUSULIB", liberador);
                        }
                        if (liberacaoAnteriorVO.asBoolean("REPROVADO") && liberacaoAnteriorVO.asBigDecimal("VLRATUAL").compareTo(vlrSolicitado) != 0) {
                            liberacaoAnteriorVO.setProperty("REPROVADO", "N");
                        }
                        liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
                        liberacaoAnteriorVO.setProperty("OBSERVACAO", msgObservacao);
                        liberacaoEntity.setValueObject((EntityVO) liberacaoAnteriorVO);
                    }

                    if (liberacaoAnteriorVO != null) {
                        // A request is reported unless it was released and VLRLIBERADO covers
                        // VLRATUAL. The values are compared as doubles. For example, a release for
                        // 500 covers a request for 400, but a request for 600 is reported again.
                        boolean liberado = (liberacaoAnteriorVO.getProperty("DHLIB") != null) &&
                                (liberacaoAnteriorVO.asDouble("VLRATUAL") <= liberacaoAnteriorVO.asDouble("VLRLIBERADO"));
                        if (!liberado) {
                            LiberacaoLimiteVO voTipado = ValueObjectManager.getSingleton().wrapInterface(liberacaoAnteriorVO, LiberacaoLimiteVO.class);
                            solicitacoesLiberacao.add(LiberacaoSolicitada.createFromVo(voTipado));
                        }
                    }

                } catch (Exception e) {
                    // Errors from the release handling print the procedure result and stack trace
                    // to standard output, then surface as IllegalStateException carrying the rule
                    // description and the original message.
                    if (resultado != null) {
                        System.out.println(new StringBuilder("Resultado da procedure = ").append(resultado.toString()).toString());
                        e.printStackTrace();
                    }
                    String message = String.format("Erro no mecanismo da regra dinâmica \"%s\". Mensagem Original: \"%s\"",
                            descricaoRegra, e.getMessage());
                    throw new IllegalStateException(message);
                }
            }

        } finally {
            // Closes the session whether the loop ends normally or through any exception; jdbc
            // stays null if fetching the facade failed.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Returns zero when no active row matches (count 0), and otherwise MAX(SEQCASCATA) + 1. For
     * example, existing sequences 0 and 1 give 2.
     */
    private BigDecimal getNextSeqCascata(NativeSql query, BigDecimal evento) throws Exception {
        query.setNamedParameter("NUCHAVE", pk1);
        query.setNamedParameter("TABELA", nomeTabela);
        query.setNamedParameter("EVENTO", evento);
        query.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(pk2));

        ResultSet rsSeqCascata = query.executeQuery();
        int seq = 0;
        if (rsSeqCascata.next() && rsSeqCascata.getInt(2) > 0) {
            seq = rsSeqCascata.getInt(1);
            seq++;
        }
        return new BigDecimal(seq);
    }

    /**
     * Searches for the same rule, key, table, event and sequence, with a null pk2 taken as zero.
     * The ordering puts rejected records first ("S" sorts above "N" descending), then the highest
     * SEQCASCATA, then the lowest VLRLIBERADO and VLRATUAL. The first row is returned, or null
     * when none match.
     */
    private PersistentLocalEntity carregaLiberacao(EntityFacade dwfEntityFacade, BigDecimal nuRng, BigDecimal evento) throws Exception {
        Object[] args = {nuRng, pk1, nomeTabela, evento, BigDecimalUtil.getValueOrZero(pk2)};
        FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NURNG = ? AND this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", args);
        finder.setOrderBy("this.REPROVADO DESC, this.SEQCASCATA DESC, this.VLRLIBERADO, this.VLRATUAL");

        @SuppressWarnings("unchecked") final Collection<PersistentLocalEntity> c = dwfEntityFacade.findByDynamicFinder(finder);
        PersistentLocalEntity liberacao = null;
        if (!c.isEmpty()) {
            liberacao = c.iterator().next();
        }
        return liberacao;
    }

    /**
     * Passes pk1, and pk2 only when it is set, as inputs, followed by the outputs sucesso,
     * mensagem and codUsuLib that ResultadoExecucao reads by name. The procedure must therefore
     * accept the argument count that matches whether pk2 was set.
     */
    private ResultadoExecucao callProcedure(Connection conn, String procedureName) throws Exception {
        ProcedureCaller p = new ProcedureCaller(procedureName);
        p.addInputParameter(pk1);
        if (pk2 != null) {
            p.addInputParameter(pk2);
        }
        p.addOutputParameter(Types.VARCHAR, "sucesso");
        p.addOutputParameter(Types.VARCHAR, "mensagem");
        p.addOutputParameter(Types.NUMERIC, "codUsuLib");
        p.execute(conn);
        ResultadoExecucao result = ResultadoExecucao.buildFromCaller(p);

        return result;
    }
}
