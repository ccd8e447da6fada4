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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.SQLUtils;
import java.util.Collection;
import com.meldaria.util.TimeUtils;
import br.com.meldaria.jape.dao.EntityDAO;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.sql.ResultSet;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import java.util.Calendar;

/**
 * Classe helper com os métodos e metadados referentes as vendas para utilização no GOL
 *
 */
public class VendasHelper {

    /**
     * Code that the aggregate CASE expressions give to rows outside the selected sellers,
     * partners, groups or products. The drill-down methods test for it by comparing the code's
     * text with the literal "999999".
     */
    public static final String COD_OUTROS = "999999";
    /**
     * Label that the rentabilidade CASE expressions and getMarcas use for the bucket that gathers
     * everything outside the selection.
     */
    public static final String LABEL_OUTROS = "OUTROS";

    /**
     * Connection wrapper passed to every NativeSql built here, including the lookup queries that
     * getProdutos, getMarcas, getParceiros and getGruposProduto run while a statement is still
     * being built.
     */
    private JdbcWrapper jdbc;
    /**
     * Supplies the date-type keys for TIPO_DATA_QUERY, the saved user filters (loadFilter), the
     * top-N counts, the selected sellers and the user ID for the certification filter.
     */
    private GerenteOnLineConfig config;
    /**
     * Builds the value expressions (venda, margem, lucro, custos) placed in the select lists, and
     * rewrites cost joins through arrumarQueryCustoPor and atualizarQuery.
     */
    private MargemContribuicaoHelper margemContribuicao;
    /**
     * The five param* fields below are read once in the constructor, so a parameter changed later
     * has no effect on an existing helper.
     */
    private boolean paramUsaComissaoMultipla;
    private boolean paramRegiaoPorVend;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private boolean paramTemCusVarTit;
    /**
     * Compared through intValue(), so a fractional setting such as 0.5 counts as 0 and leaves the
     * multiple-commission join off.
     */
    private BigDecimal paramTemComissao;
    /**
     * When null, seller selection and top-N lists come from config. When set, it contributes joins
     * and WHERE text and is changed by several preparation steps.
     */
    private FiltersGOL filtersGOL;
    /**
     * Read only by getVendasSubTipo, where it forces month grouping even for a range inside one
     * month.
     */
    private boolean agruparPorMes;
	/**
	 * Fixed in the constructor. Every consolidated branch uses filtersGOL directly, and it relies
	 * on this flag being true only when filtersGOL was non-null at construction.
	 */
	private boolean usaTabelaConsolidada;

    /**
     * Without FiltersGOL the helper runs in the config-driven mode: selected sellers from config,
     * no consolidated table, and ORDER BY ANOMES added by the partner and product getters.
     */
    public VendasHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
        this(jdbc, config, null);
    }

    public VendasHelper(JdbcWrapper jdbc, GerenteOnLineConfig config, FiltersGOL filtersGOL) throws Exception {
        this.jdbc = jdbc;
        this.config = config;
        this.filtersGOL = filtersGOL;
        // setFiltersGOL does not reassign this field, so the consolidated choice follows the
        // filters given here.
        usaTabelaConsolidada = ((filtersGOL != null) && filtersGOL.isUsaTabelaConsolidada());
        // The margin helper shares the same JdbcWrapper.
        margemContribuicao = new MargemContribuicaoHelper(jdbc);
        /**
         * Ajusta as informacoes iniciais
         */
        paramUsaComissaoMultipla = MGECoreParameter.getParameterAsBoolean("com.comissao.multipla");
        // The casts expect these parameters to be stored as BigDecimal and Boolean. Unboxing a
        // null Boolean into the primitive fields throws here.
        paramTemComissao = (BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao");
        paramRegiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
        paramTemCusVarReg = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
        paramTemCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
        paramTemCusVarTit = (Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit");
    }

    /**
     * Sums sales by subtype over the range, grouped per month or per day. The end date is first
     * pushed to the last second of its day. A range inside one month gives daily rows unless
     * agruparPorMes is set; a range crossing a month gives monthly rows.
     */
    public NativeSql getVendasSubTipo(Timestamp dataInicial, Timestamp dataFinal) throws Exception {
        dataFinal = ajustarDataFim(dataFinal);

        NativeSql sql = processVendasSubTipo(null);
        sql.appendSql(config.isTipoTituloVendas() ? " GROUP BY TGFTIT.SUBTIPOVENDA" : " GROUP BY TGFTPV.SUBTIPOVENDA");
        String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
        // The date column follows config.getTipoDataVenda(), so the grouping and the range filter
        // inside processVendasSubTipo use the same column.
        if (isMensal(dataInicial, dataFinal) || agruparPorMes) {
            sql.appendSql(", yearMonth(" + dataVenda + ")");
        } else {
            // The loaded select list is written with yearMonth. Swapping it for onlyDate keeps the
            // selected ANOMES expression equal to the GROUP BY expression appended next, which the
            // database needs for a grouped query.
            StringUtils.replaceString("yearMonth", "onlyDate", sql.getSqlBuf(), false);
            sql.appendSql(", onlyDate(" + dataVenda + ")");
        }
        // ANOMES is the alias of the date expression in the resource; the subtype column follows
        // the same title/negotiation choice as the GROUP BY above.
        sql.appendSql(" ORDER BY ANOMES, ")
                .appendSql(config.isTipoTituloVendas() ? "TGFTIT.SUBTIPOVENDA" : "TGFTPV.SUBTIPOVENDA");
        // Strips the comment markers around the TOTALITENSTERC section, so that section takes part
        // in the query only when FiltersGOL is present.
        if (filtersGOL != null) {
            sql.removeSQLComment("TOTALITENSTERC");
        }

        // The names DT.INI and DT.FIN must match the :DT.INI/:DT.FIN placeholders written by the
        // resource, by processVendasSubTipo and by adicionaFiltroVendaEdevolucaoVenda.
        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);
        return sql;
    }

    /**
     * Lists the individual notes behind one subtype total. It reuses the subtype query, so the
     * joins, filters and sale/return rule match the totals. Unlike getVendasSubTipo, the end date
     * is bound as given, without being widened to the end of the day.
     */
    public NativeSql getNotasVendasSubTipo(Timestamp dataInicial, Timestamp dataFinal, String subTipoVenda)
            throws Exception {

        StringBuffer sqlBuff = new StringBuffer();
        sqlBuff.append("SELECT");
        sqlBuff.append(" DISTINCT TGFCAB.NUNOTA,");
        sqlBuff.append(" TGFCAB.CODPARC,");
        sqlBuff.append(" TGFPAR.NOMEPARC,");
        sqlBuff.append(" TGFCAB.DTNEG,");
        // GOLDEV multiplies the note value, so a note on an operation with GOLDEV = -1 shows as
        // negative; for example 500 becomes -500 and reduces the total.
        sqlBuff.append(" TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA ");

        // The criterion is appended before the sale/return block and the FiltersGOL conditions, so
        // it must start with AND and refer to an alias present in the loaded query.
        NativeSql sql = processVendasSubTipo("AND TGFTPV.SUBTIPOVENDA = :SUBTIPOVENDA");
        // Troca a lista de colunas da consulta e inclui o join com TGFPAR
        sql.getSqlBuf().replace(0, sql.getSqlBuf().indexOf("FROM"), sqlBuff.toString());
        // Adds TGFPAR to the FROM list just before WHERE and joins it by CODPARC, so the NOMEPARC
        // column selected above resolves.
        StringUtils.replaceString("WHERE", ",TGFPAR WHERE TGFPAR.CODPARC = TGFCAB.CODPARC AND ", sql.getSqlBuf(),
                false);
        // DTNEG is one of the selected columns, so the ordering refers to the new select list.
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
        // Title-based sales need the per-installment query, so that variant builds a different
        // statement.
        if (config.isTipoTituloVendas()) {
            return getNotasTipoTituloVendas(dtInicio, dtFin, subTipoVenda);
        }

        // The query is written directly into the NativeSql buffer, so every append below goes
        // straight into the statement text.
        NativeSql sql = new NativeSql(jdbc);
        StringBuffer sqlBuff = sql.getSqlBuf();

        sqlBuff.append(" SELECT ");
        sqlBuff.append("  TGFCAB.NUNOTA, ");
        sqlBuff.append("  TGFCAB.NUMNOTA, ");
        sqlBuff.append("  TGFCAB.CODPARC, ");
        sqlBuff.append("  TGFPAR.NOMEPARC, ");
        sqlBuff.append("  TGFPAR.RAZAOSOCIAL, ");
        sqlBuff.append("  TGFCAB.DTNEG, ");
        // With isSomaOutros the other charges are added before the GOLDEV sign is applied: VLRNOTA
        // 1000 plus VLROUTROS 50 on a return gives -1050.
        if (config.isSomaOutros()) {
            sqlBuff.append(" (TGFCAB.VLRNOTA + TGFCAB.VLROUTROS) * TGFTOP.GOLDEV AS VLRNOTA ");
        } else {
            sqlBuff.append(" TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA ");
        }

        // Withheld amount: INSS counts only when IRFRETIDO is 'S', IRF always, and ISS only when
        // ISSRETIDO is 'S'.
        sqlBuff.append(
                ", (CASE IRFRETIDO WHEN 'S' THEN VLRINSS ELSE 0 END) + VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ");
        // Subtracts the signed TGFIMN values of the note; nullValue turns "no rows" into 0. Worked
        // example: INSS 10 retained, IRF 5, ISS 3 not retained, TGFIMN sum 2, giving 10 + 5 + 0 -
        // 2 = 13.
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

        // Marker kept so that addJoinEstado and the saved filters can insert extra tables into the
        // FROM list.
        sqlBuff.append(" /* ${tabelas} */");
        if (filtersGOL != null) {
            filtersGOL.addJoinEstado(sql);
        }

        // The conditions below keep only notes with GOLSINAL -1, status 'L', TIPMOV other than 'F'
        // and no bonus. These are sale-side notes; unlike the grouped queries, returns are not
        // split out by date type here.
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
        // Both bounds use the column chosen by the sale date type. The parameters here are
        // DTINI/DTFIN without the dot, matching the bindings below and differing from the other
        // methods.
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .append(" >= :DTINI");
        sqlBuff.append("   AND ").append(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .append(" <= :DTFIN");

        // Maps the entity names used in the saved sales filter to the table aliases of this
        // statement, so the compiled filter text refers to the right tables.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");

        // Saved sales filter, FiltersGOL conditions and the certification filter are all appended
        // as AND clauses. They must come before ORDER BY, which has to stay last.
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, config.isTipoTituloVendas());
        }
        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        sqlBuff.append(" ORDER BY ");
        sqlBuff.append("   DTNEG ");

        // The caller's timestamps are bound unchanged; this method does not widen the end date.
        sql.setNamedParameter("DTINI", dtInicio);
        sql.setNamedParameter("DTFIN", dtFin);
        if (subTipoVenda != null) {
            sql.setNamedParameter("SUBTIPOVENDA", subTipoVenda);
        }

        return sql;
    }

    /**
     * Title-based variant of getNotasVendas. It joins TGFFIN and TGFTIT, so each installment
     * (DESDOBRAMENTO) becomes its own row, and DISTINCT removes repeats caused by the joins.
     * Unlike the other variant it has no TIPMOV or bonus condition, and it uses the dotted
     * DT.INI/DT.FIN names.
     */
    public NativeSql getNotasTipoTituloVendas(Timestamp dtInicio, Timestamp dtFin, Integer subTipoVenda)
            throws Exception {

        NativeSql sql = new NativeSql(jdbc);
        StringBuffer sqlBuff = sql.getSqlBuf();

        sqlBuff.append(" SELECT DISTINCT ");
        sqlBuff.append("  TGFCAB.NUNOTA, ");
        sqlBuff.append("  TGFCAB.NUMNOTA, ");
        sqlBuff.append("  TGFCAB.CODPARC, ");
        sqlBuff.append("  TGFPAR.NOMEPARC, ");
        sqlBuff.append("  TGFPAR.RAZAOSOCIAL, ");
        sqlBuff.append("  TGFCAB.DTNEG, ");
        sqlBuff.append("  TGFCAB.VLRNOTA * TGFTOP.GOLDEV AS VLRNOTA, ");
        sqlBuff.append("  TGFFIN.DESDOBRAMENTO, ");
        // VLRDESDOB is signed by GOLDEV the same way as VLRNOTA, so installments of returns come
        // out negative.
        sqlBuff.append("  TGFFIN.VLRDESDOB * TGFTOP.GOLDEV VLRDESDOB ");

        sqlBuff.append(" FROM ");
        sqlBuff.append("  TGFPAR, ");
        sqlBuff.append("  TGFCAB, ");
        sqlBuff.append("  TGFTOP ");
        // TGFFIN is linked by NUNOTA and TGFTIT by CODTIPTIT in the WHERE clause below. A note
        // with no financial rows therefore does not appear.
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

        // The subtype filter sits on TGFTIT here instead of TGFTPV, because title-based sales take
        // their subtype from the title type.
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

        // The alias map also names TipoTitulo and Financeiro, so saved filters on those entities
        // resolve against TGFTIT and TGFFIN.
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
     * With FiltersGOL present the grid is always monthly; otherwise it is monthly only when the
     * range crosses a month. ajustarDataFim keeps the calendar day, so doing it after isMensal
     * gives the same result.
     */
    public NativeSql getVendasVendedorFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorFaturamento(mensal);
        sql.appendSql(" ORDER BY ANOMES");

        // Pushes the end to 23:59:59 of its day. The milliseconds of the input are kept, because
        // ajustarDataFim never clears them.
        dtFim = ajustarDataFim(dtFim);

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        return sql;
    }

    /**
     * Drill-down for one seller's revenue total. Code 999999 selects the notes of sellers outside
     * the configured selection.
     */
    public NativeSql getNotasVendasVendedorFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend)
            throws Exception {

        return processNotasVendasVendedor("queGridVend.sql", codVend, dtInicio, dtFim);
    }

    public NativeSql getVendasVendedorMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
        NativeSql sql = loadQueVendasVendedorMargemContribuicao(mensal);

        // Strips the markers around the TGFCUS sections, so the cost table joins the query through
        // the FROM and WHERE text instead of a sub-select.
        sql.removeSQLComment("FROM_TGFCUS");
        sql.removeSQLComment("WHERE_TGFCUS");

        dtFim = ajustarDataFim(dtFim);

        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);
        // Adding ORDER BY after the bindings is harmless, because named parameters are matched by
        // name.
        sql.appendSql(" ORDER BY ANOMES");

        return sql;
    }

    /**
     * Both the margin and the profit drill-downs use queGridVendMC.sql, so they list the same
     * notes.
     */
    public NativeSql getNotasVendasVendedorMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codVend)
            throws Exception {
        return processNotasVendasVendedor("queGridVendMC.sql", codVend, dtInicio, dtFim);
    }

    /**
     * Profit grid per seller; same flow as the margin grid, with the lucro expression from
     * margemContribuicao.
     */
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
        return processNotasVendasVendedor("queGridVendMC.sql", codVend, dtInicio, dtFim);
    }

    /**
     * Overall per-seller totals with no date grouping, ordered by VALORVENDA descending, so the
     * largest seller comes first. The optional HAVING stays commented out.
     */
    public NativeSql getVendasVendedorGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
        NativeSql sql = loadQueVendasVendedorGeral();

        dtFim = ajustarDataFim(dtFim);
        sql.setNamedParameter("DT.INI", dtInicio);
        sql.setNamedParameter("DT.FIN", dtFim);

        // VALORVENDA is the alias that margemContribuicao.buildVenda gives to the sales column.
        sql.appendSql(" ORDER BY VALORVENDA DESC");

        return sql;
    }

    /**
     * Same statement as the overall revenue grid, but it can be narrowed to one seller. There is
     * no ORDER BY here.
     */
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

    /**
     * Combines the active and receptive call queries into one result with a TIPO column.
     */
    public NativeSql getVendasVendedorTelemarketingLigacoes(Timestamp dataInicial, Timestamp dataFinal)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        // Each call appends one query resource with its own GROUP BY to the shared statement. The
        // UNION between them is added here and must sit between two complete grouped SELECTs.
        processVendaVendedorTelemarketing(sql, "queAtivas.sql", "VEN.CODVEND");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queReceptivas.sql", "VEN.CODVEND");
        // Placed after the last part, so the ordering applies to the whole UNION.
        sql.appendSql(" ORDER BY TIPO");

        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);

        return sql;
    }

    /**
     * Adds a third part from queTotLigacoes.sql. Passing "VEN" makes the manager grouping read
     * VEN.CODGER instead of TGFVEN.CODGER.
     */
    public NativeSql getVendasVendedorTelemarketingTotalLigacoes(Timestamp dataInicial, Timestamp dataFinal)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        processVendaVendedorTelemarketing(sql, "queAtivas.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queReceptivas.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" UNION ");
        processVendaVendedorTelemarketing(sql, "queTotLigacoes.sql", "VEN.CODVEND", "VEN");
        sql.appendSql(" ORDER BY TIPO");
        // The telemarketing joins and conditions are applied after all three parts are loaded, so
        // they apply to the full text of the union.
        if (filtersGOL != null) {
            filtersGOL.addJoinVendedorTelemarketing(sql);
            filtersGOL.addWhereVendedorTelemarketing(sql, "VEN", "TEL");
        }

        sql.setNamedParameter("DT.INI", dataInicial);
        sql.setNamedParameter("DT.FIN", dataFinal);

        return sql;
    }

	/**
	 * Vendas por vendedor/telemarketing de parceiro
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
				// The partner-activity parts use CAB.CODVEND, while the inactive part uses
				// PAR.CODVEND; each condition goes to its own marker, so the same seller list
				// works in both shapes.
				filtersGOL.addCondition(sql, "/* ${WHERE_GOL_PARC_ATIVOS} */", SQLUtils.buildINClauseByValues("CAB.CODVEND", filtersGOL.getVendedores()));
				filtersGOL.addCondition(sql, "/* ${WHERE_GOL_PARC_INATIVOS} */", SQLUtils.buildINClauseByValues("PAR.CODVEND", filtersGOL.getVendedores()));
			}
			if (filtersGOL.getParceiros() != null) {
				filtersGOL.addCondition(sql, "/* ${WHERE_GOL} */", SQLUtils.buildINClauseByValues("PAR.CODPARC", filtersGOL.getParceiros()));
			}
			// When grouping by manager, the CASE built in processVendaVendedorTelemarketing reads
			// VEN.CODGER, so TGFVEN VEN has to be joined here.
			if (!filtersGOL.isAgrupamentoPorVendedor()) {
				// Each replacement keeps the marker after the inserted text, so later steps can
				// still find it.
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
	 * Vendas itens mais vendidos por vendedor/telemarketing de parceiro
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
			// As in the partner query, TGFVEN VEN is joined only when the CASE needs VEN.CODGER
			// for manager grouping.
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
	 * Total de vendas do dia
	 */
	public NativeSql getVendasVendedorTelemarketingFatDia(Timestamp data) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		processVendaVendedorTelemarketing(sql, "queVendFatDia.sql", "TGFCAB.CODVEND");

		if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
			filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
		}

		// Reuses the sales expression with its alias changed from VALORVENDA to TOTAL. The leading
		// comma is there because the marker follows another column in the select list.
		StringUtils.replaceString("/* ${campos.TOTAL} */",
				"," + margemContribuicao.buildVenda().replace("VALORVENDA", "TOTAL"), sql.getSqlBuf(), false);

		sql.setNamedParameter("DT.INI", data);
		sql.setNamedParameter("DT.FIN", data);
		return sql;
	}

	/**
	 * Vendas por vendedor/telemarketing.
	 */
	public NativeSql getVendasVendedorTelemarketingFat(Timestamp dataIni, Timestamp dataFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		processVendaVendedorTelemarketing(sql, "queVendFatDia.sql", "TGFCAB.CODVEND");

		// Only dialect 1 gets the variable-cost joins here; other dialects take only the
		// FiltersGOL join and where.
		boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
		if (ehSQLServer) {
			// Region cost with region not taken from the seller: the region comes from the
			// partner, so both TGFPAR and TSIREG are joined through TGFPAR.CODREG.
			if (paramTemCusVarReg && !paramRegiaoPorVend) {
				StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
				StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFCAB.CODPARC AND REG.CODREG = TGFPAR.CODREG /* ${where} */", sql.getSqlBuf(), false);
			} else {
				// Otherwise each cost source is joined separately. For example, region cost with
				// region per seller joins TSIREG on TGFVEN.CODREG and does not join TGFPAR.
				if (paramTemCusVarParc) {
					StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
					StringUtils.replaceString("/* ${where} */", " AND TGFPAR.CODPARC = TGFCAB.CODPARC /* ${where} */", sql.getSqlBuf(), false);
				}
				if (paramTemCusVarReg) {
					StringUtils.replaceString("/* ${tabelas} */", ", TSIREG REG /* ${tabelas} */", sql.getSqlBuf(), false);
					StringUtils.replaceString("/* ${where} */", " AND REG.CODREG = TGFVEN.CODREG /* ${where} */", sql.getSqlBuf(), false);
				}
				// If TGFPAR was joined above, only addJoinEstado is used; otherwise addJoin brings
				// in its own tables at TABELAS_GOL.
				if (filtersGOL != null) {
					if ((paramTemCusVarReg && !paramRegiaoPorVend) || paramTemCusVarParc) {
						filtersGOL.addJoinEstado(sql);
						filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
					} else {
						filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
						filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
					}
				}
			}
		} else if (filtersGOL != null) {
			filtersGOL.addJoin(sql, "/* ${TABELAS_GOL} */");
			filtersGOL.addWhere(sql, "/* ${WHERE_GOL} */", null, false);
		}

		StringUtils.replaceString("/* ${campos.TOTAL} */", "," + margemContribuicao.buildVenda().replace("VALORVENDA", "TOTAL"), sql.getSqlBuf(), false);
		StringUtils.replaceString("/* ${campos.MARGEMCONTRIBUICAO} */", "," + margemContribuicao.buildMargem(), sql.getSqlBuf(), false);

		// The multiple-commission join is enabled only when com.gol.tem.comissao is at least 1 and
		// multiple commission is on.
		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		// The title variable-cost expression is inserted only when com.tem.custo.var.tit is set;
		// otherwise the marker stays as a comment.
		if (paramTemCusVarTit) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		// The tax join needs the bare column name, so a mapping such as TGFCAB.DTNEG becomes
		// DTNEG.
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()).replace("TGFCAB.", "");
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		sql.setNamedParameter("DT.INI", dataIni);
		sql.setNamedParameter("DT.FIN", dataFin);
		return sql;
	}

	/**
	 * Metas dos vendedores/telemarketing.
	 */
	public NativeSql getVendasVendedorTelemarketingMeta(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		// Goals are keyed by MET.CODVEND; "VEN" is the alias used when grouping by manager.
		processVendaVendedorTelemarketing(sql, "queVendMetas.sql", "MET.CODVEND", "VEN");

		// TGFVEN VEN is joined only when the grouping needs VEN.CODGER.
		if (filtersGOL != null && !filtersGOL.isAgrupamentoPorVendedor()) {
			StringUtils.replaceString("/* ${tabelas} */", " ,TGFVEN VEN /* ${tabelas} */ ", sql.getSqlBuf());
			StringUtils.replaceString("/* ${WHERE_GOL} */", " AND MET.CODVEND = VEN.CODVEND /* ${WHERE_GOL} */ ", sql.getSqlBuf());
		}

		sql.setNamedParameter("CODMETA", MGECoreParameter.getParameter("com.gol.cod.meta"));
		// This resource uses DAT.INI/DAT.FIN instead of DT.INI/DT.FIN, and the end date is not
		// widened.
		sql.setNamedParameter("DAT.INI", dtInicio);
		sql.setNamedParameter("DAT.FIN", dtFim);
		return sql;
	}

	/**
	 * Faturamento por parceiro.
	 */
	public NativeSql getVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		// Runs a query straight away to find the top partners. It returns null in consolidated
		// mode, and also when FiltersGOL is set with zero partners configured.
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		NativeSql sql = loadQueVendasParceiroFaturamento(mensal, parceiros);

		// With FiltersGOL no ordering is appended here.
		if (filtersGOL == null) {
			sql.appendSql(" ORDER BY ANOMES");
		}
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Detalhes Notas de venda por parceiro (faturamento).
	 */
	public NativeSql getDetalhesNotasVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		// Note details behind one partner row; 999999 selects partners outside the top list.
		return processNotasVendasParceiro("queDetalhesNotasFaturamento.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Notas de venda por parceiro (faturamento).
	 */
	public NativeSql getNotasVendasParceiroFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queFat.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Margem de contribuição por parceiro.
	 */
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

	/**
	 * Notas de venda por parceiro (margem de contribuição).
	 */
	public NativeSql getNotasVendasParceiroMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queMC.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Lucro por parceiro.
	 */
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

	/**
	 * Notas de venda por parceiro (lucro).
	 */
	public NativeSql getNotasVendasParceiroLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		return processNotasVendasParceiro("queMC.sql", codParc, dtInicio, dtFim);
	}

	/**
	 * Faturamento Geral por parceiro.
	 */
	public NativeSql getVendasParceiroGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		NativeSql sql = loadQueVendasParceiroGeral(false, parceiros);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Rentabilidade Geral por parceiro.
	 */
	public NativeSql getVendasParceiroGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codParc) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		Collection<BigDecimal> parceiros = getParceiros(dtInicio, dtFim);
		// Loads the same overall partner query as getVendasParceiroGeralFaturamento.
		NativeSql sql = loadQueVendasParceiroGeral(codParc == null, parceiros);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		// A null code or 999999 leaves the optional HAVING commented out, so every partner group
		// is returned. Any other code turns it on and keeps only that partner's group.
		if (codParc != null && !"999999".equals(codParc.toString())) {
			StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
			sql.setNamedParameter("CODPARC", codParc);
		}
		return sql;
	}

	//Vendas por Grupo de produto

	/**
	 * Faturamento por Grupo de produto.
	 */
	public NativeSql getVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		dtFim = ajustarDataFim(dtFim);
		// getGruposProduto runs its lookup query immediately, using the widened end date.
		NativeSql sql = loadQueVendasGrupoFaturamento(isMonthly, getGruposProduto(dtInicio, dtFim));

		sql.appendSql(" ORDER BY ANOMES");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Detalhes Notas de venda por Grupo de produto (faturamento).
	 */
	public NativeSql getDetalhesNotasVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queDetalhesNotasFaturamento.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Notas de venda por Grupo de produto (faturamento).
	 */
	public NativeSql getNotasVendasGrupoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queFat.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Margem de contribuição por Grupo de produto.
	 */
	public NativeSql getVendasGrupoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoMargemContribuicao(isMonthly, getGruposProduto(dtInicio, dtFim));

		sql.appendSql(" ORDER BY ANOMES");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Notas de venda por Grupo de produto (margem de contribuição).
	 */
	public NativeSql getNotasVendasGrupoMargemContribuicao(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queMC.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Lucro por Grupo de produto.
	 */
	public NativeSql getVendasGrupoLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		boolean isMonthly = isGOL() || isMensal(dtInicio, dtFim);
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoLucro(isMonthly, getGruposProduto(dtInicio, dtFim));

		sql.appendSql(" ORDER BY ANOMES");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Notas de venda por Grupo de produto (lucro).
	 */
	public NativeSql getNotasVendasGrupoLucro(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		return processNotasVendasGrupo("queMC.sql", codGrupoProd, dtInicio, dtFim);
	}

	/**
	 * Faturamento Geral de Vendas por Grupo de produto.
	 */
	public NativeSql getVendasGrupoGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		// Overall group totals with no date grouping; the optional HAVING stays commented out.
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoGeral(getGruposProduto(dtInicio, dtFim));

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;

	}

	/**
	 * Rentabilidade Geral de Vendas por Grupo de produto.
	 */
	public NativeSql getVendasGrupoGeralRentabilidade(Timestamp dtInicio, Timestamp dtFim, BigDecimal codGrupoProd) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasGrupoGeral(getGruposProduto(dtInicio, dtFim));

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		// As for partners: null or 999999 returns every group; any other code keeps only that
		// group through the HAVING on the group expression.
		if (codGrupoProd != null && !"999999".equals(codGrupoProd.toString())) {
			StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
			sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
		}
		return sql;
	}

	// Vendas por Marca

	/**
	 * Faturamento por Marca.
	 */
	public NativeSql getVendasMarcaFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		// The dates are passed on because getMarcas needs them to pick the top brands.
		NativeSql sql = loadQueVendasMarcaFaturamento(mensal, dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Margem de contribuição por Marca.
	 */
	public NativeSql getVendasMarcaMargemContribuicao(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasMarcaMargemContribuicao(mensal, dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Lucro por Marca.
	 */
	public NativeSql getVendasMarcaLucro(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		boolean mensal = isGOL() || isMensal(dtInicio, dtFim);
		NativeSql sql = loadQueVendasMarcaLucro(mensal, dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Faturamento Geral por Marca.
	 */
	public NativeSql getVendasMarcaGeralFaturamento(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		dtFim = ajustarDataFim(dtFim);
		NativeSql sql = loadQueVendasMarcaGeral(dtInicio, dtFim);

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	//Serviços para buscar as notas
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
	 * Brand drill-down: delegates with a null product code, which processNotasVendasProdutoMarca
	 * takes as a brand lookup.
	 */
	public NativeSql getDetalhesNotasVendasMarcaFaturamento(Timestamp dtInicio, Timestamp dtFim, String marca) throws Exception{
		return processNotasVendasMarca("queDetalhesNotasFaturamento.sql", marca, dtInicio, dtFim, true);
	}

	public NativeSql getDetalhesNotasVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception{
		return processNotasVendasProduto("queDetalhesNotasFaturamento.sql", codProd, dtInicio, dtFim, true);
	}

	public NativeSql getNotasVendasProdutoFaturamento(Timestamp dtInicio, Timestamp dtFim, BigDecimal codProd) throws Exception {
		return processNotasVendasProduto("queFat.sql", codProd, dtInicio, dtFim, true);
	}

	/**
	 * Product margin; same flow as product revenue, using queMC.sql.
	 */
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

	/**
	 * Overall product totals with no date grouping; the optional HAVING stays commented out.
	 */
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

		// A non-null code other than 999999 turns on the HAVING that keeps one product's row.
		if (codProd != null && !"999999".equals(codProd.toString())) {
			StringUtils.replaceString("/*$", "", sql.getSqlBuf(), false);
			StringUtils.replaceString("$*/", "", sql.getSqlBuf(), false);
			sql.setNamedParameter("CODPROD", codProd);
		}

		return sql;
	}

	/**
	 * True when the two timestamps fall in different year-months. A range inside one month is
	 * false, so callers group by day.
	 */
	private boolean isMensal(Timestamp dtInicio, Timestamp dtFim) {
		return TimeUtils.getYearMonth(dtInicio).intValue() != TimeUtils.getYearMonth(dtFim).intValue();
	}

	/**
	 * Common core of the subtype queries: picks the title or negotiation resource, sets the sale
	 * date column, and applies the value options, joins, the extra criterion, the sale/return
	 * block, the filters and the certification filter, in that order. The caller adds GROUP BY and
	 * ORDER BY.
	 */
	private NativeSql processVendasSubTipo(String additionalCriteria) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		// Title-based sales read the subtype from TGFTIT, negotiation-based sales from TGFTPV; the
		// callers' GROUP BY has to follow the same choice.
		sql.loadSql(this.getClass(), config.isTipoTituloVendas() ? "queVendasSubTipoTit.sql" : "queVendasSubTipo.sql");

		// Writes the configured sale date column into the query at its marker.
		StringUtils.replaceString("/* ${TIPO_DATA_VENDA} */", GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()), sql.getSqlBuf());
		
		// Wraps every TGFCAB.VLRNOTA in the loaded text with VLROUTROS, so the other charges are
		// part of every value computed from the note.
		if (config.isSomaOutros()) {
			StringUtils.replaceString("TGFCAB.VLRNOTA", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sql.getSqlBuf(), false);
		}
		// Enables the VLRRETIDO section only when the configuration takes withheld taxes into
		// account.
		if (config.isConsideraImpostoRetidoNota()) {
			sql.removeSQLComment("VLRRETIDO");
		}
		
		if (this.filtersGOL != null) {
			this.filtersGOL.addJoin(sql);
		}
		
		// Appended after the joins and before the sale/return block, so the caller's criterion
		// becomes part of the WHERE clause.
		if (additionalCriteria != null) {
			sql.appendSql(" ").appendSql(additionalCriteria);
		}

		// The alias map covers both title and negotiation tables, so the same saved filters work
		// with either resource.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("TipoTitulo", "TGFTIT");
		manualAlias.put("Financeiro", "TGFFIN");
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoNegociacao", "TGFTPV");
		manualAlias.put("TipoOperacao", "TGFTOP");

		// Adds the four-way sale, return, purchase and purchase-return condition with its own date
		// ranges. It must come before the FiltersGOL conditions and before GROUP BY.
		this.adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
		if (this.filtersGOL != null) {
			this.filtersGOL.addWhere(sql, config.isTipoTituloVendas());
		}

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
		return sql;
	}

	/**
	 * Lists the notes behind one seller row. The seller comes from the item or the header
	 * depending on config, and 999999 lists the notes of sellers outside the selection.
	 */
	private NativeSql processNotasVendasVendedor(String queryResourcePath, BigDecimal codVend, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);

		// Enables the TGFCUS markers before arrumarQueryCustoPor rewrites the cost join.
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		margemContribuicao.arrumarQueryCustoPor(sql);

		// Replaces the grid's select list with note-level columns; DISTINCT removes the repeats
		// caused by item joins.
		StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA," +
				" TGFCAB.CODPARC," +
				" TGFPAR.NOMEPARC," +
				" TGFCAB.DTNEG," +
				" TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);

		if (sql.getSqlBuf().indexOf(", TGFPAR") > -1) {
			StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(), false);
		}

		// These conditions are appended to the end of the loaded text, so the resource must end
		// inside its WHERE clause.
		sql.appendSql(" AND TGFCAB.CODPARC = TGFPAR.CODPARC ");
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
		// Only the sale date type is used here, so returns are bounded by their sale date column
		// and not by the return date.
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

		// codVend must not be null, since its text is compared. For 999999, appendVendedores adds
		// a NOT IN on the selected sellers, matching the ELSE 999999 bucket of the grid.
		if ("999999".equals(codVend.toString())) {
			appendVendedores(sql, false);
		} else {
			// With the seller taken per item, the condition goes on ITE.CODVEND and also joins
			// TGFVEN by the item seller.
			if (config.isVendedorItem()) {
				sql.appendSql(" AND ITE.CODVEND = TGFVEN.CODVEND");
				sql.appendSql(" AND ITE.CODVEND = :CODVEND");
				sql.setNamedParameter("CODVEND", codVend);
			} else {
				sql.appendSql(" AND TGFCAB.CODVEND = :CODVEND");
				sql.setNamedParameter("CODVEND", codVend);
			}
		}

		// The alias map lets both the saved sales filter and the saved product filter resolve
		// against this statement's tables.
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("ItemNota","ITE");
		manualAlias.put("Custo","CUS");
		manualAlias.put("TipoOperacao","TGFTOP");
		manualAlias.put("ViewCabecalhoNota","VCA");
		manualAlias.put("EmpresaFinanceiro","EMP");
		manualAlias.put("TipoNegociacao","TGFTPV");
		manualAlias.put("Vendedor","TGFVEN");
		manualAlias.put("Produto","TGFPRO");
		manualAlias.put("CabecalhoNota","TGFCAB");
		manualAlias.put("Parceiro","TGFPAR");

		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.vendas", manualAlias));
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

		// Final cost rewrite of the statement, after all conditions are in place and before ORDER
		// BY.
		margemContribuicao.atualizarQuery(sql);

		sql.appendSql(" ORDER BY TGFCAB.DTNEG");

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Consolidated mode reads the precomputed table and groups by seller or by manager. Otherwise
	 * the grid query is built with the sales expression.
	 */
	private NativeSql loadQueVendasVendedorFaturamento(boolean mensal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			// The consolidated branches use filtersGOL directly; usaTabelaConsolidada is only true
			// when it was provided at construction.
			filtersGOL.addJoinWhereVendedor(sql);
			// Grouping by seller uses TGFMGC.CODVEND; otherwise rows are gathered under the
			// seller's manager TGFVEN.CODGER, with the nickname added as a second grouped column.
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
			}
		} else {
			// Non-consolidated revenue keeps the date column (rentabilidade false), grouped
			// monthly or daily as chosen by the caller.
			sql.loadSql(this.getClass(), "queGridVend.sql");
			this.prepareQueryVendasVendedor(sql, margemContribuicao.buildVenda(), mensal, false);
		}

		return sql;
	}

	/**
	 * Margin variant of the loader; it differs from the revenue one only in the non-consolidated
	 * resource and expression.
	 */
	private NativeSql loadQueVendasVendedorMargemContribuicao(boolean mensal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
			}
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			if (this.filtersGOL != null) {
			    // Changes the shared filtersGOL: item filters then refer to ITE and join TGFITE,
			    // and this stays set for later statements built with the same FiltersGOL.
			    filtersGOL.addTableAlias("TGFITE", "ITE");
			    filtersGOL.setFazJoinComTGFITE(true);
			}
			this.prepareQueryVendasVendedor(sql, margemContribuicao.buildMargem(true), mensal, false);
		}
		
		return sql;
	}

	/**
	 * Profit variant; loads queGridVendMC.sql and uses the lucro expression.
	 */
	private NativeSql loadQueVendasVendedorLucro(boolean mensal) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", false);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", false);
			}
		} else {
			sql.loadSql(this.getClass(), "queGridVendMC.sql");
			if (this.filtersGOL != null) {
			    filtersGOL.addTableAlias("TGFITE", "ITE");
			    filtersGOL.setFazJoinComTGFITE(true);
			}
			this.prepareQueryVendasVendedor(sql, margemContribuicao.buildLucro(true), mensal, false);
		}
		
		return sql;
	}

	/**
	 * Overall seller totals. In the non-consolidated path it selects six value columns and passes
	 * rentabilidade true, so the result has one row per seller with no date.
	 */
	private NativeSql loadQueVendasVendedorGeral() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if (usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereVendedor(sql);
			if (filtersGOL.isAgrupamentoPorVendedor()) {
				this.prepareQueryVendasConsolidado(sql, "TGFMGC.CODVEND", "TGFVEN.APELIDO", true);
			} else {
				this.prepareQueryVendasConsolidado(sql, "TGFVEN.CODGER", "TGFVEN.APELIDO", true);
			}
		} else {
			// Dialect 1 gets the cost values through the TGFCUS join sections instead of
			// sub-selects.
			sql.loadSql(this.getClass(), "queGridVendGeral.sql");
			// sub-select não é usado no dialeto 1
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			
			// The six value expressions are joined with commas in a fixed order; the resource's
			// later use of these aliases depends on it.
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());
			if (this.filtersGOL != null) {
			    filtersGOL.addTableAlias("TGFITE", "ITE");
			    filtersGOL.setFazJoinComTGFITE(true);
			}
			
			// Without sub-selects the cost table has to be joined, so its FROM and WHERE sections
			// are enabled.
			if (!usarSubSelect) {
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
			
			// mensal false and rentabilidade true: the select list gets the seller code and
			// nickname instead of ANOMES.
			this.prepareQueryVendasVendedor(sql, fieldsBuff.toString(), false, true);
		}
		return sql;
	}

	// Queries da Tabela Consolidada //
	private void prepareQueryVendasConsolidado(NativeSql sql,String aggregateColumn, String extraColumns, boolean isAbaGeral) throws Exception{
		// Sets the consolidated flag on the shared filters before addJoins and addWhere, so they
		// write text for TGFMGC.
		filtersGOL.setUsaTabelaConsolidada(true);
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
		// Keeps the marker after the inserted column, so the extra columns can be inserted at the
		// same place next.
		StringUtils.replaceString("/* ${campos} */", ", " + aggregateColumn + " /* ${campos} */", sql.getSqlBuf());

		if (extraColumns != null) {
			StringUtils.replaceString("/* ${campos} */", ", " + extraColumns+ " /* ${campos} */", sql.getSqlBuf());
		}

		// GROUP BY goes after every condition, so nothing may append WHERE text after this method.
		sql.appendSql(" GROUP BY ");
		// For the overall tab the month column is removed from the select list, so it must also
		// stay out of the GROUP BY.
		if(isAbaGeral){
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}else{
			sql.appendSql("yearMonth(TGFMGC.REFERENCIA), ");
		}

		sql.appendSql(aggregateColumn);

		if (extraColumns != null) {
			sql.appendSql(", ");
			sql.appendSql(extraColumns);
		}
	}

	/**
	 * Consolidated brand grid: groups by brand, showing a null brand as '<SEM MARCA>' in both the
	 * select list and the GROUP BY.
	 */
	private void prepareQueryVendasMarcaConsolidado(NativeSql sql,boolean isAbaGeral) throws Exception{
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
		}else{
			sql.appendSql("yearMonth(TGFMGC.REFERENCIA), ");
		}
		// The same CASE text is used in GROUP BY and in the select list, so the database accepts
		// the selected expression.
		sql.appendSql("(CASE WHEN  TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE TGFPRO.MARCA END) ");
		StringUtils.replaceString("/* ${campos} */", ", (CASE WHEN  TGFPRO.MARCA IS NULL THEN '<SEM MARCA>' ELSE TGFPRO.MARCA END) MARCA /* ${campos} */", sql.getSqlBuf());
	}

	/**
	 * Consolidated grid per matrix partner. Notes are grouped by the parent partner through a left
	 * join, so partners without a parent form one group with a null code.
	 */
	private void prepareQueryVendasMatrizParceiroConsolidado(NativeSql sql,String extraColumns, boolean isAbaGeral) throws Exception{
		String aggregateColumn = "MATRIZ.CODPARC";
		filtersGOL.setUsaTabelaConsolidada(true);
		filtersGOL.addJoins(sql);
		filtersGOL.addWhere(sql);
		filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
		// The LEFT JOIN is inserted at the table marker and the marker is kept for later joins.
		StringUtils.replaceString("/* ${tabelas} */", " LEFT JOIN TGFPAR MATRIZ  ON (TGFPAR.CODPARCMATRIZ = MATRIZ.CODPARC)  /* ${tabelas} */ ", sql.getSqlBuf());
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
		// Adds the partner join and conditions after the reference-date range; both are AND
		// conditions of the same WHERE.
		this.filtersGOL.addJoinWhereParceiro(sql);
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
		
		// The matrix code is selected as CODPARC, so readers of the grid use the same column name
		// as in the per-partner grouping.
		StringUtils.replaceString("/* ${campos} */", ", " + aggregateColumn + " AS CODPARC /* ${campos} */", sql.getSqlBuf());

		if (extraColumns != null) {
			StringUtils.replaceString("/* ${campos} */", ", " + extraColumns+ " /* ${campos} */", sql.getSqlBuf());
		}

		sql.appendSql(" GROUP BY ");
		if(isAbaGeral){
			StringUtils.replaceString("yearMonth(TGFMGC.REFERENCIA) ANOMES,", "", sql.getSqlBuf());
		}else{
			sql.appendSql("yearMonth(TGFMGC.REFERENCIA), ");
		}

		sql.appendSql(aggregateColumn);

		if (extraColumns != null) {
			sql.appendSql(", ");
			sql.appendSql(extraColumns);
		}
	}

    private void prepareQueryVendasVendedor(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade)
            throws Exception {

        // The cost rewrite comes first, so the later marker replacements work on the rewritten
        // text.
        margemContribuicao.arrumarQueryCustoPor(sql);

        // Variable-cost joins and partner joins depend on the dialect; the flag is read again from
        // the data source on each call.
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        ajustaCustoVariavelQueriesVenda(sql);

        // Without dialect 1 cost joins, or with the seller-region case, the partner join is added
        // by addJoinParceiro; with partner or partner-region costs, TGFPAR is already joined by
        // ajustaCustoVariavelQueriesVenda.
        if (filtersGOL != null) {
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

        // The seller key is the item's CODVEND when config assigns sellers per item, otherwise the
        // header's.
        String tabelaVendedor = "";
        String whereGolVendItem = "";
        if (config.isVendedorItem()) {
            tabelaVendedor = "ITE";
            whereGolVendItem = " AND ITE.CODVEND = TGFVEN.CODVEND ";
        } else {
            tabelaVendedor = "TGFCAB";
            whereGolVendItem = " AND TGFCAB.CODVEND = TGFVEN.CODVEND ";
        }

        // The multiple-commission section needs a commission setting of at least 1 (after
        // intValue) together with the multiple-commission parameter.
        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        // The tax join needs the column without the TGFCAB prefix.
        String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())
                .replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */",
                MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        // Replaces the marker with the join between the chosen seller column and TGFVEN.
        StringUtils.replaceString("/* ${GOL-VENDITEM} */", whereGolVendItem, sql.getSqlBuf(), false);

        // The IN list comes only from config's selected sellers, so it is used only when
        // filtersGOL is null.
        String inVendedores = null;
        if (filtersGOL == null) {
            Collection<BigDecimal> vendedores = config.getVendedoresSelecionados();
            if (vendedores == null) {
                vendedores = new ArrayList<>();
            }
            // An empty selection becomes {-1}: the IN list then matches no seller and every row
            // falls into the 999999 bucket.
            if (vendedores.isEmpty()) {
                vendedores.add(BigDecimal.ONE.negate());
            }

            inVendedores = SQLUtils.buildINClauseByValues(tabelaVendedor + ".CODVEND", vendedores);
        }

        // Sellers outside the selection are grouped under code 999999.
        StringBuffer fieldsBuff = new StringBuffer();
        // Example: selected sellers 5 and 7 with header sellers give (CASE WHEN <TGFCAB.CODVEND in
        // 5, 7> THEN TGFCAB.CODVEND ELSE 999999 END), so the sales of seller 9 are added to
        // 999999.
        if (inVendedores != null) {
            fieldsBuff.append("(CASE WHEN ").append(inVendedores);
            if ((filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor())) {
                fieldsBuff.append(" THEN ").append("TGFVEN.CODGER");
            } else {
                fieldsBuff.append(" THEN ").append(tabelaVendedor).append(".CODVEND");
            }
            // The same text is reused in GROUP BY and HAVING, so the grouped and selected
            // expressions are identical.
            fieldsBuff.append(" ELSE ").append("999999").append(" END)");
        } else {
            if ((filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor())) {
                fieldsBuff.append("TGFVEN.CODGER");
            } else {
                fieldsBuff.append(tabelaVendedor).append(".CODVEND");
            }
        }
        // Saved before the alias is appended, so GROUP BY gets the bare expression.
        String codVendExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODVEND,");

        // The nickname is selected only for the overall view without filters, and is labelled
        // OUTROS for sellers outside the selection to match the code bucket.
        String apelidoExp = null;
        if (rentabilidade) {
            if (filtersGOL == null) {
                StringBuffer apelidoExpBuff = new StringBuffer();
                if (inVendedores != null) {
                    apelidoExpBuff.append("(CASE WHEN ").append(inVendedores);
                    apelidoExpBuff.append(" THEN TGFVEN.APELIDO");
                    apelidoExpBuff.append(" ELSE 'OUTROS' END)");
                } else {
                    apelidoExpBuff.append("TGFVEN.APELIDO");
                }

                apelidoExp = apelidoExpBuff.toString();
                fieldsBuff.append(apelidoExp).append(" AS APELIDO,");
            }
        } else {
            // The period column is taken from TGFCAB.DTNEG here, unlike the other grids, which use
            // the configured date type.
            if (mensal) {
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }

            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES,");
        }

        // fieldsExp comes last, after the trailing comma left by the previous column.
        fieldsBuff.append(fieldsExp);
        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        // The title variable-cost text is inserted only if the margin helper's flag is set.
        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(),
                    sql.getSqlBuf(), false);
        }

        // Filter conditions are added after the select list is written and before the saved
        // product filter.
        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, false);
        }

        // Both ViewCabecalhoNota-style names share the key CabecalhoNota; the second put replaces
        // VCA with TGFCAB, so saved filters see TGFCAB.
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("CabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");
        manualAlias.put("CabecalhoNota", "TGFCAB");

        // Only the saved product filter is applied here; sales filters come through
        // adicionaFiltroVendaEdevolucaoVenda below.
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        // TGFVEN must stay in the statement when the overall view shows nicknames or when rows are
        // grouped by manager.
        boolean manterTGFVEN = (filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor());
        margemContribuicao.atualizarQuery(sql, rentabilidade || manterTGFVEN);

        // Runs after atualizarQuery and just before GROUP BY, so its bracketed OR block closes the
        // WHERE clause.
        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

        // GROUP BY repeats the seller expression and, by mode, the nickname or the period
        // expression.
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
     * Appends one AND block with four alternatives: sale returns (GOLSINAL -1, GOLDEV -1), sales
     * (-1, 1), purchases (1, 1) and purchase returns (1, -1). Each uses its own configured date
     * column for the :DT.INI/:DT.FIN range and its own saved filter, so one statement counts sales
     * and returns with their own dates.
     */
    private void adicionaFiltroVendaEdevolucaoVenda(NativeSql sql, Map<String, String> manualAlias) throws Exception {
        // The whole block is one bracketed condition, closed at the end of the method, so the OR
        // branches cannot escape the preceding AND conditions.
        sql.appendSql(" AND (");

        // GOLSINAL is not qualified, so the statement must have only one table with a column of
        // that name.
        sql.appendSql(" (GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()))
                .appendSql(" <= :DT.FIN");

        // In consolidated mode the filter is loaded for the consolidation configuration code from
        // filtersGOL.
        EntityDAO.CompiledCriteria filtroDevVenda;
        if (usaTabelaConsolidada) {
            filtroDevVenda = config.loadFilter("_filtro.devVendas",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
        }

        // Renames the filter's R0_ prefix to D0_ in FROM, WHERE and link expressions, and the
        // sales filter below uses V0_, so the two sale-side filters keep separate aliases in the
        // same statement.
        if (filtroDevVenda != null) {
            if (StringUtils.getEmptyAsNull(filtroDevVenda.getFrom()) != null) {
                filtroDevVenda.setFrom(StringUtils.replaceString(filtroDevVenda.getFrom(), "R0_", "D0_"));
            }
            if (StringUtils.getEmptyAsNull(filtroDevVenda.getWhere()) != null) {
                filtroDevVenda.setWhere(StringUtils.replaceString(filtroDevVenda.getWhere(), "R0_", "D0_"));
            }
            // buildLinkExpressions output is rewritten with the same prefix and stored back, so
            // the helper that writes the filter uses the renamed links.
            List<String> linkExpressions = new ArrayList<String>();
            for (String linkExpression : filtroDevVenda.buildLinkExpressions()) {
                linkExpressions.add(linkExpression.replaceAll("R0_", "D0_"));
            }
            filtroDevVenda.setLinkExpressions(linkExpressions);
        }

        // A null filter is passed on as is; the helper decides what, if anything, it writes in
        // that case.
        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroDevVenda);
        sql.appendSql(")");

        // Sales branch: the sale date column and the saved sales filter with V0_ aliases.
        sql.appendSql(" OR ");
        sql.appendSql(" (GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .appendSql(" <= :DT.FIN");

        // Same loading rule as for returns: consolidation code when the consolidated table is in
        // use.
        EntityDAO.CompiledCriteria filtroVenda;
        if (usaTabelaConsolidada) {
            filtroVenda = config.loadFilter("_filtro.vendas",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
        }

        // Same prefix renaming as for returns, using V0_.
        if (filtroVenda != null) {
            if (StringUtils.getEmptyAsNull(filtroVenda.getFrom()) != null) {
                filtroVenda.setFrom(StringUtils.replaceString(filtroVenda.getFrom(), "R0_", "V0_"));
            }
            if (StringUtils.getEmptyAsNull(filtroVenda.getWhere()) != null) {
                filtroVenda.setWhere(StringUtils.replaceString(filtroVenda.getWhere(), "R0_", "V0_"));
            }
            List<String> linkExpressions = new ArrayList<String>();
            for (String linkExpression : filtroVenda.buildLinkExpressions()) {
                linkExpressions.add(linkExpression.replaceAll("R0_", "V0_"));
            }
            filtroVenda.setLinkExpressions(linkExpressions);
        }

        // The sales filter is written inside the sales branch, so it narrows only notes with
        // GOLDEV 1 and GOLSINAL -1.
        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroVenda);
        sql.appendSql(")");

        // Purchase branch: purchase date type and purchase filter, with its aliases kept
        // unchanged.
        sql.appendSql(" OR ");
        sql.appendSql(" (GOLSINAL = 1 AND TGFTOP.GOLDEV = 1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
                .appendSql(" <= :DT.FIN");

        // Purchase filters are loaded like the sales ones, with the consolidation code when
        // needed.
        EntityDAO.CompiledCriteria filtroCompra;
        if (usaTabelaConsolidada) {
            filtroCompra = config.loadFilter("_filtro.compras",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
        }

        // Links are rebuilt without renaming, so the purchase filters keep their R0_ aliases.
        if (filtroCompra != null) {
            filtroCompra.setLinkExpressions(filtroCompra.buildLinkExpressions());
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroCompra);
        sql.appendSql(")");

        // Purchase-return branch, with its own date type and filter.
        sql.appendSql(" OR ");
        sql.appendSql(" (GOLSINAL = 1 AND TGFTOP.GOLDEV = -1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevCompra()))
                .appendSql(" <= :DT.FIN");

        EntityDAO.CompiledCriteria filtroDevCompra;
        if (usaTabelaConsolidada) {
            filtroDevCompra = config.loadFilter("_filtro.devCompras",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroDevCompra = config.loadFilter("_filtro.devCompras", manualAlias);
        }

        if (filtroDevCompra != null) {
            filtroDevCompra.setLinkExpressions(filtroDevCompra.buildLinkExpressions());
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroDevCompra);
        sql.appendSql(")");

        // Closes the outer bracket opened at the start of the block.
        sql.appendSql(")");
    }

    /**
     * Builds AND <table>.CODVEND [NOT] IN (:VEND_0, :VEND_1, ...) from config's selected sellers,
     * binding each code under the name without the colon. An empty selection writes (-1). The
     * result replaces placeHolder when given, otherwise it is appended. Example: sellers 5 and 7,
     * NOT IN, TGFCAB gives " AND TGFCAB.CODVEND NOT IN (:VEND_0, :VEND_1)".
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
        for (Iterator<BigDecimal> iterator = config.getVendedoresSelecionados().iterator(); iterator.hasNext();) {
            BigDecimal codVend = iterator.next();

            // Indexed names keep each binding distinct within one statement.
            String param = ":VEND_" + index;
            buff.append(param);
            if (iterator.hasNext()) {
                buff.append(", ");
            }
            // substring(1) drops the colon, because setNamedParameter takes the bare name.
            sql.setNamedParameter(param.substring(1), codVend);

            index++;
        }

        // Index 0 after the loop means nothing was listed; -1 keeps the IN list valid SQL.
        if (index == 0) {
            buff.append("-1");
        }

        buff.append(")");

        // With a placeholder the text goes where the query expects it; without one it is appended,
        // which requires the statement to end inside its WHERE clause.
        if (placeHolder != null) {
            StringUtils.replaceString(placeHolder, buff.toString(), sql.getSqlBuf(), false);
        } else {
            sql.appendSql(buff.toString());
        }
    }

    /**
     * Chooses the item or header seller column in the same way as prepareQueryVendasVendedor.
     */
    private void appendVendedores(NativeSql sql, boolean isInclusive) {
        appendVendedores(sql, isInclusive, config.isVendedorItem() ? "ITE" : "TGFCAB", null);
    }

    /**
     * Two-argument form for queries whose manager code comes from TGFVEN.CODGER.
     */
    private void processVendaVendedorTelemarketing(NativeSql sql, String queryResourcePath, String fieldVendedor)
            throws Exception {
        processVendaVendedorTelemarketing(sql, queryResourcePath, fieldVendedor, null);
    }

    /**
     * Appends one telemarketing query: it builds the CODVEND expression, loads the resource into
     * sql, writes the expression at ${campos.CODVEND} and appends GROUP BY on that expression.
     * Several calls on one NativeSql can therefore be joined by the caller with UNION.
     */
    private void processVendaVendedorTelemarketing(NativeSql sql, String queryResourcePath, String fieldVendedor,
            String aliasTGFVEN) throws Exception {
        // The IN list comes from config's sellers when there are no filters (an empty list becomes
        // {-1}), or from filtersGOL.getVendedores when that is set; otherwise there is no list and
        // no 999999 bucket.
        String inVendedores = null;
        if (filtersGOL == null) {
            Collection<BigDecimal> vendedores = config.getVendedoresSelecionados();

            if (vendedores == null) {
                vendedores = new ArrayList<>();
            }

            if (vendedores.isEmpty()) {
                vendedores.add(BigDecimal.ONE.negate());
            }

            inVendedores = SQLUtils.buildINClauseByValues(fieldVendedor, vendedores);
        } else if (filtersGOL.getVendedores() != null) {
            inVendedores = SQLUtils.buildINClauseByValues(fieldVendedor, filtersGOL.getVendedores());
        }

        StringBuffer fieldsBuff = new StringBuffer();
        // Example: PAR.CODVEND, filter sellers {3}, manager grouping, alias VEN gives (CASE WHEN
        // <PAR.CODVEND in 3> THEN VEN.CODGER ELSE 999999 END).
        if (inVendedores != null) {
            fieldsBuff.append("(CASE WHEN ").append(inVendedores);
            if ((filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor())) {
                fieldsBuff.append(" THEN ").append(aliasTGFVEN != null ? aliasTGFVEN + ".CODGER" : "TGFVEN.CODGER");
            } else {
                fieldsBuff.append(" THEN ").append(fieldVendedor);
            }
            fieldsBuff.append(" ELSE ").append("999999").append(" END)");
        } else {
            if ((filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor())) {
                fieldsBuff.append(aliasTGFVEN != null ? aliasTGFVEN + ".CODGER" : "TGFVEN.CODGER");
            } else {
                fieldsBuff.append(fieldVendedor);
            }
        }

        // Saved without the alias, for the GROUP BY appended below.
        String fieldExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODVEND");

        // Loaded after the expression is built; its marker must be in this resource's text.
        sql.loadSql(getClass(), queryResourcePath);
        StringUtils.replaceString("/* ${campos.CODVEND} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        // GROUP BY is appended right after loading, so the resource must end where GROUP BY can
        // follow, and later UNION or ORDER BY text goes after it.
        sql.appendSql(" GROUP BY ").appendSql(fieldExp);
    }

    /**
     * Partner revenue loader. Consolidated mode groups by the partner or by its matrix; otherwise
     * the revenue query is prepared with the top-partner list.
     */
    private NativeSql loadQueVendasParceiroFaturamento(boolean mensal, Collection<BigDecimal> parceiros)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        // Consolidated mode relies on filtersGOL, which is present whenever usaTabelaConsolidada
        // is true.
        if (usaTabelaConsolidada) {
            sql.loadSql(getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);

            // Per-partner grouping uses TGFMGC.CODPARC; otherwise the matrix builder joins the
            // parent partner.
            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(null), false);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(null), false);
            }
        } else {
            // The partner list may be null here, in which case prepareQueryVendasParceiro groups
            // by every partner.
            sql.loadSql(getClass(), "queFat.sql");
            prepareQueryVendasParceiro(sql, margemContribuicao.buildVenda(), mensal, false, parceiros);
        }

        return sql;
    }

    /**
     * Margin variant; in consolidated mode it passes the list to getVendasParceiroExtraColumns,
     * whose result depends only on the name parameter and the grouping mode.
     */
    private NativeSql loadQueVendasParceiroMargemContribuicao(boolean mensal, Collection<BigDecimal> parceiros)
            throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);

            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(parceiros), false);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(parceiros), false);
            }
        } else {
            sql.loadSql(getClass(), "queMC.sql");

            // The cost rewrite runs before prepareQueryVendasParceiro fills the markers.
            margemContribuicao.arrumarQueryCustoPor(sql);

            prepareQueryVendasParceiro(sql, margemContribuicao.buildMargem(true), mensal, false, parceiros);
        }

        return sql;
    }

    /**
     * Profit variant of the partner loader.
     */
    private NativeSql loadQueVendasParceiroLucro(boolean mensal, Collection<BigDecimal> parceiros) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        if (usaTabelaConsolidada) {
            sql.loadSql(getClass(), "queGridVendConsolidado.sql");
            filtersGOL.addJoinWhereParceiro(sql);

            if (filtersGOL.isAgrupamentoPorParceiro()) {
                prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", getVendasParceiroExtraColumns(null), false);
            } else {
                prepareQueryVendasMatrizParceiroConsolidado(sql, getVendasParceiroExtraColumns(null), false);
            }
        } else {
            sql.loadSql(getClass(), "queMC.sql");

            margemContribuicao.arrumarQueryCustoPor(sql);
            prepareQueryVendasParceiro(sql, margemContribuicao.buildLucro(true), mensal, false, parceiros);
        }

        return sql;
    }

	/**
	 * Overall partner loader. In the non-consolidated path it builds the six value columns and
	 * prepares the query with rentabilidade true, so rows carry RAZAOSOCIAL instead of a period.
	 */
	private NativeSql loadQueVendasParceiroGeral(boolean todos, Collection<BigDecimal> parceiros) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.addJoinWhereParceiro(sql);
			if(filtersGOL.isAgrupamentoPorParceiro()) {
				prepareQueryVendasConsolidado(sql, "TGFMGC.CODPARC", this.getVendasParceiroExtraColumns(null), true);
			} else {
				prepareQueryVendasMatrizParceiroConsolidado(sql, this.getVendasParceiroExtraColumns(null), true);
			}
		} else {
			sql.loadSql(this.getClass(), "queGeral.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
	
			// Dialect 1 uses the TGFCUS join sections instead of sub-selects for the cost values.
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(margemContribuicao.buildCustoFixo());
			if(!usarSubSelect){
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
			// mensal false and rentabilidade true: no period column, and the partner name is
			// added.
			prepareQueryVendasParceiro(sql, fieldsBuff.toString(), false, true, parceiros);
		}
		return sql;
	}

	/**
	 * Builds the product-group query. With a positive group count it ranks groups by sales and
	 * keeps the top N rows; with zero it lists distinct groups with no limit.
	 * processNotasVendasGrupo also embeds this text as a sub-query, where the outer statement
	 * binds its :DT.INI/:DT.FIN.
	 */
	private NativeSql loadQueGrupos() throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), "queGrupos.sql");
		// The value column is needed only for ranking; the plain distinct list has no GROUP BY.
		if (config.getParamQtdGrupos() > 0) {
			StringUtils.replaceString("/* {campos} */", "GRU.CODGRUPOPROD, " + margemContribuicao.buildVenda(), sql.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* {campos} */", "DISTINCT GRU.CODGRUPOPROD", sql.getSqlBuf(), false);
		}

		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DT.INI");
		sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DT.FIN");

		// TGFTPV is removed from the query through the margin helper's eliminarTabela.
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

		// Filter conditions are written straight into the buffer with item aliases, after the
		// estado and partner joins.
		if(filtersGOL != null) {
			filtersGOL.addTableAlias("TGFITE", "ITE");
			
			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.setFazJoinComTGFITE(true);
			
			filtersGOL.addWhere(sql.getSqlBuf(), false);
		}
		
		// setMaxRows keeps the top N groups, and the order by VALORVENDA descending makes those
		// the best sellers.
		if (config.getParamQtdGrupos() > 0) {
			sql.setMaxRows(config.getParamQtdGrupos());
			sql.appendSql(" GROUP BY GRU.CODGRUPOPROD ORDER BY VALORVENDA DESC");
		}

		return sql;
	}

	/**
	 * Group revenue loader. Consolidated mode groups by TGFPRO.CODGRUPOPROD with its description;
	 * otherwise the top-group list drives the CASE bucket.
	 */
	private NativeSql loadQueVendasGrupoFaturamento(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			// Product and group joins come before the shared consolidated builder adds its own
			// joins and filters.
			filtersGOL.addJoinWhereProduto(sql);
			filtersGOL.addJoinWhereGrupoProduto(sql);
			prepareQueryVendasConsolidado(sql, "TGFPRO.CODGRUPOPROD", "DESCRGRUPOPROD", false);
		} else {
			sql.loadSql(this.getClass(), "queFat.sql");
			prepareQueryVendasGrupo(sql, margemContribuicao.buildVenda(), mensal, false, grupos);
		}
		return sql;
	}

	/**
	 * Margin variant; same consolidated branch, margin expression in the other path.
	 */
	private NativeSql loadQueVendasGrupoMargemContribuicao(boolean mensal, Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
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
		if(usaTabelaConsolidada) {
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

	/**
	 * Overall group loader with the six value columns and no period.
	 */
	private NativeSql loadQueVendasGrupoGeral(Collection<BigDecimal> grupos) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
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

			if(!usarSubSelect){
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}

			prepareQueryVendasGrupo(sql, fieldsBuff.toString(), false, true, grupos);
		}
		return sql;
	}

	/**
	 * Top products for the normal grids; in consolidated mode this returns null.
	 */
	private Collection<BigDecimal> getProdutos(Timestamp dtIni, Timestamp dtFin) throws Exception {
		return getProdutos(dtIni, dtFin, false);
	}

	/**
	 * Returns the top product codes by sales, limited to config.getQtdProdutos(). An empty result
	 * becomes {-1}, so IN lists built from it match nothing and every product falls into 999999.
	 * In consolidated mode it queries TGFMGC only when verNotas is true, and returns null
	 * otherwise.
	 */
	private Collection<BigDecimal> getProdutos(Timestamp dtIni, Timestamp dtFin, boolean verNotas) throws Exception {

		// The consolidated grids do not need the list, so no query is run.
		if(usaTabelaConsolidada && !verNotas) {
			return null;
		}
		
		NativeSql sql = new NativeSql(jdbc);
		
		// Consolidated lookup: sums VALORVENDA per product over the filter's own dates, not the
		// method arguments, and orders by the sum.
		if(usaTabelaConsolidada) {
			sql.appendSql(" SELECT TGFMGC.CODPROD, SUM(VALORVENDA) FROM TGFMGC /* ${tabelas} */ WHERE TGFMGC.GOLSINAL = -1 ");
		
			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);
			filtersGOL.addFiltroConfiguracaoConsolidacao(sql);
			
			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");

			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());
			
			sql.appendSql(" GROUP BY TGFMGC.CODPROD ORDER BY 2 DESC ");
			
			// Binds the dates of filtersGOL, so the drill-down's others list matches the range the
			// filters chose.
			sql.setNamedParameter("DT.INI", filtersGOL.getFilterDtini());
			sql.setNamedParameter("DT.FIN", filtersGOL.getFilterDtfim());
		} else {
			// Non-consolidated lookup ranks products by the sales expression renamed to TOTAL.
			sql.loadSql(this.getClass(), "queProdutos.sql");
			String strCampo = " TGFPRO.CODPROD, ";
			// The renamed alias keeps this column from clashing with any VALORVENDA alias in the
			// resource.
			strCampo += StringUtils.replaceString(margemContribuicao.buildVenda(), "VALORVENDA", "TOTAL");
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
	
			// Filter conditions use the ITE alias for item fields, and the TGFITE join flag is set
			// on the shared filters.
			if(filtersGOL != null) {
				
				Map<String, String> alias = new HashMap<String, String>();
				alias.put("TGFITE", "ITE");
	
				filtersGOL.addJoinEstado(sql);
				filtersGOL.addJoinParceiro(sql);
				filtersGOL.setFazJoinComTGFITE(true);
				filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
			}

			// Ordering by the value column descending, then by code, gives a fixed order when
			// values tie.
			sql.appendSql(" GROUP BY TGFPRO.CODPROD ");
			sql.appendSql(" ORDER BY 2 DESC, 1");
			
			sql.setNamedParameter("DT.INI", dtIni);
			sql.setNamedParameter("DT.FIN", dtFin);
		}

		// The row limit applies to both branches, so at most getQtdProdutos codes are returned.
		sql.setMaxRows(config.getQtdProdutos());
		
		ResultSet rs = sql.executeQuery();

		Collection<BigDecimal> result = new ArrayList<BigDecimal>();

		while (rs.next()) {
			result.add(rs.getBigDecimal(1));
		}

		// -1 is not a real product code, so the list stays non-empty for IN and NOT IN clauses
		// without matching anything.
		if (result.isEmpty()) {
			result.add(BigDecimal.ONE.negate()); //Nenhum produto vai achar resultado, condição para outros produtos
		}
		return result;
	}

	/**
	 * Returns the trimmed brand names of the top brands by sales, limited to
	 * config.getQtdMarcas(). A null brand can appear as a null entry, and an empty result becomes
	 * {"OUTROS"}. The query uses the sale date type and the saved sales and product filters.
	 */
	private Collection<String> getMarcas(Timestamp dtIni, Timestamp dtFin) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		
		sql.loadSql(this.getClass(), "queProdutos.sql");
		
		// Grouping and selecting the trimmed brand treats values that differ only in outer spaces
		// as one brand.
		String strCampo = " trim(TGFPRO.MARCA) AS MARCA, ";
		strCampo += StringUtils.replaceString(margemContribuicao.buildVenda(), "VALORVENDA", "TOTAL");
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

		if(filtersGOL != null) {
			
			Map<String, String> alias = new HashMap<String, String>();
			alias.put("TGFITE", "ITE");

			filtersGOL.addJoinEstado(sql);
			filtersGOL.addJoinParceiro(sql);
			filtersGOL.setFazJoinComTGFITE(true);
			// The last argument here is true, while getProdutos passes false for the same call;
			// the difference is handled inside FiltersGOL.addWhere.
			filtersGOL.addWhere(sql.getSqlBuf(), alias, false, true);
		}

		sql.appendSql(" GROUP BY trim(TGFPRO.MARCA) ");
		sql.appendSql(" ORDER BY 2 DESC, 1");
		
		sql.setNamedParameter("DT.INI", dtIni);
		sql.setNamedParameter("DT.FIN", dtFin);

		// Keeps the top N brands; ties are broken by the brand name.
		sql.setMaxRows(config.getQtdMarcas());
		
		ResultSet rs = sql.executeQuery();

		Collection<String> result = new ArrayList<String>();

		while (rs.next()) {
			result.add(rs.getString(1));
		}

		// The OUTROS placeholder keeps later IN lists non-empty.
		if (result.isEmpty()) {
			result.add("OUTROS"); //Nenhuma marca vai achar resultado, condição para outras marcas
		}
		return result;
	}

	/**
	 * Brand revenue loader. Consolidated mode groups by brand from TGFMGC; otherwise
	 * prepareQueryVendasMarca fetches the top brands itself.
	 */
	private NativeSql loadQueVendasMarcaFaturamento(boolean mensal, Timestamp dtIni, Timestamp dtFin)	throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			// The flag is set before addJoinWhereProduto so that join is written for the
			// consolidated table.
			filtersGOL.setUsaTabelaConsolidada(true);
			filtersGOL.addJoinWhereProduto(sql);
			
			prepareQueryVendasMarcaConsolidado(sql, false);
		} else {
			sql.loadSql(this.getClass(), "queFat.sql");
			
			prepareQueryVendasMarca(sql, margemContribuicao.buildVenda(), mensal, false, dtIni, dtFin, true);
		}
		return sql;
	}

	private NativeSql loadQueVendasMarcaMargemContribuicao(boolean mensal, Timestamp dtIni, Timestamp dtFin)
			throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		if(usaTabelaConsolidada) {
			sql.loadSql(this.getClass(), "queGridVendConsolidado.sql");
			filtersGOL.setUsaTabelaConsolidada(true);
			filtersGOL.addJoinWhereProduto(sql);
			
			prepareQueryVendasMarcaConsolidado(sql, false);
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			margemContribuicao.arrumarQueryCustoPor(sql);
			
			if(filtersGOL != null) {
				filtersGOL.setFazJoinComTGFITE(true);
				filtersGOL.addTableAlias("TGFITE", "ITE");
			}
				
			prepareQueryVendasMarca(sql, margemContribuicao.buildMargem(true), mensal, false, dtIni, dtFin);
		}
		return sql;
	}

	private NativeSql loadQueVendasMarcaLucro(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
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
	 * Overall brand loader: six value columns in the normal path, or the consolidated brand grid
	 * without a month column.
	 */
	private NativeSql loadQueVendasMarcaGeral(Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		if(usaTabelaConsolidada) {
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
	
			if(!usarSubSelect){
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
	
			prepareQueryVendasMarca(sql, fieldsBuff.toString(), false, true, dtIni, dtFin);
		}
		return sql;
	}

	/**
	 * Product revenue loader. In consolidated mode getProdutos returns null, so
	 * getVendasProdutoExtraColumns returns the plain DESCRPROD, MARCA and COMPLDESC columns for
	 * the grouping.
	 */
	private NativeSql loadQueVendasProdutoFaturamento(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			// With the consolidated table and verNotas false, this call returns null without
			// querying.
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), false);
			
		} else {
			sql.loadSql(this.getClass(), "queFat.sql");
			
			// Non-consolidated revenue joins items, so filter conditions must use the ITE alias.
			if (filtersGOL != null) {
				filtersGOL.addTableAlias("TGFITE", "ITE");
				filtersGOL.setFazJoinComTGFITE(true);
			}

			prepareQueryVendasProduto(sql, this.margemContribuicao.buildVenda(), mensal, false, dtIni, dtFin, true);
		}
		
		return sql;
	}

	private NativeSql loadQueVendasProdutoMargemContribuicao(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), false);
			
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			
			this.margemContribuicao.arrumarQueryCustoPor(sql);
	
			prepareQueryVendasProduto(sql, this.margemContribuicao.buildMargem(true), mensal, false, dtIni, dtFin);
		}

		return sql;
	}

	private NativeSql loadQueVendasProdutoLucro(boolean mensal, Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), false);
			
		} else {
			sql.loadSql(this.getClass(), "queMC.sql");
			
			this.margemContribuicao.arrumarQueryCustoPor(sql);
	
			prepareQueryVendasProduto(sql, this.margemContribuicao.buildLucro(true), mensal, false, dtIni, dtFin);
		}		

		return sql;
	}

	private NativeSql loadQueVendasProdutoGeral(Timestamp dtIni, Timestamp dtFin) throws Exception {
		NativeSql sql = new NativeSql(this.jdbc);
		
		if (usaTabelaConsolidada) {
			sql.loadSql(getClass(), "queGridVendConsolidado.sql");
			
			filtersGOL.addJoinWhereProduto(sql);
			
			Collection<BigDecimal> topProdutos = getProdutos(dtIni, dtFin);
			prepareQueryVendasConsolidado(sql, "TGFMGC.CODPROD", getVendasProdutoExtraColumns( topProdutos ), true);
			
		} else {
		
			sql.loadSql(this.getClass(), "queGeral.sql");
			this.margemContribuicao.arrumarQueryCustoPor(sql);
			
			boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
			
			StringBuffer fieldsBuff = new StringBuffer();
			fieldsBuff.append(this.margemContribuicao.buildVenda());
			fieldsBuff.append(", ").append(this.margemContribuicao.buildLucro(usarSubSelect));
			fieldsBuff.append(", ").append(this.margemContribuicao.buildMargem(usarSubSelect));
			fieldsBuff.append(", ").append(this.margemContribuicao.buildCustoGerencial(usarSubSelect));
			fieldsBuff.append(", ").append(this.margemContribuicao.buildCustoVariavel());
			fieldsBuff.append(", ").append(this.margemContribuicao.buildCustoFixo());
			// Remove os comentarios da query quando nao usa sub-select
			if (!usarSubSelect) {
				sql.removeSQLComment("FROM_TGFCUS");
				sql.removeSQLComment("WHERE_TGFCUS");
			}
			prepareQueryVendasProduto(sql, fieldsBuff.toString(), false, true, dtIni, dtFin);
		}
		
		return sql;
	}

	/**
	 * Extra columns for the consolidated product grid. Null gives the plain descriptive columns. A
	 * list gives CASE columns that are blank for products outside it, so the others bucket has no
	 * description. An empty list gets -1 first.
	 */
	private String getVendasProdutoExtraColumns(Collection<BigDecimal> topProdutos) {
		// Null is the case the consolidated loaders reach, because getProdutos returns null for
		// them.
		if (topProdutos == null) {
			return "TGFPRO.DESCRPROD, TGFPRO.MARCA, TGFPRO.COMPLDESC";
		} else {
			StringBuffer extraColumns = new StringBuffer(); 
	
			// The -1 keeps the IN clause valid while matching no product.
			if (topProdutos != null && topProdutos.size() == 0) {
				topProdutos.add(BigDecimal.valueOf(-1));
			}
	
			String inEntities = SQLUtils.buildINClauseByValues("TGFMGC.CODPROD", topProdutos);
			
			// Each column becomes (CASE WHEN (<in list>) THEN <column> ELSE '' END) <alias>.
			String template = "(CASE WHEN (%s) THEN %s ELSE '' END) %s";

			extraColumns.append(String.format(template, inEntities, "TGFPRO.DESCRPROD", "DESCRPROD"));
			extraColumns.append(", ");
			extraColumns.append(String.format(template, inEntities, "TGFPRO.MARCA", "MARCA"));
			extraColumns.append(", ");
			extraColumns.append(String.format(template, inEntities, "TGFPRO.COMPLDESC", "COMPLDESC"));
			
			return extraColumns.toString();
		}
	}

	/**
	 * Picks the partner name column for the consolidated grids: razão social unless
	 * fin.apresenta.nome.ou.razao.social is exactly zero, taken from TGFPAR or from MATRIZ
	 * depending on the grouping. Example: parameter 1 with matrix grouping gives
	 * MATRIZ.RAZAOSOCIAL.
	 */
	private String getVendasParceiroExtraColumns(Collection<BigDecimal> topParceiros) throws Exception {
		BigDecimal nomeRazaoParc = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
		// compareTo tests the numeric value, so 0.00 also counts as zero; a missing parameter
		// falls back to razão social.
		if (nomeRazaoParc == null || BigDecimal.ZERO.compareTo(nomeRazaoParc) != 0) {
			return filtersGOL.isAgrupamentoPorParceiro() ? "TGFPAR.RAZAOSOCIAL" : "MATRIZ.RAZAOSOCIAL";
		} else {
			return filtersGOL.isAgrupamentoPorParceiro() ? "TGFPAR.NOMEPARC" : "MATRIZ.NOMEPARC";
		}
	}

	/**
	 * Builds the per-partner grid. It writes the partner code expression (with 999999 for partners
	 * outside the list, or for a missing matrix), either the name or a period that follows return
	 * or sale dates, and the value columns, then adds the filters, GROUP BY and an optional HAVING
	 * on :CODPARC.
	 */
	private void prepareQueryVendasParceiro(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Collection<BigDecimal> parceiros) throws Exception {
		// An empty list gets -1, so every partner falls into 999999 instead of the IN clause being
		// left empty.
		if (parceiros != null && parceiros.isEmpty()) {
			parceiros.add(BigDecimal.ONE.negate());
		}

		// Same commission rule as elsewhere: a setting of at least 1 after intValue and multiple
		// commission on.
		if (this.paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}

		ajustaCustoVariavelQueriesVenda(sql);

		if( filtersGOL != null ) {
			filtersGOL.addJoinEstado(sql);

			// TGFPAR is joined when the filters need partner fields or when grouping by matrix
			// reads CODPARCMATRIZ.
			if (filtersGOL.filtraPorParceiro() || filtersGOL.isAgrupamentoPorMatriz()) {
				filtersGOL.addJoin(sql, "TGFPAR", "/* ${tabelas} */");
			}
		}

		// Returns are placed in time by the return date type and sales by the sale date type; both
		// are used in the period CASE below.
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda());

		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()).replace("TGFCAB.", "");

		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		// With a list, the IN clause is on the note's partner or on its matrix, matching the
		// grouping mode.
		String inParceiros = null;
		if (parceiros != null) {
			if (filtersGOL.isAgrupamentoPorParceiro()) {
				inParceiros = SQLUtils.buildINClauseByValues("TGFCAB.CODPARC", parceiros);
			} else {
				inParceiros = SQLUtils.buildINClauseByValues("TGFPAR.CODPARCMATRIZ", parceiros);
			}
		}

		StringBuffer fieldsBuff = new StringBuffer();
		fieldsBuff.append(fieldsExp);

		StringBuffer codParcExpBuff = new StringBuffer();
		// Example with list {10, 20} and per-partner grouping: partner 10 stays 10 and partner 30
		// becomes 999999. With matrix grouping, a partner without a matrix is sent to 999999
		// before the list is checked.
		if (inParceiros != null) {
			// With matrix grouping, the null test comes first so that partners without a matrix
			// join the others bucket.
			if (filtersGOL != null && !filtersGOL.isAgrupamentoPorParceiro()) {
				codParcExpBuff.append("(CASE WHEN TGFPAR.CODPARCMATRIZ IS NULL THEN ").append("999999");
				codParcExpBuff.append(" WHEN ");
				codParcExpBuff.append(inParceiros);
				codParcExpBuff.append(" THEN TGFPAR.CODPARCMATRIZ");
			} else {
				codParcExpBuff.append("(CASE WHEN ");
				codParcExpBuff.append(inParceiros);
				codParcExpBuff.append(" THEN TGFCAB.CODPARC");
			}
			codParcExpBuff.append(" ELSE ").append("999999").append(" END)");
		} else {
			if (filtersGOL != null && !filtersGOL.isAgrupamentoPorParceiro()) {
				codParcExpBuff.append("TGFPAR.CODPARCMATRIZ");
			} else {
				codParcExpBuff.append("TGFCAB.CODPARC");
			}
		}

		// The partner column follows the value columns, and the trailing comma is for the name or
		// period column that comes next.
		fieldsBuff.append(", ").append(codParcExpBuff).append(" AS CODPARC, ");

		StringBuffer razaoSocialExpBuff = null;
		// The overall view shows the razão social, labelled OUTROS outside the list, and it is
		// grouped together with the code.
		if (rentabilidade) {
			razaoSocialExpBuff = new StringBuffer();
			if (inParceiros != null) {
				razaoSocialExpBuff.append("(CASE WHEN ");
				razaoSocialExpBuff.append(inParceiros);
				razaoSocialExpBuff.append(" THEN TGFPAR.RAZAOSOCIAL");
				razaoSocialExpBuff.append(" ELSE 'OUTROS' END)");
			} else {
				razaoSocialExpBuff.append("TGFPAR.RAZAOSOCIAL");
			}

			fieldsBuff.append(razaoSocialExpBuff);
			fieldsBuff.append(" AS RAZAOSOCIAL");

			// TGFPAR is joined at the ${TGFCAB} marker only when the text does not mention TGFPAR
			// anywhere, since RAZAOSOCIAL needs it.
			if (sql.getSqlBuf().indexOf("TGFPAR") < 0) {
				StringUtils.replaceString("/* ${TGFCAB} */", "LEFT JOIN TGFPAR TGFPAR ON (TGFPAR.CODPARC = TGFCAB.CODPARC)", sql.getSqlBuf(), false);
			}
		} else {
			// The period uses the return date for GOLDEV -1 rows and the sale date otherwise, so
			// each row is placed by the date that admitted it in the sale/return block.
			if (mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}
			// The ANOMES expression here is repeated word for word in the GROUP BY below.
			fieldsBuff.append("( CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE "+ dataVenda + " END) AS ANOMES");			
		}

		StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

		// Soma os outros valores ao valor da nota
		if (this.config.isSomaOutros()) {
			// Here the last argument to replaceString is true, unlike the other VLRNOTA
			// replacements in this class.
			StringUtils.replaceString("TGFCAB.VLRNOTA", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", sql.getSqlBuf(), true);
		}

		if (this.margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		// A fresh GerenteOnLineConfig for the current authenticated user hides the field from here
		// on. The saved product filter and the certification filter below come from that config.
		GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");
		
		// The sale/return block uses the field config's date types and filters, since it reads
		// this.config.
		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);
		
		GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

		// Changes the shared filters (ITE alias, TGFITE join) before writing their conditions.
		if (filtersGOL != null) {
			filtersGOL.addTableAlias("TGFITE", "ITE");
			filtersGOL.setFazJoinComTGFITE(true);
			filtersGOL.addWhere(sql, false);
			// Matrix grouping needs TGFPAR linked to the note, so the link is repeated as a
			// condition.
			if (filtersGOL.isAgrupamentoPorMatriz()) {
				sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
			}
		}

		// GROUP BY repeats the partner expression and the name or the period expression.
		sql.appendSql(" GROUP BY ").appendSql(codParcExpBuff.toString());

		if (rentabilidade) {
			sql.appendSql(", ").appendSql(razaoSocialExpBuff.toString());
		} else {
			if (mensal) {
				sql.appendSql(", yearMonth");
			} else {
				sql.appendSql(", onlyDate");
			}
			sql.appendSql( "( CASE WHEN TGFTOP.GOLDEV = -1 THEN " + dataDevVenda + " ELSE "+ dataVenda + " END)");
		}

		sql.appendSql("/*$ HAVING ").appendSql(codParcExpBuff.toString()).appendSql(" = :CODPARC $*/");
	}

	/**
	 * Top partners for the grids; in consolidated mode, and with FiltersGOL and a count of zero,
	 * this returns null.
	 */
	private Collection<BigDecimal> getParceiros(Timestamp dtInicio, Timestamp dtFim) throws Exception {
		return getParceiros(dtInicio, dtFim, false);
	}

	/**
	 * Returns the top partner codes by sales, limited to config.getQtdParceiros(), grouped by
	 * partner or by matrix. A null result means no IN list, so every partner has its own row. An
	 * empty list is possible; prepareQueryVendasParceiro then adds -1.
	 */
	private Collection<BigDecimal> getParceiros(Timestamp dtInicio, Timestamp dtFim, boolean verNotas) throws Exception {
		// A partner count of zero with filters turns the top-N selection off completely.
		if ((filtersGOL != null) && (config.getQtdParceiros() == 0)) {
			return null;
		}
		
		// Com a tabela consolidada, os parceiros so sao listados ao ver as notas
		if (usaTabelaConsolidada && !verNotas) {
			return null;
		}

		NativeSql sql = new NativeSql(this.jdbc);

		// Consolidated lookup over TGFMGC using the filter's own dates, ordered by summed sales.
		if (usaTabelaConsolidada) {
			sql.appendSql(" SELECT TGFMGC.CODPARC, SUM(VALORVENDA) FROM TGFMGC /* ${tabelas} */ WHERE TGFMGC.GOLSINAL = -1 ");

			filtersGOL.addJoins(sql);
			filtersGOL.addWhere(sql);

			filtersGOL.addFiltroConfiguracaoConsolidacao(sql);

			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql("TGFMGC.REFERENCIA").appendSql(" <= :DT.FIN");
			
			GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFMGC", config.getUserID());

			sql.appendSql(" GROUP BY TGFMGC.CODPARC ORDER BY 2 DESC ");

			// The filter dates are bound, so drill-down exclusions match the range the filters
			// show.
			sql.setNamedParameter("DT.INI", filtersGOL.getFilterDtini());
			sql.setNamedParameter("DT.FIN", filtersGOL.getFilterDtfim());

		} else {
			sql.loadSql(this.getClass(), "queParceiros.sql");
	
			// A non-zero config value switches the name column to razão social, both in the select
			// list and in the GROUP BY below.
			boolean utilizarRazaoSocial = config.getNomeRazaoSocial() != 0;
	
			// Matrix grouping swaps the partner columns for the parent partner's; the alias keeps
			// the first column named CODPARC.
			if (!filtersGOL.isAgrupamentoPorParceiro()) {
				StringUtils.replaceString("PAR.CODPARC", "PARMATRIZ.CODPARC AS CODPARC", sql.getSqlBuf(), false);
				StringUtils.replaceString("PAR.NOMEPARC", "PARMATRIZ.NOMEPARC", sql.getSqlBuf(), false);
			}
	
			if (utilizarRazaoSocial) {
				if (!filtersGOL.isAgrupamentoPorParceiro()) {
					StringUtils.replaceString("PARMATRIZ.NOMEPARC", "PARMATRIZ.RAZAOSOCIAL AS NOMEPARC", sql.getSqlBuf(), false);
				} else {
					StringUtils.replaceString("PAR.NOMEPARC", "PAR.RAZAOSOCIAL AS NOMEPARC", sql.getSqlBuf(), false);
				}
			}
	
			// Return notes are bounded by the return date type and sale notes by the sale date
			// type, the same split as the period expression in the grids.
			sql.appendSql(" AND (");
			
			sql.appendSql(" (TGFTOP.GOLDEV = -1");		
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda())).appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda())).appendSql(" <= :DT.FIN");
			sql.appendSql(")");
			
			sql.appendSql(" OR ");
			
			sql.appendSql(" (TGFTOP.GOLDEV = 1");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" >= :DT.INI");
			sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())).appendSql(" <= :DT.FIN");
			sql.appendSql(")");
			
			sql.appendSql(")");
	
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

			// TGFTPV is removed after the saved filters are written.
			MargemContribuicaoHelper.eliminarTabela(sql, "TGFTPV");
	
			if (filtersGOL != null) {
				Map<String, String> alias = new HashMap<String, String>();
			    alias.put("TGFPAR", "PAR");
				alias.put("TGFITE", "ITE");

				filtersGOL.addJoinEstado(sql);
				filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
			}
	
			// GROUP BY must name the same code and name columns as the rewritten select list;
			// ORDER BY 2 DESC ranks by the value column.
			if (filtersGOL.isAgrupamentoPorParceiro()) {
				if (utilizarRazaoSocial) {
					sql.appendSql(" GROUP BY PAR.CODPARC, PAR.RAZAOSOCIAL ORDER BY 2 DESC");
				} else {
					sql.appendSql(" GROUP BY PAR.CODPARC, PAR.NOMEPARC ORDER BY 2 DESC");
				}
			} else if (utilizarRazaoSocial) {
				sql.appendSql(" GROUP BY PARMATRIZ.CODPARC, PARMATRIZ.RAZAOSOCIAL ORDER BY 2 DESC");
			} else {
				sql.appendSql(" GROUP BY PARMATRIZ.CODPARC, PARMATRIZ.NOMEPARC ORDER BY 2 DESC");
			}
			
			sql.setNamedParameter("DT.INI", dtInicio);
			sql.setNamedParameter("DT.FIN", dtFim);
		}

		// The limit keeps only the top N partners from the ordered result.
		sql.setMaxRows(config.getQtdParceiros());

		Collection<BigDecimal> parceiros = new ArrayList<BigDecimal>();
		ResultSet rset = sql.executeQuery();
		while (rset.next()) {
			parceiros.add(rset.getBigDecimal(1));
		}

		// Each code is read from the first column; with matrix grouping a null matrix code can
		// come back as null.
		return parceiros;
	}

	/**
	 * Builds AND TGFCAB.CODPARC [NOT] IN (:PARC_0, ...), binding each code, or (-1) for an empty
	 * list.
	 */
	private void appendParceiros(NativeSql sql, Collection<BigDecimal> parceiros, boolean isInclusive){
		if(isInclusive){
			sql.appendSql(" AND TGFCAB.CODPARC IN (");
		}else{
			sql.appendSql(" AND TGFCAB.CODPARC NOT IN (");
		}

		// -1 keeps the list valid while matching no partner.
		if(parceiros.isEmpty()){
			sql.appendSql("-1");
		}else {
			int index = 0;

			for (Iterator<BigDecimal> iterator = parceiros.iterator(); iterator.hasNext();) {
				BigDecimal codParc = iterator.next();
				String param = ":PARC_" + index;
				sql.appendSql(param);
				if(iterator.hasNext()){
					sql.appendSql(", ");
				}
				sql.setNamedParameter(param.substring(1), codParc);
				index++;

			}

		}
		sql.appendSql(")");
	}

	/**
	 * Lists the notes behind one partner row. With 999999, the notes outside the top partners are
	 * selected; with matrix grouping, a specific code selects the notes of partners under that
	 * matrix. The filters' partner list is cleared before their conditions are written.
	 */
	private NativeSql processNotasVendasParceiro(String queryResourcePath, BigDecimal codParc, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		margemContribuicao.arrumarQueryCustoPor(sql);
		// The estado join and the NOVO_GOL_DETALHES section are used only with filters.
		if (filtersGOL != null) {
			filtersGOL.addJoinEstado(sql);
			sql.removeSQLComment("NOVO_GOL_DETALHES");
		}
		// Note-level columns replace the grid columns; DISTINCT removes repeats from item joins.
		StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFCAB.CODVEND, TGFVEN.APELIDO, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
		// codParc must not be null, since its text is compared with "999999".
		if ("999999".equals(codParc.toString())) {

			if (filtersGOL == null) {
				appendVendedores(sql, false);
			} else {
				// Recomputes the top partners for the filter's dates with verNotas true, so the
				// lookup also runs in consolidated mode and the exclusion matches the grid.
				Collection<BigDecimal> parceiros = getParceiros(filtersGOL.getFilterDtini(), filtersGOL.getFilterDtfim(), true);
				if (parceiros != null) {
					sql.appendSql(" AND (").appendSql(SQLUtils.buildINClauseByValues("TGFCAB.CODPARC NOT", parceiros));
					// With matrix grouping, partners without a matrix also count as others, the
					// same as the CASE that sends a null matrix to 999999.
					if (filtersGOL.isAgrupamentoPorMatriz())
						sql.appendSql(" OR TGFPAR.CODPARCMATRIZ IS NULL)");
					else
						sql.appendSql(")");
				}
			}
		} else {
			// Matrix grouping keeps notes whose partner has the chosen matrix, through an EXISTS
			// on TGFPAR.CODPARCMATRIZ.
			if (filtersGOL != null && filtersGOL.isAgrupamentoPorMatriz()) {
				sql.appendSql(" AND EXISTS "
						+ " (SELECT TGFPAR.CODPARC FROM TGFPAR "
						+ " MATRIZ WHERE TGFCAB.CODPARC = MATRIZ.CODPARC AND TGFPAR.CODPARCMATRIZ= :CODPARC ) ");
				sql.setNamedParameter("CODPARC", codParc);
			} else {
				sql.appendSql(" AND TGFCAB.CODPARC = :CODPARC");
				sql.setNamedParameter("CODPARC", codParc);
			}
		}
		Map<String, String> manualAlias = new HashMap<>();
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

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		if (filtersGOL != null) {
			// Clears the partners on the shared filters so addWhere does not add the partner list
			// again. The cleared value stays for later use of the same FiltersGOL.
			filtersGOL.setParceiros(null);
			filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
		}

		// Turns on the SOMA_OUTROS section when the configuration adds other charges to the note
		// value.
		if (config.isSomaOutros()) {
			sql.removeSQLComment("SOMA_OUTROS");
		}

		sql.appendSql(" ORDER BY TGFCAB.DTNEG");
		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);
		return sql;
	}

	/**
	 * Builds the per-group grid. It writes the group code expression with a 999999 bucket, either
	 * the description or a period, and the value columns, then adds the filters, the sale/return
	 * block, GROUP BY and an optional HAVING on :CODGRUPOPROD. The period uses only the sale date
	 * type.
	 */
	private void prepareQueryVendasGrupo(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Collection<BigDecimal> grupos) throws Exception {

		// grupos must be non-null here; an empty list becomes {-1}, so the IN clause matches
		// nothing.
		if (grupos.isEmpty())
			grupos.add(BigDecimal.ONE.negate());

		if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla)
			sql.removeSQLComment("LEF_JOIN_TGFCCM");

		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()).replace("TGFCAB.", "");

		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		// Without filters the bucket follows the top groups; with filters it follows
		// filtersGOL.getGrupoProdutos, and when that is null every group gets its own row.
		String inGrupo = null;
		if (filtersGOL == null) {
			inGrupo = SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", grupos);
		} else {
			if (filtersGOL.getGrupoProdutos() != null) {
				inGrupo = SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD", filtersGOL.getGrupoProdutos());
			}
		}
		StringBuffer fieldsBuff = new StringBuffer();

		// Example: groups {3, 8} give (CASE WHEN <TGFPRO.CODGRUPOPROD in 3, 8> THEN
		// TGFPRO.CODGRUPOPROD ELSE 999999 END), so group 5 is added to 999999.
		if (inGrupo != null) {
			fieldsBuff.append("(CASE WHEN ");
			fieldsBuff.append(inGrupo);
			fieldsBuff.append(" THEN TGFPRO.CODGRUPOPROD");
			fieldsBuff.append(" ELSE ").append("999999").append(" END)");
		} else
			fieldsBuff.append("TGFPRO.CODGRUPOPROD");

		String codGrupoProdExp = fieldsBuff.toString();

		fieldsBuff.append(" AS CODGRUPOPROD,");

		String descrGrupoProdExp = null;
		// The overall view shows the description, labelled OUTROS outside the list, which needs
		// TGFGRU joined at the ${TGFPRO} marker.
		if (rentabilidade) {
			StringBuffer descrGrupoProdExpBuff = new StringBuffer();

			if (inGrupo != null) {
				descrGrupoProdExpBuff.append("(CASE WHEN ");
				descrGrupoProdExpBuff.append(inGrupo);
				descrGrupoProdExpBuff.append(" THEN GRU.DESCRGRUPOPROD ");
				descrGrupoProdExpBuff.append(" ELSE 'OUTROS' END)");
			} else
				descrGrupoProdExpBuff.append("GRU.DESCRGRUPOPROD");

			descrGrupoProdExp = descrGrupoProdExpBuff.toString();

			fieldsBuff.append(descrGrupoProdExp);

			fieldsBuff.append(" AS DESCRGRUPOPROD,");

			// The join goes at the ${TGFPRO} marker, next to the product table it links to.
			StringUtils.replaceString("/* ${TGFPRO} */", "LEFT JOIN TGFGRU GRU ON (TGFPRO.CODGRUPOPROD = GRU.CODGRUPOPROD)", sql.getSqlBuf(), false);

		} else {
			if (mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}
			// The period uses the sale date type for both sales and returns here.
			fieldsBuff.append("(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + ") AS ANOMES, ");
		}
		fieldsBuff.append(fieldsExp);

		StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

		// Variable-cost joins are added after the select list is written; on dialect 1 they append
		// conditions to the end of the WHERE clause.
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

		// The second CabecalhoNota entry replaces VCA with TGFCAB, so saved filters see TGFCAB.
		Map<String, String> manualAlias = new HashMap<>();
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

		// GROUP BY repeats the group expression and the description or the period.
		sql.appendSql(" GROUP BY ").appendSql(codGrupoProdExp);
		if (rentabilidade) {
			sql.appendSql(", ").appendSql(descrGrupoProdExp);
		} else {
			if (mensal) {
				sql.appendSql(", yearMonth");
			} else {
				sql.appendSql(", onlyDate");
			}
			sql.appendSql("(" + GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()) + ")");
		}
		// Optional HAVING clause on the product group expression
		sql.appendSql(" /*$ HAVING ").appendSql(codGrupoProdExp).appendSql(" = :CODGRUPOPROD").appendSql(" $*/");
	}

	/**
	 * Top groups for the grids; in consolidated mode this returns null.
	 */
	private Collection<BigDecimal> getGruposProduto(Timestamp dtIni, Timestamp dtFin) throws Exception {
		return getGruposProduto(dtIni, dtFin, false);
	}

	/**
	 * Runs loadQueGrupos over the range and returns the group codes, which may be empty. In
	 * consolidated mode the query runs only when the drill-down asks for it.
	 */
	private Collection<BigDecimal> getGruposProduto(Timestamp dtIni, Timestamp dtFin, boolean verNotasConsolidacao) throws Exception {
		if (usaTabelaConsolidada && !verNotasConsolidacao) {
			return null;
		}
		// The query already holds the row limit and ranking when a group count is configured.
		NativeSql sql = loadQueGrupos();
		sql.setNamedParameter("DT.INI", dtIni);
		sql.setNamedParameter("DT.FIN", dtFin);

		ResultSet rset = sql.executeQuery();

		Collection<BigDecimal> grupos = new ArrayList<>();

		while (rset.next()) {
			grupos.add(rset.getBigDecimal(1));
		}

		return grupos;
	}

	/**
	 * Lists the notes behind one group row. With 999999 it excludes the top groups. Without
	 * filters a specific group is matched exactly; with filters it is matched as a range between
	 * the two prefix bounds from filtersGOL. The end date loses its milliseconds before binding.
	 */
	private NativeSql processNotasVendasGrupo(String queryResourcePath, BigDecimal codGrupoProd, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);
		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");
		margemContribuicao.arrumarQueryCustoPor(sql);
		if (filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
			filtersGOL.addWhere(sql.getSqlBuf(), null, false, true);
		}
		// Note-level columns include the group description, so TGFGRU is added to the FROM list
		// and joined just below.
		StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFPRO.CODGRUPOPROD, TGFGRU.DESCRGRUPOPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		StringUtils.replaceString("/* ${tabelas} */", ",TGFGRU " + "/* ${tabelas} */", sql.getSqlBuf(), false);
		sql.appendSql(" AND TGFPRO.CODGRUPOPROD = TGFGRU.CODGRUPOPROD");
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");
		// Movement types from the filters replace the GOLSINAL -1 restriction of the loaded text,
		// so the listed types decide which notes match.
		if (filtersGOL != null && filtersGOL.getTipoMovimentos() != null) {
			sql.appendSql(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFTOP.TIPMOV", filtersGOL.getTipoMovimentos()));
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "", sql.getSqlBuf());
		}

		// codGrupoProd must not be null, since its text is compared.
		if ("999999".equals(codGrupoProd.toString())) {
			sql.appendSql(" AND ");

			if (filtersGOL == null) {
				// Without filters the others list is the group query embedded as a NOT IN
				// sub-query, bound by this statement's :DT.INI/:DT.FIN.
				NativeSql sqlGrupos = loadQueGrupos();
				sql.appendSql("TGFPRO.CODGRUPOPROD NOT IN (");
				sql.appendSql(sqlGrupos.getSqlBuf().toString());
				sql.appendSql(")");
			} else {
				// With filters the top groups are fetched now (also in consolidated mode, because
				// the flag is true) and excluded by value.
				Collection<BigDecimal> grupos = getGruposProduto(dtInicio, dtFim, true);
				if (grupos != null) {
					sql.appendSql(" (").appendSql(SQLUtils.buildINClauseByValues("TGFPRO.CODGRUPOPROD NOT", grupos));
					sql.appendSql(")");

				}
			}
		} else if (filtersGOL == null) {
			sql.appendSql(" AND TGFPRO.CODGRUPOPROD = :CODGRUPOPROD");
			sql.setNamedParameter("CODGRUPOPROD", codGrupoProd);
		} else {
			// With filters a row's code is matched as a range between the prefix bounds, bound as
			// strings.
			sql.appendSql(" AND TGFPRO.CODGRUPOPROD BETWEEN :CODGRUPOPROD AND :CODGRUPOPRODFIN ");
			sql.setNamedParameter("CODGRUPOPROD", String.valueOf(filtersGOL.getPrefixoGrupoProdutoSintetico(codGrupoProd)));
			sql.setNamedParameter("CODGRUPOPRODFIN", String.valueOf(filtersGOL.getPrefixoFinGrupoProdutoSintetico(codGrupoProd)));
		}

		Map<String, String> manualAlias = new HashMap<>();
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

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());
		sql.appendSql(" ORDER BY TGFCAB.DTNEG");
		sql.setNamedParameter("DT.INI", dtInicio);
		// Clearing milliseconds gives an end such as 23:59:59.250 as 23:59:59.000.
		sql.setNamedParameter("DT.FIN", TimeUtils.clearFields(dtFim, new int[] { Calendar.MILLISECOND }));
		return sql;
	}

	/**
	 * Variant without the revenue flag, used by the margin, profit and overall loaders.
	 */
	private void prepareQueryVendasMarca(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin) throws Exception {
		prepareQueryVendasMarca(sql, fieldsExp, mensal, rentabilidade, dtIni, dtFin, false);
	}

	/**
	 * Builds the per-brand grid. It fetches the top brands, turns a null brand into '<SEM MARCA>',
	 * sends other brands to 'OUTROS', adds a period from the return or sale date, and appends
	 * filters and GROUP BY. No HAVING is added.
	 */
	private void prepareQueryVendasMarca(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin, boolean ehFaturamentoMarca) throws Exception {
		// getMarcas runs a ranking query now, so building this statement runs another query first.
		Collection<String> marcas = getMarcas(dtIni,dtFin);
		String dataVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda());
		String dataDevVenda = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataDevVenda());
		// Returns are dated by the return date type and sales by the sale date type, as in the
		// partner grid.
		String dateExpression = "(CASE WHEN TGFTOP.GOLDEV = -1 THEN "+dataDevVenda+" ELSE "+dataVenda+" END)";


		if (paramTemComissao.intValue() > 0 && this.paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
		String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()).replace("TGFCAB.", "");
		StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		// The null entry is taken out of the list so the IN clause has only real names, and it is
		// handled as its own WHEN.
		boolean addSemMarca = false;

		Iterator iterator= marcas.iterator();
		while (iterator.hasNext()) {
			String marca = (String) iterator.next();
			if (marca == null) {
				addSemMarca = true;
                iterator.remove();
				break;
			}
		}
		// The brand comparison is on trim(TGFPRO.MARCA), the same expression getMarcas ranked.
		String inMarcas = SQLUtils.buildINClauseByValues("trim(TGFPRO.MARCA)", marcas, 1000, true);
		StringBuffer fieldsBuff = new StringBuffer();

		// Example: brands {A, B, null} give (CASE WHEN <trim(MARCA) in A, B> THEN trim(MARCA) WHEN
		// MARCA IS NULL THEN '<SEM MARCA>' ELSE 'OUTROS' END).
		if (inMarcas != null) {
			fieldsBuff.append("(CASE");
			// If the only top entry was the null brand, the list is empty and only the '<SEM
			// MARCA>' and 'OUTROS' cases remain.
			if (!marcas.isEmpty()) {
			fieldsBuff.append(" WHEN ");
			fieldsBuff.append(inMarcas);
			fieldsBuff.append(" THEN trim(TGFPRO.MARCA)");
			}
			if (addSemMarca) {
				fieldsBuff.append(" WHEN TGFPRO.MARCA IS NULL");
				fieldsBuff.append(" THEN '<SEM MARCA>'");
			}
			fieldsBuff.append(" ELSE 'OUTROS' END)");
		} else {
			fieldsBuff.append("(CASE WHEN TGFPRO.MARCA IS NULL");
			fieldsBuff.append(" THEN '<SEM MARCA>'");
			fieldsBuff.append(" ELSE upperText(trim(TGFPRO.MARCA)) END)");
		}

		// Saved without the alias for the GROUP BY below.
		String codExpression = fieldsBuff.toString();
		fieldsBuff.append(" AS MARCA,");

		String descrProdExp = null;

		// dados por ano/mes
		if (!rentabilidade) {
			if(mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}

            fieldsBuff.append(dateExpression+" AS ANOMES, ");
		}

		fieldsBuff.append(fieldsExp);

		StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

		// Variable-cost joins are added after the select list is filled.
		ajustaCustoVariavelQueriesVenda(sql);

		// Filter conditions use the ITE alias and the shared filters are flagged to join TGFITE.
		if (this.filtersGOL != null) {
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TGFITE", "ITE");

			this.filtersGOL.setFazJoinComTGFITE(true);
			this.filtersGOL.addJoinEstado(sql);
			this.filtersGOL.addJoinParceiro(sql);
			this.filtersGOL.addWhere(sql.getSqlBuf(), aliases,false,false);
		}

		if (margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");

		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper
				.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		// GROUP BY repeats the brand expression and, outside the overall view, the period
		// expression.
		sql.appendSql(" GROUP BY ").appendSql(codExpression);

		// adiciona no group by se não esta fazendo o sumario detalhar
		if (!rentabilidade) {
			if(mensal) {
				sql.appendSql(", yearMonth");
			} else {
				sql.appendSql(", onlyDate");
			}

			sql.appendSql(dateExpression);
		}
	}

	private void prepareQueryVendasProduto(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin) throws Exception {
		prepareQueryVendasProduto(sql, fieldsExp, mensal, rentabilidade, dtIni, dtFin, false);
	}

	/**
	 * Builds the per-product grid. It writes the product code expression with a 999999 bucket,
	 * brand and complement, either the description or a period, and the value columns, then adds
	 * the filters, GROUP BY and an optional HAVING on :CODPROD.
	 */
	private void prepareQueryVendasProduto(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade, Timestamp dtIni, Timestamp dtFin, boolean ehFaturamentoProduto) throws Exception {
		// Outside consolidated mode getProdutos returns at least {-1}, so the IN clause below is
		// built from a non-empty list.
		Collection<BigDecimal> produtos = getProdutos(dtIni,dtFin);

        if (paramTemComissao.intValue() > 0 && this.paramUsaComissaoMultipla) {
			sql.removeSQLComment("LEF_JOIN_TGFCCM");
		}
        String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda()).replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

		// Example: top products {100, 200} give (CASE WHEN <TGFPRO.CODPROD in 100, 200> THEN
		// TGFPRO.CODPROD ELSE 999999 END), so product 300 is added to 999999.
		String inProdutos = SQLUtils.buildINClauseByValues("TGFPRO.CODPROD", produtos);
		StringBuffer fieldsBuff = new StringBuffer();

		if (inProdutos != null) {
			fieldsBuff.append("(CASE WHEN ");
			fieldsBuff.append(inProdutos);
			fieldsBuff.append(" THEN TGFPRO.CODPROD");
			fieldsBuff.append(" ELSE ").append("999999").append(" END)");
		} else {
			fieldsBuff.append("TGFPRO.CODPROD");
		}

		String codProdExp = fieldsBuff.toString();
		// The trailing comma leaves room for the next column.
		fieldsBuff.append(" AS CODPROD,");
		// MARCA and COMPLDESC are selected as is and are repeated in GROUP BY below.
		fieldsBuff.append(" TGFPRO.MARCA, TGFPRO.COMPLDESC,");

		String descrProdExp = null;

		// dados por produto individual (dentro da marca)
		if (rentabilidade) {
			StringBuffer descrProdExpBuff = new StringBuffer();

			if (inProdutos != null) {
				descrProdExpBuff.append("(CASE WHEN ");
				descrProdExpBuff.append(inProdutos);
				descrProdExpBuff.append(" THEN TGFPRO.DESCRPROD");
				descrProdExpBuff.append(" ELSE 'OUTROS' END)");
			} else {
				descrProdExpBuff.append("TGFPRO.DESCRPROD");
			}

			descrProdExp = descrProdExpBuff.toString();

			fieldsBuff.append(descrProdExp).append(" AS DESCRPROD,");
		} else {
			if(mensal) {
				fieldsBuff.append(" yearMonth");
			} else {
				fieldsBuff.append(" onlyDate");
			}

            fieldsBuff.append("("+GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())+") AS ANOMES, ");
		}

		fieldsBuff.append(fieldsExp);

		StringUtils.replaceString("/* ${campos} */",fieldsBuff.toString(), sql.getSqlBuf(), false);

		ajustaCustoVariavelQueriesVenda(sql);

		if (this.filtersGOL != null) {
			this.filtersGOL.setFazJoinComTGFITE(true);
			this.filtersGOL.addJoinEstado(sql);
			this.filtersGOL.addJoinParceiro(sql);
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TGFITE", "ITE");
			this.filtersGOL.addWhere(sql.getSqlBuf(), aliases,false,false);
		}

		if (margemContribuicao.getParamTemCusVarTit()) {
			StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(), sql.getSqlBuf(), false);
		}

		Map<String, String> manualAlias = new HashMap<String, String>();
		manualAlias.put("CabecalhoNota", "TGFCAB");
		manualAlias.put("TipoOperacao", "TGFTOP");

		adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

		GerenteOnLineHelper
				.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		// GROUP BY repeats the product expression, brand and complement, plus the description or
		// the period.
		sql.appendSql(" GROUP BY ").appendSql(codProdExp);
		sql.appendSql(" , TGFPRO.MARCA, TGFPRO.COMPLDESC ");

		// adiciona no group by se não esta fazendo o sumario detalhar
		if (rentabilidade) {
			sql.appendSql(", ").appendSql(descrProdExp);
		} else {
			if(mensal){
				sql.appendSql(", yearMonth");
			}else{
				sql.appendSql(", onlyDate");
			}
			sql.appendSql("("+GerenteOnLineHelper.TIPO_DATA_QUERY.get(this.config.getTipoDataVenda())+")");
		}

		// acrescenta a filtragem por produto especificado
		sql.appendSql("/*$ HAVING ").appendSql(codProdExp).appendSql(" = :CODPROD $*/");
	}

	public static class Nota {

	}

	private NativeSql processNotasVendasProduto(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		return processNotasVendasProduto(queryResourcePath, codProd, dtInicio, dtFim, false);
	}

	/**
	 * Product drill-down; a null brand tells processNotasVendasProdutoMarca to filter by product
	 * code.
	 */
	private NativeSql processNotasVendasProduto(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamentoProduto) throws Exception {
		return processNotasVendasProdutoMarca(queryResourcePath, codProd, dtInicio, dtFim, ehFaturamentoProduto, null);
	}

	/**
	 * Lists the notes behind one product or brand row. A null codProd means a brand lookup. The
	 * others bucket (999999, or a brand text containing OUTROS) excludes the top products or
	 * brands over the filter's dates. With the revenue flag, each row also carries that product's
	 * item value summed per note.
	 */
	private NativeSql processNotasVendasProdutoMarca(String queryResourcePath, BigDecimal codProd, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamentoProduto, String marca) throws Exception {

		// A null product code selects the brand conditions below.
		boolean ehMarca = codProd == null ? true:false;

		NativeSql sql = new NativeSql(this.jdbc);
		sql.loadSql(this.getClass(), queryResourcePath);

		sql.removeSQLComment("FROM_TGFCUS");
		sql.removeSQLComment("WHERE_TGFCUS");

		this.margemContribuicao.arrumarQueryCustoPor(sql);

		// With filters, the NOVO_GOL_DETALHES section, the TGFITE join and the estado join are
		// added; the partner join is added only if the text does not mention TGFPAR.
		if (this.filtersGOL != null) {
			sql.removeSQLComment("NOVO_GOL_DETALHES");
			this.filtersGOL.setFazJoinComTGFITE(true);
			this.filtersGOL.addJoinEstado(sql);
			// The check is on the whole text, so a TGFPAR anywhere in the query prevents the
			// partner join.
			if (!sql.getSqlBuf().toString().contains("TGFPAR"))
				this.filtersGOL.addJoinParceiro(sql);
			
			Map<String, String> aliases = new HashMap<String, String>();
			aliases.put("TGFITE", "ITE");
			this.filtersGOL.addWhere(sql.getSqlBuf(), aliases,false,true);
		}
		// The revenue columns sum item value minus discount and reduction, plus substitution and
		// IPI, times VCA.INDITENS and the GOLDEV sign, and zero for bonus operations.
		if (ehFaturamentoProduto) {
			StringUtils.replaceString("/* ${campos} */", " TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA, " +
					"SUM( ((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS) * CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END * TGFTOP.GOLDEV ) AS VALORVENDAPRODUTO ", sql.getSqlBuf(), false);
		} else {
			StringUtils.replaceString("/* ${campos} */", " DISTINCT TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA ", sql.getSqlBuf(), false);
		}

		// Não considerar as notas de bonificação
		sql.appendSql(" AND TGFTOP.BONIFICACAO <> 'S'");

		// filtra pelos tipos de movimento informados
		if (this.filtersGOL != null && this.filtersGOL.getTipoMovimentos() != null) {
			sql.appendSql(" AND " + SQLUtils.buildINClauseByValuesWithQuotes("TGFTOP.TIPMOV", this.filtersGOL.getTipoMovimentos()));
			StringUtils.replaceString("AND TGFTOP.GOLSINAL = -1", "", sql.getSqlBuf());
		}

		// The brand test is case-insensitive and matches any text containing OUTROS, such as
		// 'Outros'.
		if ((codProd != null && "999999".equals(codProd.toString()))
				|| (marca != null && marca.toUpperCase().indexOf("OUTROS") > -1)) {
			// The others path reads the filter's dates, so it runs with FiltersGOL set.
			Collection<String> marcas = getMarcas(this.filtersGOL.getFilterDtini(), this.filtersGOL.getFilterDtfim());
			boolean temSemMarca = false;
			Iterator iterator= marcas.iterator();
			while (iterator.hasNext()) {
				String marcaStr = (String) iterator.next();
				if (marcaStr == null) {
					temSemMarca = true;
                    iterator.remove();
					break;
				}
			}

			// For a product row, the top products over the filter's dates are excluded with a NOT
			// IN on TGFPRO.CODPROD.
			if (marca == null) {
				Collection<BigDecimal> produtos = getProdutos(this.filtersGOL.getFilterDtini(), this.filtersGOL.getFilterDtfim(), true);
				String inProdutos = SQLUtils.buildNOTINClauseByValues("TGFPRO.CODPROD", produtos);
				sql.appendSql(" AND ");
				sql.appendSql(inProdutos);
			} else {
				// For a brand row, an empty top list leaves only the notes that have a brand;
				// otherwise the top brands are excluded by their trimmed names.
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
			// A specific brand is matched against the stored TGFPRO.MARCA, not the trimmed value
			// used by the grid.
			if (ehMarca) {
				// '<SEM MARCA>' is the grid's label for a null brand, so it turns into an IS NULL
				// test.
				if (marca != null && marca.indexOf("<SEM MARCA>") > -1) {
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

		GerenteOnLineHelper
				.adicionarFiltroPersonalizado(sql, this.config.loadFilter("_filtro.produtos", manualAlias));

		GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", this.config.getUserID());

		// The per-note GROUP BY is appended only without filters, for the columns selected by the
		// revenue variant.
		if (ehFaturamentoProduto && filtersGOL == null ) {
			sql.appendSql(" GROUP BY TGFCAB.NUNOTA, TGFPRO.CODPROD, TGFPRO.DESCRPROD, TGFCAB.DTNEG, TGFCAB.VLRNOTA");
		}

		sql.appendSql(" ORDER BY TGFCAB.DTNEG");

		sql.setNamedParameter("DT.INI", dtInicio);
		sql.setNamedParameter("DT.FIN", dtFim);

		return sql;
	}

	/**
	 * Brand drill-down: forwards with a null product code so the brand conditions apply.
	 */
	private NativeSql processNotasVendasMarca(String queryResourcePath, String marca, Timestamp dtInicio, Timestamp dtFim, boolean ehFaturamento) throws Exception {
		return processNotasVendasProdutoMarca(queryResourcePath, null, dtInicio, dtFim, ehFaturamento, marca);
	}

	/**
	 * Moves a timestamp to 23:59:59 of the same day so an inclusive <= bound covers that whole
	 * day. Milliseconds are not reset: 10:15:30.250 becomes 23:59:59.250.
	 */
	private Timestamp ajustarDataFim(Timestamp dt) {
		// Uses the default time zone of the JVM to decide where the day starts.
		Calendar gc = Calendar.getInstance();
		gc.setTimeInMillis(dt.getTime());
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		gc.set(Calendar.SECOND, 0);

		// Adding a day and then subtracting one second gives 23:59:59 of the original day.
		gc.add(Calendar.DAY_OF_MONTH, 1);
		gc.add(Calendar.SECOND, -1);

		return new Timestamp(gc.getTimeInMillis());
	}

	/**
	 * On dialect 1, joins the partner and region tables needed for variable costs and appends
	 * their link conditions. Because the conditions are appended to the end, it must run while the
	 * statement still ends inside its WHERE clause, before GROUP BY.
	 */
	private void ajustaCustoVariavelQueriesVenda(NativeSql sql) throws Exception {
		// joins de custo variável só se aplicam ao dialeto 1
		if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
			// Region cost without region per seller: region through the partner. Otherwise partner
			// cost and region cost are each optional, and the region then comes through
			// TGFVEN.CODREG.
			if (this.paramTemCusVarReg && !this.paramRegiaoPorVend) {
				StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR, TSIREG REG /* ${tabelas} */", sql.getSqlBuf(),
						false);
				sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				sql.appendSql(" AND REG.CODREG = TGFPAR.CODREG ");
			} else {
				if (this.paramTemCusVarParc) {
					StringUtils.replaceString("/* ${tabelas} */", ", TGFPAR /* ${tabelas} */", sql.getSqlBuf(),
							false);
					sql.appendSql(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
				}
				if (this.paramTemCusVarReg) {
					StringUtils.replaceString("/* ${tabelas} */", ", TSIREG REG /* ${tabelas} */", sql.getSqlBuf(),
							false);
					sql.appendSql(" AND REG.CODREG = TGFVEN.CODREG ");
				}
			}

		}
	}

	/**
	 * Only getVendasSubTipo reads this flag.
	 */
	public boolean isAgruparPorMes() {
		return agruparPorMes;
	}

	/**
	 * Takes effect on the next getVendasSubTipo call.
	 */
	public void setAgruparPorMes(boolean agruparPorMes) {
		this.agruparPorMes = agruparPorMes;
	}

	/**
	 * Replaces the filters but does not change usaTabelaConsolidada, which keeps the value worked
	 * out in the constructor.
	 */
	public void setFiltersGOL(FiltersGOL filtersGOL) {
		this.filtersGOL = filtersGOL;
	}

	/**
	 * The getters use this to force monthly grouping whenever filters are present.
	 */
	public boolean isGOL() {
		return this.filtersGOL != null;
	}
}
