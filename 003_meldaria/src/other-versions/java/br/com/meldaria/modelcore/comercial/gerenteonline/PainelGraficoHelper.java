/*
 * Computes the pme, pmpc, pmrv and daily-sales figures of an operating cycle for a reference date.
 * The constructor reads system parameters once into fields, so the cost column, company list and
 * cost-matching flags stay fixed for the object's life. getDadosCicloOperacional first values
 * current stock at the latest cost. It then reruns one movement query for seven months back to
 * roll that value back month by month. Only if some month had movement does it query the previous
 * month's sales and call GerenteOnLineHelper for terms, purchases and sales.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class PainelGraficoHelper {


    /**
     * Every BigDecimal division here passes this context; without it, divide throws
     * ArithmeticException on a non-terminating quotient such as 10/3.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;

    /**
     * The cost type picks a column through getTipoCusto, and the company list is pasted as raw
     * text inside the IN (...) clauses of both stock queries.
     */
    private BigDecimal paramTipoCustoInventario;
    private String paramEmpresasInventario;

    /**
     * Each of these three flags adds a matching condition between the stock or item row and its
     * cost row, and arrumarQueryCusto uncomments the same condition in the latest-date subquery.
     */
    private boolean paramCustoPorEmpresa;
    private boolean paramCustoLocal;
    private boolean paramCustoControle;
    private boolean paramSomaOutros;
    private boolean paramConsideraImpostoRetidoNota;

    /**
     * Parameters are loaded here, so a missing boolean parameter makes construction fail rather
     * than the later query.
     */
    public PainelGraficoHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) throws Exception {
        this.jdbc = jdbc;
        this.config = config;

        inicializarParametros();
    }

    /**
     * Returns an object whose fields are all zero when none of the seven months had stock
     * movement.
     */
    public DadosCicloOperacional getDadosCicloOperacional(Timestamp dtRef) throws Exception {
        // A null parameter throws NullPointerException here; a value outside 0..6 gives null and
        // the explicit exception below.
        String tipoCusto = getTipoCusto(paramTipoCustoInventario.intValue());
        if (tipoCusto == null) {
            throw new Exception("Valor inválido definido no parâmetro 'GOL-PRECCUSTO': " + paramTipoCustoInventario.intValue());
        }

        if (paramEmpresasInventario == null) {
            throw new Exception("O parâmetro 'EMPINVGOL' não foi definido.");
        }

        // Maps entity names used in the stored filter to the SQL aliases of these queries, so the
        // filter's conditions refer to EST, CUS, PRO and the others.
        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("Estoque", "EST");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("Produto", "PRO");
        manualAlias.put("CabecalhoNota", "CAB");
        manualAlias.put("ItemNota", "ITE");

        EntityDAO.CompiledCriteria filtroInventario = config.loadFilter("_filtroInventario", manualAlias);
        // The product join is added only when the filter's FROM brings in TGFPRO; otherwise PRO
        // would be an unjoined alias.
        boolean filtrarProduto = filtroInventario != null && filtroInventario.getFrom().contains("TGFPRO");

        NativeSql sqlVendas = new NativeSql(jdbc);
        // First query: current stock value, stock quantity times the chosen cost column, summed
        // over the configured companies.
        sqlVendas.appendSql("SELECT SUM(").appendSql(tipoCusto).appendSql(" * EST.ESTOQUE) AS CUSTO");
        sqlVendas.appendSql(" FROM TGFEST EST");
        sqlVendas.appendSql(" , TGFCUS CUS");
        sqlVendas.appendSql(" WHERE EST.CODEMP IN (").appendSql(paramEmpresasInventario).appendSql(")");
        sqlVendas.appendSql(" AND EST.ESTOQUE <> 0");
        sqlVendas.appendSql(" AND EST.CODPROD = CUS.CODPROD");

        if (paramCustoPorEmpresa) {
            sqlVendas.appendSql(" AND EST.CODEMP = CUS.CODEMP");
        }

        if (paramCustoLocal) {
            sqlVendas.appendSql(" AND EST.CODLOCAL = CUS.CODLOCAL");
        }

        if (paramCustoControle) {
            sqlVendas.appendSql(" AND EST.CONTROLE = CUS.CONTROLE");
        }

        // Subquery picks the latest cost row dated no later than the database date; the commented
        // conditions stay inert unless arrumarQueryCusto uncomments them.
        sqlVendas.appendSql(" AND CUS.DTATUAL = (" +
                " \t\t\t\t\t\tSELECT" +
                " \t\t\t\t\t\t\tMAX(C2.DTATUAL)" +
                " \t\t\t\t\t\tFROM TGFCUS C2" +
                " \t\t\t\t\t\tWHERE" +
                " \t\t\t\t\t\t\tC2.CODPROD = EST.CODPROD" +
                " \t\t\t\t\t\t\t/*CUSTO_EMPRESA AND EST.CODEMP = C2.CODEMP CUSTO_EMPRESA*/" +
                " \t\t\t\t\t\t\t/*CUSTO_CONTROLE AND EST.CONTROLE = C2.CONTROLE CUSTO_CONTROLE*/" +
                " \t\t\t\t\t\t\t/*CUSTO_LOCAL AND EST.CODLOCAL = C2.CODLOCAL CUSTO_LOCAL*/" +
                " \t\t\t\t\t\t\tAND C2.DTATUAL <= dbDate()" +
                " \t\t\t\t\t)");
        // Must run after the subquery text is appended, since it edits the markers already in the
        // buffer.
        arrumarQueryCusto(sqlVendas);

        if (filtrarProduto) {
            sqlVendas.appendSql(" AND EST.CODPROD = PRO.CODPROD");
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sqlVendas, filtroInventario);

        // Dialect 1 prefixes tables with the connection's user name, which needs an open
        // connection; the replace for the second query further down relies on the session opened
        // here.
        if (jdbc.getDialect() == 1) {
            if (jdbc.getConnection() == null) {
                jdbc.openSession();
            }
            StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".", sqlVendas.getSqlBuf(), true);
        } else {
            StringUtils.replaceString("${user.prefix}", "", sqlVendas.getSqlBuf(), true);
        }

        ResultSet rset = sqlVendas.executeQuery();
        // Stays zero when the query returns no row.
        double custoHoje = 0;

        if (rset.next()) {
            custoHoje = rset.getDouble(1);
        }

        NativeSql sqlVendasEstoque = new NativeSql(jdbc);
        // The same statement runs seven times with only the named parameters changed.
        sqlVendasEstoque.setReuseStatements(true);
        // Each item's stock movement, ATUALESTOQUE times quantity, is valued at the same latest
        // cost used for the stock value.
        sqlVendasEstoque.appendSql("SELECT SUM(").appendSql(tipoCusto).appendSql(" * ITE.ATUALESTOQUE * ITE.QTDNEG) AS CUSTO");
        sqlVendasEstoque.appendSql(" FROM TGFCAB CAB");
        sqlVendasEstoque.appendSql(" , TGFTOP TPO");
        sqlVendasEstoque.appendSql(" , TGFITE ITE");
        sqlVendasEstoque.appendSql(" , TGFCUS CUS");
        sqlVendasEstoque.appendSql(" WHERE ITE.CODEMP IN (").appendSql(paramEmpresasInventario).appendSql(")");

        sqlVendasEstoque.appendSql(" AND nullValue(CAB.DTENTSAI, CAB.DTNEG) BETWEEN :DATINI AND :DATFIM");
        sqlVendasEstoque.appendSql(" AND CAB.DTNEG > :DTNEG");
        sqlVendasEstoque.appendSql(" AND CAB.NUNOTA  = ITE.NUNOTA");
        sqlVendasEstoque.appendSql(" AND CAB.CODTIPOPER = TPO.CODTIPOPER");
        sqlVendasEstoque.appendSql(" AND CAB.DHTIPOPER = TPO.DHALTER");
        sqlVendasEstoque.appendSql(" AND ITE.RESERVA = 'N'");
        sqlVendasEstoque.appendSql(" AND ITE.ATUALESTOQUE <> 0");
        // Drops only items where the operation has ATUALFINTERC = 'N' and ATUALESTTERC <> 'N' and
        // the item is third-party, the same combination TOTITENS sums in the sales query.
        sqlVendasEstoque.appendSql(" AND (TPO.ATUALFINTERC <> 'N' OR");
        sqlVendasEstoque.appendSql("      TPO.ATUALESTTERC = 'N' OR");
        sqlVendasEstoque.appendSql("      ITE.TERCEIROS <> 'S')");
        sqlVendasEstoque.appendSql(" AND ITE.CODPROD = CUS.CODPROD");

        if (paramCustoPorEmpresa) {
            sqlVendasEstoque.appendSql(" AND ITE.CODEMP = CUS.CODEMP");
        }

        if (paramCustoLocal) {
            sqlVendasEstoque.appendSql(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
        }

        if (paramCustoControle) {
            sqlVendasEstoque.appendSql(" AND ITE.CONTROLE = CUS.CONTROLE");
        }

        sqlVendasEstoque.appendSql(" AND CUS.DTATUAL = (" +
                " \t\t\t\t\t\tSELECT" +
                " \t\t\t\t\t\t\tMAX(C2.DTATUAL)" +
                " \t\t\t\t\t\tFROM TGFCUS C2" +
                " \t\t\t\t\t\tWHERE" +
                " \t\t\t\t\t\t\tC2.CODPROD = ITE.CODPROD" +
                " \t\t\t\t\t\t\t/*CUSTO_EMPRESA AND ITE.CODEMP = C2.CODEMP CUSTO_EMPRESA*/" +
                " \t\t\t\t\t\t\t/*CUSTO_CONTROLE AND ITE.CONTROLE = C2.CONTROLE CUSTO_CONTROLE*/" +
                " \t\t\t\t\t\t\t/*CUSTO_LOCAL AND ITE.CODLOCALORIG = C2.CODLOCAL CUSTO_LOCAL*/" +
                " \t\t\t\t\t\t\tAND C2.DTATUAL <= dbDate()" +
                " \t\t\t\t\t)");
        arrumarQueryCusto(sqlVendasEstoque);

        if (filtrarProduto) {
            sqlVendasEstoque.appendSql(" AND ITE.CODPROD = PRO.CODPROD");
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sqlVendasEstoque, filtroInventario);

        if (jdbc.getDialect() == 1) {
            StringUtils.replaceString("${user.prefix}", jdbc.getConnection().getMetaData().getUserName() + ".", sqlVendasEstoque.getSqlBuf(), true);
        } else {
            StringUtils.replaceString("${user.prefix}", "", sqlVendasEstoque.getSqlBuf(), true);
        }

        Timestamp dtIni = dtRef;
        int count = 0;
        double total = 0;
        // One slot per month: the current month and the six before it.
        double[] custo = new double[7];
        Calendar calendar = null;
        ResultSet rsetVendasEstoque = null;
        // Trace for dtRef 15 Mar: i=0 uses 1 Mar to end of time with DTNEG 1 Feb; i=1 uses 1 Feb
        // to end Feb with DTNEG 1 Jan; this continues down to September.
        for (int i = 0; i < custo.length; i++) {
            // determina o Inicio do mes
            Timestamp dtInicio = new Timestamp(TimeUtils.getMonthStart(dtIni.getTime()));
            sqlVendasEstoque.setNamedParameter("DATINI", dtInicio);

            // determina o fim do mes
            if (i == 0) {
                // The first window is open-ended, so every movement from the current month's start
                // onward is subtracted, including later-dated notes.
                sqlVendasEstoque.setNamedParameter("DATFIM", TimeUtils.buildTimestamp("31/12/9999 23:59:59"));
            } else {
                sqlVendasEstoque.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(dtInicio.getTime())));
            }
            calendar = new GregorianCalendar();
            calendar.setTimeInMillis(dtInicio.getTime());
            // The day before the month start is the last day of the previous month; it sets DTNEG
            // and becomes the next iteration's date.
            calendar.add(Calendar.DAY_OF_MONTH, -1);

            Timestamp dtNeg = new Timestamp(calendar.getTimeInMillis());
            sqlVendasEstoque.setNamedParameter("DTNEG", new Timestamp(TimeUtils.getMonthStart(dtNeg.getTime())));

            try {
                rsetVendasEstoque = sqlVendasEstoque.executeQuery();

                if (rsetVendasEstoque.next()) {
                    double valorCusto = BigDecimalUtil.getValueOrZero(rsetVendasEstoque.getBigDecimal(1)).doubleValue();

                    // A month with zero movement leaves custoHoje unchanged and is not counted, so
                    // it does not lower the average.
                    if (valorCusto != 0) {
                        custoHoje -= valorCusto;
                        // custoHoje is cumulative: each month subtracts its movement from the
                        // value left by the later months.
                        custo[i] = custoHoje;
                        total += custoHoje;
                        count++;
                    }
                }
            } finally {
                // Closed on every pass because the reused statement produces a new result set each
                // time.
                JdbcUtils.closeResultSet(rsetVendasEstoque);
            }

            dtIni = dtNeg;
        }

        DadosCicloOperacional dadosCicloOperacional = new DadosCicloOperacional();

        // Sales and term figures are computed only when at least one monthly value exists, because
        // the average below divides by count.
        if (count != 0) {
            Map<String, String> manualAliasVendas = new HashMap<>();
            manualAliasVendas.put("TGFCAB", "TGFCAB");
            manualAliasVendas.put("TGFTOP", "TGFTOP");
            manualAliasVendas.put("TGFTPV", "TGFTPV");

            EntityDAO.CompiledCriteria filtroVendas = config.loadFilter("_filtro.vendas", manualAliasVendas);
            // The sale-type join is added only when the sales filter's FROM references TGFTPV.
            boolean filtrarTipoNegociacao = filtroVendas != null && filtroVendas.getFrom() != null && filtroVendas.getFrom().contains("TGFTPV");

            NativeSql sqlSomenteVendas = new NativeSql(jdbc);
            sqlSomenteVendas.appendSql("SELECT");

            if (paramConsideraImpostoRetidoNota) {
                // GOLDEV weights each note's value; the inner select supplies VLRNOTA, TOTITENS
                // and, when enabled, VLRRETIDO.
                sqlSomenteVendas.appendSql(" SUM ((VLRNOTA-TOTITENS+VLRRETIDO) * GOLDEV) AS TOTAL");
            } else {
                sqlSomenteVendas.appendSql(" SUM ((VLRNOTA-TOTITENS) * GOLDEV) AS TOTAL");
            }

            sqlSomenteVendas.appendSql("  FROM (SELECT TGFTOP.GOLDEV,");

            if (paramSomaOutros) {
                sqlSomenteVendas.appendSql("  TGFCAB.VLRNOTA + TGFCAB.VLROUTROS AS VLRNOTA,");
            } else {
                sqlSomenteVendas.appendSql("  TGFCAB.VLRNOTA AS VLRNOTA,");
            }

            if (paramConsideraImpostoRetidoNota) {
                // VLRRETIDO adds INSS and ISS only when flagged as retained, plus IRF, and
                // subtracts the note's TGFIMN values weighted by TIPIMP.
                sqlSomenteVendas
                        .appendSql("  (CASE IRFRETIDO WHEN 'S' THEN VLRINSS ELSE 0 END) + VLRIRF + (CASE ISSRETIDO WHEN 'S' THEN TGFCAB.VLRISS ELSE 0 END) ")
                        .appendSql("    - nullValue((SELECT SUM(IMN.VALOR * IMN.TIPIMP) FROM TGFIMN IMN WHERE IMN.NUNOTA = TGFCAB.NUNOTA),0) VLRRETIDO, ");
            }

            // TOTITENS sums third-party items of operations with ATUALFINTERC = 'N' and
            // ATUALESTTERC <> 'N', and it is subtracted from the note value.
            sqlSomenteVendas.appendSql("  (SELECT nullValue(SUM( VLRTOT - VLRDESC - VLRREPRED + VLRSUBST + VLRIPI ),0)");
            sqlSomenteVendas.appendSql("  FROM TGFITE");
            sqlSomenteVendas.appendSql("  WHERE TGFITE.NUNOTA = TGFCAB.NUNOTA AND TGFTOP.ATUALFINTERC = 'N'");
            sqlSomenteVendas.appendSql("  AND TGFTOP.ATUALESTTERC <> 'N'");
            sqlSomenteVendas.appendSql("  AND TGFITE.TERCEIROS = 'S'");
            sqlSomenteVendas.appendSql("  AND TGFITE.SEQUENCIA > 0) AS TOTITENS");
            sqlSomenteVendas.appendSql(" FROM TGFCAB");
            sqlSomenteVendas.appendSql(" , TGFTOP ");
            sqlSomenteVendas.appendSql("/* ${tabelas} */");
            // The date column compared with the window comes from the configured sale date type.
            sqlSomenteVendas.appendSql(" WHERE ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" >= :DataTelaI");
            sqlSomenteVendas.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())).appendSql(" <= :DataTelaF");
            sqlSomenteVendas.appendSql(" AND TGFCAB.STATUSNOTA = 'L'");
            sqlSomenteVendas.appendSql(" AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER");
            sqlSomenteVendas.appendSql(" AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER");
            // Only operations with GOLSINAL = -1 count as sales here.
            sqlSomenteVendas.appendSql(" AND TGFTOP.GOLSINAL = -1");

            if (filtrarTipoNegociacao) {
                sqlSomenteVendas.appendSql(" AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA");
                sqlSomenteVendas.appendSql(" AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER");
            }

            GerenteOnLineHelper.adicionarFiltroPersonalizado(sqlSomenteVendas, filtroVendas);

            sqlSomenteVendas.appendSql(") PARCIAL");

            // Previous full month: for dtRef 15 Mar, month start 1 Mar minus one day is 28 Feb, so
            // DataTelaF is the end of February and DataTelaI is 1 Feb.
            Timestamp dataTelaF = new Timestamp(TimeUtils.getMonthEnd(
                    TimeUtils.add(TimeUtils.getMonthStart(dtRef.getTime()), -1, Calendar.DAY_OF_MONTH)));

            Timestamp dataTelaI = new Timestamp(TimeUtils.getMonthStart(dataTelaF.getTime()));

            sqlSomenteVendas.setNamedParameter("DataTelaI", dataTelaI);
            sqlSomenteVendas.setNamedParameter("DataTelaF", dataTelaF);
            ResultSet rsetSomenteVendas = sqlSomenteVendas.executeQuery();

            int pme = 0;
            if (rsetSomenteVendas.next()) {
                double vendas = BigDecimalUtil.getValueOrZero(rsetSomenteVendas.getBigDecimal(1)).doubleValue();
                // média dos custos mensais * 30 / vendas do mês anterior = pme
                pme = (int) Math.round((total / count) * 30 / vendas);
                if (pme < 0) { //Não pode ter valor negativo de PME.
                    pme = 0;
                }
            }
            dadosCicloOperacional.pme = pme;

            GerenteOnLineHelper golHelper = new GerenteOnLineHelper(jdbc, config);
            GerenteOnLineHelper.ResultadoPrazo prazoCompra;
            GerenteOnLineHelper.ResultadoPrazo prazoVenda;
            GerenteOnLineHelper.Resultado compras;
            GerenteOnLineHelper.Resultado vendas;

            // Terms, purchases and sales below use the current month from its first day to the end
            // of the reference day.
            dataTelaI = new Timestamp(TimeUtils.getMonthStart(dtRef.getTime()));
            dataTelaF = new Timestamp(TimeUtils.getDayEnd(dtRef.getTime()));

            prazoCompra = golHelper.getPrazos(GerenteOnLineHelper.COMPRA, dataTelaI, dataTelaF);
            prazoVenda = golHelper.getPrazos(GerenteOnLineHelper.VENDA, dataTelaI, dataTelaF);
            compras = golHelper.getComprasPeriodo(dataTelaI, dataTelaF);
            vendas = golHelper.getVendas(dtRef);
            int pmpc;
            //Se tiver contas a pagar mas não tiver faturamento mensurável, coloca o PMPC como zero por conta do erro de divisão por zero.
            if (compras.totalMes == 0) {
                pmpc = 0;
            } else {
                // Truncated to whole days by intValue; for example, 45000 / 1000 gives pmpc 45.
                pmpc = BigDecimal.valueOf(prazoCompra.vlrTotal).divide(BigDecimal.valueOf(compras.totalMes), mathCtx).intValue();
            }

            dadosCicloOperacional.pmpc = pmpc;

            int pmrv;
            //Se tiver contas a receber mas não tiver faturamento mensurável, coloca o PMRV como zero por conta do erro de divisão por zero.
            if (vendas.totalMes == 0) {
                pmrv = 0;
            } else {
                pmrv = BigDecimal.valueOf(prazoVenda.vlrTotal).divide(BigDecimal.valueOf(vendas.totalMes), mathCtx).intValue();
            }

            dadosCicloOperacional.pmrv = pmrv;

            // Working days between the month start and the reference day, from FeriadoUtil.
            int diasUteis = FeriadoUtil.getDiasUteis(dataTelaI, dataTelaF);
            // With no sales on the reference day, the month's sales are spread over the working
            // days, for example 22000 / 11 = 2000; with zero working days it keeps totalDia.
            if (vendas.totalDia == 0 && diasUteis != 0) {
                dadosCicloOperacional.vendasDia = BigDecimal.valueOf(vendas.totalMes).divide(BigDecimal.valueOf(diasUteis), mathCtx).doubleValue();
            } else {
                dadosCicloOperacional.vendasDia = vendas.totalDia;
            }

        }

        return dadosCicloOperacional;
    }

    /**
     * Uncomments only the subquery conditions whose flag is set, so the latest cost date is
     * matched on the same keys as the outer join.
     */
    private void arrumarQueryCusto(NativeSql sql) throws Exception {
        if (paramCustoPorEmpresa) {
            sql.removeSQLComment("CUSTO_EMPRESA");
        }
        if (paramCustoControle) {
            sql.removeSQLComment("CUSTO_CONTROLE");
        }
        if (paramCustoLocal) {
            sql.removeSQLComment("CUSTO_LOCAL");
        }
    }

    /**
     * Reads every parameter the queries need; MGECoreParameter supplies the values.
     */
    private void inicializarParametros() throws Exception {
        paramTipoCustoInventario = (BigDecimal) MGECoreParameter.getParameter("com.gol.inventario.preco.custo");

        paramEmpresasInventario = (String) MGECoreParameter.getParameter("com.gol.inventario.empresas");

        // Drops one trailing comma, so "1,2," becomes "1,2" and the IN clause stays valid.
        if (paramEmpresasInventario != null && paramEmpresasInventario.endsWith(",")) {
            paramEmpresasInventario = paramEmpresasInventario.substring(0, paramEmpresasInventario.length() - 1);
        }

        // A null for any of these boolean parameters fails on unboxing with NullPointerException.
        paramCustoPorEmpresa = ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue();

        paramCustoLocal = ((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue();

        paramCustoControle = ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue();

        paramSomaOutros = ((Boolean) MGECoreParameter.getParameter("com.gol.soma.outros")).booleanValue();

        paramConsideraImpostoRetidoNota = ((Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota")).booleanValue();
    }

    /**
     * Maps the parameter 0..6 to a cost column of the CUS alias, which is inserted into SQL text;
     * any other value returns null.
     */
    private String getTipoCusto(int paramTipoCusto) {
        String tipoCusto = null;

        switch (paramTipoCusto) {
            case 0: //Custo médio repositor
                tipoCusto = "CUS.CUSREP";
                break;
            case 1: //Custo médio gerencial
                tipoCusto = "CUS.CUSGER";
                break;
            case 2: //Custo médio variável
                tipoCusto = "CUS.CUSVARIAVEL";
                break;
            case 3:
                tipoCusto = "CUS.CUSSEMICM";
                break;
            case 4:
                tipoCusto = "CUS.CUSMEDICM";
                break;
            case 5: //Último custo de entrada s/ICMS
                tipoCusto = "CUS.ENTRADASEMICMS";
                break;
            case 6: //Último custo de entrada c/ICMS
                tipoCusto = "CUS.ENTRADACOMICMS";
                break;
            default:
                break;
        }
        return tipoCusto;
    }

    /**
     * Inner result holder; its fields keep Java's default zero unless the cycle computation fills
     * them.
     */
    public class DadosCicloOperacional {
        public int pme;
        public int pmpc;
        public int pmrv;
        public double vendasDia;
    }

}
