package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {
    /**
     * Divisions made with this context keep 64 significant digits, so a non-terminating quotient
     * such as 1/3 is rounded instead of throwing ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private CentralFaturamento.ConfiguracaoFaturamento cfg;
    private DynamicVO topFaturaVO;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean paramEstoqueMenosReserva;
    private boolean recalculaFin;
    private boolean temItensAProcessar;
    private boolean paramCalcularImpostosViaProcedure;
    private double totalDescIndenizacao;
    private BigDecimal paramCodLocalFatFIFO;
    private BigDecimal paramQtdDiasValidadeLaudoPai;
    private boolean paramUsaDescontoEspecialParceiro;
    private BigDecimal vlrOutrosDescontosParceiro;
    private Set<BigDecimal> cabComVlrDestaqueDeCupom;

    public static class ParamsEstControle {
        public String statusLote;
        public boolean validaVencimentoLaudoEst;
        public BigDecimal codEmp;
        public BigDecimal codLocal;
        public BigDecimal codProd;
        public BigDecimal paramQtdDiasValidadeLaudoPai;
        public boolean paramEstoqueMenosReserva;
        public BigDecimal paramCodLocalFatFIFO;
        public String controle;
        public List<String> multiControles;
    }

    /**
     * Picks one of three queries by the product group's VALEST. It returns the first row's values,
     * or null when the query finds no row or VALEST is not G, S, A, L or E.
     */
    public static Map<String, Object> getEstControle(JdbcWrapper jdbc, CentralFaturamento.ParamsEstControle params) throws Exception {
        ResultSet resultSet = null;
        Map<String, Object> mapResultado = null;
        // This overwrites statusLote on the caller's params object, so the normalized value stays
        // there after the call.
        params.statusLote = EstoqueHelpper.getStatusLote(params.statusLote);
        NativeSql sqlControle = new NativeSql(jdbc);
        sqlControle.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControle.sql");
        NativeSql sqlControleS = new NativeSql(jdbc);
        sqlControleS.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleS.sql");
        NativeSql sqlControleG = new NativeSql(jdbc);
        sqlControleG.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleG.sql");
        // With no lot given, any lot with a non-blank CONTROLE qualifies and DTVAL is bound to
        // today at midnight. Otherwise DTVAL gets the zero date.
        if (StringUtils.getEmptyAsNull(params.controle) == null && (params.multiControles == null || params.multiControles.isEmpty())) {
            String strControle = "E.CONTROLE <> ' '";
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
            Timestamp today = TimeUtils.clearTime(TimeUtils.getNow());
            sqlControle.setNamedParameter("DTVAL", today);
            sqlControleS.setNamedParameter("DTVAL", today);
            sqlControleG.setNamedParameter("DTVAL", today);
        } else {
            String strControle = null;
            // When multiControles is non-null, the IN list is used and takes precedence over
            // controle.
            if (params.multiControles != null) {
                StringBuffer buf = new StringBuffer();

                for (String c : params.multiControles) {
                    if (buf.length() > 0) {
                        buf.append(",");
                    }
                    // quotes inside the value are doubled so it stays a single SQL literal
                    buf.append("'").append(String.valueOf(c).replace("'", "''")).append("'");
                }

                strControle = "E.CONTROLE IN(" + buf.toString() + ")";
            } else {
                strControle = "E.CONTROLE = :CONTROLE";
            }

            StringUtils.replaceString("$CONTROLE$", strControle, sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("$CONTROLE$", strControle, sqlControleG.getSqlBuf(), true);
            sqlControle.setNamedParameter("CONTROLE", params.controle);
            sqlControleS.setNamedParameter("CONTROLE", params.controle);
            sqlControleG.setNamedParameter("CONTROLE", params.controle);
            Timestamp zeroDate = new Timestamp(TimeUtils.getZeroDate());
            sqlControle.setNamedParameter("DTVAL", zeroDate);
            sqlControleS.setNamedParameter("DTVAL", zeroDate);
            sqlControleG.setNamedParameter("DTVAL", zeroDate);
        }

        // removing the markers enables the optional report-validity filter in the queries
        if (params.validaVencimentoLaudoEst) {
            StringUtils.replaceString("/*$", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("$/*", "", sqlControle.getSqlBuf(), true);
            sqlControle.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
            StringUtils.replaceString("/*$", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("$/*", "", sqlControleS.getSqlBuf(), true);
            sqlControleS.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
            StringUtils.replaceString("/*$", "", sqlControleG.getSqlBuf(), true);
            StringUtils.replaceString("$/*", "", sqlControleG.getSqlBuf(), true);
            sqlControleG.setNamedParameter("DIASDTVALALTSLT", params.paramQtdDiasValidadeLaudoPai);
        }

        // The replaced text must match the query exactly. Removing it makes stock ignore the
        // reserved quantity.
        if (!params.paramEstoqueMenosReserva) {
            StringUtils.replaceString("- E.RESERVADO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleG.getSqlBuf(), true);
        }

        // paramCodLocalFatFIFO must not be null. Zero leaves the FIFO blocks commented out in all
        // three queries.
        if (params.paramCodLocalFatFIFO.intValue() != 0) {
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleG.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleG.getSqlBuf(), true);
        }

        DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", params.codProd);
        DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");
        String strValidaEstoque = grupoProdVO.asString("VALEST");
        // Only the S and A/L/E queries bind CODEMP. The G query is not filtered by company.
        if ("G".equals(strValidaEstoque)) {
            sqlControleG.setNamedParameter("CODPROD", params.codProd);
            sqlControleG.setNamedParameter("CODLOCAL", params.codLocal);
            sqlControleG.setNamedParameter("STATUSLOTE", params.statusLote);
            resultSet = sqlControleG.executeQuery();
        } else if ("S".equals(strValidaEstoque)) {
            sqlControleS.setNamedParameter("CODPROD", params.codProd);
            sqlControleS.setNamedParameter("CODLOCAL", params.codLocal);
            sqlControleS.setNamedParameter("CODEMP", params.codEmp);
            sqlControleS.setNamedParameter("STATUSLOTE", params.statusLote);
            resultSet = sqlControleS.executeQuery();
        } else if ("A-L-E".indexOf(strValidaEstoque) > -1) {
            sqlControle.setNamedParameter("CODPROD", params.codProd);
            sqlControle.setNamedParameter("CODLOCAL", params.codLocal);
            sqlControle.setNamedParameter("CODEMP", params.codEmp);
            sqlControle.setNamedParameter("STATUSLOTE", params.statusLote);
            resultSet = sqlControle.executeQuery();
        }

        // Only the first row is read, so the queries' ordering decides which lot is returned.
        // Columns 1 to 5 are read by position.
        if (resultSet != null && resultSet.next()) {
            mapResultado = new HashMap();
            mapResultado.put("ultimaDtValidade", resultSet.getTimestamp("DTVAL"));
            mapResultado.put("CONTROLE", StringUtils.getEmptyAsNull(resultSet.getString(1)));
            mapResultado.put("ESTOQUE", resultSet.getBigDecimal(2));
            mapResultado.put("DTVAL", resultSet.getTimestamp(3));
            mapResultado.put("CODLOCAL", resultSet.getBigDecimal(4));
            mapResultado.put("DTFABRICACAO", resultSet.getTimestamp(5));
        }

        return mapResultado;
    }

    /**
     * When the procedure path runs, VLRNOTA is not written back into cabVO. The other two paths
     * set it from the computed total.
     */
    private void calcTotalNota(DynamicVO cabVO) throws Exception {
        ImpostosHelpper impostosHelpper;
        if (this.paramCalcularImpostosViaProcedure) {
            PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
            // The entity gets cabVO's current values before the helper references the note.
            cabEntity.setValueObject((EntityVO)cabVO);
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.referenciarNota(cabVO, cabEntity);
            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
        } else if (!this.cfg.isConfirmarNota() && "G".equals(this.topFaturaVO.asString("CALCICMS")) || !"D".equals(this.topFaturaVO.asString("CALCICMS")) || !"D".equals(cabVO.asString("TIPMOV"))) {
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            impostosHelpper.calcularISS(nuNota);
            impostosHelpper.calcularINSS(nuNota);
            impostosHelpper.calcularIRF(nuNota);
            BigDecimal totalNota = impostosHelpper.calcularTotalNota(nuNota, impostosHelpper.calcularTotalItens(nuNota, false));
            cabVO.setProperty("VLRNOTA", totalNota);
        } else {
            BigDecimal totalNota = BigDecimalUtil.ZERO_VALUE;
            impostosHelpper = new ImpostosHelpper();
            impostosHelpper.carregarNota(cabVO);
            ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), false);
            totalNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);
            cabVO.setProperty("VLRNOTA", totalNota);
            DynamicVO notaVO = impostosHelpper.getNotaVO();
            // The foreign-currency totals are copied only when the helper has loaded a note VO.
            if (notaVO != null) {
                cabVO.setProperty("VLRDESCTOTITEMMOE", notaVO.asBigDecimalOrZero("VLRDESCTOTITEMMOE"));
                cabVO.setProperty("VLRTOTLIQITEMMOE", notaVO.asBigDecimalOrZero("VLRTOTLIQITEMMOE"));
            }
        }

    }

    /**
     * Rebuilds the header's footer values from its origin notes and writes back only those that
     * changed. It then sets recalculaFin and may recompute the total. Every map key must be a
     * CabecalhoNota field, because it is read by that name from both the origin note and cabVO.
     */
    private void calcularDescPeDaNota(DynamicVO cabVO, double total, double baseICMS, double vlrICMS, double transfICMS, BigDecimal reducaoDevidoIpiStEmbutido) throws Exception {
        Map<String, BigDecimal> valoresPorCampo = new HashMap();
        valoresPorCampo.put("VLRDESCTOT", BigDecimal.ZERO);
        valoresPorCampo.put("VLRJURO", BigDecimal.ZERO);
        valoresPorCampo.put("VLRFRETE", BigDecimal.ZERO);
        valoresPorCampo.put("VLRFRETECALC", BigDecimal.ZERO);
        valoresPorCampo.put("VLRVENDOR", BigDecimal.ZERO);
        valoresPorCampo.put("VLRDESTAQUE", BigDecimal.ZERO);
        valoresPorCampo.put("VLRSEG", BigDecimal.ZERO);
        valoresPorCampo.put("VLRICMSSEG", BigDecimal.ZERO);
        valoresPorCampo.put("VLREMB", BigDecimal.ZERO);
        valoresPorCampo.put("VLRICMSEMB", BigDecimal.ZERO);
        valoresPorCampo.put("IPIEMB", BigDecimal.ZERO);
        valoresPorCampo.put("BASEICMSFRETE", BigDecimal.ZERO);
        valoresPorCampo.put("ICMSFRETE", BigDecimal.ZERO);
        valoresPorCampo.put("VLROUTROS", BigDecimal.ZERO);
        valoresPorCampo.put("VLRDESCSERV", BigDecimal.ZERO);
        this.buildDescPeNota(cabVO, reducaoDevidoIpiStEmbutido, valoresPorCampo);
        boolean alterado = false;

        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
            // Values are rounded to cents before they are compared, so sub-cent differences from
            // apportioning do not count as a change. VLRDESCTOT also gets totalDescIndenizacao,
            // and the sum is rounded again.
            entry.setValue(BigDecimalUtil.getRounded((BigDecimal)entry.getValue(), 2));
            if ("VLRDESCTOT".equals(entry.getKey())) {
                entry.setValue(BigDecimalUtil.getRounded(((BigDecimal)entry.getValue()).doubleValue() + this.totalDescIndenizacao, 2));
            }

            boolean podeAlterar = true;
            // For notes in cabComVlrDestaqueDeCupom, VLRDESTAQUE is left as it is. A null set lets
            // every note be updated.
            if ("VLRDESTAQUE".equals(entry.getKey()) && this.cabComVlrDestaqueDeCupom != null) {
                podeAlterar = !this.cabComVlrDestaqueDeCupom.contains(cabVO.asBigDecimal("NUNOTA"));
            }

            if (podeAlterar && cabVO.asDouble((String)entry.getKey()) != ((BigDecimal)entry.getValue()).doubleValue()) {
                alterado = true;
                cabVO.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // The check is one-sided, so any result up to 0.01 passes, including negatives. Example:
        // discount 10 plus note 90 minus (total 100 plus reduction 0) gives 0, so it passes.
        boolean notaComDescontoEStIpiEmbutido = ((BigDecimal)valoresPorCampo.get("VLRDESCTOT")).add(cabVO.asBigDecimal("VLRNOTA")).subtract(BigDecimal.valueOf(total).add(reducaoDevidoIpiStEmbutido)).doubleValue() <= 0.01D;
        // If everything is within 0.01 and no field changed, recalculaFin follows
        // temItensAProcessar. Otherwise it is forced true and the total is recomputed.
        if ((!(Math.abs(cabVO.asDouble("VLRNOTA") - total) > 0.01D) || notaComDescontoEStIpiEmbutido) && !(Math.abs(cabVO.asDouble("BASEICMS") - baseICMS) > 0.01D) && !(Math.abs(cabVO.asDouble("VLRICMS") - vlrICMS) > 0.01D) && !alterado) {
            if (this.temItensAProcessar) {
                this.recalculaFin = true;
            } else {
                this.recalculaFin = false;
            }
        } else {
            this.recalculaFin = true;
            // A note with STATUSNOTA "L" keeps its total even when values changed.
            if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
                this.calcTotalNota(cabVO);
            }
        }

    }

    /**
     * For each origin note, adds its header values into valoresPorCampo. The values are
     * apportioned when the note was only partly billed. The values are not rounded here; the
     * caller rounds them.
     */
    private void buildDescPeNota(DynamicVO cabVO, BigDecimal reducaoDevidoIpiStEmbutido, Map<String, BigDecimal> valoresPorCampo) throws Exception, SQLException {
        NativeSql queAgruITE = null;
        NativeSql queTotITE = null;
        ResultSet rsetIte = null;

        try {
            queAgruITE = new NativeSql(this.jdbcWrapper);
            queAgruITE.loadSql(CentralFaturamento.class, "queAgruITE.sql");
            queAgruITE.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
            rsetIte = queAgruITE.executeQuery();
            queTotITE = new NativeSql(this.jdbcWrapper);
            queTotITE.loadSql(CentralFaturamento.class, "queTotITE.sql");
            // The statement is reused because it runs once per origin note.
            queTotITE.setReuseStatements(true);
            List<String> fieldsCalcIndiceComServico = Arrays.asList("VLRDESCTOT", "VLRJURO", "VLRDESTAQUE", "VLROUTROS", "VLRDESCSERV");
            boolean proporcionalizarFatProdServico = MGECoreParameter.getParameterAsBoolean("mgecom.calc.desc.pedanota.fat.proporcional.prod.servico");

            while(rsetIte.next()) {
                queTotITE.setNamedParameter("NUNOTAORIG", rsetIte.getBigDecimal("NUNOTAORIG"));
                ResultSet totIteRset = queTotITE.executeQuery();
                if (totIteRset.next()) {
                    DynamicVO descCabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{rsetIte.getBigDecimal("NUNOTAORIG")});
                    // partial billing of the origin note: header values are apportioned by the billed share
                    if (rsetIte.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido).doubleValue() < totIteRset.getDouble("VLRTOT_COM_SERV") && BigDecimalUtil.getValueOrZero(totIteRset.getBigDecimal("VLRTOT_COM_SERV")).subtract(rsetIte.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido)).doubleValue() > 0.01D) {
                        BigDecimal indDesc = BigDecimal.ZERO;

                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
                            boolean calcIndiceComServico = fieldsCalcIndiceComServico.contains(entry.getKey());
                            String fieldTot = "VLRTOT_COM_SERV";
                            // The index is billed total divided by origin total. Example: 50
                            // billed of 200 gives 0.25, so an origin VLRFRETE of 40 adds 10.
                            indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
                            // With the parameter on, fields outside the list (freight, insurance,
                            // packaging and others) use totals without services. Fields in the
                            // list keep totals with services.
                            if (proporcionalizarFatProdServico && !calcIndiceComServico) {
                                fieldTot = "VLRTOT_SEM_SERV";
                                indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
                            }

                            // For freight, the partner's other discounts are added back to the
                            // billed total before dividing.
                            if (this.paramUsaDescontoEspecialParceiro && "VLRFRETE".equals(entry.getKey())) {
                                BigDecimal vlrTotalSemDescontoParceiro = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).add(BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosParceiro));
                                indDesc = vlrTotalSemDescontoParceiro.divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
                            }

                            BigDecimal valorComDesconto = indDesc.multiply(descCabVO.asBigDecimalOrZero((String)entry.getKey()));
                            entry.setValue(((BigDecimal)entry.getValue()).add(valorComDesconto));
                        }
                    } else {
                        // For a fully billed origin note, the header values are added whole.
                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
                            entry.setValue(((BigDecimal)entry.getValue()).add(descCabVO.asBigDecimalOrZero((String)entry.getKey())));
                        }
                    }
                }

                // Each origin's result set is closed even when it returned no row.
                JdbcUtils.closeResultSet(totIteRset);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetIte);
            NativeSql.releaseResources(queTotITE);
            NativeSql.releaseResources(queAgruITE);
        }

    }

    /**
     * Batch provisioning is switched on before copying. The finally block processes the batch even
     * when the copy throws.
     */
    private void copiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF) throws Exception {
        try {
            ComercialUtils.ligaProvisaoFinBatch(this.jdbcWrapper);
            this.doCopiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
        } finally {
            ComercialUtils.processaProvisaoFinBatch(this.jdbcWrapper);
        }

    }
}
