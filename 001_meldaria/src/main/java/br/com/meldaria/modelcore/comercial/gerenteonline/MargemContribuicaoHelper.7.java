package br.com.meldaria.modelcore.comercial.gerenteonline;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class MargemContribuicaoHelper {
    private static final Map<Integer, String> tipoCusto;

    private JdbcWrapper jdbc;
    private String indItens;
    private String cusVarVend;
    private String cusVarParc;
    private String cusVarReg;
    private String cusVarTit;
    private String icmsCFO;
    private String icms;
    private String substRecuperar;
    private String custo;
    private String custoSubSelect;
    private String multaCusFix;
    private String valor;
    private String filtroData;
    private boolean paramTemCusVarVend;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private boolean paramTemCusVarTit;
    private boolean paramRegiaoPorVend;
    private boolean paramCalculaICMSCompra;
    private boolean paramICMSGastoVarVenda;
    private boolean paramRegimeEspecialApuracaoICMS;
    private boolean paramUsaComissaoMultipla;
    private BigDecimal paramTemComissao;
    private BigDecimal paramComissao;
    private int paramTipoCusto;
    private BigDecimal paramPercCustoFixo;
    private BigDecimal paramDataMargem;
    private BigDecimal paramPercFabricacaoPropria;
    private BigDecimal paramEmpFabricacaoPropria;
    private FiltersGOL filtersGOL;
    private boolean buscarVendas = true;
    private boolean buscarCompras = false;
    private boolean isAnaliseGiroProduto;
    private String filtroDesempenhoProdutos;
    private MargemContribuicaoConfigurable margemContribuicaoConfigurable;

    private void inicializarExpressoes() throws Exception {
        DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();
        ResultSet rs;
        // Defaults to "0" so the ICMS-substitution term is still a valid SQL operand when the view
        // is absent or the dialect is not 0.
        substRecuperar = "0";

        String catalog = jdbc.getConnection().getCatalog();
        String schema = dbMetadata.getUserName();

        // Verifica se existe a view VGFULTCPASUBST (substituição tributária a recuperar)
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 0) {
            rs = null;
            try {
                rs = dbMetadata.getTables(catalog, schema, "VGFULTCPASUBST", null);
                if (rs.next()) {
                    substRecuperar = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN ITE.VLRICMS ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
                }
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
        }

        // Verificando se tem campo INDITENS2 em VGFCAB
        rs = null;
        try {
            // If VGFCAB has column INDITENS2, the suffix "2" is stored in indItens; otherwise
            // indItens is empty.
            rs = dbMetadata.getColumns(catalog, schema, "VGFCAB", "INDITENS2");
            if (rs.next()) {
                indItens = "2";
            } else {
                indItens = "";
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

        if (paramTemCusVarVend) {
            cusVarVend = "TGFVEN.PERCCUSVAR";
        } else {
            cusVarVend = "0";
        }

        cusVarParc = "0";
        cusVarReg = "0";

        // SQL Server variants reference TGFPAR and REG directly, since their joins are uncommented
        // in preparaQueMargemSQLServer. Other dialects use correlated subqueries instead. Keep
        // both branch structures in step.
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        // When region cost is not taken from the vendor, the region percentage is folded into
        // cusVarParc through the partner's region, and cusVarReg stays "0".
        if (paramTemCusVarReg && !paramRegiaoPorVend) {
            if (paramTemCusVarParc) {
                if (ehSQLServer) {
                    cusVarParc = "(nullValue(TGFPAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0))";
                } else {
                    cusVarParc = "(SELECT nullValue(PAR.PERCCUSVAR,0) + nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
                }
            } else {
                if (ehSQLServer) {
                    cusVarParc = "(nullValue(REG.PERCCUSVAR,0))";
                } else {
                    cusVarParc = "(SELECT nullValue(REG.PERCCUSVAR,0) FROM TGFPAR PAR, TSIREG REG WHERE PAR.CODPARC = TGFCAB.CODPARC AND PAR.CODREG = REG.CODREG)";
                }
            }
        } else {
            if (paramTemCusVarParc) {
                if (ehSQLServer) {
                    cusVarParc = "(TGFPAR.PERCCUSVAR)";
                } else {
                    cusVarParc = "(SELECT PAR.PERCCUSVAR FROM TGFPAR PAR WHERE PAR.CODPARC = TGFCAB.CODPARC)";
                }
            }
            if (paramTemCusVarReg) {
                if (ehSQLServer) {
                    cusVarReg = "(REG.PERCCUSVAR)";
                } else {
                    cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
                }
            }
        }

        if (paramTemCusVarTit) {
            cusVarTit = "(CUSVARTIT.VALOR) / TGFCAB.VLRNOTA";
        } else {
            cusVarTit = "0";
        }

        // icmsCFO is set only here. When it stays null, the ICMS CASE below ends with a plain ELSE
        // instead of a WHEN on this condition followed by ELSE 0.
        if (paramCalculaICMSCompra && !paramICMSGastoVarVenda) {
            icmsCFO = " (TGFPRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
        }

        String functionGetVlrTGFDIN = "({user.name}.SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VALOR', 'S') - {user.name}.SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VLRREPRED', 'S'))";

        if (jdbc.getDialect() == 1) {
            // On dialect 1 the function is qualified with the connection's user name. On other
            // dialects the "{user.name}." prefix, including the dot, is removed.
            functionGetVlrTGFDIN = StringUtils.replaceString(functionGetVlrTGFDIN, "{user.name}", jdbc.getConnection().getMetaData().getUserName());
        } else {
            functionGetVlrTGFDIN = StringUtils.replaceString(functionGetVlrTGFDIN, "{user.name}.", "");
        }

        StringBuffer icmsBuff = new StringBuffer();
        icmsBuff.append("(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND TGFPRO.ICMSGERENCIA = 'N') THEN 0");
        icmsBuff.append(" WHEN ").append(functionGetVlrTGFDIN).append(" > 0");
        if (icmsCFO != null) {
            icmsBuff.append(" AND ").append(icmsCFO);
        }
        icmsBuff.append(" THEN ").append(functionGetVlrTGFDIN);
        icmsBuff.append(" WHEN TGFCAB.VLRICMS = 0 THEN 0");

        // The parameter is a percentage. For example, 12 becomes 0.12 and yields
        // ROUND(ITE.BASEICMS * 0.12,2) for own-manufacture products of that company.
        double percFabPropria = paramPercFabricacaoPropria.doubleValue() / 100.0;
        if (percFabPropria != 0) {
            icmsBuff.append(" WHEN TGFCAB.CODEMP = ").append(paramEmpFabricacaoPropria.intValue());
            icmsBuff.append(" AND TGFPRO.USOPROD = 'V' THEN ROUND(ITE.BASEICMS * ").append(percFabPropria).append(",2)");
        }

        if (icmsCFO == null) {
            icmsBuff.append(" ELSE ");
        } else {
            icmsBuff.append(" WHEN ").append(icmsCFO).append(" THEN ");
        }

        // No SQL Server o rateio é feito sem subquery no select.
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            // Header ICMS is grossed up by VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT -
            // VLRDESTAQUE). For example, 100 / 90 when interest is 10. A zero denominator gives a
            // factor of 1.
            icmsBuff.append(" ((ITE.VLRICMS - nullValue(ITE.VLRREPRED, 0)) * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )");
        } else {
            // The item's net ICMS is scaled by header ICMS over the sum for all items. For
            // example, item 30, sum 60 and header 50 give 25. A zero sum, or no rows, makes the
            // factor 1.
            icmsBuff.append(" (ITE.VLRICMS - nullValue(ITE.VLRREPRED, 0)) * TGFCAB.VLRICMS / nullValue((");
            icmsBuff.append(    "SELECT CASE WHEN SUM(VLRICMS - nullValue(VLRREPRED, 0)) = 0 THEN TGFCAB.VLRICMS ELSE SUM(VLRICMS - nullValue(VLRREPRED, 0)) END FROM TGFITE WHERE NUNOTA = TGFCAB.NUNOTA AND SEQUENCIA > 0");
            icmsBuff.append(                   "), TGFCAB.VLRICMS)");
        }

        if (icmsCFO == null) {
            icmsBuff.append(" END)");
        } else {
            icmsBuff.append(" ELSE 0 END)");
        }

        // The complete ICMS CASE is passed as an argument to SNK_getVlrREA, so it must remain a
        // self-contained expression.
        if (paramRegimeEspecialApuracaoICMS) {
            String functionGetVlrRea = String.format("SNK_getVlrREA(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD, ITE.CODCFO, EMP.TEMREAICMS, %s, %s)",
                    "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", icmsBuff.toString());
            if (jdbc.getDialect() == 1) {
                icms = jdbc.getConnection().getMetaData().getUserName() + "." + functionGetVlrRea;
            } else {
                icms = functionGetVlrRea;
            }
        } else {
            icms = icmsBuff.toString();
        }

        // Verifica se o cálculo do custo será definido pelo custo especificado no parâmetro
        String campoCusto = tipoCusto.get(paramTipoCusto);

        StringBuffer custoBuff = new StringBuffer();
        custoBuff.append("(").append(campoCusto).append("* ITE.QTDNEG)");
        custo = custoBuff.toString();

        StringBuffer custoSubSelectBuff = new StringBuffer();

        // On dialect 1, cost comes from getCustoProduto. The ${CONTROLE}, ${LOCAL} and ${EMP}
        // placeholders are left in the buffer for arrumarQueryCustoPor at the next step.
        if (jdbc.getDialect() == 1) {
            custoSubSelectBuff.append(" nullValue(((");
            custoSubSelectBuff.append(jdbc.getConnection().getMetaData().getUserName());
            custoSubSelectBuff.append(".getCustoProduto(ITE.CODPROD, TGFCAB.DTNEG,${CONTROLE},${LOCAL},${EMP},'");
            custoSubSelectBuff.append(campoCusto);
            custoSubSelectBuff.append("') ) ");
        } else {
            // Takes the latest cost dated on or before TGFCAB.DTNEG for the same product, lot,
            // location and company.
            custoSubSelectBuff.append(" nullValue(((SELECT MAX(").append(campoCusto).append(")");
            custoSubSelectBuff.append("    FROM TGFCUS CUS");
            custoSubSelectBuff.append(" WHERE");
            custoSubSelectBuff.append(" CUS.CODPROD = ITE.CODPROD");
            custoSubSelectBuff.append(" AND ITE.CONTROLE = CUS.CONTROLE");
            custoSubSelectBuff.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL");
            custoSubSelectBuff.append(" AND ITE.CODEMP = CUS.CODEMP");
            custoSubSelectBuff.append(" AND CUS.DTATUAL =");
            custoSubSelectBuff.append(" (SELECT MAX (CN.DTATUAL)");
            custoSubSelectBuff.append(" \tFROM TGFCUS CN");
            custoSubSelectBuff.append(" \tWHERE CN.CODPROD = CUS.CODPROD");
            custoSubSelectBuff.append(" \tAND CN.DTATUAL <= TGFCAB.DTNEG");
            custoSubSelectBuff.append(" \tAND CN.CONTROLE = CUS.CONTROLE");
            custoSubSelectBuff.append(" \tAND CN.CODLOCAl = CUS.CODLOCAL");
            custoSubSelectBuff.append(" \tAND CN.CODEMP = CUS.CODEMP )) ");
        }

        // When no cost is found, the item's own unit value is used. For example, (100 - 10 + 5 +
        // 5) * 1 / 4 = 25, times QTDNEG 4 = 100. A quantity of zero is divided as 1.
        custoSubSelectBuff.append(" ), (ITE.VLRTOT - ITE.VLRDESC + ITE.VLRSUBST + ITE.VLRIPI) * VCA.INDITENS / (CASE WHEN ITE.QTDNEG=0 THEN 1 ELSE ITE.QTDNEG END) ) * ITE.QTDNEG");

        arrumarQueryCustoPor(custoSubSelectBuff, true);
        custoSubSelect = custoSubSelectBuff.toString();

        // The fixed-cost factor is the parameter percentage plus the CGM percentage for the usage
        // type. For example, 10 and 5 give (0.1 + 0.05).
        multaCusFix = String.format(" (%s + %s) ",
                paramPercCustoFixo.doubleValue() / 100.0,
                "(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)");

        // Mode 0 filters by negotiation date, and mode 1 by entry/exit date falling back to DTNEG.
        // Any other value filters by payment date and switches the value field to VLRBAIXA.
        if (paramDataMargem.intValue() == 0) {
            valor = "VLRDESDOB";
            filtroData = " AND TGFFIN.DTNEG >= :DTINI AND TGFFIN.DTNEG <= :DTFIN";
        } else if (paramDataMargem.intValue() == 1) {
            valor = "VLRDESDOB";
            filtroData = " AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) >= :DTINI AND nullValue(TGFFIN.DTENTSAI , TGFFIN.DTNEG) <= :DTFIN";
        } else {
            valor = "VLRBAIXA";
            filtroData = " AND TGFFIN.DHBAIXA >= :DTINI AND TGFFIN.DHBAIXA <= :DTFIN";
        }

    }

    /**
     * TGFVEN can be dropped only if commission mode 2 is off and neither the vendor nor the region
     * cost expression references TGFVEN.
     */
    private boolean podeEliminarTGFVEN() {
        return (paramComissao.intValue() != 2 && !paramTemCusVarVend && !paramTemCusVarReg);
    }

    /**
     * Defaults to daily grouping with no GROUP BY columns.
     */
    private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp) throws Exception {
        return loadQueMargem(config, fieldsExp, usoProdExp, "DIA", null);
    }

    public NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, String groupBy) throws Exception {
        // The cost subselect is requested everywhere except SQL Server.
        boolean usarSubSelect = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() != 1;
        return loadQueMargem(config, fieldsExp, usoProdExp, tipoAgrupamento, usarSubSelect, groupBy);
    }

    /**
     * Uncomments the partner and region joins that the SQL Server forms of cusVarParc and
     * cusVarReg depend on. The branches mirror those in inicializarExpressoes.
     */
    private void preparaQueMargemSQLServer(NativeSql queMargem) throws Exception {
        if (EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            if (paramTemCusVarReg && !paramRegiaoPorVend) {
                queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
                queMargem.removeSQLComment("$FROM_TSIREG$");
                queMargem.removeSQLComment("$WHERE_TSIREG$");
            } else {
                if (paramTemCusVarParc) {
                    queMargem.removeSQLComment("$INCLUIR_TGFPAR$");
                }
                if (paramTemCusVarReg) {
                    queMargem.removeSQLComment("$FROM_TSIREG$");
                    queMargem.removeSQLComment("$WHERE_TSIREG_POR_VENDEDOR$");
                }
            }
        }
    }

    private NativeSql loadQueMargem(GerenteOnLineConfig config, String fieldsExp, String usoProdExp, String tipoAgrupamento, boolean usarSubselect, String groupBy) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(getClass(), "queMargem.sql");

        // SQL Server never uses the subselect, even when a caller asks for it.
        if (usarSubselect && EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1) {
            usarSubselect = false;
        }

        // remove a subselect do custo
        if (!usarSubselect) {
            sql.removeSQLComment("FROM_TGFCUS");
            sql.removeSQLComment("WHERE_TGFCUS");
        }

        // habilita os joins de parceiro e região da query no SQL Server
        preparaQueMargemSQLServer(sql);
        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        arrumarQueryCustoPor(sql);

        String dtQuery = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda());
        String dtQueryDev = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda());
        // Operations that are both GOLSINAL -1 and GOLDEV -1 are dated by the return-date type.
        // All others use the sales-date type.
        String dateExpression = new StringBuffer().append(" onlydate(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();
        String dateExpressionMonth = new StringBuffer().append(" truncMonth(CASE WHEN TGFTOP.GOLSINAL = -1 AND TGFTOP.GOLDEV = -1 THEN ").append(dtQueryDev).append(" ELSE ").append(dtQuery).append(" END ) ").toString();

        StringUtils.replaceString("/* ${USOPROD} */", usoProdExp, sql.getSqlBuf(), false);

        StringUtils.replaceString("/* dtPAtuaCusto */", getDtPAtuaCusto(), sql.getSqlBuf(), false);

        if (paramTemCusVarTit) {
            StringUtils.replaceString("/* ${cusVarTit} */", getCusVarTit(), sql.getSqlBuf(), false);
        }

        if (usarSubselect) {
            adicionaExistsProdutoComCusto(sql);
        } else {
            // Acrescenta os left joins de impostos filtrados pelo período.
            StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */", getLeftJoinImpostos(dtQuery.replace("TGFCAB.", ""), "DTINI", "DTFIN", true, false), sql.getSqlBuf(), false);
        }

        if (!config.isConsolidacao()) {
            GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());
        }
        if (filtersGOL != null) {
            // The partner join is also needed when the grouping references TGFPAR columns.
            if (filtersGOL.filtraPorParceiro() || (groupBy != null && groupBy.contains("TGFPAR."))) {
                sql.removeSQLComment("$INCLUIR_TGFPAR$");
            }

            filtersGOL.addJoinEstado(sql);
            Map<String, String> alias = new HashMap<String, String>();
            alias.put("TGFITE", "ITE");
            // This is set before addWhere. Item filters then target the ITE alias given in the
            // map.
            filtersGOL.setFazJoinComTGFITE(true);
            filtersGOL.addWhere(sql.getSqlBuf(), alias, false, false);
            if (groupBy != null) {
                if (groupBy.contains("TGFPAR.CODTIPPARC") || groupBy.contains("MATRIZ.CODTIPPARC")) {
                    filtersGOL.joinWherePerfil(sql);
                } else if (groupBy.contains("TGFGRU.DESCRGRUPOPROD")) {
                    filtersGOL.joinWhereGrupoProduto(sql);
                }
            }

        }

        if (groupBy != null && groupBy.contains("CODPARCFORN")) {
            // agrupando pelo fornecedor preferencial, inclui também o nome dele
            fieldsExp = fieldsExp + ", (SELECT NOMEPARC FROM TGFPAR PAR2 WHERE PAR2.CODPARC =  TGFPRO.CODPARCFORN) FORNPREFDESC ";
        }

        Map<String, String> manualAlias = new HashMap<String, String>();
        manualAlias.put("CabecalhoNota", "TGFCAB");
        manualAlias.put("ItemNota", "ITE");
        // The Custo alias maps to CUS only when the CUS join is kept.
        if (!usarSubselect) {
            manualAlias.put("Custo", "CUS");
        }
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("ViewCabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");

        if (!config.isConsolidacao()) {
            if (groupBy != null) {
                adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);

                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
            } else {
                adicionarFiltroPersonalizadoVendas(config, sql.getSqlBuf(), manualAlias);

                GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));
            }
        } else {
            adicionarFiltroPersonalizadoComprasVendasComData(config, sql.getSqlBuf(), manualAlias);

            EntityDAO.CompiledCriteria filtroProdutos = config.loadFilter("_filtro.produtos", config.getCodConfigConsolidacao(), manualAlias);

            GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, filtroProdutos);
        }

        // The query text must contain this exact marker for these replacements to apply. When only
        // sales are searched, the default sales filter stays.
        if ((buscarCompras) && (buscarVendas)) {
            StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL IN (-1,1)/*]*/", sql.getSqlBuf());
        } else if (buscarCompras) {
            StringUtils.replaceString("/*[*/AND TGFTOP.GOLSINAL = -1/*]*/", "/*[*/AND TGFTOP.GOLSINAL = 1/*]*/", sql.getSqlBuf());
        }

        // TGFVEN is kept when grouping by vendor nickname, regardless of what podeEliminarTGFVEN
        // decides.
        boolean manterTGFVEN = (groupBy != null && groupBy.contains("TGFVEN.APELIDO"));
        atualizarQuery(sql, manterTGFVEN);

        // Consolidation returns here, so the field, giro filter and grouping steps below are
        // skipped.
        if (config.isConsolidacao()) {
            return adicionarPisCofinsQueMargem(sql, fieldsExp, config, manualAlias);
        }

        // Sem configuração própria, a query usa os campos informados
        if (margemContribuicaoConfigurable == null) {
            StringUtils.replaceString("/* ${campos} */", fieldsExp, sql.getSqlBuf(), false);

        }

        if (isAnaliseGiroProduto) {
            sql.appendSql(filtroDesempenhoProdutos);
        }

        // With a configurable setup, no GROUP BY is appended. Otherwise GOLSINAL is grouped too,
        // keeping rows of opposite sign apart, except in turnover analysis.
        if (groupBy != null) {
            if (margemContribuicaoConfigurable == null) {
                sql.appendSql(" GROUP BY ").appendSql(groupBy);
                if (!isAnaliseGiroProduto) {
                    sql.appendSql(" , TGFTOP.GOLSINAL ");
                }
            }
        } else if ("MES".equals(tipoAgrupamento)) {
            // Monthly grouping orders by the month-truncated date, and daily grouping by the date
            // alone.
            sql.appendSql(" GROUP BY ").appendSql(dateExpressionMonth);
            sql.appendSql(" ORDER BY ").appendSql(dateExpressionMonth);
        } else {
            sql.appendSql(" GROUP BY ").appendSql(dateExpression);
            sql.appendSql(" ORDER BY").appendSql(dateExpression);
        }

        return sql;
    }

}
