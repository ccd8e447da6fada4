/*
 * Checks, before a header row is inserted or updated, whether any item would push its product's
 * stock above the configured maximum, and raises an approval request when it does. Both hooks run
 * validarEstoqueMaximo. It first reads and clears the earlier approval state for the note under
 * event 67, then, for qualifying operation types, walks the note's items. For each item it takes
 * current stock minus reserved, adds the pending quantity from a stored procedure and, depending
 * on the stock flags, the item quantity, and compares the result with ESTMAX. An item over the
 * limit whose excess the user's own limit does not cover becomes a LiberacaoSolicitada handed to
 * LiberacaoAlcadaHelper.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.ProcedureCaller;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class EstoqueMaximo extends RegraAdapter {

    /**
     * Table key passed, together with NUNOTA and event 67, to every approval load, delete and
     * request made here.
     */
    private final String table = "TGFCAB";

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validarEstoqueMaximo(ctx);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validarEstoqueMaximo(ctx);
    }

    private void validarEstoqueMaximo(ContextoRegra ctx) throws Exception {
        JdbcWrapper jdbc = null;
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        final DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
        // Operation type of the header; TIPMOV, VALESTMAXIMO, ATUALEST and ADIARATUALEST are all
        // read from it.
        final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

        // Read before the deletion on the next line; when not null, its VLRATUAL minus VLRLIBERADO
        // later replaces the computed excess.
        LiberacaoLimiteVO vo = LiberacaoAlcadaHelper.carregaLiberacao(nuNota, table, 67, BigDecimal.ZERO);
        // Runs on every insert and update, even when the check below is skipped for the operation
        // type.
        LiberacaoAlcadaHelper.apagaSolicitacoEvento(67, nuNota, table, BigDecimal.ZERO);

        // indexOf accepts any substring of "O-C", so "O" and "C" both enable the check;
        // VALESTMAXIMO must also be "S".
        if ("O-C".indexOf(topVO.asString("TIPMOV")) > -1 && "S".equals(topVO.asString("VALESTMAXIMO"))) {
            final BigDecimal codUsu = ctx.getBarramentoRegra().getAuthInfo().getUserID();

            try {
                // One wrapper serves both item and stock queries and is closed in the finally
                // block, also when an item fails.
                jdbc = dwfEntityFacade.getJdbcWrapper();
                NativeSql query = new NativeSql(jdbc);
                query.loadSql(EstoqueMaximo.class, "queTGFITE_EstoqueMaximo.sql");
                query.setNamedParameter("NUNOTA", nuNota);

                // Each row is one item of the note, carrying CODPROD, CODEMP, CONTROLEST,
                // LOCALEST, ESTMAX, QTDNEG and DESCRPROD.
                ResultSet rsTGFITEEstoqueMaximo = query.executeQuery();

                while (rsTGFITEEstoqueMaximo.next()) {
                    final BigDecimal codProd = rsTGFITEEstoqueMaximo.getBigDecimal("CODPROD");
                    final BigDecimal codEmp = rsTGFITEEstoqueMaximo.getBigDecimal("CODEMP");
                    final String controle = rsTGFITEEstoqueMaximo.getString("CONTROLEST");
                    final BigDecimal local = rsTGFITEEstoqueMaximo.getBigDecimal("LOCALEST");
                    // Fetched once per item through its own wrapper in getQtdPendente.
                    final BigDecimal qtdPendente = getQtdPendente(dwfEntityFacade, codProd, codEmp, controle, local);

                    NativeSql queEst = new NativeSql(jdbc);
                    queEst.loadSql(this.getClass(), "queEstoque.sql");
                    queEst.setNamedParameter("CODPROD", codProd);
                    queEst.setNamedParameter("CODEMP", codEmp);
                    queEst.setNamedParameter("CONTROLE", controle);
                    queEst.setNamedParameter("CODLOCAL", local);
                    ResultSet rsQueEst = queEst.executeQuery();

                    while (rsQueEst.next()) {
                        final BigDecimal estoque = BigDecimalUtil.getValueOrZero(rsQueEst.getBigDecimal("ESTOQUE"));
                        final BigDecimal reservado = BigDecimalUtil.getValueOrZero(rsQueEst.getBigDecimal("RESERVADO"));
                        final BigDecimal estoqueMax = BigDecimalUtil.getValueOrZero(rsTGFITEEstoqueMaximo.getBigDecimal("ESTMAX"));
                        // Example: ESTOQUE 100, RESERVADO 20 and a pending 30 give 110.
                        BigDecimal estoqueFinal = ((estoque.subtract(reservado)).add(qtdPendente));

                        // QTDNEG is left out only when ATUALEST is "E" and ADIARATUALEST is "N";
                        // in every other case, with QTDNEG 15, the 110 above becomes 125.
                        if (!"E".equals(topVO.asString("ATUALEST")) || !"N".equals(topVO.asString("ADIARATUALEST"))) {
                            estoqueFinal = estoqueFinal
                                    .add(BigDecimalUtil.getValueOrZero(rsTGFITEEstoqueMaximo.getBigDecimal("QTDNEG")));
                        }

                        // Excess over current stock, here 125 - 100 = 25; this is the amount
                        // checked against the user's limit and reported as the request total.
                        BigDecimal vlrRestante = estoqueFinal.subtract(estoque);

                        // An ESTMAX of zero or null disables the check; with ESTMAX 120 the 125
                        // above qualifies, and only then is the user's limit queried for 25
                        // against 120.
                        if (estoqueMax.doubleValue() > 0 && estoqueFinal.doubleValue() > estoqueMax.doubleValue()
                                && !temAlcadaLib(dwfEntityFacade, 67, codUsu, vlrRestante, estoqueMax)) {

                            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuNota, table, 67, BigDecimal.ZERO);

                            // With an earlier approval record the remaining amount becomes its
                            // VLRATUAL minus VLRLIBERADO, e.g. 25 - 25 = 0, which the next test
                            // then skips.
                            if (vo != null) {
                                vlrRestante = vo.getVLRATUAL().subtract(vo.getVLRLIBERADO());
                            }

                            if (vlrRestante.doubleValue() > 0) {
                                StringBuilder msg = new StringBuilder();
                                msg = new StringBuilder("Estoque máximo excedido para o produto ")
                                        .append(rsTGFITEEstoqueMaximo.getBigDecimal("CODPROD")).append(" - ").append(rsTGFITEEstoqueMaximo.getString("DESCRPROD"));
                                liberacao.setDescricao(msg.toString());
                                liberacao.setLiberador(BigDecimal.ZERO);
                                liberacao.setVlrLiberado(BigDecimal.ZERO);
                                liberacao.setVlrLimite(estoqueMax);
                                // The total stays the stock-based excess even when vlrRestante was
                                // replaced from the earlier record.
                                liberacao.setVlrTotal(estoqueFinal.subtract(estoque));
                                liberacao.setVlrAtual(vlrRestante);
                                liberacao.setSolicitante(ctx.getBarramentoRegra().getAuthInfo().getUserID());
                                liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

                                // Only requests that the helper leaves pending are queued on the
                                // bus, together with a user message.
                                LiberacaoAlcadaHelper.processarLiberacao(liberacao);

                                if (liberacao.isPendente()) {
                                    ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
                                    ctx.getBarramentoRegra().addMensagem("Liberação de estoque máximo pendente para confirmação.");
                                }
                            }
                        }
                    }
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Calls STP_CALC_QTDPEDCOMP_PEND with positional inputs product, company, location, control,
     * and returns its QTDEPEND output, or zero when BigDecimalUtil reports it empty. Any exception
     * while opening or executing is replaced by the registered error CORE_E01402 naming the
     * procedure.
     */
    private BigDecimal getQtdPendente(EntityFacade dwfFacade, BigDecimal codProd, BigDecimal codEmp, String controle, BigDecimal local)
            throws Exception {
        JdbcWrapper jdbc = null;
        ProcedureCaller caller = new ProcedureCaller("STP_CALC_QTDPEDCOMP_PEND");
        caller.addInputParameter(codProd);
        caller.addInputParameter(codEmp);
        caller.addInputParameter(local);
        caller.addInputParameter(controle);
        caller.addOutputParameter(6, "QTDEPEND");
        BigDecimal qtdPendente = BigDecimal.ZERO;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            caller.execute(jdbc.getConnection());

            if (!BigDecimalUtil.isEmpty(caller.resultAsBigDecimal("QTDEPEND"))) {
                qtdPendente = caller.resultAsBigDecimal("QTDEPEND");
            }

            return qtdPendente;
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01402",
                    new Exception("Verifique a Procedure STP_CALC_QTDPEDCOMP_PEND."));
        }
    }

    /**
     * Tells whether the user's approval limit for the event covers valorAtual. It reads the user's
     * CODGRUPO, then selects TSILIM rows for the event. These are either user rows (CODGRU = 0)
     * for the user or for anyone whose TSISUPL entry names the user as CODUSUSUPL within today's
     * dates, or group rows (CODUSU = 0) for the user's group or the group of such a substituted
     * user. Returns false when no row matches.
     */
    private boolean temAlcadaLib(EntityFacade dwfFacade, int codEvento, BigDecimal codUsu, BigDecimal valorAtual, BigDecimal vlrTotal) throws Exception {
        DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
        NativeSql query = null;
        JdbcWrapper jdbc = null;
        boolean result;

        result = false;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            query = new NativeSql(jdbc);
            query.appendSql("SELECT TIPOEVENTO, LIMITE ");
            query.appendSql(" FROM TSILIM ");
            query.appendSql(" WHERE EVENTO = :EVENTO  ");
            query.appendSql("   AND ((CODUSU = :CODUSU OR CODUSU IN (SELECT CODUSU FROM TSISUPL   ");
            query.appendSql("                                        WHERE CODUSUSUPL = :CODUSU  ");
            query.appendSql("                                         AND DTINICIO <= :DATHOJE   ");
            query.appendSql("                                         AND DTFIM >= :DATHOJE)) AND CODGRU = 0) ");
            query.appendSql("   OR   (CODUSU = 0 AND (CODGRU = :CODGRUPO OR CODGRU IN (SELECT U.CODGRUPO   ");
            query.appendSql("  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\tFROM TSISUPL S, TSIUSU U  ");
            query.appendSql("  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t WHERE S.CODUSUSUPL = :CODUSU  ");
            query.appendSql("  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t AND DTINICIO <= :DATHOJE   ");
            query.appendSql("  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t AND DTFIM >= :DATHOJE   ");
            query.appendSql("  \t\t\t\t\t\t\t\t\t\t\t\t\t\t\t AND S.CODUSU = U.CODUSU)))  ");

            query.setNamedParameter("CODUSU", codUsu);
            query.setNamedParameter("EVENTO", codEvento);
            query.setNamedParameter("CODGRUPO", usuarioVO.asBigDecimal("CODGRUPO"));
            // Substitution windows are checked against TimeUtils.getToday, inclusive at both ends.
            query.setNamedParameter("DATHOJE", new Timestamp(TimeUtils.getToday()));

            ResultSet rs = query.executeQuery();
            // Every row overwrites result, so the outcome follows the last row read.
            while (rs.next()) {
                BigDecimal limite = rs.getBigDecimal("LIMITE");

                // For "P" rows with a positive total the value becomes valorAtual / (vlrTotal *
                // 100), e.g. 30 / (120 * 100) = 0.0025, before it is compared with LIMITE.
                if ("P".equals(rs.getString("TIPOEVENTO")) && vlrTotal.doubleValue() > 0) {
                    valorAtual = valorAtual.divide(vlrTotal.multiply(BigDecimal.valueOf(100)));
                }

                // Inclusive: a value equal to LIMITE counts as covered.
                result = valorAtual.doubleValue() <= limite.doubleValue();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(query);
            NativeSql.releaseResources(query);
        }
        return result;
    }
}
