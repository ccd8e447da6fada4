/*
 * Builds the SQL behind the sales dashboards as NativeSql objects: totals by sale subtype, vendor,
 * partner, product group, brand and product, each as revenue, contribution margin, profit or a
 * combined "geral" view, plus telemarketing figures and the note lists a user opens from a row.
 * Public getters choose a template and either a per-period or a per-total layout. Private load and
 * prepare methods fill the template placeholders, append filters, GROUP BY and a commented HAVING,
 * and the getters then bind the date parameters; the caller executes the result. Entities outside
 * a top list or a selection are folded into code 999999 or the label OUTROS, and the drill-down
 * methods rebuild the same exclusion so a note list matches its grid row. Shared state is the
 * configuration, parameters read once in the constructor, the MargemContribuicaoHelper that
 * supplies the value expressions, and an optional FiltersGOL that several methods change while
 * building.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VendasHelper {

	/**
	 * Code for the "everything else" bucket. CASE expressions put any vendor, partner, group or
	 * product that is outside the chosen list under this value, and the drill-down methods compare
	 * the selected code's string form with it to switch from an equality filter to an exclusion
	 * filter.
	 */
	public final static String COD_OUTROS = "999999";
	/**
	 * Text for the same bucket in label columns such as vendor nickname, partner name, group
	 * description, product description and brand. processNotasVendasProdutoMarca treats any brand
	 * that contains it, once uppercased, as the bucket row.
	 */
	public final static String LABEL_OUTROS = "OUTROS";
    /**
     * Connection wrapper handed to every NativeSql built here, including the lookup queries this
     * class runs itself to rank partners, products, brands and groups.
     */
    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
    private MargemContribuicaoHelper margemContribuicao;
    /**
     * The parameter flags below are read once in the constructor. paramUsaComissaoMultipla
     * together with paramTemComissao above zero removes the LEF_JOIN_TGFCCM comment. The three
     * custom-cost flags decide which extra TGFPAR and TSIREG joins are added when the dialect is
     * 1.
     */
    private boolean paramUsaComissaoMultipla;
    private boolean paramRegiaoPorVend;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private boolean paramTemCusVarTit;
    private BigDecimal paramTemComissao;
    /**
     * Optional dashboard filters; null means the mode where the vendor list comes from the
     * configuration. Many branches test it, and several methods change its state (table aliases,
     * the TGFITE join flag, the partner list, the consolidated flag), so settings made while
     * building one query remain for the next build on the same instance.
     */
    private FiltersGOL filtersGOL;
    /**
     * Read only by getVendasSubTipo, where it forces month grouping even when the range lies
     * inside a single month.
     */
    private boolean agruparPorMes;
    /**
     * Fixed at construction and true only when a FiltersGOL was given and asks for the
     * consolidated table. The consolidated branches therefore call filtersGOL without null checks.
     * setFiltersGOL does not recompute this flag.
     */
    private boolean usaTabelaConsolidada;

    /**
     * Same as the three-argument constructor with no dashboard filters, so every builder takes its
     * non-GOL branches.
     */
    public VendasHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
        this(jdbc, config, null);
    }

    /**
     * Reads the commission and cost parameters once. Four of them are cast to Boolean and unboxed,
     * so a null value for any of them throws here. paramTemComissao is later read with intValue,
     * so the commission checks need that parameter present as well.
     */
    public VendasHelper(JdbcWrapper jdbc, GerenteOnLineConfig config, FiltersGOL filtersGOL) throws Exception {
        this.jdbc = jdbc;
        this.config = config;
        this.filtersGOL = filtersGOL;
        // Evaluated once. Later builders rely on the rule that this flag implies a non-null
        // filtersGOL.
        this.usaTabelaConsolidada = filtersGOL != null && filtersGOL.isUsaTabelaConsolidada();

        // The margin helper supplies the value expressions (venda, margem, lucro, costs) and the
        // cost-related rewrites applied to every template.
        margemContribuicao = new MargemContribuicaoHelper(jdbc);
        paramUsaComissaoMultipla = MGECoreParameter.getParameterAsBoolean("com.comissao.multipla");
        paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");
        paramRegiaoPorVend = ((Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor")).booleanValue();
        paramTemCusVarReg = ((Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao")).booleanValue();
        paramTemCusVarParc = ((Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros")).booleanValue();
        paramTemCusVarTit = ((Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit")).booleanValue();
    }

    /**
     * Totals per sale subtype and period. The template and the subtype column come from TGFTIT in
     * title mode and from TGFTPV otherwise, and both the GROUP BY and the ORDER BY must use the
     * same column as the select list.
     */
    public NativeSql getVendasSubTipo(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        // Moves the end to the last second of its day, so notes dated later that day are still
        // counted.
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = processVendasSubTipo(null);
        sql.appendSql(config.isTipoTituloVendas() ? " GROUP BY TGFTIT.SUBTIPOVENDA" : " GROUP BY TGFTPV.SUBTIPOVENDA");

        String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
        // A range spanning two months, or agruparPorMes, groups by yearMonth. A range inside one
        // month instead swaps every "yearMonth" in the buffer, including the template's select
        // column, for onlyDate, so the select list and the GROUP BY agree and there is one row per
        // day.
        if (isMensal(dtInicio, dtFim) || agruparPorMes) {
            sql.appendSql(", yearMonth(").appendSql(dataVenda).appendSql(")");
        } else {
            StringUtils.replaceString("yearMonth", "onlyDate", sql.getSqlBuf(), false);
            sql.appendSql(", onlyDate(").appendSql(dataVenda).appendSql(")");
        }
        // Sorting by ANOMES relies on the template aliasing its period column with that name.
        sql.appendSql(" ORDER BY ANOMES, ");
        sql.appendSql(config.isTipoTituloVendas() ? "TGFTIT.SUBTIPOVENDA" : "TGFTPV.SUBTIPOVENDA");

        // With dashboard filters, removes the comment tagged TOTALITENSTERC from the template, so
        // that part of the text differs between the two modes.
        if (filtersGOL != null) {
            sql.removeSQLComment("TOTALITENSTERC");
        }

        // The template and the sales/devolution block use DT.INI and DT.FIN; both names must match
        // the placeholders exactly.
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    /**
     * Note list for one subtype, reusing the subtype template's FROM and WHERE through
     * processVendasSubTipo with an extra TGFTPV.SUBTIPOVENDA condition. The end date is bound as
     * given, without ajustarDataFim.
     */
    public NativeSql getNotasVendasSubTipo(Timestamp dtInicio, Timestamp dtFim, String subTipoVenda) throws Exception {
        StringBuffer sqlBuff = new StringBuffer();

        sqlBuff.append("SELECT");
        sqlBuff.append(" DISTINCT TGFCAB.NUNOTA,");
        sqlBuff.append(" TGFCAB.CODPARC,");
        sqlBuff.append(" TGFPAR.NOMEPARC,");
        sqlBuff.append(" TGFCAB.DTNEG,");
        // Multiplying by TGFTOP.GOLDEV gives each note the sign of its operation type, so a note
        // whose type has GOLDEV -1 shows a negative VLRNOTA.
        sqlBuff.append(" TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA ");

        NativeSql sql = processVendasSubTipo("AND TGFTPV.SUBTIPOVENDA = :SUBTIPOVENDA");
        // Cuts the template up to its first "FROM" and puts this select list in its place. Any
        // earlier FROM, for example inside a subselect in the template's columns, would move the
        // cut.
        sql.getSqlBuf().replace(0, sql.getSqlBuf().indexOf("FROM"), sqlBuff.toString());

        // Adds TGFPAR by rewriting the WHERE keyword into ",TGFPAR WHERE ... AND ". This needs the
        // table list to end right before WHERE and keeps the template's first condition after the
        // new join.
        StringUtils.replaceString("WHERE", ",TGFPAR WHERE TGFPAR.CODPARC = TGFCAB.CODPARC AND ", sql.getSqlBuf(), false);

        // ORDER BY is appended only after processVendasSubTipo has appended every condition, since
        // appendSql only adds text at the end of the buffer.
        sql.appendSql(" ORDER BY DTNEG");

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        sql.setNamedParameter("SUBTIPOVENDA", subTipoVenda);

        return sql;
    }


    /**
     * Note list of sales in the period, optionally for one subtype. In title mode the work goes to
     * getNotasTipoTituloVendas. This query binds DTINI and DTFIN without the dot used elsewhere,
     * matching its own placeholders.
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

        // With isSomaOutros, the note value includes VLROUTROS before the GOLDEV sign is applied.
        if (config.isSomaOutros()) {
            sqlBuff.append(" (TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) * TGFTOP.GOLDEV AS VLRNOTA ");
        } else {
            sqlBuff.append(" TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA ");
        }
        
        // Retained value: INSS counts only when IRFRETIDO is 'S', IRF always counts, ISS counts
        // only when ISSRETIDO is 'S', and the signed sum from TGFIMN is subtracted, with nullValue
        // turning "no rows" into 0. Example: INSS 10 retained, IRF 5, ISS 3 retained and an IMN
        // sum of 2 give 10 + 5 + 3 - 2 = 16.
        sqlBuff.append(", (CASE IRFRETIDO WHEN 'S' THEN VLRINSS ELSE 0 END) + VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
        sqlBuff.append("  - nullValue((SELECT SUM (IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0)   VLRRETIDO ");

        sqlBuff.append(" FROM ");
        sqlBuff.append("  TGFPAR, ");
        sqlBuff.append("  TGFCAB, ");
        sqlBuff.append("  TGFTOP ");

        // TGFTPV enters the FROM list, together with its two join conditions below, only when a
        // subtype is requested; otherwise the query never touches that table.
        if (subTipoVenda != null) {
            sqlBuff.append(" ,  TGFTPV ");
        }

        // Marker where custom filters and FiltersGOL insert extra tables. It must follow the last
        // table and come before WHERE.
        sqlBuff.append(" /* ${tabelas} */");

        if (filtersGOL != null) {
            // The state join goes in through the marker, so it has to run before or after WHERE is
            // appended only as long as the marker stays in the text.
            filtersGOL.addJoinEstado(sql);
        }

        sqlBuff.append(" WHERE ");
        sqlBuff.append("  TGFPAR.CODPARC = TGFCAB.CODPARC ");
        sqlBuff.append("   AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        sqlBuff.append("   AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
        // Fixed selection: GOLSINAL -1, STATUSNOTA 'L', TIPMOV other than 'F' and BONIFICACAO 'N'.
        // Every row has to pass all four.
        sqlBuff.append("   AND TGFTOP.GOLSINAL = -1 ");
        sqlBuff.append("   AND TGFCAB.STATUSNOTA = 'L' ");
        sqlBuff.append("   AND TGFCAB.TIPMOV <> 'F' ");
        sqlBuff.append("   AND TGFTOP.BONIFICACAO = 'N' ");

        if (subTipoVenda != null) {
            sqlBuff.append("   AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
            sqlBuff.append("   AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
            sqlBuff.append("   AND TGFTPV.SUBTIPOVENDA = :SUBTIPOVENDA ");
        }

        // The date column comes from the configured sale date type, so the same query can filter
        // on different header dates.
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DTINI");
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DTFIN");

        // Maps the entity names used in the saved "_filtro.vendas" criteria to the aliases in this
        // query, so the filter's column references point at tables that are present.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));

        if (filtersGOL != null) {
            // The second argument tells FiltersGOL whether title mode is active; here it is always
            // false, because title mode returned earlier.
            filtersGOL.addWhere(sql, config.isTipoTituloVendas());
        }

        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        // ORDER BY goes last, after every filter call has added its conditions.
        sqlBuff.append(" ORDER BY ");
        sqlBuff.append("   DTNEG ");

        sql.setNamedParameter("DTINI", dtInicio);
        sql.setNamedParameter("DTFIN", dtFin);
        // SUBTIPOVENDA is bound only when its placeholder was written above, keeping parameters
        // and text in step.
        if (subTipoVenda != null) {
            sql.setNamedParameter("SUBTIPOVENDA", subTipoVenda);
        }

        return sql;
    }

    /**
     * Title-mode note list. Joining TGFFIN by NUNOTA and TGFTIT by CODTIPTIT gives one row per
     * installment: a note with three installments appears three times, with the same VLRNOTA and
     * each VLRDESDOB. DISTINCT removes only rows that are fully identical. The subtype here is
     * read from TGFTIT, not TGFTPV.
     */
    public NativeSql getNotasTipoTituloVendas(Timestamp dtInicio, Timestamp dtFin, Integer subTipoVenda) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        StringBuffer sqlBuff = sql.getSqlBuf();
        sqlBuff.append(" SELECT DISTINCT ");
        sqlBuff.append("  TGFCAB.NUNOTA, ");
        sqlBuff.append("  TGFCAB.CODPARC, ");
        sqlBuff.append("  TGFPAR.NOMEPARC, ");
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

        // Unlike getNotasVendas, this query uses the dotted names DT.INI and DT.FIN, and the
        // bindings below match them.
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" >= :DT.INI");
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).append(" <= :DT.FIN");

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

    /**
     * Vendor revenue grid. When dashboard filters are present, month grouping is always used;
     * otherwise it is used only for a range that spans months.
     */
    public NativeSql getVendasVendedorFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorFaturamento(mensal);
        // Appended after the builder's GROUP BY and commented HAVING, so the sort applies to the
        // grouped result.
        sql.appendSql(" ORDER BY ANOMES");
        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    public NativeSql getNotasVendasVendedorFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend) throws Exception {
        return processNotasVendasVendedor("queGridVend.sql", codVend, dtInicio, dtFim);
    }

    /**
     * Removes the FROM_TGFCUS and WHERE_TGFCUS comments after loading, in both the consolidated
     * and the template path.
     */
    public NativeSql getVendasVendedorMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorMargemContribuicao(mensal);
        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");
        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        sql.appendSql(" ORDER BY ANOMES");
        return sql;
    }

    /**
     * Notes for one vendor row of the margin grid, read through the queGridVendMC template.
     */
    public NativeSql getNotasVendasVendedorMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend) throws Exception {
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

    /**
     * The profit drill-down uses the same template and filters as the margin drill-down.
     */
    public NativeSql getNotasVendasVendedorLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend) throws Exception {
        return processNotasVendasVendedor("queGridVendMC.sql", codVend, dtInicio, dtFim);
    }

    /**
     * Whole-period vendor totals with no period column, sorted by sales value from highest to
     * lowest.
     */
    public NativeSql getVendasVendedorGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = loadQueVendasVendedorGeral();
        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        sql.appendSql(" ORDER BY VALORVENDA DESC");
        return sql;
    }

    public NativeSql getVendasVendedorGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend) throws Exception {
        NativeSql sql = loadQueVendasVendedorGeral();
        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        if (codVend != null) {
            StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
            StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
            sql.setNamedParameter("CODVEND", codVend);
        }
        return sql;
    }

    /**
     * Active and receptive call counts as two parts joined by UNION in one NativeSql. Each part
     * gets its own GROUP BY on the vendor expression, and ORDER BY TIPO relies on both templates
     * giving a TIPO column.
     */
    public NativeSql getVendasVendedorTelemarketingLigacoes(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queAtivas.sql", "VEN.CODVEND");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queReceptivas.sql", "VEN.CODVEND");
        sql.appendSql(" ORDER BY TIPO");

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * Adds the total-calls part and passes the VEN alias, so when grouping is by manager the
     * vendor expression reads VEN.CODGER. The telemarketing join and where calls then receive the
     * VEN and TEL aliases used in these templates.
     */
    public NativeSql getVendasVendedorTelemarketingTotalLigacoes(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queAtivas.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queReceptivas.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queTotLigacoes.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" ORDER BY TIPO");


        if (filtersGOL != null) {
            filtersGOL.addJoinVendedorTelemarketing(sql);
            filtersGOL.addWhereVendedorTelemarketing(sql, "VEN", "TEL");
        }

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * Active, inactive and new partners per vendor. The vendor list is applied through separate
     * placeholders, on CAB.CODVEND for the active part and PAR.CODVEND for the inactive part.
     */
    public NativeSql getVendasVendedorTelemarketingParceiros(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queParcAtivos.sql", "PAR.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queParcInativos.sql", "PAR.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queParcNovos.sql", "PAR.CODVEND", "VEN");

        if (filtersGOL != null) {
            if (filtersGOL.getVendedores() != null) {
                filtersGOL.addCondition(sql, "/* ${WHERE_GOL_PARC_ATIVOS} */", SQLUtils.buildINClauseByValues("CAB.CODVEND", filtersGOL.getVendedores()));
                filtersGOL.addCondition(sql, "/* ${WHERE_GOL_PARC_INATIVOS} */", SQLUtils.buildINClauseByValues("PAR.CODVEND", filtersGOL.getVendedores()));
            }

            if (filtersGOL.getParceiros() != null) {
                // A partner list from the dashboard restricts PAR.CODPARC through the shared
                // WHERE_GOL placeholder.
                filtersGOL.addCondition(sql, "/* ${WHERE_GOL} */", SQLUtils.buildINClauseByValues("PAR.CODPARC", filtersGOL.getParceiros()));
            }

            // When grouping is not by vendor, the CODVEND expression reads VEN.CODGER, so TGFVEN
            // VEN must be joined and linked by PAR.CODVEND. Each replacement ends with its own
            // marker, so later insertions still find it.
            if (!filtersGOL.isAgrupamentoPorVendedor()) {
                StringUtils.replaceString("/* ${TABELAS_GOL} */", " , TGFVEN VEN /* ${TABELAS_GOL} */ ", sql.getSqlBuf());
                StringUtils.replaceString("/* ${WHERE_GOL} */", " AND PAR.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
            }
        }

        sql.appendSql(" ORDER BY TIPO");

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * Items sold per vendor. With dashboard filters the WHERE_GOL placeholder takes the
     * conditions, with CAB as the header alias.
     */
    public NativeSql getVendasVendedorTelemarketingItensVendidos(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queVendItemVendidos.sql", "CAB.CODVEND", "VEN");
        sql.appendSql(" ORDER BY TIPO");

        if (filtersGOL != null) {
            filtersGOL.addJoin(sql);
            Map<String, String> aliases = new HashMap<String, String>();
            aliases.put("TABLE_ALIAS", "CAB");
            filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", aliases, false);

            // Same reason as in the partner query: grouping by manager needs TGFVEN VEN joined on
            // CAB.CODVEND for VEN.CODGER to resolve.
            if (!filtersGOL.isAgrupamentoPorVendedor()) {
                StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN VEN /* ${tabelas} */ ", sql.getSqlBuf());
                StringUtils.replaceString("/* ${WHERE_GOL} */", " AND CAB.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
            }
        }

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * Revenue per vendor for a single moment: the same timestamp is bound to DT.INI and DT.FIN.
     */
    public NativeSql getVendasVendedorTelemarketingFatDia(Timestamp data) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queVendFatDia.sql", "TGFCAB.CODVEND");
        if (filtersGOL != null) {
            filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
            filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
        }

        // Puts the sales expression into the select list, renamed from VALORVENDA to TOTAL. The
        // leading comma is needed because the placeholder follows an existing column.
        StringUtils.replaceString("/* ${campos.TOTAL} */", new StringBuilder(",").append(margemContribuicao.buildVenda().replace("VALORVENDA", "TOTAL")).toString(), sql.getSqlBuf(), false);
        sql.setNamedParameter("DT.INI", data);
        sql.setNamedParameter("DT.FIN", data);
        return sql;
    }

    /**
     * Revenue and margin per vendor over a range, on the same template as the single-moment query,
     * with the extra joins that the custom-cost parameters need.
     */
    public NativeSql getVendasVendedorTelemarketingFat(Timestamp dataIni, Timestamp dataFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queVendFatDia.sql", "TGFCAB.CODVEND");

        // Dialect 1 gets the custom-cost joins written into the template's tabelas and where
        // markers. Other dialects take only the dashboard join and conditions.
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        if (ehSQLServer) {
            // With cost per region taken from the partner's region (the region is not per vendor),
            // one replacement joins TGFPAR and TSIREG and links REG through TGFPAR.CODREG.
            if (paramTemCusVarReg && !paramRegiaoPorVend) {
                StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
                StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFCAB.CODPARC AND REG.CODREG = TGFPAR.CODREG /* ${where} */", sql.getSqlBuf(), false);

            } else {
                if (paramTemCusVarParc) {
                    StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
                    StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFCAB.CODPARC /* ${where} */", sql.getSqlBuf(), false);
                }

                // Cost per region taken from the vendor links REG through TGFVEN.CODREG instead.
                if (paramTemCusVarReg) {
                    StringUtils.replaceString("/* ${tabelas} */", ", TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
                    StringUtils.replaceString("/* ${where} */", " AND REG.CODREG = TGFVEN.CODREG /* ${where} */", sql.getSqlBuf(), false);
                }

                if (filtersGOL != null) {
                    // These are the cases in which TGFPAR was added just above. They use
                    // addJoinEstado instead of addJoin with the TABELAS_GOL marker.
                    if ((paramTemCusVarReg && !paramRegiaoPorVend) || paramTemCusVarParc) {
                        filtersGOL.addJoinEstado(sql);
                        filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
                    } else {
                        filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
                        filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
                    }
                }
            }
        } else {
            if (filtersGOL != null) {
                filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
                filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
            }
        }

        StringUtils.replaceString("/* ${campos.TOTAL} */", new StringBuilder(",").append(margemContribuicao.buildVenda().replace("VALORVENDA", "TOTAL")).toString(), sql.getSqlBuf(), false);
        // Adds the margin column next to TOTAL, built by the same helper, so both use the same
        // value rules.
        StringUtils.replaceString("/* ${campos.MARGEMCONTRIBUICAO} */", new StringBuilder(",").append(margemContribuicao.buildMargem()).toString(), sql.getSqlBuf(), false);

        // Same commission rule as the grids: multiple commission with a positive commission
        // parameter removes the LEF_JOIN_TGFCCM comment.
        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        if (paramTemCusVarTit) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
        }

        // The tax join takes the date column without its table prefix: a query date of TGFCAB.X is
        // passed as X.
        String nomeCampoData = (GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        sql.setNamedParameter("DT.INI", dataIni);
        sql.setNamedParameter("DT.FIN", dataFin);
        return sql;
    }

    /**
     * Goal figures per vendor. This template uses DAT.INI and DAT.FIN and a goal code taken from a
     * parameter; the dates are bound as given.
     */
    public NativeSql getVendasVendedorTelemarketingMeta(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        processVendaVendedorTelemarketing(sql, "queVendMetas.sql", "MET.CODVEND", "VEN");

        // Only when grouping by manager does TGFVEN VEN get joined on MET.CODVEND, which the
        // VEN.CODGER expression needs.
        if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
            StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN VEN /* ${tabelas} */ ", sql.getSqlBuf());
            StringUtils.replaceString("/* ${WHERE_GOL} */", " AND MET.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
        }

        sql.setNamedParameter("CODMETA", MGECoreParameter.getParameter("com.gol.cod.meta"));
        sql.setNamedParameter("DAT.INI", dtInicio);
        sql.setNamedParameter("DAT.FIN", dtFim);
        return sql;
    }

    /**
     * Partner revenue grid. The end is adjusted before ranking partners, so the top list and the
     * grid cover the same period.
     */
    public NativeSql getVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        // Top partners by sales, or null when the consolidated table is used or dashboard filters
        // ask for zero partners; null means partner codes are shown as they are, with no OUTROS
        // bucket.
        Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
        NativeSql sql = loadQueVendasParceiroFaturamento(mensal, parceiros);
        // With dashboard filters no ORDER BY is appended here.
        if (filtersGOL == null) {
            sql.appendSql(" ORDER BY ANOMES");
        }
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    /**
     * Note details for one partner row, using the details template.
     */
    public NativeSql getDetalhesNotasVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
        return processNotasVendasParceiro("queDetalhesNotasFaturamento.sql", codParc, dtInicio, dtFim);
    }

    public NativeSql getNotasVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
        return processNotasVendasParceiro("queFat.sql", codParc, dtInicio, dtFim);
    }

    public NativeSql getVendasParceiroMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
        Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
        NativeSql sql = loadQueVendasParceiroMargemContribuicao(isMonthly, parceiros);
        if (filtersGOL == null) {
            sql.appendSql(" ORDER BY ANOMES");
        }
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getNotasVendasParceiroMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
        return processNotasVendasParceiro("queMC.sql", codParc, dtInicio, dtFim);
    }

    public NativeSql getVendasParceiroLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
        Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
        NativeSql sql = loadQueVendasParceiroLucro(isMonthly, parceiros);
        if (filtersGOL == null) {
            sql.appendSql(" ORDER BY ANOMES");
        }
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getNotasVendasParceiroLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
        return processNotasVendasParceiro("queMC.sql", codParc, dtInicio, dtFim);
    }

    public NativeSql getVendasParceiroGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
        NativeSql sql = loadQueVendasParceiroGeral(false, parceiros);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    /**
     * Partner totals; a specific partner that is not 999999 activates the HAVING on the partner
     * expression. For 999999 or null the HAVING stays commented.
     */
    public NativeSql getVendasParceiroGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
        NativeSql sql = loadQueVendasParceiroGeral((codParc == null), parceiros);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        if ((codParc != null) && !COD_OUTROS.equals(codParc.toString())) {
            StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
            StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
            sql.setNamedParameter("CODPARC", codParc);
        }
        return sql;
    }

    /**
     * Group revenue grid. The month decision uses the unadjusted end, which falls in the same
     * month as the adjusted one.
     */
    public NativeSql getVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
        dtFim = ajustarDataFim(dtFim);
        // The group list is every group sold in the period, with no row limit, so the CASE in
        // prepareQueryVendasGrupo decides the OUTROS bucket.
        NativeSql sql = loadQueVendasGrupoFaturamento(isMonthly, getGruposProduto(dtInicio, dtFim));
        sql.appendSql(" ORDER BY ANOMES");
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getDetalhesNotasVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
        return processNotasVendasGrupo("queDetalhesNotasFaturamento.sql", codGrupoProd, dtInicio, dtFim);
    }

    public NativeSql getNotasVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
        return processNotasVendasGrupo("queFat.sql", codGrupoProd, dtInicio, dtFim);
    }

    public NativeSql getVendasGrupoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasGrupoMargemContribuicao(isMonthly, getGruposProduto(dtInicio, dtFim));
        sql.appendSql(" ORDER BY ANOMES");
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getNotasVendasGrupoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
        return processNotasVendasGrupo("queMC.sql", codGrupoProd, dtInicio, dtFim);
    }

    public NativeSql getVendasGrupoLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasGrupoLucro(isMonthly, getGruposProduto(dtInicio, dtFim));
        sql.appendSql(" ORDER BY ANOMES");
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getNotasVendasGrupoLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
        return processNotasVendasGrupo("queMC.sql", codGrupoProd, dtInicio, dtFim);
    }

    public NativeSql getVendasGrupoGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasGrupoGeral(getGruposProduto(dtInicio, dtFim));
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getVendasGrupoGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasGrupoGeral(getGruposProduto(dtInicio, dtFim));
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        // Same HAVING rule as for partners: a real group code selects that row, and 999999 leaves
        // every row.
        if ((codGrupoProd != null) && !COD_OUTROS.equals(codGrupoProd.toString())) {
            StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
            StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
            sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
        }
        return sql;
    }

    /**
     * Brand revenue grid; no ORDER BY is appended for brands.
     */
    public NativeSql getVendasMarcaFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasMarcaFaturamento(mensal, dtInicio, dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getVendasMarcaMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasMarcaMargemContribuicao(mensal, dtInicio, dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getVendasMarcaLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasMarcaLucro(mensal, dtInicio, dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getVendasMarcaGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasMarcaGeral(dtInicio, dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    /**
     * Product revenue grid. The top-product list is read inside the builder, using the adjusted
     * end date.
     */
    public NativeSql getVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasProdutoFaturamento(mensal, dtInicio, dtFim);
        if (filtersGOL == null) {
            sql.appendSql(" ORDER BY ANOMES");
        }
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    /**
     * Note details for one brand; the brand label decides between equality, IS NULL and the
     * exclusion filter in processNotasVendasProdutoMarca.
     */
    public NativeSql getDetalhesNotasVendasMarcaFaturamento(Timestamp dtInicio, Timestamp dtFim, String marca) throws Exception {
        return processNotasVendasMarca("queDetalhesNotasFaturamento.sql", marca, dtInicio, dtFim, true);
    }

    public NativeSql getDetalhesNotasVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
        return processNotasVendasProduto("queDetalhesNotasFaturamento.sql", codProd, dtInicio, dtFim, true);
    }

    /**
     * Revenue drill-down for one product, with the per-note product value column and its GROUP BY.
     */
    public NativeSql getNotasVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
        return processNotasVendasProduto("queFat.sql", codProd, dtInicio, dtFim, true);
    }

    public NativeSql getVendasProdutoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasProdutoMargemContribuicao(mensal, dtInicio, dtFim);
        if (filtersGOL == null) {
            sql.appendSql(" ORDER BY ANOMES");
        }
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    /**
     * Margin drill-down for one product, with plain distinct note columns.
     */
    public NativeSql getNotasVendasProdutoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
        return processNotasVendasProduto("queMC.sql", codProd, dtInicio, dtFim);
    }

    public NativeSql getVendasProdutoLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasProdutoLucro(mensal, dtInicio, dtFim);
        if (filtersGOL == null) {
            sql.appendSql(" ORDER BY ANOMES");
        }
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getNotasVendasProdutoLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
        return processNotasVendasProduto("queMC.sql", codProd, dtInicio, dtFim);
    }

    public NativeSql getVendasProdutoGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasProdutoGeral(dtInicio, dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        return sql;
    }

    public NativeSql getVendasProdutoGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
        dtFim = ajustarDataFim(dtFim);
        NativeSql sql = loadQueVendasProdutoGeral(dtInicio, dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        // Activates the commented HAVING on the product expression for a real product code only.
        if ((codProd != null) && !COD_OUTROS.equals(codProd.toString())) {
            StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
            StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
            sql.setNamedParameter("CODPROD", codProd);
        }
        return sql;
    }

    /**
     * True when start and end fall in different year-months. Example: a start on the 20th of one
     * month and an end on the 5th of the next give different yearMonth values, so grouping is
     * monthly; both dates inside one month give daily grouping.
     */
    private boolean isMensal(Timestamp dtInicio, Timestamp dtFim) {
        if (TimeUtils.getYearMonth(dtInicio).intValue() != TimeUtils.getYearMonth(dtFim).intValue()) {
            return true;
        }

        return false;
    }

    /**
     * Shared base of the subtype queries: loads the title or type template, fills the date column,
     * adjusts the note value and the retained tax, adds dashboard joins, then appends the caller's
     * criteria, the sales/devolution block, the dashboard conditions and the certification filter.
     * The caller still binds DT.INI and DT.FIN and appends GROUP BY.
     */
    private NativeSql processVendasSubTipo(String additionalCriteria) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), (config.isTipoTituloVendas()) ? "queVendasSubTipoTit.sql" : "queVendasSubTipo.sql");

        StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()), sql.getSqlBuf());

        if (config.isSomaOutros()) {
            // With isSomaOutros, every TGFCAB.VLRNOTA in the template becomes the sum with
            // VLROUTROS, so all columns using it change together.
            StringUtils.replaceString("TGFCAB.VLRNOTA", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sql.getSqlBuf(), false);
        }

        if (config.isConsideraImpostoRetidoNota()) {
            sql.removeSQLComment("VLRRETIDO");
        }

        if (filtersGOL != null) {
            filtersGOL.addJoin(sql);
        }

        if (additionalCriteria != null) {
            // Appended before the sales/devolution block, so the extra condition is part of the
            // WHERE clause.
            sql.appendSql(" ").appendSql(additionalCriteria);
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("TipoTitulo", "TGFTIT");
        manualAlias.put("Financeiro", "TGFFIN");
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, config.isTipoTituloVendas());
        }

        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        return sql;
    }

    /**
     * Note list for one vendor row. The template's cost comments are removed and the select list
     * becomes distinct note columns, and the vendor condition matches how the grid assigned that
     * row.
     */
    private NativeSql processNotasVendasVendedor(String queryResourcePath, BigDecimal codVend, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), queryResourcePath);
        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");

        margemContribuicao.arrumarQueryCustoPor(sql);

        StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFCAB.CODPARC, TGFPAR.NOMEPARC, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
        if (sql.getSqlBuf().indexOf(", TGFPAR") > -1) {
            StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
        }

        sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
        sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

        // For 999999 it excludes the selected vendors, mirroring the grid's ELSE 999999, so the
        // list holds the notes counted in OUTROS. Example: selected {3, 7} appends ITE or
        // TGFCAB.CODVEND NOT IN (:VEND_0, :VEND_1). codVend must not be null.
        if (COD_OUTROS.equals(codVend.toString())) {
            appendVendedores(sql, false);
        } else if (config.isVendedorItem()) {
            sql.appendSql(" AND ITE.CODVEND = TGFVEN.CODVEND");
            sql.appendSql(" AND ITE.CODVEND = :CODVEND");
            sql.setNamedParameter("CODVEND", codVend);
        } else {
            sql.appendSql(" AND TGFCAB.CODVEND = :CODVEND");
            sql.setNamedParameter("CODVEND", codVend);
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("Parceiro", "TGFPAR");
        // Both the sales and the product saved filters apply, resolved through the same alias map.
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        // Runs after every condition is in place and before ORDER BY, so the helper sees the
        // finished WHERE clause.
        margemContribuicao.atualizarQuery(sql);

        sql.appendSql(" ORDER BY TGFCAB.DTNEG");

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * The consolidated path reads TGFMGC and groups by vendor or by manager code. The other path
     * uses the vendor template with sales as its value column.
     */
    private NativeSql loadQueVendasVendedorFaturamento(boolean mensal) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereVendedor(sql);
            if (filtersGOL.isAgrupamentoPorVendedor()) {
                // Grouping by vendor uses TGFMGC.CODVEND; otherwise the manager code
                // TGFVEN.CODGER, with the nickname kept as an extra grouped column.
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
            } else {
                prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
            }
        } else {
            sql.loadSql(this.getClass(), "queGridVend.sql");
            prepareQueryVendasVendedor(sql, margemContribuicao.buildVenda(), mensal, false);
        }
        return sql;
    }

    private NativeSql loadQueVendasVendedorMargemContribuicao(boolean mensal) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereVendedor(sql);
            if (filtersGOL.isAgrupamentoPorVendedor()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
            } else {
                prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
            }
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");

            // Tells FiltersGOL about the ITE alias and the item join before
            // prepareQueryVendasVendedor calls its join and where methods, which build their text
            // from those settings.
            if (filtersGOL != null) {
                filtersGOL.addTableAlias("TGFITE", "ITE");
                filtersGOL.setFazJoinComTGFITE(true);
            }

            prepareQueryVendasVendedor(sql, margemContribuicao.buildMargem(true), mensal, false);
        }
        return sql;
    }

    private NativeSql loadQueVendasVendedorLucro(boolean mensal) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereVendedor(sql);
            if (filtersGOL.isAgrupamentoPorVendedor()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
            } else {
                prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
            }
        } else {
            sql.loadSql(this.getClass(), "queGridVendMC.sql");

            if (filtersGOL != null) {
                filtersGOL.addTableAlias("TGFITE", "ITE");
                filtersGOL.setFazJoinComTGFITE(true);
            }

            prepareQueryVendasVendedor(sql, margemContribuicao.buildLucro(true), mensal, false);
        }
        return sql;
    }

    /**
     * Whole-period vendor totals with sales, profit, margin and the three costs side by side,
     * grouped only by vendor (rentabilidade true, no period).
     */
    private NativeSql loadQueVendasVendedorGeral() throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereVendedor(sql);
            if (filtersGOL.isAgrupamentoPorVendedor()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", true);
            } else {
                prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", true);
            }
        } else {
            sql.loadSql(this.getClass(), "queGridVendGeral.sql");
            // On dialect 1 the margin, profit and managerial-cost builders get false, and the
            // FROM_TGFCUS and WHERE_TGFCUS comments are removed instead.
            boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

            StringBuffer fieldsBuff = new StringBuffer();
            fieldsBuff.append(margemContribuicao.buildVenda());
            fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());

            if (filtersGOL != null) {
                filtersGOL.addTableAlias("TGFITE", "ITE");
                filtersGOL.setFazJoinComTGFITE(true);
            }

            if (!usarSubSelect) {
                sql.removeSQLComment("FROM_TGFCUS");
                sql.removeSQLComment("WHERE_TGFCUS");
            }

            prepareQueryVendasVendedor(sql, fieldsBuff.toString(), false, true);
        }
        return sql;
    }

    /**
     * Common consolidated build: joins and conditions from FiltersGOL, the consolidation setting,
     * the reference date range, the certification filter, then the grouping columns. Example:
     * TGFMGC.CODVEND with TGFVEN.APELIDO outside the geral tab gives GROUP BY
     * yearMonth(TGFMGC.REFERENCIA), TGFMGC.CODVEND, TGFVEN.APELIDO.
     */
    private void prepareQueryVendasConsolidado(NativeSql sql, String aggregateColumn, String extraColumns, boolean isAbaGeral) throws Exception {
        filtersGOL.setUsaTabelaConsolidada(true);
        filtersGOL.addJoins(sql);
        filtersGOL.addWhere(sql);
        filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

        // Each insertion re-adds the campos marker after itself, so the extra columns can follow.
        StringUtils.replaceString("/* ${campos} */", new StringBuilder(", ").append(aggregateColumn).append(" /* ${campos} */").toString(), sql.getSqlBuf());

        if (extraColumns != null) {
            StringUtils.replaceString("/* ${campos} */", new StringBuilder(", ").append(extraColumns).append(" /* ${campos} */").toString(), sql.getSqlBuf());
        }

        sql.appendSql(" GROUP BY ");

        // The geral tab deletes the template's yearMonth(TGFMGC.REFERENCIA) ANOMES column, so both
        // the select list and the GROUP BY are free of the period; the text must match the
        // template exactly for the deletion to work.
        if (isAbaGeral) {
            StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
        } else {
            sql.appendSql(("yearMonth(TGFMGC.REFERENCIA), "));
        }
        sql.appendSql(aggregateColumn);

        if (extraColumns != null) {
            sql.appendSql(", ");
            sql.appendSql(extraColumns);
        }

    }

    /**
     * Consolidated brand grouping: a missing brand is shown as '<SEM MARCA>', and the same CASE
     * text is used in both the select list and the GROUP BY.
     */
    private void prepareQueryVendasMarcaConsolidado(NativeSql sql, boolean isAbaGeral) throws Exception {
        filtersGOL.setUsaTabelaConsolidada(true);
        filtersGOL.addJoins(sql);
        filtersGOL.addWhere(sql);
        filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

        sql.appendSql(" GROUP BY ");

        if (isAbaGeral) {
            StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
        } else {
            sql.appendSql(("yearMonth(TGFMGC.REFERENCIA), "));
        }
        sql.appendSql("(CASE WHEN  TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE TGFPRO.MARCA END) ");
        StringUtils.replaceString("/* ${campos} */", ", (CASE WHEN  TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE TGFPRO.MARCA END) MARCA /* ${campos} */", sql.getSqlBuf());
    }

    /**
     * Consolidated grouping by head-office partner: TGFPAR is left-joined to its matrix record,
     * and MATRIZ.CODPARC is shown under the alias CODPARC so the column name matches the
     * per-partner layout.
     */
    private void prepareQueryVendasMatrizParceiroConsolidado(NativeSql sql, String extraColumns, boolean isAbaGeral) throws Exception {
        String aggregateColumn = "MATRIZ.CODPARC";
        filtersGOL.setUsaTabelaConsolidada(true);
        filtersGOL.addJoins(sql);
        filtersGOL.addWhere(sql);
        filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
        StringUtils.replaceString("/* ${tabelas} */", " LEFT JOIN TGFPAR MATRIZ  ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC)  /* ${tabelas} */ ", sql.getSqlBuf());
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
        // Partner conditions from the dashboard are added after the date range and before the
        // certification filter.
        filtersGOL.addJoinWhereParceiro(sql);
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

        StringUtils.replaceString("/* ${campos} */", new StringBuilder(", ").append(aggregateColumn).append(" AS CODPARC /* ${campos} */").toString(), sql.getSqlBuf());

        if (extraColumns != null) {
            StringUtils.replaceString("/* ${campos} */", new StringBuilder(", ").append(extraColumns).append(" /* ${campos} */").toString(), sql.getSqlBuf());
        }

        sql.appendSql(" GROUP BY ");

        if (isAbaGeral) {
            StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
        } else {
            sql.appendSql(("yearMonth(TGFMGC.REFERENCIA), "));
        }
        sql.appendSql(aggregateColumn);

        if (extraColumns != null) {
            sql.appendSql(", ");
            sql.appendSql(extraColumns);
        }
    }

    /**
     * Builds the vendor grid from a loaded template. Order matters: cost rewrites and joins come
     * first, then the select list, the conditions, atualizarQuery, the sales/devolution block and
     * GROUP BY, all of them appended at the end of the buffer.
     */
    private void prepareQueryVendasVendedor(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade) throws Exception {
        margemContribuicao.arrumarQueryCustoPor(sql);

        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        // Any extra cost conditions are appended now, while the buffer still ends inside the WHERE
        // clause.
        ajustaCustoVariavelQueriesVenda(sql);

        if (filtersGOL != null) {
            // addJoinParceiro is skipped only on dialect 1 when the cost rule has just added
            // TGFPAR. In every other case both joins are added.
            if (ehSQLServer) {
                if ((paramTemCusVarReg && !paramRegiaoPorVend) || paramTemCusVarParc) {
                    filtersGOL.addJoinEstado(sql);
                } else {
                    filtersGOL.addJoinEstado(sql);
                    filtersGOL.addJoinParceiro(sql);
                }
            } else {
                filtersGOL.addJoinEstado(sql);
                filtersGOL.addJoinParceiro(sql);
            }
        }

        String tabelaVendedor = "";
        String whereGolVendItem = "";
        // The vendor code is read from the item (ITE) or the header (TGFCAB), and the GOL-VENDITEM
        // placeholder gets the matching link to TGFVEN.
        if (config.isVendedorItem()) {
            tabelaVendedor = "ITE";
            whereGolVendItem = " AND ITE.CODVEND = TGFVEN.CODVEND ";
        } else {
            tabelaVendedor = "TGFCAB";
            whereGolVendItem = " AND TGFCAB.CODVEND = TGFVEN.CODVEND ";
        }

        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        String nomeCampoData = (GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);
        StringUtils.replaceString("/* ${GOL-VENDITEM} */", whereGolVendItem, sql.getSqlBuf(), false);

        // Without dashboard filters the configured vendors form the IN list. A missing or empty
        // selection becomes {-1}, so the list is never empty and every vendor falls into 999999.
        String inVendedores = null;
        if (filtersGOL == null) {
            Collection<BigDecimal> vendedores = config.getVendedoresSelecionados();
            if (vendedores == null) {
                vendedores = new ArrayList<BigDecimal>();
            }

            if (vendedores.isEmpty()) {
                vendedores.add(BigDecimal.ONE.negate());
            }
            inVendedores = SQLUtils.buildINClauseByValues(new StringBuilder(tabelaVendedor).append(".CODVEND").toString(), vendedores);
        }

        // Example with vendors {3, 7} and header vendors: (CASE WHEN TGFCAB.CODVEND IN (3, 7) THEN
        // TGFCAB.CODVEND ELSE 999999 END) AS CODVEND. With dashboard filters there is no CASE; the
        // column is TGFVEN.CODGER when grouping by manager and the vendor code otherwise.
        StringBuffer fieldsBuff = new StringBuffer();
        if (inVendedores != null) {
            fieldsBuff.append("(CASE WHEN ");
            fieldsBuff.append(inVendedores);
            if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
                fieldsBuff.append(" THEN ").append("TGFVEN.CODGER");
            } else {
                fieldsBuff.append(" THEN ").append(tabelaVendedor).append(".CODVEND");
            }
            fieldsBuff.append(" ELSE ").append(COD_OUTROS).append(" END)");
        } else {
            if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
                fieldsBuff.append("TGFVEN.CODGER");
            } else {
                fieldsBuff.append(tabelaVendedor).append(".CODVEND");
            }
        }
        // Captured before the alias is appended, so the GROUP BY and the HAVING repeat the exact
        // select expression, as a grouped query needs.
        String codVendExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODVEND,");

        String apelidoExp = null;
        // Total views add the nickname, also under the OUTROS CASE, but only without dashboard
        // filters. Period views add yearMonth or onlyDate of DTNEG as ANOMES.
        if (rentabilidade) {
            if (filtersGOL == null) {
                StringBuffer apelidoExpBuff = new StringBuffer();
                if (inVendedores != null) {
                    apelidoExpBuff.append("(CASE WHEN ").append(inVendedores);
                    apelidoExpBuff.append(" THEN TGFVEN.APELIDO");
                    apelidoExpBuff.append(" ELSE '" + LABEL_OUTROS + "' END)");
                } else {
                    apelidoExpBuff.append("TGFVEN.APELIDO");
                }
                apelidoExp = apelidoExpBuff.toString();
                fieldsBuff.append(apelidoExp);
                fieldsBuff.append(" AS APELIDO,");
            }
        } else {
            if (mensal) {
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }
            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES,");
        }

        fieldsBuff.append(fieldsExp);

        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
        }

        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, false);
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("CabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("CabecalhoNota", "TGFCAB");

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
        boolean manterTGFVEN = filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor();
        // The second argument is true for total views and for manager grouping, the cases that
        // read TGFVEN columns.
        margemContribuicao.atualizarQuery(sql, rentabilidade || manterTGFVEN);
        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
        // GROUP BY lists the vendor expression plus the nickname or the period expression,
        // matching exactly what was put in the select list.
        sql.appendSql(" GROUP BY ");
        sql.appendSql(codVendExp);
        if (rentabilidade) {
            if (apelidoExp != null) {
                sql.appendSql(", ").appendSql(apelidoExp);
            }
        } else {
            if (mensal) {
                sql.appendSql(", yearMonth");
            } else {
                sql.appendSql(", onlyDate");
            }
            sql.appendSql("(TGFCAB.DTNEG)");
        }

        sql.appendSql("/*$ HAVING ").appendSql(codVendExp).appendSql(" = :CODVEND $*/");
    }

    /**
     * Appends AND ((GOLDEV = -1, devolution date in range, devolution filter) OR (GOLDEV = 1, sale
     * date in range, sales filter)). Each side uses its own configured date type, so returns and
     * sales can be dated differently. The consolidated mode loads both filters for the
     * consolidation setting's code.
     */
    private void adicionaFiltroVendaEdevolucaoVenda(NativeSql sql, Map<String, String> manualAlias) throws Exception {
        sql.appendSql(" AND (");

        sql.appendSql(" (TGFTOP.GOLDEV = -1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda())).appendSql(" <= :DT.FIN");
        EntityDAO.CompiledCriteria filtroDevVenda;
        if (usaTabelaConsolidada) {
            filtroDevVenda = config.loadFilter("_filtro.devVendas", Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
        }
        if (filtroDevVenda != null) {
            if (StringUtils.getEmptyAsNull(filtroDevVenda.getFrom()) != null) {
                // Renames the R0_ alias prefix in this copy of the filter to D0_ (V0_ for the
                // sales side), so both sides can appear in one query with different alias names.
                filtroDevVenda.setFrom(StringUtils.replaceString(filtroDevVenda.getFrom(), "R0_", "D0_"));
            }

            if (StringUtils.getEmptyAsNull(filtroDevVenda.getWhere()) != null) {
                filtroDevVenda.setWhere(StringUtils.replaceString(filtroDevVenda.getWhere(), "R0_", "D0_"));
            }
        }
        // The filter is added inside the open parenthesis, so its conditions apply only to the
        // devolution side.
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVenda);
        sql.appendSql(")");

        sql.appendSql(" OR ");

        sql.appendSql(" (TGFTOP.GOLDEV = 1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");
        EntityDAO.CompiledCriteria filtroVenda;
        if (usaTabelaConsolidada) {
            filtroVenda = config.loadFilter("_filtro.vendas", Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
        }
        if (filtroVenda != null) {
            if (StringUtils.getEmptyAsNull(filtroVenda.getFrom()) != null) {
                filtroVenda.setFrom(StringUtils.replaceString(filtroVenda.getFrom(), "R0_", "V0_"));
            }

            if (StringUtils.getEmptyAsNull(filtroVenda.getWhere()) != null) {
                filtroVenda.setWhere(StringUtils.replaceString(filtroVenda.getWhere(), "R0_", "V0_"));
            }
        }
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
        sql.appendSql(")");

        sql.appendSql(")");
    }

    /**
     * Writes the vendor column with IN or NOT IN and one named parameter per selected vendor.
     * Example: vendors {3, 7} on ITE give " AND ITE.CODVEND NOT IN (:VEND_0, :VEND_1)" with VEND_0
     * = 3 and VEND_1 = 7. With a placeholder the text replaces it; otherwise it is appended.
     */
    private void appendVendedores(NativeSql sql, boolean isInclusive, String tableVendedores, String placeHolder) {
        StringBuffer buff = new StringBuffer();
        buff.append(" AND ").append(tableVendedores);

        if (isInclusive) {
            buff.append(".CODVEND IN (");
        } else {
            buff.append(".CODVEND NOT IN (");
        }

        int index = 0;
        for (Iterator<BigDecimal> iterator = config.getVendedoresSelecionados().iterator(); iterator.hasNext(); ) {
            BigDecimal codVend = iterator.next();
            String param = new StringBuilder(":VEND_").append(index).toString();
            buff.append(param);
            if (iterator.hasNext()) {
                buff.append(", ");
            }
            // The parameter is set under the name without the leading colon, matching how the
            // other parameters in this class are named.
            sql.setNamedParameter(param.substring(1), codVend);
            index++;
        }

        // An empty selection yields IN (-1) or NOT IN (-1) rather than an empty list, which SQL
        // would reject.
        if (index == 0) {
            buff.append("-1");
        }

        buff.append(")");
        if (placeHolder != null) {
            StringUtils.replaceString(placeHolder, buff.toString(), sql.getSqlBuf(), false);
        } else {
            sql.appendSql(buff.toString());
        }
    }

    private void appendVendedores(NativeSql sql, boolean isInclusive) {
        appendVendedores(sql, isInclusive, (config.isVendedorItem()) ? "ITE" : "TGFCAB", null);

    }

    private void processVendaVendedorTelemarketing(NativeSql sql, String queryResourcePath, String fieldVendedor) throws Exception {
        processVendaVendedorTelemarketing(sql, queryResourcePath, fieldVendedor, null);
    }

    /**
     * Builds the vendor expression first, then loads the template into the same NativeSql and
     * fills campos.CODVEND. GROUP BY is appended right after loading, so in a UNION each part gets
     * its own grouping.
     */
    private void processVendaVendedorTelemarketing(NativeSql sql, String queryResourcePath, String fieldVendedor, String aliasTGFVEN) throws Exception {
        String inVendedores = null;
        if (filtersGOL == null) {
            Collection<BigDecimal> vendedores = config.getVendedoresSelecionados();
            if (vendedores == null) {
                vendedores = new ArrayList<BigDecimal>();
            }

            if (vendedores.isEmpty()) {
                vendedores.add(BigDecimal.ONE.negate());
            }
            inVendedores = SQLUtils.buildINClauseByValues(fieldVendedor, vendedores);
        } else if (filtersGOL.getVendedores() != null) {
            inVendedores = SQLUtils.buildINClauseByValues(fieldVendedor, filtersGOL.getVendedores());
        }

        StringBuffer fieldsBuff = new StringBuffer();
        if (inVendedores != null) {
            fieldsBuff.append("(CASE WHEN ");
            fieldsBuff.append(inVendedores);
            if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
                // When grouping by manager, the code comes from the given TGFVEN alias, or from
                // TGFVEN itself when no alias is given.
                fieldsBuff.append(" THEN ").append((aliasTGFVEN != null) ? aliasTGFVEN + ".CODGER" : "TGFVEN.CODGER");
            } else {
                fieldsBuff.append(" THEN ").append(fieldVendedor);
            }
            fieldsBuff.append(" ELSE ").append(COD_OUTROS).append(" END)");
        } else {
            if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
                fieldsBuff.append((aliasTGFVEN != null) ? aliasTGFVEN + ".CODGER" : "TGFVEN.CODGER");
            } else {
                fieldsBuff.append(fieldVendedor);
            }
        }

        String fieldExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODVEND");

        sql.loadSql(this.getClass(), queryResourcePath);

        StringUtils.replaceString("/* ${campos.CODVEND} */", fieldsBuff.toString(), sql.getSqlBuf(), false);
        sql.appendSql(" GROUP BY ").appendSql(fieldExp);
    }

    /**
     * Partner revenue grid: the consolidated table grouped by partner or by head office, or the
     * revenue template with the top-partner CASE.
     */
    private NativeSql loadQueVendasParceiroFaturamento(boolean mensal, Collection<BigDecimal> parceiros) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);
            // Grouping by partner uses TGFMGC.CODPARC directly. Otherwise the head-office variant
            // joins the matrix partner.
            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(null), false);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(null), false);
            }
        } else {
            sql.loadSql(this.getClass(), "queFat.sql");
            prepareQueryVendasParceiro(sql, margemContribuicao.buildVenda(), mensal, false, parceiros);
        }
        return sql;
    }

    private NativeSql loadQueVendasParceiroMargemContribuicao(boolean mensal, Collection<BigDecimal> parceiros) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);
            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(parceiros), false);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(parceiros), false);
            }
        } else {
            // The margin template also needs arrumarQueryCustoPor here, before
            // prepareQueryVendasParceiro adds its columns.
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasParceiro(sql, margemContribuicao.buildMargem(true), mensal, false, parceiros);
        }
        return sql;
    }

    private NativeSql loadQueVendasParceiroLucro(boolean mensal, Collection<BigDecimal> parceiros) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);
            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(null), false);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(null), false);
            }
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasParceiro(sql, margemContribuicao.buildLucro(true), mensal, false, parceiros);
        }
        return sql;
    }

    /**
     * Partner totals with all value columns and no period. The consolidated path passes true as
     * isAbaGeral so the period column is dropped.
     */
    private NativeSql loadQueVendasParceiroGeral(boolean todos, Collection<BigDecimal> parceiros) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);
            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(null), true);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(null), true);
            }
        } else {
            sql.loadSql(this.getClass(), "queGeral.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);

            boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

            StringBuffer fieldsBuff = new StringBuffer();
            fieldsBuff.append(margemContribuicao.buildVenda());
            fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());

            if (!usarSubSelect) {
                sql.removeSQLComment("FROM_TGFCUS");
                sql.removeSQLComment("WHERE_TGFCUS");
            }
            prepareQueryVendasParceiro(sql, fieldsBuff.toString(), false, true, parceiros);
        }
        return sql;
    }

    /**
     * Distinct product groups sold in the period, with the sales and product filters and the
     * dashboard conditions applied. The date parameters are left unbound: getGruposProduto binds
     * them, and processNotasVendasGrupo embeds this text as a subquery under the same names.
     */
    private NativeSql loadQueGrupos() throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), "queGrupos.sql");

        StringUtils.replaceString("/* {campos} */", "DISTINCT GRU.CODGRUPOPROD", sql.getSqlBuf(), false);
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

        MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("GrupoProduto", "GRU");

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

        // Aliases and the item join flag are set before addWhere, which is called on the raw
        // buffer.
        if (filtersGOL != null) {
            filtersGOL.addTableAlias("TGFITE", "ITE");
            filtersGOL.addJoinEstado(sql);
            filtersGOL.addJoinParceiro(sql);
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addWhere(sql.getSqlBuf(), false);
        }
        return sql;
    }

    /**
     * Group revenue grid. The consolidated path groups by TGFPRO.CODGRUPOPROD with DESCRGRUPOPROD
     * after the product and group joins.
     */
    private NativeSql loadQueVendasGrupoFaturamento(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            filtersGOL.addJoinWhereGrupoProduto(sql);
            prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
        } else {
            sql.loadSql(this.getClass(), "queFat.sql");
            prepareQueryVendasGrupo(sql, margemContribuicao.buildVenda(), mensal, false, grupos);
        }
        return sql;
    }

    private NativeSql loadQueVendasGrupoMargemContribuicao(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            filtersGOL.addJoinWhereGrupoProduto(sql);
            prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasGrupo(sql, margemContribuicao.buildMargem(true), mensal, false, grupos);
        }
        return sql;
    }

    private NativeSql loadQueVendasGrupoLucro(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            filtersGOL.addJoinWhereGrupoProduto(sql);
            prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasGrupo(sql, margemContribuicao.buildLucro(true), mensal, false, grupos);
        }
        return sql;
    }

    private NativeSql loadQueVendasGrupoGeral(Collection<BigDecimal> grupos) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            filtersGOL.addJoinWhereGrupoProduto(sql);
            prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", true);
        } else {
            sql.loadSql(this.getClass(), "queGeral.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);

            boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

            StringBuffer fieldsBuff = new StringBuffer();
            fieldsBuff.append(margemContribuicao.buildVenda());
            fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());

            if (!usarSubSelect) {
                sql.removeSQLComment("FROM_TGFCUS");
                sql.removeSQLComment("WHERE_TGFCUS");
            }
            prepareQueryVendasGrupo(sql, fieldsBuff.toString(), false, true, grupos);
        }
        return sql;
    }

    private Collection<BigDecimal> getProdutos(Timestamp dtIni, Timestamp dtFin) throws Exception {
        return getProdutos(dtIni, dtFin, false);
    }

    /**
     * Top products by sales, up to config.getQtdProdutos(). It returns null in consolidated mode
     * unless verNotas asks for the list, and {-1} when nothing sold, so IN clauses built from it
     * are never empty.
     */
    private Collection<BigDecimal> getProdutos(Timestamp dtIni, Timestamp dtFin, boolean verNotas) throws Exception {

        if (usaTabelaConsolidada && !verNotas) {
            return null;
        }

        NativeSql sql = new NativeSql(jdbc);

        // The consolidated ranking reads TGFMGC and takes its dates from FiltersGOL rather than
        // from the arguments.
        if (usaTabelaConsolidada) {
            sql.appendSql(" SELECT TGFMGC.CODPROD, SUM(VALORVENDA) FROM TGFMGC /* ${tabelas} */ WHERE TGFMGC.GOLSINAL = -1 ");
            filtersGOL.addJoins(sql);
            filtersGOL.addWhere(sql);
            filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
            sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
            sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
            GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
            sql.appendSql(" GROUP BY TGFMGC.CODPROD ORDER BY 2 DESC ");
            sql.setNamedParameter("DT.INI", filtersGOL.getFilterDtini());
            sql.setNamedParameter("DT.FIN", filtersGOL.getFilterDtfim());
        } else {
            sql.loadSql(this.getClass(), "queProdutos.sql");
            String strCampo = " TGFPRO.CODPROD, ";
            // Ranks by the same sales expression as the grids, renamed TOTAL, so the top list
            // matches the values shown.
            strCampo = strCampo + StringUtils.replaceString(margemContribuicao.buildVenda(), "VALORVENDA", "TOTAL");
            StringUtils.replaceString("/* ${campos} */", strCampo, sql.getSqlBuf(), false);


            sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
            sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

            MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");

            Map<String, String> manualAlias = new HashMap<String, String>();
            manualAlias.put("CabecalhoNota", "TGFCAB");
            manualAlias.put("ItemNota", "ITE");
            manualAlias.put("ViewCabecalhoNota", "VCA");
            manualAlias.put("Produto", "TGFPRO");
            manualAlias.put("TipoOperacao", "TGFTOP");
            manualAlias.put("TipoNegociacao", "TGFTPV");

            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

            if (filtersGOL != null) {
                Map<String, String> alias = new HashMap<String, String>();
                alias.put("TGFITE", "ITE");
                filtersGOL.addJoinEstado(sql);
                filtersGOL.addJoinParceiro(sql);
                filtersGOL.setFazJoinComTGFITE(true);
                // On this path the dashboard conditions are written straight into the buffer, with
                // TGFITE mapped to ITE.
                filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
            }

            sql.appendSql(" GROUP BY TGFPRO.CODPROD ");
            // Highest total first, with ties broken by code, so the row limit always cuts at the
            // same place.
            sql.appendSql(" ORDER BY 2 DESC, 1");
            sql.setNamedParameter("DT.INI", dtIni);
            sql.setNamedParameter("DT.FIN", dtFin);
        }

        // The limit applies to both paths and defines which products count as top.
        sql.setMaxRows(config.getQtdProdutos());

        ResultSet rs = sql.executeQuery();
        Collection<BigDecimal> result = new ArrayList<BigDecimal>();
        while (rs.next()) {
            result.add(rs.getBigDecimal(1));
        }

        if (result.isEmpty()) {
            result.add(BigDecimal.ONE.negate());
        }

        return result;
    }

    /**
     * Top brands by sales, up to config.getQtdMarcas(), with the brand trimmed. A group of
     * products without a brand gives a null entry, which callers read as "sem marca"; an empty
     * result becomes {OUTROS}.
     */
    private Collection<String> getMarcas(Timestamp dtIni, Timestamp dtFin) throws Exception {

        NativeSql sql = new NativeSql(jdbc);

        sql.loadSql(this.getClass(), "queProdutos.sql");
        // Trimming in the select list, the GROUP BY and the CASE built later keeps values with
        // different surrounding spaces in one group.
        String strCampo = " trim(TGFPRO.MARCA) AS MARCA, ";
        strCampo = strCampo + StringUtils.replaceString(margemContribuicao.buildVenda(), "VALORVENDA", "TOTAL");
        StringUtils.replaceString("/* ${campos} */", strCampo, sql.getSqlBuf(), false);


        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

        MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("TipoNegociacao", "TGFTPV");

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

        if (filtersGOL != null) {
            Map<String, String> alias = new HashMap<String, String>();
            alias.put("TGFITE", "ITE");
            filtersGOL.addJoinEstado(sql);
            filtersGOL.addJoinParceiro(sql);
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addWhere(sql.getSqlBuf(), alias, false, true);
        }

        sql.appendSql(" GROUP BY trim(TGFPRO.MARCA) ");
        sql.appendSql(" ORDER BY 2 DESC, 1");
        sql.setNamedParameter("DT.INI", dtIni);
        sql.setNamedParameter("DT.FIN", dtFin);

        sql.setMaxRows(config.getQtdMarcas());

        ResultSet rs = sql.executeQuery();
        Collection<String> result = new ArrayList<String>();
        while (rs.next()) {
            result.add(rs.getString(1));
        }

        if (result.isEmpty()) {
            result.add(LABEL_OUTROS);
        }

        return result;
    }

    /**
     * Brand revenue grid; only the template path passes true, so the configured sale date is used
     * instead of DTNEG.
     */
    private NativeSql loadQueVendasMarcaFaturamento(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.setUsaTabelaConsolidada(true);
            filtersGOL.addJoinWhereProduto(sql);
            prepareQueryVendasMarcaConsolidado(sql, false);
        } else {
            sql.loadSql(this.getClass(), "queFat.sql");
            prepareQueryVendasMarca(sql, margemContribuicao.buildVenda(), mensal, false, dtIni, dtFin, true);
        }
        return sql;
    }

    /**
     * Brand margin grid; the margin template, cost rewrites and item join are prepared before the
     * brand CASE is built.
     */
    private NativeSql loadQueVendasMarcaMargemContribuicao(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.setUsaTabelaConsolidada(true);
            filtersGOL.addJoinWhereProduto(sql);
            prepareQueryVendasMarcaConsolidado(sql, false);
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);

            if (filtersGOL != null) {
                filtersGOL.setFazJoinComTGFITE(true);
                filtersGOL.addTableAlias("TGFITE", "ITE");
            }

            prepareQueryVendasMarca(sql, margemContribuicao.buildMargem(true), mensal, false, dtIni, dtFin);
        }
        return sql;
    }

    private NativeSql loadQueVendasMarcaLucro(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.setUsaTabelaConsolidada(true);
            filtersGOL.addJoinWhereProduto(sql);
            prepareQueryVendasMarcaConsolidado(sql, false);
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasMarca(sql, margemContribuicao.buildLucro(true), mensal, false, dtIni, dtFin);
        }
        return sql;
    }

    /**
     * Brand totals with all value columns and no period.
     */
    private NativeSql loadQueVendasMarcaGeral(Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.setUsaTabelaConsolidada(true);
            filtersGOL.addJoinWhereProduto(sql);
            prepareQueryVendasMarcaConsolidado(sql, true);
        } else {
            sql.loadSql(this.getClass(), "queGeral.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);

            boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

            StringBuffer fieldsBuff = new StringBuffer();
            fieldsBuff.append(margemContribuicao.buildVenda());
            fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());

            if (!usarSubSelect) {
                sql.removeSQLComment("FROM_TGFCUS");
                sql.removeSQLComment("WHERE_TGFCUS");
            }

            prepareQueryVendasMarca(sql, fieldsBuff.toString(), false, true, dtIni, dtFin);
        }
        return sql;
    }

    /**
     * Product revenue grid. The consolidated path still ranks products so the description columns
     * can be blanked for products outside the top list.
     */
    private NativeSql loadQueVendasProdutoFaturamento(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            // In consolidated mode without verNotas, getProdutos returns null, and
            // getVendasProdutoExtraColumns then uses the plain columns.
            Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
            prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns(topProdutos), false);
        } else {
            sql.loadSql(this.getClass(), "queFat.sql");
            if (filtersGOL != null) {
                filtersGOL.addTableAlias("TGFITE", "ITE");
                filtersGOL.setFazJoinComTGFITE(true);
            }
            prepareQueryVendasProduto(sql, margemContribuicao.buildVenda(), mensal, false, dtIni, dtFin, true);
        }
        return sql;
    }

    private NativeSql loadQueVendasProdutoMargemContribuicao(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
            prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns(topProdutos), false);
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasProduto(sql, margemContribuicao.buildMargem(true), mensal, false, dtIni, dtFin);
        }
        return sql;
    }

    private NativeSql loadQueVendasProdutoLucro(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
            prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns(topProdutos), false);
        } else {
            sql.loadSql(this.getClass(), "queMC.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasProduto(sql, margemContribuicao.buildLucro(true), mensal, false, dtIni, dtFin);
        }
        return sql;
    }

    private NativeSql loadQueVendasProdutoGeral(Timestamp dtIni, Timestamp dtFin) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereProduto(sql);
            Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
            prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns(topProdutos), true);
        } else {
            sql.loadSql(this.getClass(), "queGeral.sql");
            margemContribuicao.arrumarQueryCustoPor(sql);

            boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;

            StringBuffer fieldsBuff = new StringBuffer();
            fieldsBuff.append(margemContribuicao.buildVenda());
            fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
            fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());

            if (!usarSubSelect) {
                sql.removeSQLComment("FROM_TGFCUS");
                sql.removeSQLComment("WHERE_TGFCUS");
            }

            prepareQueryVendasProduto(sql, fieldsBuff.toString(), false, true, dtIni, dtFin);
        }
        return sql;
    }

    /**
     * Null gives the plain description, brand and complement. A list gives one CASE per column
     * that blanks the value for products outside it. Example: top {10, 20} gives (CASE WHEN
     * (TGFMGC.CODPROD IN (10, 20)) THEN TGFPRO.DESCRPROD ELSE '' END) DESCRPROD, and the same for
     * MARCA and COMPLDESC. An empty list is given -1 first.
     */
    private String getVendasProdutoExtraColumns(Collection<BigDecimal> topProdutos) {
        if (topProdutos == null) {
            return "TGFPRO.DESCRPROD, TGFPRO.MARCA, TGFPRO.COMPLDESC";
        }

        StringBuffer extraColumns = new StringBuffer();

        if ((topProdutos != null) && (topProdutos.size() == 0)) {
            topProdutos.add(BigDecimal.valueOf(-1L));
        }

        String inEntities = SQLUtils.buildINClauseByValues("TGFMGC.CODPROD", topProdutos);
        String template = "(CASE WHEN (%s) THEN %s ELSE '' END) %s";

        extraColumns.append(String.format(template, inEntities, "TGFPRO.DESCRPROD", "DESCRPROD"));
        extraColumns.append(", ");
        extraColumns.append(String.format(template, inEntities, "TGFPRO.MARCA", "MARCA"));
        extraColumns.append(", ");
        extraColumns.append(String.format(template, inEntities, "TGFPRO.COMPLDESC", "COMPLDESC"));

        return extraColumns.toString();
    }

    /**
     * Chooses the partner name column: a parameter value of 0 selects NOMEPARC; any other value,
     * or a missing one, selects RAZAOSOCIAL. The table is TGFPAR when grouping by partner and
     * MATRIZ when grouping by head office.
     */
    private String getVendasParceiroExtraColumns(Collection<BigDecimal> topParceiros) throws Exception {
        BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");

        if (nomeRazaoParc != null && nomeRazaoParc.signum() == 0) {
            return filtersGOL.isAgrupamentoPorParceiro() ? "TGFPAR.NOMEPARC" : "MATRIZ.NOMEPARC";
        }
        return filtersGOL.isAgrupamentoPorParceiro() ? "TGFPAR.RAZAOSOCIAL" : "MATRIZ.RAZAOSOCIAL";
    }

    /**
     * Builds the partner grid from a loaded template: the value columns first, then the partner
     * expression, then the name or period. It adds the sales/purchase and sales/devolution blocks
     * and groups by the same expressions.
     */
    private void prepareQueryVendasParceiro(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Collection<BigDecimal> parceiros) throws Exception {
        // An empty top list becomes {-1}, so every partner goes to 999999. A null list means no
        // CASE at all.
        if ((parceiros != null) && parceiros.isEmpty()) {
            parceiros.add(BigDecimal.ONE.negate());
        }

        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        ajustaCustoVariavelQueriesVenda(sql);

        if (filtersGOL != null) {
            filtersGOL.addJoinEstado(sql);
            // TGFPAR is joined when the dashboard filters by partner or groups by head office,
            // both of which read TGFPAR columns.
            if (filtersGOL.filtraPorParceiro() || filtersGOL.isAgrupamentoPorMatriz()) {
                filtersGOL.addJoin(sql, "TGFPAR", "/* ${tabelas} */");
            }
        }

        String nomeCampoData = (GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        String inParceiros = null;
        if (parceiros != null) {
            inParceiros = SQLUtils.buildINClauseByValues("TGFCAB.CODPARC", parceiros);
        }

        StringBuffer fieldsBuff = new StringBuffer();
        fieldsBuff.append(fieldsExp);

        StringBuffer codParcExpBuff = new StringBuffer();
        // Grouping by head office: partners with no matrix go to 999999, top partners show their
        // matrix code, and the rest go to 999999. Otherwise the CASE shows TGFCAB.CODPARC for top
        // partners only. Example: top {5}, partner 5 with matrix 2 gives 2 under head-office
        // grouping and 5 otherwise.
        if (inParceiros != null) {
            if ((filtersGOL != null) && !filtersGOL.isAgrupamentoPorParceiro()) {
                codParcExpBuff.append("(CASE WHEN TGFPAR.CODPARCMATRIZ IS NULL THEN ").append(COD_OUTROS);
                codParcExpBuff.append(" WHEN ");
                codParcExpBuff.append(inParceiros);
                codParcExpBuff.append(" THEN TGFPAR.CODPARCMATRIZ");
            } else {
                codParcExpBuff.append("(CASE WHEN ");
                codParcExpBuff.append(inParceiros);
                codParcExpBuff.append(" THEN TGFCAB.CODPARC");
            }
            codParcExpBuff.append(" ELSE ").append(COD_OUTROS).append(" END)");
        } else {
            if ((filtersGOL != null) && !filtersGOL.isAgrupamentoPorParceiro()) {
                codParcExpBuff.append("TGFPAR.CODPARCMATRIZ");
            } else {
                codParcExpBuff.append("TGFCAB.CODPARC");
            }
        }

        fieldsBuff.append(", ").append(codParcExpBuff).append(" AS CODPARC, ");

        StringBuffer razaoSocialExpBuff = null;
        if (rentabilidade) {
            razaoSocialExpBuff = new StringBuffer();
            if (inParceiros != null) {
                razaoSocialExpBuff.append("(CASE WHEN ");
                razaoSocialExpBuff.append(inParceiros);
                razaoSocialExpBuff.append(" THEN TGFPAR.RAZAOSOCIAL");
                razaoSocialExpBuff.append(" ELSE '" + LABEL_OUTROS + "' END)");
            } else {
                razaoSocialExpBuff.append("TGFPAR.RAZAOSOCIAL");
            }

            fieldsBuff.append(razaoSocialExpBuff);
            fieldsBuff.append(" AS RAZAOSOCIAL");

            // RAZAOSOCIAL needs TGFPAR. If the text has no TGFPAR yet, a left join is written at
            // the TGFCAB marker.
            if (sql.getSqlBuf().indexOf("TGFPAR") < 0) {
                StringUtils.replaceString("/* ${TGFCAB} */", "LEFT JOIN TGFPAR TGFPAR ON (TGFPAR.CODPARC = TGFCAB.CODPARC)", sql.getSqlBuf(), false);
            }
        } else {
            if (mensal) {
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }
            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES");
        }

        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        // The true flag differs from the other replaceString calls in this class; this replacement
        // rewrites every note value in the template.
        if (this.config.isSomaOutros()) {
            StringUtils.replaceString("TGFCAB.VLRNOTA", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sql.getSqlBuf(), true);
        }

        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
        }

        // The sales and purchase filters come from a configuration built for the current
        // authenticated user, not from the config field.
        GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");

        EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
        EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);

        // Appends AND ((GOLSINAL = -1 with the sales filter) OR (GOLSINAL = 1 with the purchase
        // filter)); each filter applies only inside its own parenthesis.
        sql.appendSql(" AND (");
        sql.appendSql("(TGFTOP.GOLSINAL = -1 ");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
        sql.appendSql(")");

        sql.appendSql(" OR ");

        sql.appendSql("(TGFTOP.GOLSINAL = 1");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompra);
        sql.appendSql(")");

        sql.appendSql(")");

        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, false);

            // Head-office grouping adds the link from TGFPAR to the header, which the
            // CODPARCMATRIZ expression reads.
            if (filtersGOL.isAgrupamentoPorMatriz()) {
                sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
            }
        }

        sql.appendSql(" GROUP BY ").appendSql(codParcExpBuff.toString());

        if (rentabilidade) {
            sql.appendSql(", ").appendSql(razaoSocialExpBuff.toString());
        } else {
            if (mensal) {
                sql.appendSql(", yearMonth");
            } else {
                sql.appendSql(", onlyDate");
            }
            sql.appendSql("(TGFCAB.DTNEG)");
        }

        // Commented HAVING on the partner expression; getVendasParceiroGeralRentabilidade removes
        // the markers for a specific partner.
        sql.appendSql("/*$ HAVING ").appendSql(codParcExpBuff.toString()).appendSql(" = :CODPARC $*/");
    }

    private Collection<BigDecimal> getParceiros(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        return getParceiros(dtInicio, dtFim, false);
    }

    /**
     * Ranks partners by sales and returns their codes, up to config.getQtdParceiros(). Null means
     * "no ranking": the dashboard asks for zero partners, or the consolidated table is used
     * outside a note drill-down.
     */
    private Collection<BigDecimal> getParceiros(Timestamp dtInicio, Timestamp dtFim, boolean verNotas) throws Exception {

        if ((filtersGOL != null) && (config.getQtdParceiros() == 0)) {
            return null;
        }

        if (usaTabelaConsolidada && !verNotas) {
            return null;
        }

        NativeSql sql = new NativeSql(jdbc);

        // The consolidated ranking reads TGFMGC with the dashboard joins and conditions and its
        // dates, ordered by summed sales.
        if (usaTabelaConsolidada) {
            sql.appendSql(" SELECT TGFMGC.CODPARC, SUM(VALORVENDA) FROM TGFMGC /* ${tabelas} */ WHERE TGFMGC.GOLSINAL = -1 ");
            filtersGOL.addJoins(sql);
            filtersGOL.addWhere(sql);
            filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
            sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
            sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
            GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
            sql.appendSql(" GROUP BY TGFMGC.CODPARC ORDER BY 2 DESC ");
            sql.setNamedParameter("DT.INI", filtersGOL.getFilterDtini());
            sql.setNamedParameter("DT.FIN", filtersGOL.getFilterDtfim());
        } else {
            sql.loadSql(this.getClass(), "queParceiros.sql");

            // A name setting other than 0 shows RAZAOSOCIAL under the NOMEPARC alias, and the
            // GROUP BY below switches column to match.
            boolean utilizarRazaoSocial = (config.getNomeRazaoSocial() != 0);
            if (utilizarRazaoSocial) {
                StringUtils.replaceString("PAR.NOMEPARC", "PAR.RAZAOSOCIAL AS NOMEPARC", sql.getSqlBuf(), false);
            }

            sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
            sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

            Map<String, String> manualAlias = new HashMap<String, String>();
            manualAlias.put("CabecalhoNota", "TGFCAB");
            manualAlias.put("ItemNota", "ITE");
            manualAlias.put("Parceiro", "PAR");
            manualAlias.put("ViewCabecalhoNota", "VCA");
            manualAlias.put("TipoNegociacao", "TGFTPV");
            manualAlias.put("TipoOperacao", "TGFTOP");
            manualAlias.put("Produto", "TGFPRO");
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
            GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

            MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");
            if (filtersGOL != null) {
                Map<String, String> alias = new HashMap<String, String>();
                alias.put("TGFPAR", "PAR");
                alias.put("TGFITE", "ITE");
                filtersGOL.addJoinEstado(sql);
                filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
            }

            if (utilizarRazaoSocial) {
                sql.appendSql(" GROUP BY PAR.CODPARC, PAR.RAZAOSOCIAL ORDER BY 2 DESC");
            } else {
                sql.appendSql(" GROUP BY PAR.CODPARC, PAR.NOMEPARC ORDER BY 2 DESC");
            }
            sql.setNamedParameter("DT.INI", dtInicio);
            sql.setNamedParameter("DT.FIN", dtFim);
        }
        // The row limit is what makes the list a top-N; the collection may be empty when nothing
        // sold.
        sql.setMaxRows(config.getQtdParceiros());

        Collection<BigDecimal> parceiros = new ArrayList<BigDecimal>();
        ResultSet rset = sql.executeQuery();
        while (rset.next()) {
            parceiros.add(rset.getBigDecimal(1));
        }

        return parceiros;
    }

    /**
     * Writes TGFCAB.CODPARC IN or NOT IN with one PARC_n parameter per partner, or -1 for an empty
     * list. Example: {8, 9} gives IN (:PARC_0, :PARC_1).
     */
    private void appendParceiros(NativeSql sql, Collection<BigDecimal> parceiros, boolean isInclusive) {
        if (isInclusive) {
            sql.appendSql(" AND TGFCAB.CODPARC IN (");
        } else {
            sql.appendSql(" AND TGFCAB.CODPARC NOT IN (");
        }

        if (!parceiros.isEmpty()) {
            int index = 0;
            for (Iterator<BigDecimal> iterator = parceiros.iterator(); iterator.hasNext(); ) {
                BigDecimal codParc = iterator.next();
                String param = new StringBuilder(":PARC_").append(index).toString();
                sql.appendSql(param);
                if (iterator.hasNext()) {
                    sql.appendSql(", ");
                }
                sql.setNamedParameter(param.substring(1), codParc);
                index++;
            }
        } else {
            sql.appendSql("-1");
        }

        sql.appendSql(")");
    }

    /**
     * Note list for one partner row. For 999999 it rebuilds the exclusion the grid used; otherwise
     * it filters on the partner code. It then adds the sales/devolution and product filters and
     * the dashboard conditions.
     */
    private NativeSql processNotasVendasParceiro(String queryResourcePath, BigDecimal codParc, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), queryResourcePath);
        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");

        margemContribuicao.arrumarQueryCustoPor(sql);

        if (filtersGOL != null) {
            filtersGOL.addJoinEstado(sql);
            // With dashboard filters, removes the comment tagged NOVO_GOL_DETALHES from the
            // template.
            sql.removeSQLComment("NOVO_GOL_DETALHES");
        }

        StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
        sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");

        // Without dashboard filters the OUTROS row is approximated by excluding the selected
        // vendors. With dashboard filters it is rebuilt from the top-partner list fetched with
        // verNotas.
        if (COD_OUTROS.equals(codParc.toString())) {
            if (filtersGOL == null) {
                appendVendedores(sql, false);
            } else {
                Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim, true);
                if (parceiros != null) {
                    // Gives "TGFCAB.CODPARC NOT IN (...)". Under head-office grouping it also
                    // keeps partners with no matrix, which the grid's CASE sent to 999999 as well.
                    sql.appendSql(" AND (").appendSql(SQLUtils.buildINClauseByValues("TGFCAB.CODPARC NOT", parceiros));
                    if (filtersGOL.isAgrupamentoPorMatriz()) {
                        sql.appendSql(" OR TGFPAR.CODPARCMATRIZ IS NULL)");
                    } else {
                        sql.appendSql(")");
                    }
                }
            }
        } else {
            sql.appendSql(" AND TGFCAB.CODPARC = :CODPARC");
            sql.setNamedParameter("CODPARC", codParc);
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "VEN");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("EmpresaFinanceiro", "EMP");

        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        if (filtersGOL != null) {
            // Clears the partner list on the shared FiltersGOL before addWhere, so the partner
            // restriction is not added again. Later builds on the same instance also see no
            // partner list.
            filtersGOL.setParceiros(null);
            filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
        }

        if (config.isSomaOutros()) {
            sql.removeSQLComment("SOMA_OUTROS");
        }

        sql.appendSql(" ORDER BY TGFCAB.DTNEG");

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * Builds the group grid. The group expression, with an optional OUTROS CASE, goes into the
     * select list, GROUP BY and commented HAVING. A total view also left-joins TGFGRU for the
     * description. grupos must not be null.
     */
    private void prepareQueryVendasGrupo(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Collection<BigDecimal> grupos) throws Exception {
        if (grupos.isEmpty()) {
            grupos.add(BigDecimal.ONE.negate());
        }

        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        String nomeCampoData = (GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        // Without dashboard filters the CASE uses the list of groups sold in the period. With
        // dashboard filters it uses the dashboard's group list, or no CASE when that list is
        // absent.
        String inGrupo = null;
        if (filtersGOL == null) {
            inGrupo = SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupos);
        } else if (filtersGOL.getGrupoProdutos() != null) {
            inGrupo = SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", filtersGOL.getGrupoProdutos());
        }

        StringBuffer fieldsBuff = new StringBuffer();
        if (inGrupo != null) {
            fieldsBuff.append("(CASE WHEN ");
            fieldsBuff.append(inGrupo);
            fieldsBuff.append(" THEN TGFPRO.CODGRUPOPROD");
            fieldsBuff.append(" ELSE ").append(COD_OUTROS).append(" END)");
        } else {
            fieldsBuff.append("TGFPRO.CODGRUPOPROD");
        }
        String codGrupoProdExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODGRUPOPROD,");

        String descrGrupoProdExp = null;
        if (rentabilidade) {
            StringBuffer descrGrupoProdExpBuff = new StringBuffer();
            if (inGrupo != null) {
                descrGrupoProdExpBuff.append("(CASE WHEN ");
                descrGrupoProdExpBuff.append(inGrupo);
                descrGrupoProdExpBuff.append(" THEN GRU.DESCRGRUPOPROD ");
                descrGrupoProdExpBuff.append(" ELSE '" + LABEL_OUTROS + "' END)");
            } else {
                descrGrupoProdExpBuff.append("GRU.DESCRGRUPOPROD");
            }

            descrGrupoProdExp = descrGrupoProdExpBuff.toString();
            fieldsBuff.append(descrGrupoProdExp);
            fieldsBuff.append(" AS DESCRGRUPOPROD,");

            // The description reads GRU, so the left join to TGFGRU is written at the TGFPRO
            // marker.
            StringUtils.replaceString("/* ${TGFPRO} */", "LEFT JOIN TGFGRU GRU ON (TGFPRO.CODGRUPOPROD = GRU.CODGRUPOPROD)", sql.getSqlBuf(), false);
        } else {
            if (mensal) {
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }
            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES, ");
        }

        fieldsBuff.append(fieldsExp);

        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        // Called after the select list is filled but before the sales/devolution block and GROUP
        // BY, so any cost conditions still land in the WHERE clause.
        ajustaCustoVariavelQueriesVenda(sql);

        if (filtersGOL != null) {
            filtersGOL.addTableAlias("TGFITE", "ITE");
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addJoinEstado(sql);
            filtersGOL.addJoinParceiro(sql);
            filtersGOL.addWhere(sql, false);
        }

        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("CabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("CabecalhoNota", "TGFCAB");
        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

        sql.appendSql(" GROUP BY ").appendSql(codGrupoProdExp);

        if (rentabilidade) {
            sql.appendSql(", ").appendSql(descrGrupoProdExp);
        } else {
            if (mensal) {
                sql.appendSql(", yearMonth");
            } else {
                sql.appendSql(", onlyDate");
            }
            sql.appendSql("(TGFCAB.DTNEG)");
        }

        sql.appendSql(" /*$ HAVING ").appendSql(codGrupoProdExp).appendSql(" = :CODGRUPOPROD").appendSql(" $*/");
    }

    /**
     * All groups sold in the period, with no limit; null in consolidated mode, where the
     * consolidated query needs no list.
     */
    private Collection<BigDecimal> getGruposProduto(Timestamp dtIni, Timestamp dtFin) throws Exception {

        if (usaTabelaConsolidada) {
            return null;
        }

        NativeSql sql = loadQueGrupos();
        sql.setNamedParameter("DT.INI", dtIni);
        sql.setNamedParameter("DT.FIN", dtFin);

        ResultSet rset = sql.executeQuery();
        Collection<BigDecimal> grupos = new ArrayList<BigDecimal>();
        while (rset.next()) {
            grupos.add(rset.getBigDecimal(1));
        }

        return grupos;
    }

    /**
     * Note list for one group row. It joins TGFGRU for the description and chooses between the
     * exclusion filter, an equality, or a code range from the dashboard's synthetic group.
     */
    private NativeSql processNotasVendasGrupo(String queryResourcePath, BigDecimal codGrupoProd, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), queryResourcePath);

        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");
        margemContribuicao.arrumarQueryCustoPor(sql);

        if (filtersGOL != null) {
            sql.removeSQLComment("NOVO_GOL_DETALHES");
            // The dashboard conditions are added before the group joins and conditions below.
            filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
        }

        StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
        StringUtils.replaceString("/* ${tabelas} */", ",TGFGRU /* ${tabelas} */", sql.getSqlBuf(), false);
        sql.appendSql(" AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD");
        sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");

        if (COD_OUTROS.equals(codGrupoProd.toString())) {
            sql.appendSql(" AND ");
            if (filtersGOL == null) {
                // The OUTROS case embeds the group query text as a NOT IN subquery. It uses the
                // same DT.INI and DT.FIN names, so the bindings at the end of this method serve
                // both.
                NativeSql sqlGrupos = loadQueGrupos();
                sql.appendSql("TGFPRO.CODGRUPOPROD NOT IN (");
                sql.appendSql(sqlGrupos.getSqlBuf().toString());
                sql.appendSql(")");
            } else if (filtersGOL.getGrupoProdutos() != null) {
                sql.appendSql(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD NOT", filtersGOL.getGrupoProdutos()));
            }
        } else {
            if (filtersGOL == null) {
                sql.appendSql(" AND TGFPRO.CODGRUPOPROD = :CODGRUPOPROD");
                sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
            } else {
                // With dashboard filters the group is matched as a range, between the start and
                // end prefixes FiltersGOL computes for the chosen code, bound as strings.
                sql.appendSql(" AND TGFPRO.CODGRUPOPROD BETWEEN :CODGRUPOPROD AND :CODGRUPOPRODFIN ");
                sql.setNamedParameter("CODGRUPOPROD", String.valueOf(filtersGOL.getPrefixoGrupoProdutoSintetico(codGrupoProd)));
                sql.setNamedParameter("CODGRUPOPRODFIN", String.valueOf(filtersGOL.getPrefixoFinGrupoProdutoSintetico(codGrupoProd)));
            }
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "VEN");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("GrupoProduto", "TGFGRU");
        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        sql.appendSql(" ORDER BY TGFCAB.DTNEG");

        sql.setNamedParameter("DT.INI", dtInicio);
        // The end date has its milliseconds cleared before binding; the start is bound as given.
        sql.setNamedParameter("DT.FIN", TimeUtils.clearFields(dtFim, new int[]{Calendar.MILLISECOND}));

        return sql;
    }

    private void prepareQueryVendasMarca(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin) throws Exception {
        prepareQueryVendasMarca(sql, fieldsExp, mensal, rentabilidade, dtIni, dtFin, false);
    }

    /**
     * Builds the brand grid from the top brands. A null brand among them gets its own '<SEM
     * MARCA>' case, other listed brands keep their name, and the rest become OUTROS; with no IN
     * list, every brand is shown uppercased.
     */
    private void prepareQueryVendasMarca(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin, boolean ehFaturamentoMarca) throws Exception {
        Collection<String> marcas = getMarcas(dtIni, dtFin);

        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        String nomeCampoData = (GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        boolean addSemMarca = false;
        // Only the first null is removed, marking that products without a brand are among the top
        // ones; the remaining names go into the IN list.
        for (Iterator iterator = marcas.iterator(); iterator.hasNext(); ) {
            String marca = (String) iterator.next();
            if (marca == null) {
                addSemMarca = true;
                iterator.remove();
                break;
            }
        }

        String inMarcas = SQLUtils.buildINClauseByValues("trim(TGFPRO.MARCA)", marcas, 1000, true);
        StringBuffer fieldsBuff = new StringBuffer();
        // Example: top brands {A, null} give (CASE WHEN trim(TGFPRO.MARCA) IN ('A') THEN
        // trim(TGFPRO.MARCA) WHEN TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE 'OUTROS' END),
        // assuming the IN clause quotes text values.
        if (inMarcas != null) {
            fieldsBuff.append("(CASE");
            if (!marcas.isEmpty()) {
                fieldsBuff.append(" WHEN ");
                fieldsBuff.append(inMarcas);
                fieldsBuff.append(" THEN trim(TGFPRO.MARCA)");
            }
            if (addSemMarca) {
                fieldsBuff.append(" WHEN TGFPRO.MARCA IS NULL");
                fieldsBuff.append(" THEN '<SEM MARCA>'");
            }
            fieldsBuff.append(" ELSE '" + LABEL_OUTROS + "' END)");
        } else {
            fieldsBuff.append("(CASE WHEN TGFPRO.MARCA IS NULL");
            fieldsBuff.append(" THEN '<SEM MARCA>'");
            fieldsBuff.append(" ELSE upperText(trim(TGFPRO.MARCA)) END)");
        }

        String codExpression = fieldsBuff.toString();
        fieldsBuff.append(" AS MARCA,");

        String descrProdExp = null;
        if (!rentabilidade) {
            if (mensal) {
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }
            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES, ");
        }

        fieldsBuff.append(fieldsExp);

        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        ajustaCustoVariavelQueriesVenda(sql);

        if (filtersGOL != null) {
            Map<String, String> aliases = new HashMap<String, String>();
            aliases.put("TGFITE", "ITE");
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addJoinEstado(sql);
            filtersGOL.addJoinParceiro(sql);
            filtersGOL.addWhere(sql.getSqlBuf(), aliases, false, false);
        }

        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
        }

        // Revenue uses the configured sale date; margin, profit and the total view filter on
        // DTNEG.
        if (ehFaturamentoMarca) {
            sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
            sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");
        } else {
            sql.appendSql(" AND TGFCAB.DTNEG >= :DT.INI");
            sql.appendSql(" AND TGFCAB.DTNEG <= :DT.FIN");
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");

        EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
        EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);

        sql.appendSql(" AND (");
        sql.appendSql("(TGFTOP.GOLSINAL = -1 ");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
        sql.appendSql(")");

        sql.appendSql(" OR ");

        sql.appendSql("(TGFTOP.GOLSINAL = 1");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompra);
        sql.appendSql(")");

        sql.appendSql(")");

        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

        // Groups by the brand CASE and, for period views, by the period expression; no HAVING is
        // added for brands.
        sql.appendSql(" GROUP BY ").appendSql(codExpression);

        if (!rentabilidade) {
            if (mensal) {
                sql.appendSql(", yearMonth");
            } else {
                sql.appendSql(", onlyDate");
            }
            sql.appendSql("(TGFCAB.DTNEG)");
        }
    }

    private void prepareQueryVendasProduto(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin) throws Exception {
        prepareQueryVendasProduto(sql, fieldsExp, mensal, rentabilidade, dtIni, dtFin, false);
    }

    /**
     * Builds the product grid from the top products. The product CASE, brand and complement go
     * into the select list and GROUP BY, and the description (total view) or period is added after
     * them.
     */
    private void prepareQueryVendasProduto(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin, boolean ehFaturamentoProduto) throws Exception {
        Collection<BigDecimal> produtos = getProdutos(dtIni, dtFin);

        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        String nomeCampoData = (GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        String inProdutos = SQLUtils.buildINClauseByValues("TGFPRO.CODPROD", produtos);
        StringBuffer fieldsBuff = new StringBuffer();
        if (inProdutos != null) {
            fieldsBuff.append("(CASE WHEN ");
            fieldsBuff.append(inProdutos);
            fieldsBuff.append(" THEN TGFPRO.CODPROD");
            fieldsBuff.append(" ELSE ").append(COD_OUTROS).append(" END)");
        } else {
            fieldsBuff.append("TGFPRO.CODPROD");
        }

        String codProdExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODPROD,");
        // MARCA and COMPLDESC are selected without aggregation, so the GROUP BY below repeats
        // them.
        fieldsBuff.append(" TGFPRO.MARCA, TGFPRO.COMPLDESC,");

        String descrProdExp = null;
        if (rentabilidade) {
            StringBuffer descrProdExpBuff = new StringBuffer();
            // Example: top {10, 20} turn product 30 into 999999 with description OUTROS, while 10
            // keeps its own code and description.
            if (inProdutos != null) {
                descrProdExpBuff.append("(CASE WHEN ");
                descrProdExpBuff.append(inProdutos);
                descrProdExpBuff.append(" THEN TGFPRO.DESCRPROD");
                descrProdExpBuff.append(" ELSE '" + LABEL_OUTROS + "' END)");
            } else {
                descrProdExpBuff.append("TGFPRO.DESCRPROD");
            }

            descrProdExp = descrProdExpBuff.toString();
            fieldsBuff.append(descrProdExp).append(" AS DESCRPROD,");
        } else {
            if (mensal) {
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }
            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES, ");
        }

        fieldsBuff.append(fieldsExp);

        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        ajustaCustoVariavelQueriesVenda(sql);

        if (filtersGOL != null) {
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addJoinEstado(sql);
            filtersGOL.addJoinParceiro(sql);
            Map<String, String> aliases = new HashMap<String, String>();
            aliases.put("TGFITE", "ITE");
            filtersGOL.addWhere(sql.getSqlBuf(), aliases, false, false);
        }

        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");

        EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
        EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);

        sql.appendSql(" AND (");
        sql.appendSql("(TGFTOP.GOLSINAL = -1 ");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
        sql.appendSql(")");

        sql.appendSql(" OR ");

        sql.appendSql("(TGFTOP.GOLSINAL = 1");
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompra);
        sql.appendSql(")");

        sql.appendSql(")");

        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
        sql.appendSql(" GROUP BY ").appendSql(codProdExp);

        sql.appendSql(" , TGFPRO.MARCA, TGFPRO.COMPLDESC ");

        if (rentabilidade) {
            sql.appendSql(", ").appendSql(descrProdExp);
        } else {
            if (mensal) {
                sql.appendSql(", yearMonth");
            } else {
                sql.appendSql(", onlyDate");
            }
            sql.appendSql("(TGFCAB.DTNEG)");
        }

        // Commented HAVING on the product expression, enabled by
        // getVendasProdutoGeralRentabilidade for a real product code.
        sql.appendSql("/*$ HAVING ").appendSql(codProdExp).appendSql(" = :CODPROD $*/");
    }

    private NativeSql processNotasVendasProduto(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        return processNotasVendasProduto(queryResourcePath, codProd, dtInicio, dtFim, false);
    }

    private NativeSql processNotasVendasProduto(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamentoProduto) throws Exception {
        return processNotasVendasProdutoMarca(queryResourcePath, codProd, dtInicio, dtFim, ehFaturamentoProduto, null);
    }

    /**
     * Note list for one product, or for one brand when codProd is null. The selection is either
     * the exclusion matching the OUTROS row, '<SEM MARCA>' as MARCA IS NULL, or an equality on the
     * brand or product.
     */
    private NativeSql processNotasVendasProdutoMarca(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamentoProduto, String marca) throws Exception {
        boolean ehMarca = codProd == null;
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), queryResourcePath);
        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");

        margemContribuicao.arrumarQueryCustoPor(sql);

        if (filtersGOL != null) {
            sql.removeSQLComment("NOVO_GOL_DETALHES");
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addJoinEstado(sql);
            // The partner join is added only when the template text does not already mention
            // TGFPAR.
            if (!sql.getSqlBuf().toString().contains("TGFPAR")) {
                filtersGOL.addJoinParceiro(sql);
            }
            Map<String, String> aliases = new HashMap<String, String>();
            aliases.put("TGFITE", "ITE");
            filtersGOL.addWhere(sql.getSqlBuf(), aliases, false, true);
        }

        // Revenue drill-downs add a summed per-note product value: items net of discount and
        // reduction plus ST and IPI, zero for bonus operations, signed by GOLDEV. Other
        // drill-downs list distinct note columns.
        if (ehFaturamentoProduto) {
            StringUtils.replaceString("/* ${campos} */", " TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA, SUM( ((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS) * CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END * TGFTOP.GOLDEV ) AS VALORVENDAPRODUTO ", sql.getSqlBuf(), false);
        } else {
            StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
        }

        sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");

        // The OUTROS path reads its dates from FiltersGOL, so it needs dashboard filters present.
        if (((codProd != null) && COD_OUTROS.equals(codProd.toString())) || ((marca != null) && ((marca.toUpperCase()).indexOf(LABEL_OUTROS) > -1))) {
            Collection<String> marcas = getMarcas(filtersGOL.getFilterDtini(), filtersGOL.getFilterDtfim());

            boolean temSemMarca = false;
            for (Iterator iterator = marcas.iterator(); iterator.hasNext(); ) {
                String marcaStr = (String) iterator.next();
                if (marcaStr == null) {
                    temSemMarca = true;
                    iterator.remove();
                    break;
                }
            }

            // Product OUTROS excludes the top products, fetched with verNotas so the consolidated
            // mode also gets a list.
            if (marca == null) {
                Collection<BigDecimal> produtos = getProdutos(filtersGOL.getFilterDtini(), filtersGOL.getFilterDtfim(), true);
                String inProdutos = SQLUtils.buildNOTINClauseByValues("TGFPRO.CODPROD", produtos);
                sql.appendSql(" AND ");
                sql.appendSql(inProdutos);
            } else {
                // Brand OUTROS: if the top brands were only "sem marca", the list is empty and the
                // filter keeps products with a brand; otherwise it excludes the listed brands.
                if (marcas != null) {
                    sql.appendSql(" AND ");
                    if (marcas.isEmpty()) {
                        sql.appendSql(" trim(TGFPRO.MARCA) IS NOT NULL ");
                    } else {
                        sql.appendSql(SQLUtils.buildINClauseByValuesWithQuotes("trim(TGFPRO.MARCA) NOT", marcas));
                    }
                }
            }
        } else {
            if (ehMarca) {
                if ((marca != null) && (marca.indexOf("<SEM MARCA>") > -1)) {
                    sql.appendSql(" AND TGFPRO.MARCA IS NULL ");
                } else {
                    sql.appendSql(" AND TGFPRO.MARCA = :MARCA");
                    sql.setNamedParameter("MARCA", marca);
                }
            } else {
                sql.appendSql(" AND TGFPRO.CODPROD = :CODPROD");
                sql.setNamedParameter("CODPROD", codProd);
            }
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "VEN");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        // The summed product column needs this GROUP BY over the other selected columns. It is
        // added only for revenue and only without dashboard filters.
        if (ehFaturamentoProduto && (filtersGOL == null)) {
            sql.appendSql(" GROUP BY TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA");
        }

        sql.appendSql(" ORDER BY TGFCAB.DTNEG");

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    private NativeSql processNotasVendasMarca(String queryResourcePath, String marca, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamento) throws Exception {
        return processNotasVendasProdutoMarca(queryResourcePath, null, dtInicio, dtFim, ehFaturamento, marca);
    }

    /**
     * Moves a timestamp to the last second of its day and keeps its milliseconds. Example:
     * 10:30:00.250 is set to 00:00:00.250, moved to the next day, minus one second, giving
     * 23:59:59.250 of the original day.
     */
    private Timestamp ajustarDataFim(Timestamp dt) {
        Calendar gc = Calendar.getInstance();
        gc.setTimeInMillis(dt.getTime());
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.add(Calendar.DAY_OF_MONTH, 1);
        gc.add(Calendar.SECOND, -1);

        return new Timestamp(gc.getTimeInMillis());
    }

    /**
     * On dialect 1 only, adds the tables and conditions the custom-cost parameters need. The
     * conditions are appended, so the call must come while the buffer still ends inside the WHERE
     * clause.
     */
    private void ajustaCustoVariavelQueriesVenda(NativeSql sql) throws Exception {
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            // Cost per region without region per vendor joins TGFPAR and TSIREG through the
            // partner. Otherwise the partner and vendor-region joins are added separately, each
            // under its own flag.
            if (paramTemCusVarReg && !paramRegiaoPorVend) {
                StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
                sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");
            } else {
                if (paramTemCusVarParc) {
                    StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
                    sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                }

                if (paramTemCusVarReg) {
                    StringUtils.replaceString("/* ${tabelas} */", ", TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
                    sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
                }
            }
        }
    }

    public boolean isAgruparPorMes() {
        return agruparPorMes;
    }

    public void setAgruparPorMes(boolean isAgruparPorMes) {
        this.agruparPorMes = isAgruparPorMes;
    }

    public void setFiltersGOL(FiltersGOL filtersGOL) {
        this.filtersGOL = filtersGOL;
    }

    /**
     * True whenever dashboard filters are set. The grid getters then always use month grouping.
     */
    public boolean isGOL() {
        if (filtersGOL != null) {
            return true;
        }

        return false;
    }

    public static class Nota {
    }
}
