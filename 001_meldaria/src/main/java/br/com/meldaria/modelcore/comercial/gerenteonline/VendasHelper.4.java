package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.FiltersGOL;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VendasHelper {

    private JdbcWrapper jdbc;
    private GerenteOnLineConfig config;
    private MargemContribuicaoHelper margemContribuicao;
    private boolean paramUsaComissaoMultipla;
    private boolean paramRegiaoPorVend;
    private boolean paramTemCusVarReg;
    private boolean paramTemCusVarParc;
    private BigDecimal paramTemComissao;
    private FiltersGOL filtersGOL;
    private boolean usaTabelaConsolidada;

    /**
     * Fills the seller sales query template in place: it resolves the placeholders, adds joins and
     * filters, then appends GROUP BY and an optional HAVING. When rentabilidade is false, the rows
     * are keyed by seller and period, with mensal choosing month or day. All WHERE additions must
     * run before the GROUP BY append, because appendSql only adds to the end of the buffer.
     */
    private void prepareQueryVendasVendedor(NativeSql sql, String fieldsExp, boolean mensal, boolean rentabilidade)
            throws Exception {

        margemContribuicao.arrumarQueryCustoPor(sql);

        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        ajustaCustoVariavelQueriesVenda(sql);

        if (filtersGOL != null) {
            if (ehSQLServer) {
                // On SQL Server, when regional variable cost is on without region-per-seller, or
                // partner variable cost is on, only the state join is added. Every other case adds
                // both the state and partner joins.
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
        if (config.isVendedorItem()) {
            tabelaVendedor = "ITE";
            whereGolVendItem = " AND ITE.CODVEND = TGFVEN.CODVEND ";
        } else {
            tabelaVendedor = "TGFCAB";
            whereGolVendItem = " AND TGFCAB.CODVEND = TGFVEN.CODVEND ";
        }

        // intValue() truncates, so a fractional commission parameter below 1 counts as zero and
        // leaves the TGFCCM join commented out.
        if (paramTemComissao.intValue() > 0 && paramUsaComissaoMultipla) {
            sql.removeSQLComment("LEF_JOIN_TGFCCM");
        }

        // The TGFCAB. prefix is stripped so only the bare date column name is passed to the tax
        // join builder.
        String nomeCampoData = GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda())
                .replace("TGFCAB.", "");
        StringUtils.replaceString("/* ${LEFT_JOIN_IMPOSTOS} */",
                MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoData, true, false), sql.getSqlBuf(), false);

        StringUtils.replaceString("/* ${GOL-VENDITEM} */", whereGolVendItem, sql.getSqlBuf(), false);

        String inVendedores = null;
        if (filtersGOL == null) {
            Collection<BigDecimal> vendedores = config.getVendedoresSelecionados();
            if (vendedores == null) {
                vendedores = new ArrayList<>();
            }
            // An empty selection becomes the single value -1, so the generated IN list is never
            // empty SQL.
            if (vendedores.isEmpty()) {
                vendedores.add(BigDecimal.ONE.negate());
            }

            inVendedores = SQLUtils.buildINClauseByValues(tabelaVendedor + ".CODVEND", vendedores);
        }

        // Sellers outside the selection are grouped under code 999999.
        StringBuffer fieldsBuff = new StringBuffer();
        if (inVendedores != null) {
            fieldsBuff.append("(CASE WHEN ").append(inVendedores);
            if ((filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor())) {
                fieldsBuff.append(" THEN ").append("TGFVEN.CODGER");
            } else {
                fieldsBuff.append(" THEN ").append(tabelaVendedor).append(".CODVEND");
            }
            fieldsBuff.append(" ELSE ").append("999999").append(" END)");
        } else {
            if ((filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor())) {
                fieldsBuff.append("TGFVEN.CODGER");
            } else {
                fieldsBuff.append(tabelaVendedor).append(".CODVEND");
            }
        }
        // The bare expression is kept without the alias so the GROUP BY and HAVING below repeat it
        // exactly. A SELECT alias such as CODVEND cannot be used in those clauses in standard SQL.
        String codVendExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODVEND,");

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
            if (mensal) {
                // This prefix joins with the "(TGFCAB.DTNEG)" below to form
                // yearMonth(TGFCAB.DTNEG) or onlyDate(TGFCAB.DTNEG). The GROUP BY repeats the same
                // call.
                fieldsBuff.append(" yearMonth");
            } else {
                fieldsBuff.append(" onlyDate");
            }

            fieldsBuff.append("(TGFCAB.DTNEG) AS ANOMES,");
        }

        fieldsBuff.append(fieldsExp);
        StringUtils.replaceString("/* ${campos} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        if (margemContribuicao.getParamTemCusVarTit()) {
            StringUtils.replaceString("/* ${cusVarTit} */", MargemContribuicaoHelper.getCusVarTit(),
                    sql.getSqlBuf(), false);
        }

        if (filtersGOL != null) {
            filtersGOL.addWhere(sql, false);
        }

        Map<String, String> manualAlias = new HashMap<>();
        manualAlias.put("ItemNota", "ITE");
        manualAlias.put("Custo", "CUS");
        manualAlias.put("TipoOperacao", "TGFTOP");
        manualAlias.put("CabecalhoNota", "VCA");
        manualAlias.put("EmpresaFinanceiro", "EMP");
        manualAlias.put("TipoNegociacao", "TGFTPV");
        manualAlias.put("Vendedor", "TGFVEN");
        manualAlias.put("Produto", "TGFPRO");
        // CabecalhoNota was already put above, so this replaces VCA. Only TGFCAB remains for that
        // key.
        manualAlias.put("CabecalhoNota", "TGFCAB");

        GerenteOnLineHelper.adicionarFiltroPersonalizado(sql, config.loadFilter("_filtro.produtos", manualAlias));

        GerenteOnLineHelper.adicionarFiltroCentalCertificacao(sql, "TGFCAB", config.getUserID());

        // Grouping by manager selects TGFVEN.CODGER, so the TGFVEN join has to stay in the query
        // even outside the rentabilidade case.
        boolean manterTGFVEN = (filtersGOL != null) && (!filtersGOL.isAgrupamentoPorVendedor());
        margemContribuicao.atualizarQuery(sql, rentabilidade || manterTGFVEN);

        adicionaFiltroVendaEdevolucaoVenda(sql, manualAlias);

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

        // This compares the same expression used in GROUP BY, so it also matches the 999999
        // bucket.
        sql.appendSql("/*$ HAVING ").appendSql(codVendExp).appendSql(" = :CODVEND $*/");
    }

    /**
     * Appends one AND group made of four OR branches. Each branch pairs a GOLSINAL and
     * TGFTOP.GOLDEV sign with its own configured date field and its own saved filter: sales
     * returns, sales, purchases and purchase returns. The final ")" closes the whole group.
     */
    private void adicionaFiltroVendaEdevolucaoVenda(NativeSql sql, Map<String, String> manualAlias) throws Exception {
        sql.appendSql(" AND (");

        sql.appendSql(" (GOLSINAL = -1 AND TGFTOP.GOLDEV = -1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataDevVenda()))
                .appendSql(" <= :DT.FIN");

        EntityDAO.CompiledCriteria filtroDevVenda;
        if (usaTabelaConsolidada) {
            // The consolidated path dereferences filtersGOL, so usaTabelaConsolidada requires
            // filtersGOL to be set.
            filtroDevVenda = config.loadFilter("_filtro.devVendas",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroDevVenda = config.loadFilter("_filtro.devVendas", manualAlias);
        }

        if (filtroDevVenda != null) {
            if (StringUtils.getEmptyAsNull(filtroDevVenda.getFrom()) != null) {
                // R0_ prefixes in the return filter become D0_, and in the sales filter they
                // become V0_. This keeps the two filters' aliases distinct inside one query. FROM,
                // WHERE and the link expressions are all renamed so they stay consistent.
                filtroDevVenda.setFrom(StringUtils.replaceString(filtroDevVenda.getFrom(), "R0_", "D0_"));
            }
            if (StringUtils.getEmptyAsNull(filtroDevVenda.getWhere()) != null) {
                filtroDevVenda.setWhere(StringUtils.replaceString(filtroDevVenda.getWhere(), "R0_", "D0_"));
            }
            List<String> linkExpressions = new ArrayList<String>();
            for (String linkExpression : filtroDevVenda.buildLinkExpressions()) {
                // replaceAll takes a regex, but R0_ has no metacharacters, so it acts as a literal
                // replace.
                linkExpressions.add(linkExpression.replaceAll("R0_", "D0_"));
            }
            filtroDevVenda.setLinkExpressions(linkExpressions);
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroDevVenda);
        sql.appendSql(")");

        sql.appendSql(" OR ");
        sql.appendSql(" (GOLSINAL = -1 AND TGFTOP.GOLDEV = 1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataVenda()))
                .appendSql(" <= :DT.FIN");

        EntityDAO.CompiledCriteria filtroVenda;
        if (usaTabelaConsolidada) {
            filtroVenda = config.loadFilter("_filtro.vendas",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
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
            List<String> linkExpressions = new ArrayList<String>();
            for (String linkExpression : filtroVenda.buildLinkExpressions()) {
                linkExpressions.add(linkExpression.replaceAll("R0_", "V0_"));
            }
            filtroVenda.setLinkExpressions(linkExpressions);
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroVenda);
        sql.appendSql(")");

        sql.appendSql(" OR ");
        sql.appendSql(" (GOLSINAL = 1 AND TGFTOP.GOLDEV = 1");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
                .appendSql(" >= :DT.INI");
        sql.appendSql(" AND ").appendSql(GerenteOnLineHelper.TIPO_DATA_QUERY.get(config.getTipoDataCompra()))
                .appendSql(" <= :DT.FIN");

        EntityDAO.CompiledCriteria filtroCompra;
        if (usaTabelaConsolidada) {
            filtroCompra = config.loadFilter("_filtro.compras",
                    Long.valueOf(filtersGOL.getCodConfigConsolidacao().longValue()), manualAlias);
        } else {
            filtroCompra = config.loadFilter("_filtro.compras", manualAlias);
        }

        if (filtroCompra != null) {
            // Purchase filters keep their R0_ prefix. Their link expressions are only built and
            // stored back.
            filtroCompra.setLinkExpressions(filtroCompra.buildLinkExpressions());
        }

        GerenteOnLineHelper.adicionarFiltroPersonalizadoWithLinkExpressions(sql.getSqlBuf(), filtroCompra);
        sql.appendSql(")");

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

        sql.appendSql(")");
    }

    /**
     * Each selected seller gets its own named parameter: VEND_0, VEND_1 and so on, in iteration
     * order. For example, two sellers give "CODVEND IN (:VEND_0, :VEND_1)". With no sellers the
     * list becomes "(-1)". When placeHolder is null the clause is appended at the end of the
     * query.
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

            String param = ":VEND_" + index;
            buff.append(param);
            if (iterator.hasNext()) {
                buff.append(", ");
            }
            // substring(1) drops the leading colon, because the parameter is registered by name
            // only.
            sql.setNamedParameter(param.substring(1), codVend);

            index++;
        }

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
        appendVendedores(sql, isInclusive, config.isVendedorItem() ? "ITE" : "TGFCAB", null);
    }

    private void processVendaVendedorTelemarketing(NativeSql sql, String queryResourcePath, String fieldVendedor)
            throws Exception {
        processVendaVendedorTelemarketing(sql, queryResourcePath, fieldVendedor, null);
    }

    /**
     * Builds the CODVEND column for telemarketing queries. Without filters it uses the configured
     * sellers. With filters it uses filtersGOL's sellers, and when that list is null there is no
     * CASE at all. aliasTGFVEN replaces the TGFVEN prefix of CODGER when the query joins the
     * seller table under another alias.
     */
    private void processVendaVendedorTelemarketing(NativeSql sql, String queryResourcePath, String fieldVendedor,
            String aliasTGFVEN) throws Exception {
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

        String fieldExp = fieldsBuff.toString();
        fieldsBuff.append(" AS CODVEND");

        // The placeholder lives in the loaded template, so the replacement must follow loadSql.
        sql.loadSql(getClass(), queryResourcePath);
        StringUtils.replaceString("/* ${campos.CODVEND} */", fieldsBuff.toString(), sql.getSqlBuf(), false);

        sql.appendSql(" GROUP BY ").appendSql(fieldExp);
    }

    /**
     * The consolidated path uses the consolidated grid query with the partner join and filter. It
     * groups by TGFMGC.CODPARC or by the partner matrix, depending on the filter's grouping.
     * Otherwise it uses the billing query with sales values.
     */
    private NativeSql loadQueVendasParceiroFaturamento(boolean mensal, Collection<BigDecimal> parceiros)
            throws Exception {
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
            sql.loadSql(getClass(), "queFat.sql");
            prepareQueryVendasParceiro(sql, margemContribuicao.buildVenda(), mensal, false, parceiros);
        }

        return sql;
    }

    /**
     * Same as the billing variant, but it builds contribution margin columns. This is the only
     * variant that passes parceiros to the consolidated extra columns.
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

            margemContribuicao.arrumarQueryCustoPor(sql);

            prepareQueryVendasParceiro(sql, margemContribuicao.buildMargem(true), mensal, false, parceiros);
        }

        return sql;
    }

    /**
     * Same structure as the margin variant, with profit columns from buildLucro.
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

}
