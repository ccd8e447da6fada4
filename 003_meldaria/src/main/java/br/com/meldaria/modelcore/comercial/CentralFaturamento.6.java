package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CentralFaturamento {
    /**
     * Divisions of item totals use this context because a plain BigDecimal.divide throws on
     * non-terminating quotients such as 1/3. Sixty-four digits with HALF_UP keeps the ratio
     * precise until it is rounded to 2 places.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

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
     * Runs one of three lot queries, chosen by the product group's VALEST, and maps only the first
     * row. It returns null when there are no rows or VALEST matches no branch. params.statusLote
     * is overwritten with the normalized status.
     */
    public static Map<String, Object> getEstControle(JdbcWrapper jdbc, ParamsEstControle params) throws Exception {
        ResultSet resultSet = null;
        Map<String, Object> mapResultado = null;

        params.statusLote = EstoqueHelpper.getStatusLote(params.statusLote);

        NativeSql sqlControle = new NativeSql(jdbc);
        sqlControle.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControle.sql");
        NativeSql sqlControleS = new NativeSql(jdbc);
        sqlControleS.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleS.sql");
        NativeSql sqlControleG = new NativeSql(jdbc);
        sqlControleG.loadSql(CentralFaturamento.class, "CentralFaturamento_queEstControleG.sql");

        // With no lot given, any non-blank CONTROLE qualifies and DTVAL is today. With a lot or
        // list given, DTVAL is the zero date instead.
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

            // A non-null multiControles takes precedence over controle, even when the list is
            // empty. CONTROLE is still bound below, whether or not the IN form uses it.
            if (params.multiControles != null) {
                StringBuffer buf = new StringBuffer();
                for (String c : params.multiControles) {
                    if (buf.length() > 0)
                        buf.append(",");
                    // Aspas simples duplicadas para manter o literal SQL válido
                    buf.append("'").append(String.valueOf(c).replace("'", "''")).append("'");
                }
                strControle = (new StringBuilder()).append("E.CONTROLE IN(").append(buf.toString()).append(")").toString();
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

        // Dropping "- E.RESERVADO" makes the available quantity ignore reservations.
        if (!params.paramEstoqueMenosReserva) {
            StringUtils.replaceString("- E.RESERVADO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("- E.RESERVADO", "", sqlControleG.getSqlBuf(), true);
        }

        // paramCodLocalFatFIFO must be non-null. A fractional value below 1 truncates to 0 and
        // leaves the FIFO block commented.
        if (params.paramCodLocalFatFIFO.intValue() != 0) {
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControle.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleS.getSqlBuf(), true);
            StringUtils.replaceString("/*FATLOCFIFO", "", sqlControleG.getSqlBuf(), true);
            StringUtils.replaceString("FATLOCFIFO*/", "", sqlControleG.getSqlBuf(), true);
        }

        DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", params.codProd);
        DynamicVO grupoProdVO = prodVO.asDymamicVO("GrupoProduto");
        String strValidaEstoque = grupoProdVO.asString("VALEST");

        // The "G" query is not filtered by company, so CODEMP is bound only for "S" and A/L/E.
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

        if (resultSet != null && resultSet.next()) {
            mapResultado = new HashMap<String, Object>();
            mapResultado.put("ultimaDtValidade", resultSet.getTimestamp("DTVAL"));
            mapResultado.put("CONTROLE", StringUtils.getEmptyAsNull(resultSet.getString(1)));
            mapResultado.put("ESTOQUE", resultSet.getBigDecimal(2));
            mapResultado.put("DTVAL", resultSet.getTimestamp(3));
            mapResultado.put("CODLOCAL", resultSet.getBigDecimal(4));
            mapResultado.put("DTFABRICACAO", resultSet.getTimestamp(5));
        }

        return mapResultado;
    }

    private ConfiguracaoFaturamento cfg;

    private DynamicVO cabOrigemVO;

    private DynamicVO topFaturaVO;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private JdbcWrapper jdbcWrapper;

    private boolean paramEstoqueMenosReserva;
    private boolean recalculaFin;
    private boolean temItensAProcessar;
    private boolean paramCalcularImpostosViaProcedure;
    private double totalDescIndenizacao;

    private BigDecimal paramCodLocalFatFIFO;
    private BigDecimal paramQtdDiasValidadeLaudoPai;
    private boolean paramUsaDescontoEspecialParceiro;
    private BigDecimal vlrOutrosDescontosEspeciais;

    /**
     * Lotes conferidos disponíveis na nota de origem, agrupados por produto.
     */
    private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;

    /**
     * VLRDESTAQUE is never overwritten for NUNOTAs in this set.
     */
    private Set<BigDecimal> cabComVlrDestaqueDeCupom;


    private void calcTotalNota(DynamicVO cabVO) throws Exception {
        if (paramCalcularImpostosViaProcedure) {
            PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", cabVO.asBigDecimal("NUNOTA"));
            cabEntity.setValueObject((EntityVO) cabVO);

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            impostosHelpper.referenciarNota(cabVO, cabEntity);

            impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO);
        } else {
            // A CALCICMS of "D" is never "G", so the first test always holds. The branch therefore
            // depends only on CALCICMS and TIPMOV both being "D".
            if (((cfg.isConfirmarNota()) || (!"G".equals(topFaturaVO.asString("CALCICMS"))))
                    && ("D".equals(topFaturaVO.asString("CALCICMS")))
                    && ("D".equals(cabVO.asString("TIPMOV")))) {
                BigDecimal totalNota = BigDecimalUtil.ZERO_VALUE;

                ImpostosHelpper impostosHelpper = new ImpostosHelpper();

                impostosHelpper.carregarNota(cabVO);

                ImpostosHelpper.ResultadoTotalItens resultadoTotalItens = impostosHelpper.calcularTotalItens(cabVO.asBigDecimal("NUNOTA"), false);

                totalNota = impostosHelpper.calcularTotalNota(cabVO.asBigDecimal("NUNOTA"), resultadoTotalItens);

                cabVO.setProperty("VLRNOTA", totalNota);

                DynamicVO notaVO = impostosHelpper.getNotaVO();

                if (notaVO != null) {
                    cabVO.setProperty("VLRDESCTOTITEMMOE", notaVO.asBigDecimalOrZero("VLRDESCTOTITEMMOE"));
                    cabVO.setProperty("VLRTOTLIQITEMMOE", notaVO.asBigDecimalOrZero("VLRTOTLIQITEMMOE"));
                }
            } else {
                ImpostosHelpper impostosHelper = new ImpostosHelpper();
                impostosHelper.carregarNota(cabVO);

                BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

                impostosHelper.calcularISS(nuNota);
                impostosHelper.calcularINSS(nuNota);
                impostosHelper.calcularIRF(nuNota);

                BigDecimal totalNota = impostosHelper.calcularTotalNota(nuNota, impostosHelper.calcularTotalItens(nuNota, false));
                cabVO.setProperty("VLRNOTA", totalNota);
            }
        }
    }

    /**
     * Rebuilds header-level values by prorating each origin note's header by this note's share of
     * its items. Example: origin items 1000 and items here 250 give a ratio of 0.25. An origin
     * VLRFRETE of 40 then adds 10.
     */
    private void calcularDescPeDaNota(DynamicVO cabVO, double total, double baseICMS, double vlrICMS, double transfICMS, BigDecimal reducaoDevidoIpiStEmbutido)
            throws Exception {
        Map<String, BigDecimal> valoresPorCampo = new HashMap<>();
        valoresPorCampo.put("VLRDESCTOT", BigDecimal.ZERO);
        valoresPorCampo.put("VLRJURO", BigDecimal.ZERO);
        valoresPorCampo.put("VLRFRETE", BigDecimal.ZERO);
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
        NativeSql queAgruITE = null;
        NativeSql queTotITE = null;
        ResultSet rsetIte = null;
        try {
            queAgruITE = new NativeSql(jdbcWrapper);
            queAgruITE.loadSql(CentralFaturamento.class, "queAgruITE.sql");
            queAgruITE.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

            rsetIte = queAgruITE.executeQuery();

            queTotITE = new NativeSql(jdbcWrapper);
            queTotITE.loadSql(CentralFaturamento.class, "queTotITE.sql");
            // One statement is reused for every origin note, so each result set is closed inside
            // the loop.
            queTotITE.setReuseStatements(true);

            while (rsetIte.next()) {
                queTotITE.setNamedParameter("NUNOTAORIG", rsetIte.getBigDecimal("NUNOTAORIG"));
                ResultSet totIteRset = queTotITE.executeQuery();
                if (totIteRset.next()) {
                    DynamicVO descCabVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{rsetIte.getBigDecimal("NUNOTAORIG")});

                    // When this note's total plus reducaoDevidoIpiStEmbutido reaches the origin
                    // total, the origin values are added whole, without prorating.
                    if (rsetIte.getBigDecimal("VLRTOT").add(reducaoDevidoIpiStEmbutido).doubleValue() < totIteRset.getDouble("VLRTOT")) {
                        BigDecimal indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal("VLRTOT")).divide(totIteRset.getBigDecimal("VLRTOT"), mathCtx);

                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
                            // With the partner special discount, the freight ratio adds
                            // vlrOutrosDescontosEspeciais to this note's total before dividing.
                            if (this.paramUsaDescontoEspecialParceiro && "VLRFRETE".equals(entry.getKey())) {
                                BigDecimal vlrTotalSemDescontoParceiro = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal("VLRTOT")).add(BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosEspeciais));
                                indDesc = vlrTotalSemDescontoParceiro.divide(totIteRset.getBigDecimal("VLRTOT"), mathCtx);
                            }
                            BigDecimal valorComDesconto = indDesc.multiply(descCabVO.asBigDecimalOrZero(entry.getKey()));
                            entry.setValue(entry.getValue().add(valorComDesconto));
                        }
                    } else {
                        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet())
                            entry.setValue(entry.getValue().add(descCabVO.asBigDecimalOrZero(entry.getKey())));
                    }
                }
                JdbcUtils.closeResultSet(totIteRset);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetIte);
            NativeSql.releaseResources(queTotITE);
            NativeSql.releaseResources(queAgruITE);
        }

        boolean alterado = false;
        for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
            // Sums are rounded to 2 places before comparing with the header. totalDescIndenizacao
            // is added to VLRDESCTOT only after rounding.
            entry.setValue(BigDecimalUtil.getRounded(entry.getValue(), 2));

            if ("VLRDESCTOT".equals(entry.getKey()))
                entry.setValue(BigDecimalUtil.getRounded(entry.getValue().doubleValue() + this.totalDescIndenizacao, 2));

            boolean podeAlterar = true;

            if (("VLRDESTAQUE".equals(entry.getKey())) && (this.cabComVlrDestaqueDeCupom != null)) {
                podeAlterar = !this.cabComVlrDestaqueDeCupom.contains(cabVO.asBigDecimal("NUNOTA"));
            }

            // Only fields that actually differ are written, and any change forces a financial
            // recalculation.
            if ((podeAlterar) && (cabVO.asDouble(entry.getKey()) != entry.getValue().doubleValue())) {
                alterado = true;
                cabVO.setProperty(entry.getKey(), entry.getValue());
            }
        }

        // Tolerates a 0.01 gap between discount plus note value and total plus embedded IPI/ST.
        // Example: 5 + 95 - (100 + 0) = 0 passes.
        boolean notaComDescontoEStIpiEmbutido = valoresPorCampo.get("VLRDESCTOT").add(cabVO.asBigDecimal("VLRNOTA")).subtract(BigDecimal.valueOf(total).add(reducaoDevidoIpiStEmbutido)).doubleValue() <= 0.01D;

        // A change in total, ICMS base, ICMS value or any header field flags the financial data
        // for recalculation. Notes with STATUSNOTA "L" keep their totals.
        if (((Math.abs(cabVO.asDouble("VLRNOTA") - total) > 0.01D) && (!notaComDescontoEStIpiEmbutido)) || (Math.abs(cabVO.asDouble("BASEICMS") - baseICMS) > 0.01D) || (Math.abs(cabVO.asDouble("VLRICMS") - vlrICMS) > 0.01D) || (alterado)) {
            this.recalculaFin = true;

            if (!"L".equals(cabVO.asString("STATUSNOTA")))
                calcTotalNota(cabVO);
        } else if (this.temItensAProcessar) {
            this.recalculaFin = true;
        } else {
            this.recalculaFin = false;
        }
    }

    /**
     * Serves lots from the origin note's conference, built once per instance and then consumed
     * across calls. Each call takes only the first lot of the product. Example: lot 10 with 4
     * needed leaves 6 and returns 4. Lot 3 with 4 needed removes the lot and returns 3.
     */
    private Map<String, Object> getLoteConferencia(JdbcWrapper jdbc, BigDecimal codProd, BigDecimal qtdNecessaria, ParamsEstControle params) throws Exception {
        if (this.lotesConferencia == null) {
            this.lotesConferencia = new HashMap<>();
            ConferenciaHelper confHelper = new ConferenciaHelper(this.cabOrigemVO.asBigDecimal("NUNOTA"));
            Collection<ConferenciaHelper.LoteConferencia> source = confHelper.getLotesDisponiveis(jdbc);
            for (ConferenciaHelper.LoteConferencia l : source) {
                Collection<ConferenciaHelper.LoteConferencia> lotes = this.lotesConferencia.get(l.getCodProd());
                if (lotes == null) {
                    lotes = new ArrayList<>();
                    this.lotesConferencia.put(l.getCodProd(), lotes);
                }

                lotes.add(l);
            }
        }

        Map<String, Object> mapResultado = null;
        Collection<ConferenciaHelper.LoteConferencia> lotes = this.lotesConferencia.get(codProd);
        if ((lotes != null) && (!lotes.isEmpty())) {
            Iterator<ConferenciaHelper.LoteConferencia> iterator = lotes.iterator();
            ConferenciaHelper.LoteConferencia l = iterator.next();

            BigDecimal disponivel;
            if (l.getQtd().compareTo(qtdNecessaria) > 0) {
                l.setQtd(l.getQtd().subtract(qtdNecessaria));
                disponivel = qtdNecessaria;
            } else {
                iterator.remove();
                disponivel = l.getQtd();
            }
            // params.multiControles must be null, otherwise it overrides this lot in
            // getEstControle.
            params.controle = l.getLote();

            mapResultado = getEstControle(jdbc, params);
            if (mapResultado != null) {
                // ESTOQUE reports the quantity taken from the lot, not the stock row. The lot
                // stays consumed even when the query returns null.
                mapResultado.put("ESTOQUE", disponivel);
            }
        }

        return mapResultado;
    }

    /**
     * Financial provisioning stays in batch mode while items are copied. The batch is processed in
     * finally, so it runs even when copying fails.
     */
    private void copiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF) throws Exception {
        try {
            ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);

            doCopiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
        } finally {
            ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
        }
    }
}
