package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class MargemContribuicaoHelper {
    private JdbcWrapper jdbc;

    private String icms;

    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private boolean paramTemCusVarTit;
    private boolean paramRegiaoPorVend;

    private BigDecimal paramTipoCustoFixo;
    private BigDecimal paramRateio;

    private FiltersGOL filtersGOL;

    /**
     * The returned SQL has DTINI and DTFIN unset, so it must go through executeQueDistGastoFixo,
     * which fills them.
     */
    private NativeSql buildQueDepreciacaoProvisao(EntityDAO.CompiledCriteria filtro) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuffer where = new StringBuffer();

        // Rows in groups '01' to '03' add a 'R' entry and subtract any other type, and group '04'
        // inverts that sign. Accounts in other groups fall through the CASE to NULL, which SUM
        // ignores.
        sql.appendSql("SELECT SUM(CASE ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '01' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '02' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '03' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * 1) ELSE (TCBLAN.VLRLANC * -1) END) ");
        sql.appendSql(" WHEN PLA.CODGRUPOCTA = '04' THEN (CASE WHEN TCBLAN.TIPLANC = 'R' THEN (TCBLAN.VLRLANC * -1) ELSE (TCBLAN.VLRLANC * 1) END) ");
        sql.appendSql(" END) AS TOTAL");
        sql.appendSql(" FROM TCBLAN, TCBPLA PLA");
        sql.appendSql(" /* ${tabelas} */");
        sql.appendSql(" WHERE TCBLAN.REFERENCIA >= :DTINI AND TCBLAN.REFERENCIA <= :DTFIN");
        sql.appendSql("/* ${filtersGOL} */");
        sql.appendSql(" AND TCBLAN.CODCTACTB = PLA.CODCTACTB");

        // A null list means no restriction on that column.
        if (filtersGOL.getEmpresas() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODEMP", filtersGOL.getEmpresas()));
        }

        if (filtersGOL.getCRs() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODCENCUS", filtersGOL.getCRs()));
        }

        if (filtersGOL.getProjetos() != null) {
            where.append(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TCBLAN.CODPROJ", filtersGOL.getProjetos()));
        }

        // This text must match the placeholder appended above exactly, or the company, CR and
        // project restrictions are silently dropped. Each fragment starts with AND so it can
        // follow the date condition.
        StringUtils.replaceString("/* ${filtersGOL} */", where.toString(), sql.getSqlBuf());

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtro);

        return sql;
    }

    private double executeQueDistGastoFixo(NativeSql sql, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(dtInicial.getTime()));
        Timestamp dtFin = null;
        // Type 1 shifts the window to the whole months before the months of the range. For 15 Mar
        // to 20 May, DTINI becomes 1 Feb and DTFIN becomes 30 Apr, the day before the month
        // holding dtFinal. Any other type keeps 1 Mar to the month end of 20 May.
        if (paramTipoCustoFixo.intValue() == 1) {
            // Tipo 1: o período é deslocado para o mês anterior
            Calendar cal = new GregorianCalendar();
            cal.setTime(dtIni);
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtIni = new Timestamp(TimeUtils.getMonthStart(cal.getTimeInMillis()));

            cal.setTimeInMillis(TimeUtils.getMonthStart(dtFinal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, -1);
            dtFin = new Timestamp(cal.getTimeInMillis());
        } else {
            dtFin = new Timestamp(TimeUtils.getMonthEnd(dtFinal.getTime()));
        }
        sql.setNamedParameter("DTINI", dtIni);
        sql.setNamedParameter("DTFIN", dtFin);

        // The query's SUM yields a single row, but every returned row is added anyway. An empty
        // result gives 0, and a NULL sum reads as 0 through getDouble.
        double total = 0;
        ResultSet rset = sql.executeQuery();
        while (rset.next()) {
            total += rset.getDouble(1);
        }

        return total;
    }

    private DadosGastoFixo processarGastoFixo(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        DadosGastoFixo dados = new DadosGastoFixo();

        Map<String, String> manualAliasGastoFixo = new HashMap<String, String>();
        manualAliasGastoFixo.put("RateioRecDesp", "RAT");
        manualAliasGastoFixo.put("CriterioRateio", "CRI");

        Map<String, String> manualAliasDepreciacao = new HashMap<String, String>();
        manualAliasDepreciacao.put("PlanoConta", "PLA");

        EntityDAO.CompiledCriteria filtroGastoFixo = config.loadFilter("_filtro.gasto.fixo", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroGastoFixoServicos = config.loadFilter("_filtro.gasto.fixo.servicos", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroGastoFixoFabricacaoPropria = config.loadFilter("_filtro.gasto.fixo.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroGastoFixoProdutosDeOutros = config.loadFilter("_filtro.gasto.fixo.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroDepreciacao = config.loadFilter("_filtro.depreciacao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroDepreciacaoServicos = config.loadFilter("_filtro.depreciacao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroDepreciacaoFabricacaoPropria = config.loadFilter("_filtro.depreciacao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroDepreciacaoProdutosDeOutros = config.loadFilter("_filtro.depreciacao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisao = config.loadFilter("_filtro.provisao", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisaoServicos = config.loadFilter("_filtro.provisao.servicos", config.getCodConfigConsolidacao(), manualAliasDepreciacao);

        EntityDAO.CompiledCriteria filtroProvisaoFabricacaoPropria = config.loadFilter("_filtro.provisao.fabricacao.propria", config.getCodConfigConsolidacao(), manualAliasGastoFixo);

        EntityDAO.CompiledCriteria filtroProvisaoProdutosDeOutros = config.loadFilter("_filtro.provisao.produtos.de.outros", config.getCodConfigConsolidacao(), manualAliasDepreciacao);


        // The common fixed cost always runs, even with a null filter. The nine other parts run
        // only when their filter is configured, and skipped parts stay 0 in the result.
        NativeSql sqlGastoFixo = buildQueGastoFixo(filtroGastoFixo, config);
        double resultadoGastoFixo = executeQueDistGastoFixo(sqlGastoFixo, dtInicial, dtFinal);

        // Every part is added both to totalPontoEquilibrio and to the total of its own group.
        // totalPontoEquilibrio therefore always equals totalComum + totalServico +
        // totalFabricacaoPropria + totalOutros.
        dados.totalPontoEquilibrio += resultadoGastoFixo;
        dados.totalComum += resultadoGastoFixo;

        dados.gastoFixoComum = resultadoGastoFixo;

        if (filtroDepreciacao != null) {
            NativeSql sqlDepreciacao = buildQueDepreciacaoProvisao(filtroDepreciacao);
            double resultadoDepreciacao = executeQueDistGastoFixo(sqlDepreciacao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacao;

            dados.totalComum += resultadoDepreciacao;

            dados.depreciacaoComum = resultadoDepreciacao;
        }

        if (filtroProvisao != null) {
            NativeSql sqlProvisao = buildQueDepreciacaoProvisao(filtroProvisao);
            double resultadoProvisao = executeQueDistGastoFixo(sqlProvisao, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisao;


            dados.totalComum += resultadoProvisao;
            dados.provisaoComum = resultadoProvisao;
        }

        if (filtroGastoFixoServicos != null) {
            NativeSql sqlGastoFixoServicos = buildQueGastoFixo(filtroGastoFixoServicos, config);
            double resultadoGastoFixoServicos = executeQueDistGastoFixo(sqlGastoFixoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoServicos;

            dados.totalServico += resultadoGastoFixoServicos;

            dados.gastoFixoServico = resultadoGastoFixoServicos;
        }

        if (filtroDepreciacaoServicos != null) {
            NativeSql sqlDepreciacaoServicos = buildQueDepreciacaoProvisao(filtroDepreciacaoServicos);
            double resultadoDepreciacaoServicos = executeQueDistGastoFixo(sqlDepreciacaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoServicos;

            dados.totalServico += resultadoDepreciacaoServicos;

            dados.depreciacaoServico = resultadoDepreciacaoServicos;
        }

        if (filtroProvisaoServicos != null) {
            NativeSql sqlProvisaoServicos = buildQueDepreciacaoProvisao(filtroProvisaoServicos);
            double resultadoProvisaoServicos = executeQueDistGastoFixo(sqlProvisaoServicos, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoServicos;

            dados.totalServico += resultadoProvisaoServicos;

            dados.provisaoServico = resultadoProvisaoServicos;

        }

        if (filtroGastoFixoFabricacaoPropria != null) {
            NativeSql sqlFabricacaoPropria = buildQueGastoFixo(filtroGastoFixoFabricacaoPropria, config);
            double resultadoGastoFixoFabricacaoPropria = executeQueDistGastoFixo(sqlFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoFabricacaoPropria;

            dados.totalFabricacaoPropria += resultadoGastoFixoFabricacaoPropria;

            dados.gastoFixoFabricacaoPropria = resultadoGastoFixoFabricacaoPropria;
        }

        if (filtroDepreciacaoFabricacaoPropria != null) {
            NativeSql sqlDepreciacaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroDepreciacaoFabricacaoPropria);
            double resultadoDepreciacaoFabricacaoPropria = executeQueDistGastoFixo(sqlDepreciacaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoDepreciacaoFabricacaoPropria;

            dados.totalFabricacaoPropria += resultadoDepreciacaoFabricacaoPropria;

            dados.depreciacaoFabricacaoPropria = resultadoDepreciacaoFabricacaoPropria;
        }

        if (filtroProvisaoFabricacaoPropria != null) {
            NativeSql sqlProvisaoFabricacaoPropria = buildQueDepreciacaoProvisao(filtroProvisaoFabricacaoPropria);
            double reultadoProvisaoFabricacaoPropria = executeQueDistGastoFixo(sqlProvisaoFabricacaoPropria, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += reultadoProvisaoFabricacaoPropria;

            dados.totalFabricacaoPropria += reultadoProvisaoFabricacaoPropria;

            dados.provisaoFabricacaoPropria = reultadoProvisaoFabricacaoPropria;

        }

        if (filtroGastoFixoProdutosDeOutros != null) {
            NativeSql sqlGastoFixoProdutosOutros = buildQueGastoFixo(filtroGastoFixoProdutosDeOutros, config);
            double resultadoGastoFixoProdutosOutros = executeQueDistGastoFixo(sqlGastoFixoProdutosOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoGastoFixoProdutosOutros;

            dados.totalOutros += resultadoGastoFixoProdutosOutros;

            dados.gastoFixoOutros = resultadoGastoFixoProdutosOutros;
        }

        if (filtroDepreciacaoProdutosDeOutros != null) {
            NativeSql sqlDepreciacaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroDepreciacaoProdutosDeOutros);
            double resultadoDepreciacaoProdutosOutros = executeQueDistGastoFixo(sqlDepreciacaoProdutosDeOutros, dtInicial, dtFinal);

            dados.totalPontoEquilibrio += resultadoDepreciacaoProdutosOutros;

            dados.totalOutros += resultadoDepreciacaoProdutosOutros;

            dados.depreciacaoOutros = resultadoDepreciacaoProdutosOutros;
        }

        if (filtroProvisaoProdutosDeOutros != null) {
            NativeSql sqlProvisaoProdutosDeOutros = buildQueDepreciacaoProvisao(filtroProvisaoProdutosDeOutros);
            double resultadoProvisaoProdutosOutros = executeQueDistGastoFixo(sqlProvisaoProdutosDeOutros, dtInicial, dtFinal);
            dados.totalPontoEquilibrio += resultadoProvisaoProdutosOutros;

            dados.totalOutros += resultadoProvisaoProdutosOutros;

            dados.provisaoOutros = resultadoProvisaoProdutosOutros;
        }

        return dados;

    }

    /**
     * Returns valorAjustado unchanged when paramTipoCustoFixo is zero or negative. Otherwise the
     * caller's value is replaced and all ten fixed-cost queries run on every call.
     */
    public double ajustarValor(GerenteOnLineConfig config, Timestamp dtInicial, Timestamp dtFinal, double faturamento, double margemContribuicao, double valorAjustado, boolean ehLucro) throws Exception {

        if (paramTipoCustoFixo.intValue() > 0) {

            DadosGastoFixo dadosGF = processarGastoFixo(config, dtInicial, dtFinal);

            double perc = 0;
            // perc is computed only when paramRateio is neither 1 nor 2. A zero billing gives perc
            // 0 instead of a division by zero.
            if (!(paramRateio.intValue() == 1 || paramRateio.intValue() == 2)) {
                if (faturamento == 0) {
                    perc = 0;
                } else {
                    perc = (dadosGF.totalPontoEquilibrio / faturamento);
                }
            }

            if (ehLucro) { //Lucro = Margem Contribuição - Total Gasto fixo
                // With rateio 0, faturamento * perc equals totalPontoEquilibrio whenever
                // faturamento is non-zero: 10000 * (2000 / 10000) = 2000. The two branches differ
                // only at zero billing, where rateio 0 deducts nothing.
                if (paramRateio.intValue() == 0) {
                    valorAjustado = margemContribuicao - (faturamento * perc);
                } else {
                    valorAjustado = margemContribuicao - dadosGF.totalPontoEquilibrio;
                }
            } else { //Gasto = faturamento * perc
                if (paramRateio.intValue() == 0) {
                    valorAjustado = faturamento * perc;
                } else {
                    valorAjustado = dadosGF.totalPontoEquilibrio;
                }
            }
        }
        return valorAjustado;
    }

    public static String getCusVarTit() {
        StringBuffer sb = new StringBuffer();
        sb.append(" LEFT JOIN (SELECT FIN.NUNOTA, SUM((nullValue(TIT.PERCCUSVAR,0) * FIN.VLRDESDOB) + (nullValue(TIT.VLRCUSVAR,0) * 100)) AS VALOR");
        sb.append("\t  FROM TGFFIN FIN");
        sb.append("\t\t  ,TGFTIT TIT");
        sb.append("   WHERE FIN.CODTIPTIT = TIT.CODTIPTIT");
        // Grouping by NUNOTA keeps at most one row per note, so the join cannot multiply the outer
        // rows. The outer query must expose TGFCAB.
        sb.append("   GROUP BY FIN.NUNOTA) CUSVARTIT ON CUSVARTIT.NUNOTA = TGFCAB.NUNOTA ");
        return sb.toString();
    }

    public boolean getParamTemCusVarTit() {
        if (!paramTemCusVarTit) {
            return false;
        }
        return true;
    }

    /**
     * Holds the per-group results of processarGastoFixo. Fields not reached there keep their
     * default 0.
     */
    private static class DadosGastoFixo {
        public double totalPontoEquilibrio;
        public double totalServico;
        public double totalFabricacaoPropria;
        public double totalOutros;

        public double totalComum;
        public double gastoFixoComum;
        public double depreciacaoComum;
        public double provisaoComum;

        public double gastoFixoServico;
        public double depreciacaoServico;
        public double provisaoServico;

        public double gastoFixoFabricacaoPropria;
        public double depreciacaoFabricacaoPropria;
        public double provisaoFabricacaoPropria;

        public double gastoFixoOutros;
        public double depreciacaoOutros;
        public double provisaoOutros;
    }

    public String getIcms() {
        return icms;
    }

    /**
     * PIS, COFINS, CSL, IRPJ and CPP count the TGFDIN rows with that code per item; they are not
     * amounts. Only TOTIMP sums values. The outer query must alias its item table as ITE.
     */
    public static String getLeftJoinImpostos(String nomeCampoData, boolean addFilterByDate, boolean useOnlyDate) {
        StringBuilder sb = new StringBuilder();
        sb.append(" LEFT JOIN ");
        sb.append(" (SELECT ");
        sb.append("     DIN.NUNOTA, ");
        sb.append(" \tDIN.SEQUENCIA, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 6 THEN 1 ELSE 0 END) AS PIS, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 7 THEN 1 ELSE 0 END) AS COFINS, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 9 THEN 1 ELSE 0 END) AS CSL, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 10 THEN 1 ELSE 0 END) AS IRPJ, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP = 11 THEN 1 ELSE 0 END) AS CPP, ");
        sb.append(" \tSUM(CASE WHEN DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) THEN DIN.VALOR ELSE 0 END) AS TOTIMP ");
        sb.append("  FROM TGFDIN DIN ");
        // Without the date filter, nomeCampoData is never read and the subquery groups all of
        // TGFDIN. With it, rows are limited to the listed codes and to the range on that TGFCAB
        // column.
        if (addFilterByDate) {
            sb.append("  INNER JOIN TGFCAB C ON(C.NUNOTA = DIN.NUNOTA) ");
            sb.append("  WHERE ");
            if (!useOnlyDate) {
                sb.append(" C.").append(nomeCampoData).append(" >= :DT.INI AND C.").append(nomeCampoData).append(" <= :DT.FIN ");
            } else {
                // Both sides go through onlyDate, so the time of day is ignored at either bound.
                sb.append(" onlyDate(C.").append(nomeCampoData).append(") >= onlyDate(:DT.INI) AND onlyDate(C.").append(nomeCampoData).append(") <= onlyDate(:DT.FIN) ");
            }
            sb.append(" AND DIN.CODIMP IN(4, 5, 6, 7, 8, 9, 10, 11) ");
        }
        sb.append("  GROUP BY DIN.NUNOTA, DIN.SEQUENCIA ");
        sb.append(" ) TDIN ON(TDIN.NUNOTA = ITE.NUNOTA AND TDIN.SEQUENCIA = ITE.SEQUENCIA) ");
        return sb.toString();
    }

    public static String getLeftJoinImpostos(String nomeCampoData, String nomeCampoDtIni, String nomeCampoDtFin, boolean addFilterByDate, boolean useOnlyDate) {
        String leftJoin = getLeftJoinImpostos(nomeCampoData, addFilterByDate, useOnlyDate);
        // Every "DT.INI" and "DT.FIN" is replaced and the leading colon stays. Passing "DTINICIAL"
        // yields the parameter :DTINICIAL.
        return leftJoin.replace("DT.INI", nomeCampoDtIni).replace("DT.FIN", nomeCampoDtFin);
    }

    public static String getLeftJoinImpostos() {
        // Passing null is fine because, with the date filter off, the column name is never used.
        return getLeftJoinImpostos(null, false, false);
    }

    public static String getLeftJoinComissaoMultipla() {
        StringBuilder sb = new StringBuilder();
        sb.append(" LEFT JOIN ");
        sb.append(" \t( SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM ");
        sb.append("\t      FROM TGFCCM ");
        sb.append("\t\t  GROUP by TGFCCM.NUNOTA");
        // Percentages are summed per note, with null treated as 0. The one row per NUNOTA keeps
        // the join from duplicating notes, and the outer query must expose TGFCAB.
        sb.append("\t\t ) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA ");
        return sb.toString();
    }

    /**
     * Must be paired with getWhereCustoVariavel under the same flags, since the tables added here
     * are joined only there. Each fragment starts with a comma, so the FROM list must already hold
     * a table.
     */
    public void getFromCustoVariavel(NativeSql sql) throws Exception {
        // Nothing is appended unless the dialect is 1, in this method and in getWhereCustoVariavel
        // alike.
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            // When region comes from the partner, TGFPAR is needed even if paramTemCusVarParc is
            // off.
            if ((paramTemCusVarReg) && (!paramRegiaoPorVend)) {
                sql.appendSql(", TGFPAR ");
                sql.appendSql(", TSIREG REG ");
            } else {
                if (paramTemCusVarParc) {
                    sql.appendSql(", TGFPAR ");
                }
                if (paramTemCusVarReg) {
                    sql.appendSql(", TSIREG REG ");
                }
            }
        }
    }

    /**
     * The branches mirror getFromCustoVariavel. Each condition starts with AND, so the query must
     * already have a WHERE clause.
     */
    public void getWhereCustoVariavel(NativeSql sql) throws Exception {
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            if ((paramTemCusVarReg) && (!paramRegiaoPorVend)) {
                sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");

            } else {
                if (paramTemCusVarParc) {
                    sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                }

                if (paramTemCusVarReg) {
                    // In this branch the region follows the seller, so the outer query must
                    // include TGFVEN.
                    sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
                }
            }
        }
    }
}
