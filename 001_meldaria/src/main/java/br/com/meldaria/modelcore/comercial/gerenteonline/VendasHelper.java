package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe helper com os métodos e metadados referentes as vendas para utilização no GOL
 *
 */
public class VendasHelper {

    public static final String COD_OUTROS = "999999";
    public static final String LABEL_OUTROS = "OUTROS";

    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
    private MargemContribuicaoHelper margemContribuicao;
    private boolean paramUsaComissaoMultipla;
    private boolean paramRegiaoPorVend;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private boolean paramTemCusVarTit;
    private BigDecimal paramTemComissao;
    private FiltersGOL filtersGOL;
    private boolean agruparPorMes;
    private boolean usaTabelaConsolidada;

    public VendasHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
        this(jdbc, config, null);
    }

    public VendasHelper(JdbcWrapper jdbc, GerenteOnLineConfig config, FiltersGOL filtersGOL) throws Exception {
        this.jdbc = jdbc;
        this.config = config;
        this.filtersGOL = filtersGOL;
        // Without filters the consolidated table is never used.
        usaTabelaConsolidada = ((filtersGOL != null) && filtersGOL.isUsaTabelaConsolidada());
        margemContribuicao = new MargemContribuicaoHelper(jdbc);
        /**
         * Ajusta as informacoes iniciais
         */
        paramUsaComissaoMultipla = MGECoreParameter.getParameterAsBoolean("com.comissao.multipla");
        // Each value is cast and unboxed, so every parameter must resolve to the type it is cast
        // to.
        paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");
        paramRegiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
        paramTemCusVarReg = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
        paramTemCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
        paramTemCusVarTit = (Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit");
    }

    public NativeSql getVendasSubTipo(Timestamp dataInicial, Timestamp dataFinal) throws Exception {
        // The end date is adjusted before isMensal runs, so the monthly-or-daily choice sees the
        // adjusted value.
        dataFinal = ajustarDataFim(dataFinal);

        NativeSql sql = processVendasSubTipo(null);
        // GROUP BY is appended after the base query is built, so that query must end where a GROUP
        // BY can follow. ORDER BY ANOMES relies on the alias the base query selects.
        sql.appendSql(config.isTipoTituloVendas() ? " GROUP BY TGFTIT.SUBTIPOVENDA" : " GROUP BY TGFTPV.SUBTIPOVENDA");
        String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
        if (isMensal(dataInicial, dataFinal) || agruparPorMes) {
            sql.appendSql(", yearMonth(" + dataVenda + ")");
        } else {
            // Every yearMonth already in the buffer, including the select list, becomes onlyDate,
            // so the selected period matches the daily GROUP BY appended next.
            StringUtils.replaceString("yearMonth", "onlyDate", sql.getSqlBuf(), false);
            sql.appendSql(", onlyDate(" + dataVenda + ")");
        }
        sql.appendSql(" ORDER BY ANOMES, ")
                .appendSql(config.isTipoTituloVendas() ? "TGFTIT.SUBTIPOVENDA" : "TGFTPV.SUBTIPOVENDA");
        if (filtersGOL != null) {
            sql.removeSQLComment("TOTALITENSTERC");
        }

        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);
        return sql;
    }

    /**
     * The end date is bound as given, with no adjustment.
     */
    public NativeSql getNotasVendasSubTipo(Timestamp dataInicial, Timestamp dataFinal, String subTipoVenda)
            throws Exception {

        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT");
        // DISTINCT collapses repeated rows produced by the joins into one row per note.
        sqlBuff.append(" DISTINCT TGFCAB.NUNOTA,");
        sqlBuff.append(" TGFCAB.CODPARC,");
        sqlBuff.append(" TGFPAR.NOMEPARC,");
        sqlBuff.append(" TGFCAB.DTNEG,");
        sqlBuff.append(" TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA ");

        NativeSql sql = processVendasSubTipo("AND TGFTPV.SUBTIPOVENDA = :SUBTIPOVENDA");
        // Troca a lista de colunas da consulta e inclui o join com TGFPAR
        sql.getSqlBuf().replace(0, sql.getSqlBuf().indexOf("FROM"), sqlBuff.toString());
        // TGFPAR is joined by rewriting WHERE in the base query, so the base query must have a
        // WHERE for the partner name to be available.
        StringUtils.replaceString("WHERE", ",TGFPAR WHERE TGFPAR.CODPARC = TGFCAB.CODPARC AND ", sql.getSqlBuf(),
                false);
        sql.appendSql(" ORDER BY DTNEG");

        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);
        sql.setNamedParameter("SUBTIPOVENDA", subTipoVenda);
        return sql;
    }

    /**
     * Lista todas as notas que compoem o faturamento.
     *
     * @param dtInicio
     * @param dtFin
     * @param subTipoVenda se nulo e ignorado
     */
    public NativeSql getNotasVendas(Timestamp dtInicio, Timestamp dtFin, Integer subTipoVenda) throws Exception {
        if (config.isTipoTituloVendas()) {
            return getNotasTipoTituloVendas(dtInicio, dtFin, subTipoVenda);
        }

        NativeSql sql = new NativeSql(jdbc);
        StringBuffer sqlBuff = sql.getSqlBuf();

        sqlBuff.append(" SELECT ");
        sqlBuff.append("  TGFCAB.NUNOTA, ");
        sqlBuff.append("  TGFCAB.CODPARC, ");
        sqlBuff.append("  TGFPAR.NOMEPARC, ");
        sqlBuff.append("  TGFPAR.RAZAOSOCIAL, ");
        sqlBuff.append("  TGFCAB.DTNEG, ");
        if (config.isSomaOutros()) {
            sqlBuff.append(" (TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) * TGFTOP.GOLDEV AS VLRNOTA ");
        } else {
            sqlBuff.append(" TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA ");
        }

        sqlBuff.append(
                ", (CASE IRFRETIDO WHEN 'S' THEN VLRINSS ELSE 0 END) + VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
        // VLRRETIDO adds INSS only when IRFRETIDO is 'S', IRF always, and ISS only when ISSRETIDO
        // is 'S', then subtracts the signed TGFIMN total, which nullValue turns into 0 when the
        // note has no TGFIMN rows. For example, INSS 10, IRF 15 and ISS 5 with both flags 'S',
        // less one TGFIMN row with VALOR 4 and TIPIMP 1, gives 10 + 15 + 5 - 4 = 26.
        sqlBuff.append(
                "  - nullValue((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0)   VLRRETIDO ");

        sqlBuff.append(" FROM ");
        sqlBuff.append("  TGFPAR, ");
        sqlBuff.append("  TGFCAB, ");
        sqlBuff.append("  TGFTOP ");
        // TGFTPV so entra quando ha filtro por subtipo de venda
        if (subTipoVenda != null) {
            sqlBuff.append(" ,  TGFTPV ");
        }

        sqlBuff.append(" /* ${tabelas} */");
        // The join is added before WHERE is appended, so anything it adds follows the table list.
        if (filtersGOL != null) {
            filtersGOL.addJoinEstado(sql);
        }

        sqlBuff.append(" WHERE ");
        sqlBuff.append("  TGFPAR.CODPARC = TGFCAB.CODPARC ");
        sqlBuff.append("   AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        sqlBuff.append("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
        sqlBuff.append("   AND TGFTOP.GOLSINAL = -1 ");
        sqlBuff.append("   AND TGFCAB.STATUSNOTA = 'L' ");
        sqlBuff.append("   AND TGFCAB.TIPMOV <> 'F' ");
        sqlBuff.append("   AND TGFTOP.BONIFICACAO = 'N' ");
        // TGFTPV so entra quando ha filtro por subtipo de venda
        if (subTipoVenda != null) {
            sqlBuff.append("   AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
            sqlBuff.append("   AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
            sqlBuff.append("   AND TGFTPV.SUBTIPOVENDA = :SUBTIPOVENDA ");
        }
        // Both date bounds are inclusive.
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .append(" >= :DTINI");
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .append(" <= :DTFIN");

        // These aliases map entity names in the user's saved filter to the aliases in this query.
        // TGFTPV is mapped even when that table is not joined.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");

        // Filters are added after the date conditions and before ORDER BY, because each one
        // extends the WHERE clause.
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, config.isTipoTituloVendas());
        }
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        sqlBuff.append(" ORDER BY ");
        sqlBuff.append("   DTNEG ");

        // This query uses :DTINI and :DTFIN without the dot, unlike the title-based query, so the
        // parameter names must match the placeholders written above.
        sql.setNamedParameter("DTINI", dtInicio);
        sql.setNamedParameter("DTFIN", dtFin);
        // SUBTIPOVENDA is bound only when its placeholder was written.
        if (subTipoVenda != null) {
            sql.setNamedParameter("SUBTIPOVENDA", subTipoVenda);
        }

        return sql;
    }

    public NativeSql getNotasTipoTituloVendas(Timestamp dtInicio, Timestamp dtFin, Integer subTipoVenda)
            throws Exception {

        NativeSql sql = new NativeSql(jdbc);
        StringBuffer sqlBuff = sql.getSqlBuf();

        // There is one row per installment, and VLRNOTA repeats on each one. A note of 1000 with
        // three installments gives three rows, each with VLRNOTA 1000, so sum VLRDESDOB rather
        // than VLRNOTA to avoid counting the note three times.
        sqlBuff.append(" SELECT DISTINCT ");
        sqlBuff.append("  TGFCAB.NUNOTA, ");
        sqlBuff.append("  TGFCAB.CODPARC, ");
        sqlBuff.append("  TGFPAR.NOMEPARC, ");
        sqlBuff.append("  TGFPAR.RAZAOSOCIAL, ");
        sqlBuff.append("  TGFCAB.DTNEG, ");
        sqlBuff.append("  TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA, ");
        sqlBuff.append("  TGFFIN.DESDOBRAMENTO, ");
        sqlBuff.append("  TGFFIN.VLRDESDOB * TGFTOP.GOLDEV VLRDESDOB ");

        sqlBuff.append(" FROM ");
        sqlBuff.append("  TGFPAR, ");
        sqlBuff.append("  TGFCAB, ");
        sqlBuff.append("  TGFTOP ");
        sqlBuff.append(" , TGFFIN ");
        sqlBuff.append(" , TGFTIT ");

        sqlBuff.append("/* ${tabelas} */");
        if (filtersGOL != null) {
            filtersGOL.addJoinEstado(sql);
        }

        // Unlike the note-based query, this one does not filter on TIPMOV or BONIFICACAO.
        sqlBuff.append(" WHERE ");
        sqlBuff.append("  TGFPAR.CODPARC = TGFCAB.CODPARC ");
        sqlBuff.append("   AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        sqlBuff.append("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
        sqlBuff.append("   AND TGFTOP.GOLSINAL = -1 ");
        sqlBuff.append("   AND TGFCAB.STATUSNOTA = 'L' ");
        sqlBuff.append("   AND TGFCAB.NUNOTA = TGFFIN.NUNOTA ");
        sqlBuff.append("   AND  TGFFIN.CODTIPTIT = TGFTIT.CODTIPTIT ");

        if (subTipoVenda != null) {
            sqlBuff.append("   AND  TGFTIT.SUBTIPOVENDA = :SUBTIPOVENDA ");
        }
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .append(" >= :DT.INI");
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .append(" <= :DT.FIN");

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("TipoTitulo", "TGFTIT");
        manualAlias.put("Financeiro", "TGFFIN");

        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, config.isTipoTituloVendas());
        }
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        sqlBuff.append(" ORDER BY ");
        sqlBuff.append("   DTNEG ");
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFin);

        if (subTipoVenda != null) {
            sql.setNamedParameter("SUBTIPOVENDA", subTipoVenda);
        }

        return sql;
    }

    public NativeSql getVendasVendedorFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        // isGOL() forces monthly grouping whatever the date range.
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorFaturamento(mensal);
        sql.appendSql(" ORDER BY ANOMES");

        // The end date is adjusted only after isMensal has chosen the grouping, so that choice
        // sees the end date as passed in.
        dtFim = ajustarDataFim(dtFim);

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    public NativeSql getNotasVendasVendedorFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend)
            throws Exception {

        return processNotasVendasVendedor("queGridVend.sql", codVend, dtInicio, dtFim);
    }

    public NativeSql getVendasVendedorMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorMargemContribuicao(mensal);

        // Both tagged sections are handled together, so the TGFCUS tables and their join
        // conditions stay in step.
        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");

        dtFim = ajustarDataFim(dtFim);

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        sql.appendSql(" ORDER BY ANOMES");

        return sql;
    }

    public NativeSql getNotasVendasVendedorMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend)
            throws Exception {
        return processNotasVendasVendedor("queGridVendMC.sql", codVend, dtInicio, dtFim);
    }

    public NativeSql getVendasVendedorLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorLucro(isMonthly);

        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        sql.appendSql(" ORDER BY ANOMES");

        return sql;
    }

    public NativeSql getNotasVendasVendedorLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend)
            throws Exception {
        // The profit grid reuses the contribution-margin grid query.
        return processNotasVendasVendedor("queGridVendMC.sql", codVend, dtInicio, dtFim);
    }

    public NativeSql getVendasVendedorGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = loadQueVendasVendedorGeral();

        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        sql.appendSql(" ORDER BY VALORVENDA DESC");

        return sql;
    }

    public NativeSql getVendasVendedorGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend)
            throws Exception {
        NativeSql sql = loadQueVendasVendedorGeral();

        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        if (codVend != null) {
            // Ativa o trecho de filtro por vendedor comentado na consulta
            StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
            StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
            sql.setNamedParameter("CODVEND", codVend);
        }

        return sql;
    }

    public NativeSql getVendasVendedorTelemarketingLigacoes(Timestamp dataInicial, Timestamp dataFinal)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        // Both parts of the UNION share the DT.INI and DT.FIN values bound below. ORDER BY TIPO
        // sorts the combined result, and UNION drops duplicate rows.
        processVendaVendedorTelemarketing(sql, "queAtivas.sql", "VEN.CODVEND");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queReceptivas.sql", "VEN.CODVEND");
        sql.appendSql(" ORDER BY TIPO");

        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);

        return sql;
    }

    public NativeSql getVendasVendedorTelemarketingTotalLigacoes(Timestamp dataInicial, Timestamp dataFinal)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        processVendaVendedorTelemarketing(sql, "queAtivas.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queReceptivas.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queTotLigacoes.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" ORDER BY TIPO");
        // These filters run once, after all three parts and ORDER BY are already in the buffer.
        if (filtersGOL != null) {
            filtersGOL.addJoinVendedorTelemarketing(sql);
            filtersGOL.addWhereVendedorTelemarketing(sql, "VEN", "TEL");
        }

        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);

        return sql;
    }
}
