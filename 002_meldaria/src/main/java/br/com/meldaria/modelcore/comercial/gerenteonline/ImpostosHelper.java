/*
 * Gathers tax figures for a date range for the online manager dashboard: ICMS and IPI totals from
 * the fiscal book queries, and PIS and COFINS credits, debits and balances. PIS and COFINS come
 * either from the consolidated TGFMGC table or from note and financial queries loaded as SQL
 * resources. Each public method builds NativeSql statements on the shared JdbcWrapper and narrows
 * them with the shared FiltersGOL (joins, where, aliases), user filters and certification rules
 * from the config. It then sums the returned values into a plain result holder. FiltersGOL is
 * changed between queries (consolidation flag, TGFITE join, table alias), so the order of calls
 * inside getPISCOFINS decides what each query sees.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one JDBC wrapper, one config and an optional filter set for its whole lifetime. The two
 * 'S'/'N' flags are read once at construction, so a later change to those system parameters is
 * only seen by a new instance.
 */
public class ImpostosHelper {

    /**
     * Date expressions are spliced verbatim into the PIS/COFINS queries as the value compared with
     * :DT.INI and :DT.FIN. Purchases and sales returns use a nullValue over DTENTSAI and DTNEG;
     * sales and purchase returns use DTNEG alone. The revenue and expense queries also receive
     * DATA_VENDA, which becomes the ELSE branch when the nature-regime CASE is built.
     */
    private static final String DATA_COMPRA = "nullValue(DTENTSAI,DTNEG)";
    private static final String DATA_DEV_VENDA = "nullValue(DTENTSAI,DTNEG)";
    private static final String DATA_VENDA = "DTNEG";
    private static final String DATA_DEV_COMPRA = "DTNEG";

    /**
     * Bound to :RECDESP in getReceitasDespesasConsolidacao to select revenue rows (1) or expense
     * rows (-1) of TGFMGC. The purchase/sale consolidation query instead fixes RECDESP = 0.
     */
    private static final int GOL_RECEITA = 1;
    private static final int GOL_DESPESA = -1;

    /**
     * jdbc backs every NativeSql created here. config supplies the user ID for certification and
     * the saved user filters.
     */
    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
    private FiltersGOL filtersGOL;
    /**
     * Kept as the strings 'S' or 'N' rather than booleans, because they are bound as :COMTGFDIN
     * and :FRETERENEG in every PIS/COFINS query.
     */
    private String paramComPisCofins;
    private String geraLivTitFrete;

    /**
     * Reads both system parameters eagerly, so a failure reading them surfaces from the
     * constructor. filtersGOL stays null here, and getPISCOFINS reads it in its first statement,
     * so that method needs the three-argument constructor.
     */
    public ImpostosHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception{
        this.jdbc = jdbc;
        this.config = config;
        this.paramComPisCofins = MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc") ? "S" : "N";
        this.geraLivTitFrete = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete") ? "S" : "N";
    }

    /**
     * Delegates first so the parameter flags are set, then attaches the dashboard filters that the
     * query-building methods below consult.
     */
    public ImpostosHelper(JdbcWrapper jdbc, GerenteOnLineConfig config, FiltersGOL filtersGOL) throws Exception{
        this(jdbc, config);
        this.filtersGOL = filtersGOL;
    }

    /**
     * Busca os dados de ICMS e IPI em todo o período especificado
     * @param dtInicial data inicial do periodo
     * @param dtFinal data final do periodo
     */
    public DadosLivrosFiscais getLivrosFiscais(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        // Each of the six queries below fills its group of fields only when it returns a row. With
        // no row those fields stay null, and only the totals at the end treat null as zero.
        DadosLivrosFiscais livrosFiscais = new DadosLivrosFiscais();

        // ================ LIVROS DE ENTRADA ================
        NativeSql sqlLivEnt = new NativeSql(jdbc);
        // prepareQueryLivros also forces filtersGOL out of consolidated mode for the non-financial
        // books, so that flag is false after this method returns.
        sqlLivEnt.loadSql(this.getClass(), "ImpostosHelper_queTGFLIVENT.sql");
        prepareQueryLivros(sqlLivEnt, true, dtInicial, dtFinal);
        ResultSet rsetLivEnt = sqlLivEnt.executeQuery();

        // Only the first row is read; any further rows returned by the resource are ignored.
        if(rsetLivEnt.next()) {
            livrosFiscais.baseICMSEntradas = rsetLivEnt.getBigDecimal("BASEICMS");
            livrosFiscais.vlrICMSEntradas = rsetLivEnt.getBigDecimal("VLRICMS");
            livrosFiscais.baseSTEntradas = rsetLivEnt.getBigDecimal("BASERETENCAO");
            livrosFiscais.vlrSTEntradas = rsetLivEnt.getBigDecimal("ICMSRETENCAO");
            livrosFiscais.isentasICMSEntradas = rsetLivEnt.getBigDecimal("ISENTASICMS");
            livrosFiscais.outrasICMSEntradas = rsetLivEnt.getBigDecimal("OUTRASICMS");

            livrosFiscais.baseIPIEntradas = rsetLivEnt.getBigDecimal("BASEIPI");
            livrosFiscais.vlrIPIEntradas = rsetLivEnt.getBigDecimal("VLRIPI");
            livrosFiscais.isentasIPIEntradas = rsetLivEnt.getBigDecimal("ISENTASIPI");
            livrosFiscais.outrasIPIEntradas = rsetLivEnt.getBigDecimal("OUTRASIPI");
        }


        // Other entries use the same column set as the entry books and land in the OutrasEntradas
        // fields.
        NativeSql sqlLivOutEnt = new NativeSql(jdbc);
        sqlLivOutEnt.loadSql(this.getClass(), "ImpostosHelper_queLivOutEnt.sql");
        prepareQueryLivros(sqlLivOutEnt, true, dtInicial, dtFinal);
        ResultSet rsetLivOutEnt = sqlLivOutEnt.executeQuery();

        if(rsetLivOutEnt.next()) {
            livrosFiscais.baseICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("BASEICMS");
            livrosFiscais.vlrICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("VLRICMS");
            livrosFiscais.baseSTOutrasEntradas = rsetLivOutEnt.getBigDecimal("BASERETENCAO");
            livrosFiscais.vlrSTOutrasEntradas = rsetLivOutEnt.getBigDecimal("ICMSRETENCAO");
            livrosFiscais.isentasICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("ISENTASICMS");
            livrosFiscais.outrasICMSOutrasEntradas = rsetLivOutEnt.getBigDecimal("OUTRASICMS");

            livrosFiscais.baseIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("BASEIPI");
            livrosFiscais.vlrIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("VLRIPI");
            livrosFiscais.isentasIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("ISENTASIPI");
            livrosFiscais.outrasIPIOutrasEntradas = rsetLivOutEnt.getBigDecimal("OUTRASIPI");
        }

        // Passing isLivEntFin = true skips certification and the dashboard joins and where,
        // keeping only a TGFLIV.CODEMP filter on the selected companies. Only the four ICMS
        // columns are read here, so this group has no ST or IPI values.
        NativeSql sqlLivEntFin = new NativeSql(jdbc);
        sqlLivEntFin.loadSql(this.getClass(), "ImpostosHelper_queLivEntFin.sql");
        prepareQueryLivros(sqlLivEntFin, true, true, dtInicial, dtFinal);
        ResultSet rsetLivEntFin = sqlLivEntFin.executeQuery();

        if(rsetLivEntFin.next()) {
            livrosFiscais.baseICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("BASEICMS");
            livrosFiscais.vlrICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("VLRICMS");
            livrosFiscais.isentasICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("ISENTASICMS");
            livrosFiscais.outrasICMSOutrasFinanc = rsetLivEntFin.getBigDecimal("OUTRASICMS");

        }

        // ================ LIVROS DE SAIDA ================
        NativeSql sqlLivSai = new NativeSql(jdbc);
        // Exit books are certified against TGFCAB and filtered exactly like the entry books above.
        sqlLivSai.loadSql(this.getClass(), "ImpostosHelper_queTGFLIVSAI.sql");
        prepareQueryLivros(sqlLivSai, true, dtInicial, dtFinal);
        ResultSet rsetLivSai = sqlLivSai.executeQuery();

        if(rsetLivSai.next()) {
            livrosFiscais.baseICMSSaidas = rsetLivSai.getBigDecimal("BASEICMS");
            livrosFiscais.vlrICMSSaidas = rsetLivSai.getBigDecimal("VLRICMS");
            livrosFiscais.baseSTSaidas = rsetLivSai.getBigDecimal("BASERETENCAO");
            livrosFiscais.vlrSTSaidas = rsetLivSai.getBigDecimal("ICMSRETENCAO");
            livrosFiscais.isentasICMSSaidas = rsetLivSai.getBigDecimal("ISENTASICMS");
            livrosFiscais.outrasICMSSaidas = rsetLivSai.getBigDecimal("OUTRASICMS");

            livrosFiscais.baseIPISaidas = rsetLivSai.getBigDecimal("BASEIPI");
            livrosFiscais.vlrIPISaidas = rsetLivSai.getBigDecimal("VLRIPI");
            livrosFiscais.isentasIPISaidas = rsetLivSai.getBigDecimal("ISENTASIPI");
            livrosFiscais.outrasIPISaidas = rsetLivSai.getBigDecimal("OUTRASIPI");
        }

        NativeSql sqlLivOutSai = new NativeSql(jdbc);
        sqlLivOutSai.loadSql(this.getClass(), "ImpostosHelper_queLivOutSai.sql");
        prepareQueryLivros(sqlLivOutSai, true, dtInicial, dtFinal);
        ResultSet rsetLivOutSai = sqlLivOutSai.executeQuery();

        if(rsetLivOutSai.next()) {
            livrosFiscais.baseICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("BASEICMS");
            livrosFiscais.vlrICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("VLRICMS");
            livrosFiscais.baseSTOutrasSaidas = rsetLivOutSai.getBigDecimal("BASERETENCAO");
            livrosFiscais.vlrSTOutrasSaidas = rsetLivOutSai.getBigDecimal("ICMSRETENCAO");
            livrosFiscais.isentasICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("ISENTASICMS");
            livrosFiscais.outrasICMSOutrasSaidas = rsetLivOutSai.getBigDecimal("OUTRASICMS");

            livrosFiscais.baseIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("BASEIPI");
            livrosFiscais.vlrIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("VLRIPI");
            livrosFiscais.isentasIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("ISENTASIPI");
            livrosFiscais.outrasIPIOutrasSaidas = rsetLivOutSai.getBigDecimal("OUTRASIPI");
        }

        // The reduction Z query is prepared without certification, though dashboard filters and
        // user book filters still apply. It feeds only the ECF ICMS fields, which have no ST or
        // IPI counterpart.
        NativeSql sqlLivSaiRedZ = new NativeSql(jdbc);
        sqlLivSaiRedZ.loadSql(this.getClass(), "ImpostosHelper_queLivSaiRedZ.sql");
        prepareQueryLivros(sqlLivSaiRedZ, false, dtInicial, dtFinal);
        ResultSet rsetLivSaiRedZ = sqlLivSaiRedZ.executeQuery();

        if(rsetLivSaiRedZ.next()) {
            livrosFiscais.baseICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("BASEICMS");
            livrosFiscais.vlrICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("VLRICMS");

            livrosFiscais.isentasICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("ISENTASICMS");
            livrosFiscais.outrasICMSOutrasECF = rsetLivSaiRedZ.getBigDecimal("OUTRASICMS");
        }

        // Credit adds ICMS from entries, other entries and financial entries; debit adds exits,
        // other exits and ECF. getValueOrZero keeps a missing group from breaking the sum.
        // Example: entries 1000, other entries missing and financial 50 give credit 1050; exits
        // 800, other exits 100 and ECF missing give debit 900; saldo is 150, positive when credit
        // exceeds debit.
        livrosFiscais.totalCreditoICMS =
                BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSEntradas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasEntradas))
                        .add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasFinanc));
        livrosFiscais.totalDebitoICMS =
                BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSSaidas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasSaidas))
                        .add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrICMSOutrasECF));

        livrosFiscais.saldoICMS = livrosFiscais.totalCreditoICMS.subtract(livrosFiscais.totalDebitoICMS);


        // IPI has no financial or ECF group, so each of its totals combines two groups. ST amounts
        // are stored but enter no total.
        livrosFiscais.totalCreditoIPI =
                BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIEntradas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIOutrasEntradas));
        livrosFiscais.totalDebitoIPI =
                BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPISaidas).add(BigDecimalUtil.getValueOrZero(livrosFiscais.vlrIPIOutrasSaidas));
        livrosFiscais.saldoIPI = livrosFiscais.totalCreditoIPI.subtract(livrosFiscais.totalDebitoIPI);

        return livrosFiscais;
    }

    /**
     * Fills eight note-based and four financial-based amounts by one of two routes, chosen by the
     * consolidation flag of filtersGOL. Credit, debit and balance for PIS and COFINS are then
     * derived the same way for both routes.
     */
    public DadosPISCOFINS getPISCOFINS(final Timestamp dtInicial, final Timestamp dtFinal) throws Exception {
        DadosPISCOFINS dadosImpostos = new DadosPISCOFINS();
        // Consolidated route: every figure comes from TGFMGC for the configured consolidation
        // code. Each helper returns [PIS, COFINS] already rounded to two places. TIPMOV 'O','C'
        // feed compras, 'V','P' vendas, 'E' devCompras and 'D' devVendas.
        if (filtersGOL.isUsaTabelaConsolidada()) {
            filtersGOL.setUsaTabelaConsolidada(true);
            BigDecimal[] comprasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'O','C'", dtInicial, dtFinal);
            BigDecimal[] vendasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'V','P'", dtInicial, dtFinal);
            BigDecimal[] devComprasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'E'", dtInicial, dtFinal);
            BigDecimal[] devVendasPisCofins = getPisCofinsConsolidacao(filtersGOL.getCodConfigConsolidacao(), "'D'", dtInicial, dtFinal);
            dadosImpostos.comprasPIS = comprasPisCofins[0];
            dadosImpostos.vendasPIS = vendasPisCofins[0];
            dadosImpostos.devComprasPIS = devComprasPisCofins[0];
            dadosImpostos.devVendasPIS = devVendasPisCofins[0];
            dadosImpostos.comprasCOFINS = comprasPisCofins[1];
            dadosImpostos.vendasCOFINS = vendasPisCofins[1];
            dadosImpostos.devComprasCOFINS = devComprasPisCofins[1];
            dadosImpostos.devVendasCOFINS = devVendasPisCofins[1];

            // Revenue and expense figures are fetched with RECDESP bound to 1 and -1, with no
            // operation-type restriction.
            BigDecimal[] receitasPisCofins = getReceitasDespesasConsolidacao(filtersGOL.getCodConfigConsolidacao(), GOL_RECEITA, dtInicial, dtFinal);
            BigDecimal[] despesasPisCofins = getReceitasDespesasConsolidacao(filtersGOL.getCodConfigConsolidacao(), GOL_DESPESA, dtInicial, dtFinal);
            dadosImpostos.receitasPIS = receitasPisCofins[0];
            dadosImpostos.despesasPIS = despesasPisCofins[0];
            dadosImpostos.receitasCOFINS = receitasPisCofins[1];
            dadosImpostos.despesasCOFINS = despesasPisCofins[1];
        } else {
            //As queries de notas usam o join com a TGFITE; o join é retirado antes das queries de financeiro

            if (filtersGOL != null) {
                // Set before the first note query is built, since each executeQueryPISCONFINS call
                // applies the filtersGOL joins while it builds its SQL.
                filtersGOL.setFazJoinComTGFITE(true);
            }
            // The last argument false marks these as note queries, so certification uses TGFCAB
            // and the notes, sales, purchase and return user filters are appended.
            dadosImpostos.comprasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISC.sql", DATA_COMPRA, dtInicial, dtFinal, false);
            dadosImpostos.vendasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISV.sql", DATA_VENDA, dtInicial, dtFinal, false);

            //A query de devolução de vendas usa o alias ITE para a TGFITE, registrado somente durante sua execução
            filtersGOL.addTableAlias("TGFITE", "ITE");
            dadosImpostos.devVendasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISD.sql", DATA_DEV_VENDA, dtInicial, dtFinal, false, false);
            // Removing the alias right away keeps every later query, which names TGFITE directly,
            // unaffected by it.
            filtersGOL.removeTableAlias("TGFITE");

            dadosImpostos.devComprasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISE.sql", DATA_DEV_COMPRA, dtInicial, dtFinal, false);
            dadosImpostos.comprasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSC.sql", DATA_COMPRA, dtInicial, dtFinal, false);
            dadosImpostos.devVendasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSD.sql", DATA_DEV_VENDA, dtInicial, dtFinal, false);
            dadosImpostos.vendasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSV.sql", DATA_VENDA, dtInicial, dtFinal, false);
            dadosImpostos.devComprasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSE.sql", DATA_DEV_COMPRA, dtInicial, dtFinal, false);

            if (filtersGOL != null) {
                filtersGOL.setFazJoinComTGFITE(false);
            }
            // Financial queries: isRecDesp true switches certification to TGFFIN and enables the
            // nature-regime date CASE when the config parameter is on. It also applies the book
            // filters instead of the note filters, while ehFinanceiro true is passed on to
            // filtersGOL.addWhere. All four use DATA_VENDA as the fallback date expression.
            dadosImpostos.despesasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISDesp.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
            dadosImpostos.receitasPIS = executeQueryPISCONFINS("ImpostosHelper_quePISRec.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
            dadosImpostos.despesasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSDesp.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
            dadosImpostos.receitasCOFINS = executeQueryPISCONFINS("ImpostosHelper_queCOFINSRec.sql", DATA_VENDA, dtInicial, dtFinal, true, true);
        }


        //PIS
        dadosImpostos.totalCreditoPIS = BigDecimalUtil.getValueOrZero(dadosImpostos.comprasPIS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devVendasPIS))
                .add(BigDecimalUtil.getValueOrZero(dadosImpostos.despesasPIS));
        dadosImpostos.totalDebitoPIS = BigDecimalUtil.getValueOrZero(dadosImpostos.vendasPIS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devComprasPIS))
                .add(BigDecimalUtil.getValueOrZero(dadosImpostos.receitasPIS));
        // Credit is purchases plus sales returns plus expenses; debit is sales plus purchase
        // returns plus revenues. Example: purchases 100, sales returns 20 and expenses 30 give
        // credit 150; sales 400, purchase returns 10 and revenues 40 give debit 450; saldo is
        // -300, negative when debits exceed credits.
        dadosImpostos.saldoPIS = dadosImpostos.totalCreditoPIS.subtract(dadosImpostos.totalDebitoPIS);

        //COFINS
        dadosImpostos.totalCreditoCOFINS = BigDecimalUtil.getValueOrZero(dadosImpostos.comprasCOFINS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devVendasCOFINS))
                .add(BigDecimalUtil.getValueOrZero(dadosImpostos.despesasCOFINS));
        dadosImpostos.totalDebitoCOFINS = BigDecimalUtil.getValueOrZero(dadosImpostos.vendasCOFINS).add(BigDecimalUtil.getValueOrZero(dadosImpostos.devComprasCOFINS))
                .add(BigDecimalUtil.getValueOrZero(dadosImpostos.receitasCOFINS));
        // COFINS uses the same composition as PIS over its own fields.
        dadosImpostos.saldoCOFINS = dadosImpostos.totalCreditoCOFINS.subtract(dadosImpostos.totalDebitoCOFINS);

        return dadosImpostos;
    }

    /**
     * Sums PIS and COFINS from TGFMGC for one consolidation code and a set of TIPMOV codes over
     * the REFERENCIA range. It returns two elements, PIS then COFINS, each rounded to two places.
     * nullValue on the sums turns an empty match into zeros, and the ZERO pair at the end only
     * covers a result with no row at all.
     */
    private BigDecimal[] getPisCofinsConsolidacao(BigDecimal codConfigConsolidacao, String tipMov, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
        NativeSql sql = new NativeSql(jdbc);
        try{

            // The MAX(DHALTER) subquery keeps one TGFTOP row per operation type, so several
            // versions of a TOP do not multiply TGFMGC rows. RECDESP = 0 keeps these movement rows
            // apart from revenue and expense rows. The ${tabelas} and ${where} markers are SQL
            // comments and stay inert if nothing replaces them.
            sql.appendSql("SELECT nullValue(SUM(PIS),0) PIS, nullValue(SUM(COFINS),0) COFINS FROM TGFMGC, TGFTOP /* ${tabelas} */ WHERE "
                            + " TGFMGC.CODTIPOPER = TGFTOP.CODTIPOPER AND TGFTOP.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP TGFTOP2 WHERE TGFTOP2.CODTIPOPER = TGFMGC.CODTIPOPER) AND RECDESP = 0 AND CODCONFIG = :CODCONFIG /* ${where} */");

            sql.appendSql(" AND TGFMGC.REFERENCIA >= :DTINI");
            sql.appendSql(" AND TGFMGC.REFERENCIA <= :DTFIN");
            // tipMov is concatenated as a literal list, not bound, so callers pass values already
            // quoted, such as 'O','C'.
            sql.appendSql(" AND TGFTOP.TIPMOV IN ( " + tipMov +" ) ");
            sql.setNamedParameter("CODCONFIG", codConfigConsolidacao);
            sql.setNamedParameter("DTINI", dtInicial);
            sql.setNamedParameter("DTFIN", dtFinal);


            // Dashboard joins and conditions are added after the fixed conditions and their
            // parameters.
            filtersGOL.addJoins(sql);
            filtersGOL.addWhere(sql);

            ResultSet rs = sql.executeQuery();


            if (rs.next()) {
                return new BigDecimal[]{BigDecimalUtil.getRounded(rs.getBigDecimal("PIS"), 2),BigDecimalUtil.getRounded(rs.getBigDecimal("COFINS"), 2)};
            }
        } finally {
            // The statement is released whether the query succeeds or throws; the result set is
            // read before this runs.
            NativeSql.releaseResources(sql);
        }
        return new BigDecimal[]{BigDecimal.ZERO,BigDecimal.ZERO};
    }

    /**
     * Follows the same pattern as the query above, but over TGFMGC alone, with RECDESP bound to
     * the given sign and no TIPMOV restriction.
     */
    private BigDecimal[] getReceitasDespesasConsolidacao(BigDecimal codConfigConsolidacao, int recDesp, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
        NativeSql sql = new NativeSql(jdbc);
        try{

            sql.appendSql("SELECT nullValue(SUM(PIS), 0) PIS, nullValue(SUM(COFINS), 0) COFINS FROM TGFMGC /* ${tabelas} */ "
                    + "WHERE RECDESP = :RECDESP AND CODCONFIG = :CODCONFIG /* ${where} */ ");

            sql.appendSql(" AND TGFMGC.REFERENCIA >= :DTINI");
            sql.appendSql(" AND TGFMGC.REFERENCIA <= :DTFIN");
            sql.setNamedParameter("CODCONFIG", codConfigConsolidacao);
            sql.setNamedParameter("RECDESP", recDesp);
            sql.setNamedParameter("DTINI", dtInicial);
            sql.setNamedParameter("DTFIN", dtFinal);


            filtersGOL.addJoins(sql);
            filtersGOL.addWhere(sql);

            ResultSet rs = sql.executeQuery();

            if (rs.next()) {
                return new BigDecimal[]{BigDecimalUtil.getRounded(rs.getBigDecimal("PIS"), 2),BigDecimalUtil.getRounded(rs.getBigDecimal("COFINS"), 2)};
            }
        } finally {
            NativeSql.releaseResources(sql);
        }
        return new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO};
    }


    /**
     * Prepara a query dos livros fiscais para ser executado, adiciona joins, aliases manuais e where.
     * NÃO é usado filtros da tabela de impostos. Sempre é considerado todo o intervalo da pesquisa (dtInicial, dtFinal)
     * @param sql query a ser preparada
     * @param incluirCertificacao se TRUE irá montar o filtro de certificação
     * @param dtInicial data inicial do periodo
     * @param dtFinal data final do periodo
     */
    private void prepareQueryLivros(NativeSql sql, boolean incluirCertificacao, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
        prepareQueryLivros(sql, incluirCertificacao, false, dtInicial, dtFinal);
    }
    /**
     * Binds DT.INI and DT.FIN, then takes one of two paths. Financial-entry books get only a
     * company IN clause on TGFLIV.CODEMP. All other books get the certification clause when
     * requested plus the dashboard joins and where. User book filters are appended last in both
     * paths.
     */
    private void prepareQueryLivros(NativeSql sql, boolean incluirCertificacao, boolean isLivEntFin, Timestamp dtInicial, Timestamp dtFinal) throws Exception{
        // Maps the entity names used by saved filters to the table names the book queries use, so
        // those filters resolve to TGFLIV and TGFCAB.
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("MovimentoLivroFiscal", "TGFLIV");
        manualAlias.put("CabecalhoNota", "TGFCAB");

        sql.setNamedParameter("DT.INI", dtInicial);
        sql.setNamedParameter("DT.FIN", dtFinal);

        if (isLivEntFin) {
            if (filtersGOL != null && filtersGOL.getEmpresas() != null) {
                // The IN clause is appended to the end of the SQL buffer, so the financial-entries
                // SQL must end where an AND condition is valid. Only a null company list skips it.
                sql.getSqlBuf().append(" AND ").append(SQLUtils.buildINClauseByValues("TGFLIV.CODEMP", filtersGOL.getEmpresas()));
            }
        } else {
            if(incluirCertificacao){
                // Certification rules for the config user are built against TGFCAB and replace the
                // ${certificacao} marker. Book SQL without that marker gets no certification
                // clause, and when the builder returns null the marker stays as an inert comment.
                CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral("TGFCAB", "TGFCAB", config.getUserID());
                if(filtro != null){
                    StringBuffer certificacaoBuf = new StringBuffer();
                    certificacaoBuf.append(" AND ");
                    certificacaoBuf.append(filtro.getWhere());

                    StringUtils.replaceString("/* ${certificacao} */", certificacaoBuf.toString(), sql.getSqlBuf(), false);
                    if (filtro.getParametros() != null) {
                        sql.addParameter(filtro.getParametros());
                    }
                }
            }

            if (filtersGOL != null) {
                // As buscas de livros nunca são consolidadas
                filtersGOL.setUsaTabelaConsolidada(false);

                // addJoin and the map-based addWhere overload run with the manual aliases, so
                // filter fields resolve to the book tables.
                filtersGOL.addJoin(sql);
                filtersGOL.addWhere(sql.getSqlBuf(), manualAlias, false, false);
            }
        }

        //Adiciona os filtros personalizados
        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.livros", manualAlias));
    }

    /**
     * Overload for queries that pass ehFinanceiro false to filtersGOL.addWhere.
     */
    private BigDecimal executeQueryPISCONFINS(String queResourcepath, String dtExp, Timestamp dtInicial, Timestamp dtFinal, boolean isRecDesp) throws Exception {
        return executeQueryPISCONFINS(queResourcepath, dtExp, dtInicial, dtFinal, isRecDesp, false);
    }

    /**
     * Runs one PIS or COFINS query end to end: load the resource, add the date range,
     * certification, user filters and dashboard filters, then rewrite TGFLIV to the certification
     * table. It binds the two flag parameters and sums the first column over every returned row,
     * rounded to two places. isRecDesp selects the financial path; ehFinanceiro only reaches
     * filtersGOL.addWhere.
     */
    private BigDecimal executeQueryPISCONFINS(String queResourcepath, String dtExp, Timestamp dtInicial, Timestamp dtFinal, boolean isRecDesp, boolean ehFinanceiro) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(getClass(), queResourcepath);

        // Financial queries are certified against TGFFIN and note queries against TGFCAB. The same
        // name later replaces every TGFLIV in the SQL.
        String tabCertificacao = isRecDesp ? "TGFFIN" : "TGFCAB";

        // The nature-regime date logic runs only for financial queries with the config parameter
        // on. Otherwise the USA_NAT_REC_DESP_WHERE block is removed and dtExp is compared
        // directly. Both paths bind DT.INI and DT.FIN.
        if (this.config != null && this.config.getParamUsaConfigNatRecDesp() && isRecDesp) {
            appendConfigNatRecDesp(sql, dtExp, dtInicial, dtFinal);
        } else {
            sql.removeSQLBlock("USA_NAT_REC_DESP_WHERE");
            // dtExp is spliced verbatim, so it must be a valid SQL expression over the loaded
            // query's tables, such as DTNEG.
            sql.appendSql(" AND ").appendSql(dtExp).appendSql(" >= :DT.INI");
            sql.appendSql(" AND ").appendSql(dtExp).appendSql(" <= :DT.FIN");
            sql.setNamedParameter("DT.INI", dtInicial);
            sql.setNamedParameter("DT.FIN", dtFinal);
        }

        // Certification for the instance config user is appended after the date conditions, with
        // its parameters added when present.
        CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildConjuntoRegrasCentral(tabCertificacao,
                tabCertificacao, this.config.getUserID());

        if (filtro != null) {
            sql.appendSql(" AND ");
            sql.appendSql(filtro.getWhere());
            if(filtro.getParametros() != null) {
                sql.addParameter(filtro.getParametros());
            }
        }

        // Entity names in saved filters are translated through this map, so each one must match a
        // table name or alias present in the loaded SQL.
        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("EmpresaFinanceiro", "TGFEMP");

        // A resource that declares TGFITE with the alias ITE needs ItemNota mapped to ITE; every
        // other resource uses the table name.
        if (sql.getSqlBuf().indexOf(", TGFITE ITE") > -1) {
            manualAlias.put("ItemNota", "ITE");
        } else {
            manualAlias.put("ItemNota", "TGFITE");
        }
        manualAlias.put("Financeiro", "TGFFIN");

        if (!isRecDesp) {
            //Configura os filtros segundo as telas no gerente on line
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.notas", manualAlias));

            /*
             * Os filtros de vendas, compras e devoluções só se aplicam às TOPs com o sinal
             * correspondente (campos GOLSINAL e GOLDEV na TGFTOP).
             */
            GerenteOnLineConfig config = GerenteOnLineConfig.buildConfig(AuthenticationInfo.getCurrent().getUserID());
            // A fresh config for the authenticated user shadows the field here. The four sales,
            // purchase and return filters therefore come from the session user, while the notes
            // filter above comes from the instance config.
            EntityDAO.CompiledCriteria filtroVenda = config.loadFilter("_filtro.vendas", manualAlias);
            EntityDAO.CompiledCriteria filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
            EntityDAO.CompiledCriteria filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
            EntityDAO.CompiledCriteria filtroDevCompra = config.loadFilter("_filtro.devCompras", manualAlias);


            // Each filter is wrapped so it constrains only TOPs with the matching sign. With a
            // sales filter, rows whose GOLSINAL is not -1 pass untouched, and rows with GOLSINAL
            // -1 must also satisfy the filter. A filter with a null or empty where clause adds
            // nothing.
            if (filtroVenda != null && StringUtils.getEmptyAsNull(filtroVenda.getWhere()) != null) {
                sql.appendSql(" AND (TGFTOP.GOLSINAL <> -1 OR (TGFTOP.GOLSINAL = -1 ");
                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroVenda);
                sql.appendSql("))");
            }

            // Purchase filters constrain only TOPs with GOLSINAL 1, wrapped in the same way.
            if (filtroCompra != null && StringUtils.getEmptyAsNull(filtroCompra.getWhere()) != null) {
                sql.appendSql(" AND (TGFTOP.GOLSINAL <> 1 OR (TGFTOP.GOLSINAL = 1 ");
                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroCompra);
                sql.appendSql("))");
            }

            // Return filters use the same wrapping, keyed on GOLDEV instead of GOLSINAL.
            if (filtroDevVenda != null && StringUtils.getEmptyAsNull(filtroDevVenda.getWhere()) != null) {
                sql.appendSql(" AND (TGFTOP.GOLDEV <> -1 OR (TGFTOP.GOLDEV = -1 ");
                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevVenda);
                sql.appendSql("))");
            }

            if (filtroDevCompra != null && StringUtils.getEmptyAsNull(filtroDevCompra.getWhere()) != null) {
                sql.appendSql(" AND (TGFTOP.GOLDEV <> -1 OR (TGFTOP.GOLDEV = -1 ");
                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroDevCompra);
                sql.appendSql("))");
            }

        } else {

            //Nos financeiros é aplicado o filtro dos livros
            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.livros", manualAlias));
        }

        // Aplica os joins e filtros do dashboard
        if (filtersGOL != null) {
            // Dashboard joins, the product join and the where clause come after all user filters.
            // ehFinanceiro is handed to addWhere here.
            filtersGOL.addJoin(sql);
            filtersGOL.addJoinProduto(sql);
            filtersGOL.addWhere(sql, ehFinanceiro);
        }

        //Troca TGFLIV pela tabela usada na certificação
        StringUtils.replaceString("TGFLIV", tabCertificacao, sql.getSqlBuf(), true);

        // Every resource gets both flags bound as 'S' or 'N' from the constructor values.
        sql.setNamedParameter("COMTGFDIN", paramComPisCofins);
        sql.setNamedParameter("FRETERENEG", geraLivTitFrete);
        ResultSet rset = sql.executeQuery();
        BigDecimal result = BigDecimal.ZERO;
        // Adds the first column of every row, with null cells counted as zero. An empty result
        // stays zero before rounding. Example: rows 10.50, null and 4.25 sum to 14.75.
        while (rset.next()) {
            result = result.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(1)));
        }
        return BigDecimalUtil.getRounded(result, 2);
    }

    /**
     * Mutable holder filled by getLivrosFiscais. A group of fields stays null when its query
     * returns no row, while the six total and balance fields are always set by that method.
     */
    public static class DadosLivrosFiscais {
        public BigDecimal baseICMSEntradas;
        public BigDecimal vlrICMSEntradas;
        public BigDecimal baseSTEntradas;
        public BigDecimal vlrSTEntradas;
        public BigDecimal isentasICMSEntradas;
        public BigDecimal outrasICMSEntradas;
        public BigDecimal baseIPIEntradas;
        public BigDecimal vlrIPIEntradas;
        public BigDecimal isentasIPIEntradas;
        public BigDecimal outrasIPIEntradas;

        public BigDecimal baseICMSOutrasEntradas;
        public BigDecimal vlrICMSOutrasEntradas;
        public BigDecimal baseSTOutrasEntradas;
        public BigDecimal vlrSTOutrasEntradas;
        public BigDecimal isentasICMSOutrasEntradas;
        public BigDecimal outrasICMSOutrasEntradas;
        public BigDecimal baseIPIOutrasEntradas;
        public BigDecimal vlrIPIOutrasEntradas;
        public BigDecimal isentasIPIOutrasEntradas;
        public BigDecimal outrasIPIOutrasEntradas;

        public BigDecimal baseICMSOutrasFinanc;
        public BigDecimal vlrICMSOutrasFinanc;
        public BigDecimal isentasICMSOutrasFinanc;
        public BigDecimal outrasICMSOutrasFinanc;

        public BigDecimal baseICMSSaidas;
        public BigDecimal vlrICMSSaidas;
        public BigDecimal baseSTSaidas;
        public BigDecimal vlrSTSaidas;
        public BigDecimal isentasICMSSaidas;
        public BigDecimal outrasICMSSaidas;

        public BigDecimal baseIPISaidas;
        public BigDecimal vlrIPISaidas;
        public BigDecimal isentasIPISaidas;
        public BigDecimal outrasIPISaidas;

        public BigDecimal baseICMSOutrasSaidas;
        public BigDecimal vlrICMSOutrasSaidas;
        public BigDecimal baseSTOutrasSaidas;
        public BigDecimal vlrSTOutrasSaidas;
        public BigDecimal isentasICMSOutrasSaidas;
        public BigDecimal outrasICMSOutrasSaidas;

        public BigDecimal baseIPIOutrasSaidas;
        public BigDecimal vlrIPIOutrasSaidas;
        public BigDecimal isentasIPIOutrasSaidas;
        public BigDecimal outrasIPIOutrasSaidas;

        public BigDecimal baseICMSOutrasECF;
        public BigDecimal vlrICMSOutrasECF;
        public BigDecimal isentasICMSOutrasECF;
        public BigDecimal outrasICMSOutrasECF;

        public BigDecimal totalCreditoICMS;
        public BigDecimal totalDebitoICMS;
        public BigDecimal saldoICMS;

        public BigDecimal totalCreditoIPI;
        public BigDecimal totalDebitoIPI;
        public BigDecimal saldoIPI;

        public BigDecimal vlrIcmsOutrosCreditos;
        public BigDecimal vlrIcmsEstornoDebitos;
        public BigDecimal vlrIcmsOutrosDebitos;
        public BigDecimal vlrIcmsEstornoCreditos;

        public BigDecimal vlrIpiOutrosCreditos;
        public BigDecimal vlrIpiEstornoDebitos;
        public BigDecimal vlrIpiOutrosDebitos;
        public BigDecimal vlrIpiEstornoCreditos;
    }
    /**
     * Holder filled by getPISCOFINS, whose totals and balances are always computed, with any null
     * amount counted as zero.
     */
    public static class DadosPISCOFINS {
        public BigDecimal comprasPIS;
        public BigDecimal devVendasPIS;

        public BigDecimal vendasPIS;
        public BigDecimal devComprasPIS;

        public BigDecimal despesasPIS;
        public BigDecimal receitasPIS;
        public BigDecimal totalCreditoPIS;
        public BigDecimal totalDebitoPIS;
        public BigDecimal saldoPIS;

        public BigDecimal comprasCOFINS;
        public BigDecimal devVendasCOFINS;

        public BigDecimal vendasCOFINS;
        public BigDecimal devComprasCOFINS;

        public BigDecimal despesasCOFINS;
        public BigDecimal receitasCOFINS;
        public BigDecimal totalCreditoCOFINS;
        public BigDecimal totalDebitoCOFINS;
        public BigDecimal saldoCOFINS;
    }

    /**
     * Builds the pair of date conditions whose compared date depends on the nature's EFD regime
     * and puts them in place of the ${USA_NAT_REC_DESP_WHERE} marker. It then binds DT.INI and
     * DT.FIN and calls removeSQLComment for the same block name. The generated text names TGFFIN
     * and TGFNAT, so the loaded SQL must expose those tables under those names.
     */
    private void appendConfigNatRecDesp(NativeSql sql, String dtExp, Timestamp dtInicial, Timestamp dtFinal) {
        StringBuilder where = new StringBuilder();
        // The full CASE is built twice, once per bound, because both ends of the range compare
        // against the chosen date.
        appendDateAfterCase(sql, where, dtExp, " >= :DT.INI \n");
        appendDateAfterCase(sql, where, dtExp, " <= :DT.FIN \n");
        StringUtils.replaceString("${USA_NAT_REC_DESP_WHERE}", where.toString(), sql.getSqlBuf(), false);
        sql.setNamedParameter("DT.INI", dtInicial);
        sql.setNamedParameter("DT.FIN", dtFinal);
        sql.removeSQLComment("USA_NAT_REC_DESP_WHERE");
    }

    /**
     * Appends AND CASE ... END plus the comparison. A company-specific nature row for TGFFIN's
     * company decides first; otherwise TGFNAT.REGIMEEFD decides; with no nature, dtExp is used. In
     * both lookups regime A selects DHBAIXA, B selects DTNEG and C selects DTENTSAI. Example: a
     * title whose company row has regime 'B' becomes TGFFIN.DTNEG >= :DT.INI.
     */
    private void appendDateAfterCase(NativeSql sql, StringBuilder where, String dtExp, String symbol) {
        String caseDtFatur = "TGFFIN.DHBAIXA";
        String caseDtNeg = "TGFFIN.DTNEG";
        String caseDtEntSai = "TGFFIN.DTENTSAI";
        // queryCheck counts company-specific rows joining TGFNATPCEMP and TGFNATPC for the nature
        // and company. The nested CASE reads REGIMEEFD through the same join in each WHEN. A
        // regime other than A, B or C yields NULL, and a comparison with NULL is never true, so
        // such a row is excluded.
        String queryCheck = "(SELECT COUNT(1) FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP)";
        String caseA = "(CASE WHEN (SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'A' THEN " + caseDtFatur;
        String caseB = " WHEN (SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'B' THEN " + caseDtNeg;
        String caseC = " WHEN (SELECT TGFNATPC.REGIMEEFD FROM TGFNATPCEMP, TGFNATPC WHERE TGFNATPC.CODNAT = TGFNAT.CODNAT AND TGFNATPCEMP.NUNATPISCOF = TGFNATPC.NUNATPISCOF AND TGFNATPCEMP.CODEMP = TGFFIN.CODEMP) = 'C' THEN " + caseDtEntSai + " END)";

        where.append(" AND CASE WHEN ").append(queryCheck).append(" > 0 THEN ").append(caseA).append(caseB).append(caseC);
        where.append(" WHEN TGFNAT.CODNAT IS NOT NULL THEN (CASE WHEN TGFNAT.REGIMEEFD = 'A' THEN ").append(caseDtFatur).append(" WHEN TGFNAT.REGIMEEFD = 'B' THEN ").append(caseDtNeg).append(" WHEN TGFNAT.REGIMEEFD = 'C' THEN ").append(caseDtEntSai).append(" END)");
        where.append(" ELSE ").append(dtExp);
        where.append(" END ");
        where.append(symbol);
    }
}
