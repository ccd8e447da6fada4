/*
 * Builds the SQL text for a sales profitability analysis over note headers (TGFCAB) and items
 * (TGFITE). It produces variable cost, managerial cost, fixed-cost share, sales value, profit and
 * contribution margin columns. The constructor snapshots the commission and variable-cost
 * parameters. parseQueryRentabilidade assembles a skeleton with six format slots plus joins and
 * filters, trims optional fragments through arrumarQueryCustoPor and atualizaQuery, and then fills
 * the slots with getSQL* expressions built from the getCampo* fragments. Cost-control and region
 * parameters and the database dialect are read on each call: dialect 1 gets comma joins and
 * schema-qualified functions, while other dialects get correlated subqueries.
 * buildQueryRentabilidade wraps all of this for one note, grouped per product.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PreparedStatementProxy;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RentabilidadeHelpper {

    /**
     * Commission mode, read from com.gol.comissao only when commissions are enabled, and -1
     * otherwise. getCampoComissao maps 0 to a fixed user percentage, 1 to note, item or multiple
     * commission, 2 to TGFVEN, 3 to the product and 4 to TGFTPV.
     */
    private int comissao;
    private boolean temComissao;

    private boolean temCusVarRegiao;
    private boolean temCustoVarVendedor;

    /**
     * When true, atualizaQuery keeps TGFVEN even if podeEliminarTGFVEN allows dropping it. It
     * defaults to false and changes only through setUsarTGFVEN.
     */
    private boolean usarTGFVEN;

    /**
     * Negation of com.gol.debito.impostos.mc. getCampoImposto turns it into the SQL literal 1 or
     * 0, which makes every tax CASE take its percentage branch when true.
     */
    private boolean semTGFDIN;

    private boolean paramConsiderarST;

    private boolean paramUsaComissaoMultipla;
    private boolean paramComissaoPorItem;

    /**
     * While null, parseQueryRentabilidade uses the default tax join. Once setCamposDataImpostos
     * sets it, the join is built from this column, the two parameter names and
     * useOnlyDateImpostos.
     */
    private String nomeCampoDataImpostos;
    private String nameParamImpostoDataIni;
    private String nameParamImpostoDataFim;
    private boolean useOnlyDateImpostos = true;

    /**
     * Parameters read here are fixed for the life of the instance. The controla.custo.*,
     * com.tipo.custo and region parameters are read again on every call that uses them.
     */
    public RentabilidadeHelpper() throws Exception {
        // A value above zero enables commissions. Otherwise comissao stays -1 and getCampoComissao
        // returns the literal 0.
        temComissao = ((BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao")).intValue() > 0;
        if (temComissao) {
            comissao = ((BigDecimal) MGECoreParameter.getParameter("com.gol.comissao")).intValue();
        } else {
            comissao = -1;
        }
        temCusVarRegiao = ((Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao")).booleanValue();
        temCustoVarVendedor = ((Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores")).booleanValue();

        semTGFDIN = !MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc");

        paramConsiderarST = MGECoreParameter.getParameterAsBoolean("com.considerar.st.a.recuperar.analise.rentabilidade");

        paramUsaComissaoMultipla = ((Boolean) MGECoreParameter.getParameter("com.comissao.multipla")).booleanValue();
        paramComissaoPorItem = ((Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item")).booleanValue();
    }

    /**
     * The overloads chain down to the full form, filling in null campos, null from and
     * exigeprodutoComCusto true.
     */
    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, (String)null);
    }

    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, campos, (String)null);
    }

    /**
     * @param exigeprodutoComCusto Quando true, exige que o produto tenha custo para que ele seja considerado
     */
    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, boolean exigeprodutoComCusto) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, campos, null, exigeprodutoComCusto);
    }

    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, String from) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, campos, from, true);
    }

    /**
     * @param exigeprodutoComCusto Quando true, exige que o produto tenha custo para que ele seja considerado
     */
    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, String from, boolean exigeprodutoComCusto) throws Exception {

        // The six %s slots are filled at the end in the order CUSTOVARIAVEL, CUSTOGERENCIAL,
        // PARTCUSTOFIXO, VALORVENDA, LUCRO, MARGEMCONTRIB. Only the first expression has no
        // leading comma, so this order must be kept. The whole text passes through String.format,
        // so campos and from must not contain percent signs.
        StringBuffer query = new StringBuffer();

        query.append("SELECT");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");

        // Extra columns land after the six computed ones and so must begin with a comma, as
        // buildQueryRentabilidade's do.
        if (campos != null) {
            query.append(campos);
        }

        query.append(" FROM TGFCAB ");

        // The CCM alias exists only under these two conditions, which are the same ones under
        // which getCampoComissao reads CCM.PERCCOM in mode 1.
        if (temComissao && paramUsaComissaoMultipla) {
            query.append("LEFT JOIN (SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM FROM TGFCCM group by TGFCCM.NUNOTA) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA");
        }

        // On dialect 1, TGFPAR and TSIREG join through the FROM list and their predicates are
        // collected in whereSQLServer. getCustosVarParcReg emits subqueries for other dialects
        // instead. Both places test the same parameters, so the TGFPAR and REG aliases exist
        // exactly when referenced.
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        StringBuffer whereSQLServer = new StringBuffer();
        if (ehSQLServer) {
            boolean temCusVarParc = ((Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros")).booleanValue();
            boolean regiaoPorVend = ((Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor")).booleanValue();

            // With region taken from the partner, REG is reached through TGFPAR.CODREG. Otherwise
            // REG links through TGFVEN.CODREG, which works because podeEliminarTGFVEN keeps TGFVEN
            // whenever temCusVarRegiao is set.
            if (temCusVarRegiao && !regiaoPorVend) {
                query.append(" , TGFPAR, TSIREG REG ");
                whereSQLServer.append(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                whereSQLServer.append(" AND REG.CODREG = TGFPAR.CODREG ");
            } else {
                if (temCusVarParc) {
                    query.append(" , TGFPAR ");
                    whereSQLServer.append(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                }
                if (temCusVarRegiao) {
                    query.append(" , TSIREG REG ");
                    whereSQLServer.append(" AND REG.CODREG = TGFVEN.CODREG ");
                }
            }
        }

        // The tax join text is appended directly after the ITE alias, so the join attaches to
        // TGFITE.
        if (nomeCampoDataImpostos == null) {
            query.append(new StringBuilder(", TGFITE ITE ").append(MargemContribuicaoHelper.getLeftJoinImpostos()).toString());
        } else {
            query.append(new StringBuilder(", TGFITE ITE ").append(MargemContribuicaoHelper.getLeftJoinImpostos(nomeCampoDataImpostos, nameParamImpostoDataIni, nameParamImpostoDataFim, true, useOnlyDateImpostos)).toString());
        }

        // Without the cost requirement, CUS is left-joined on product only and getTipoCusto's CUS
        // column is read from it. With the requirement there is no CUS join, and cost comes from
        // getTipoCustoSubSelect, because useSubSelect receives this same flag.
        if (!exigeprodutoComCusto) {
            query.append(" LEFT JOIN TGFCUS CUS ON ITE.CODPROD = CUS.CODPROD ");
        }

        query.append(", VGFCAB VCA");
        query.append(", TGFEMP EMP ");
        query.append(", TGFCGM CGM ");
        query.append(", TGFTPV ");
        query.append(", TGFVEN ");
        query.append(", TGFPRO PRO ");
        query.append(", TGFPAR A ");
        query.append(", TGFTOP ");
        if (from != null) { query.append(from); }

        query.append(" WHERE TGFCAB.NUNOTA = ITE.NUNOTA ");
        query.append("AND TGFCAB.NUNOTA = VCA.NUNOTA ");
        query.append("AND TGFCAB.CODEMP = EMP.CODEMP ");
        query.append("AND CGM.CODEMP = EMP.CODEMP ");
        // Picks the CGM percentage row whose DTREF the database function returns for the company
        // and the negotiation date.
        query.append("AND CGM.DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(EMP.CODEMP, TGFCAB.DTNEG) ");

        // With true, only items having a TGFCUS row dated on or before DTNEG pass. With false, the
        // test is inverted and keeps only items without such a row. arrumarQueryCustoPor then
        // blanks the CODEMP, CONTROLE and CODLOCAL filters appended below, so the check is on
        // product and date alone.
        if (!exigeprodutoComCusto) {
            //permitir que produto sem custo apareça na tela
            query.append(" AND NOT EXISTS ( ");
        } else {
            query.append(" AND EXISTS ( ");
        }
        query.append(" SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = ITE.CODPROD AND CN.DTATUAL <= TGFCAB.DTNEG ");
        // Each filter is appended only when its parameter is on. arrumarQueryCustoPor removes the
        // identical text when the parameter is off or cost is not required, so both places must
        // use the same strings.
        if (MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) {
            query.append(" AND CN.CODEMP = ITE.CODEMP");
        }
        if (MGECoreParameter.getParameterAsBoolean("controla.custo.controle")) {
            query.append(" AND CN.CONTROLE = ITE.CONTROLE ");
        }
        if (MGECoreParameter.getParameterAsBoolean("controla.custo.local")) {
            query.append(" AND CN.CODLOCAL = ITE.CODLOCALORIG ");
        }
        query.append(" ) ");

        // The TGFTPV and TGFVEN predicates are written unconditionally. atualizaQuery removes them
        // when those tables are not needed.
        query.append("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
        query.append("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");
        query.append("AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        query.append("AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");
        query.append("AND TGFCAB.CODVEND = TGFVEN.CODVEND ");
        query.append("AND ITE.CODPROD = PRO.CODPROD ");
        query.append("AND TGFCAB.CODPARC = A.CODPARC ");
        //Ignora os itens que recebem crédito sem cobrar
        query.append("AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA)) ");

        // whereSQLServer is nonempty only on dialect 1 with regional or partner variable cost.
        if (!StringUtils.isEmpty(whereSQLServer.toString())) { query.append(whereSQLServer); }

        // The cleanup runs before String.format, so it edits only the skeleton. The cost
        // subselects inserted by the format call keep their own filters.
        arrumarQueryCustoPor(query, exigeprodutoComCusto);

        atualizaQuery(query);

        // exigeprodutoComCusto doubles as useSubSelect for CUSTOGERENCIAL, LUCRO and
        // MARGEMCONTRIB. ehGiroProduto is false here, so ICMS comes from getCampoICMS.
        return new StringBuffer(String.format(query.toString(),
                this.getSQLCustoVar(jdbcWrapper), this.getSQLCustoGer(exigeprodutoComCusto), this.getSQLCustoFixo(), this.getSQLVlrVenda(),
                this.getSQLLucro(jdbcWrapper, false, exigeprodutoComCusto), this.getSQLMargem(jdbcWrapper, false, exigeprodutoComCusto)));
    }

    public void arrumarQueryCustoPor(StringBuffer query) throws Exception {
        arrumarQueryCustoPor(query, true);
    }

    /**
     * Blanks the CODEMP, CONTROLE and CODLOCAL matching predicates, in both the ITE-to-CUS join
     * form and the CN subquery form, whenever the matching controla.custo parameter is off or cost
     * is not required. Matching is by exact text, so a predicate written with other spacing or
     * aliases stays in place.
     */
    public void arrumarQueryCustoPor(StringBuffer query, boolean exigeprodutoComCusto) throws Exception {
        if (!((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue() || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", " ", query, true);
            StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", " ", query, true);
        }
        if (!((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue() || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", " ", query, true);
            StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", " ", query, true);
        }
        if (!((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue() || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", " ", query, true);
            StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", " ", query, true);
        }
    }

    public void arrumarQueryCustoPor(StringBuffer query, String aliasITE, String aliasCUS) throws Exception {
        arrumarQueryCustoPor(query, aliasITE, aliasCUS, true);
    }


    public void arrumarQueryCustoPor(StringBuffer query, String aliasITE, String aliasCUS, boolean exigeprodutoComCusto) throws Exception {
        if (!((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")).booleanValue() || !exigeprodutoComCusto) {
            StringUtils.replaceString(new StringBuilder("AND ").append(aliasITE).append(".CODEMP = ").append(aliasCUS).append(".CODEMP").toString(), " ", query, true);
            StringUtils.replaceString(new StringBuilder("AND CN.CODEMP = ").append(aliasITE).append(".CODEMP").toString(), " ", query, true);
        }
        if (!((Boolean) MGECoreParameter.getParameter("controla.custo.controle")).booleanValue() || !exigeprodutoComCusto) {
            StringUtils.replaceString(new StringBuilder("AND ").append(aliasITE).append(".CONTROLE = ").append(aliasCUS).append(".CONTROLE").toString(), " ", query, true);
            StringUtils.replaceString(new StringBuilder("AND CN.CONTROLE = ").append(aliasITE).append(".CONTROLE").toString(), " ", query, true);
        }
        if (!((Boolean) MGECoreParameter.getParameter("controla.custo.local")).booleanValue() || !exigeprodutoComCusto) {
            StringUtils.replaceString(new StringBuilder("AND ").append(aliasITE).append(".CODLOCALORIG = ").append(aliasCUS).append(".CODLOCAL").toString(), " ", query, true);
            StringUtils.replaceString(new StringBuilder("AND CN.CODLOCAL = ").append(aliasITE).append(".CODLOCALORIG").toString(), " ", query, true);
        }
    }


    public String getSQLMargem(JdbcWrapper jdbcWrapper) throws Exception { return getSQLMargem(jdbcWrapper, false, false); }

    public String getSQLMargem(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception { return getSQLMargem(jdbcWrapper, ehGiroProduto, false); }

    /**
     * Revenue, zeroed for bonification operations, minus (taxes + ICMS - recoverable ST + other
     * expenses + commission) minus cost, multiplied by TGFTOP.GOLDEV and summed. Example with
     * revenue 1000, taxes 150, ICMS 120, recoverable 20, expenses 30, commission 50, cost 400 and
     * GOLDEV 1: 1000 - 330 - 400 = 270. With ehGiroProduto, ICMS comes from
     * MargemContribuicaoHelper with TGFPRO. rewritten to the PRO alias this query uses.
     */
    public String getSQLMargem(JdbcWrapper jdbcWrapper, boolean ehGiroProduto, boolean useSubSelect) throws Exception {
        return String.format(",SUM( ((%s * %s) - (%s + %s - %s + %s + %s) - %s) * TGFTOP.GOLDEV ) AS MARGEMCONTRIB",
                             "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)",
                             "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END",
                             getCampoImposto(jdbcWrapper),
                             (ehGiroProduto ? StringUtils.replaceString(new MargemContribuicaoHelper(jdbcWrapper).getIcms(), "TGFPRO.", "PRO.") : getCampoICMS(jdbcWrapper)),
                             this.getCampoRecuperar(jdbcWrapper),
                             this.getCampoOutrosGastos(),
                             this.getCampoComissao(),
                             this.getCampoCusto(useSubSelect));
    }

    /**
     * Revenue is the gross item value (total minus discount and VLRREPRED, plus ST and IPI) scaled
     * by VCA.INDITENS.
     */
    private String getSQLVlrVenda() throws Exception {
        return String.format(",SUM( %s * %s * TGFTOP.GOLDEV ) AS VALORVENDA",
                             "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)",
                             "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END");
    }

    /**
     * Only the cost expression. useSubSelect decides between the joined CUS column and the
     * per-item subselect or function.
     */
    private String getSQLCustoGer(boolean useSubSelect) throws Exception {
        return String.format(",SUM( %s * TGFTOP.GOLDEV ) AS CUSTOGERENCIAL",
                             this.getCampoCusto(useSubSelect));
    }

    /**
     * Item value times the fixed-cost factor from getMultCustoFixo. For example, value 1000 and
     * factor 0.175 give 175.
     */
    private String getSQLCustoFixo() throws Exception {
        return String.format(",SUM( %s * %s * %s * TGFTOP.GOLDEV ) AS PARTCUSTOFIXO",
                             "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)",
                             this.getMultCustoFixo(),
                             "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END");
    }

    public String getSQLLucro(JdbcWrapper jdbcWrapper) throws Exception { return getSQLLucro(jdbcWrapper, false, false); }

    public String getSQLLucro(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception { return getSQLLucro(jdbcWrapper, ehGiroProduto, false); }

    /**
     * Same terms as getSQLMargem, but with cost moved inside the deducted group and the fixed-cost
     * share also subtracted. Continuing the margin example with a factor of 0.10: 1000 - (150 +
     * 120 - 20 + 30 + 400 + 50) - 1000 * 0.10 = 170.
     */
    public String getSQLLucro(JdbcWrapper jdbcWrapper, boolean ehGiroProduto, boolean useSubSelect) throws Exception {
        return String.format(" ,SUM( ((%s * %s) - (%s + %s - %s + %s + %s + %s) - (%s * %s)) * TGFTOP.GOLDEV ) AS LUCRO",
                             "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)",
                             "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END",
                             this.getCampoImposto(jdbcWrapper),
                             (ehGiroProduto ? StringUtils.replaceString(new MargemContribuicaoHelper(jdbcWrapper).getIcms(), "TGFPRO.", "PRO.") : getCampoICMS(jdbcWrapper)),
                             this.getCampoRecuperar(jdbcWrapper),
                             this.getCampoOutrosGastos(),
                             this.getCampoCusto(useSubSelect),
                             this.getCampoComissao(),
                             "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", this.getMultCustoFixo());
    }

    public String getSQLCustoVar(JdbcWrapper jdbcWrapper) throws Exception {
        return getSQLCustoVar(jdbcWrapper, false);
    }

    /**
     * Taxes plus ICMS minus recoverable ST plus other expenses plus commission, without cost. It
     * has no leading comma because it is the first column of the SELECT.
     */
    public String getSQLCustoVar(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {
        return String.format("SUM( (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV ) AS CUSTOVARIAVEL",
                             this.getCampoImposto(jdbcWrapper),
                             (ehGiroProduto ? StringUtils.replaceString(new MargemContribuicaoHelper(jdbcWrapper).getIcms(), "TGFPRO.", "PRO.") : getCampoICMS(jdbcWrapper)),
                             this.getCampoRecuperar(jdbcWrapper),
                             this.getCampoOutrosGastos(),
                             this.getCampoComissao());
    }

    /**
     * TGFVEN is needed when commission mode 2 reads TGFVEN.COMVENDA, when seller variable cost
     * reads TGFVEN.PERCCUSVAR, or when regional cost may reach REG through TGFVEN.CODREG.
     */
    public boolean podeEliminarTGFVEN() {
        if (comissao != 2 && !temCustoVarVendedor && !temCusVarRegiao) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both this method and temRegiaoPorParceiro return false unless the dialect is 1 and
     * temCustoVarVendedor is set. In that case they split on com.usa.regiao.cad.vendedor, so
     * exactly one of them is true.
     */
    public boolean temRegiaoPorVendedor() throws Exception {
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        if (ehSQLServer && temCustoVarVendedor) {
            boolean regiaoPorVend = ((Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor")).booleanValue();
            return regiaoPorVend;
        } else {
            return false;
        }
    }

    /**
     * Complement of temRegiaoPorVendedor under the same gate.
     */
    public boolean temRegiaoPorParceiro() throws Exception {
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        if (ehSQLServer && temCustoVarVendedor) {
            boolean regiaoPorVend = ((Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor")).booleanValue();
            return !regiaoPorVend;
        } else {
            return false;
        }
    }

    /**
     * Mode 4 is the one that reads TGFTPV.COMISSAO, and atualizaQuery keeps TGFTPV only for it.
     */
    public boolean temComissaoTPV() {
        if (comissao == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Drops the tables and their join predicates by text replacement, so the caller's from text is
     * subject to it as well. The longer ", TGFVEN VEN" patterns go first; otherwise ", TGFVEN"
     * would strip only the table name and leave the VEN alias behind.
     */
    private void atualizaQuery(StringBuffer query) {
        if (!usarTGFVEN && podeEliminarTGFVEN()) {
            StringUtils.replaceString(",TGFVEN VEN", " ", query, true);
            StringUtils.replaceString(", TGFVEN VEN", " ", query, true);
            StringUtils.replaceString(", TGFVEN", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", " ", query, true);
        }

        // comissao is -1 when commissions are off, so TGFTPV is removed in that case too.
        if (comissao != 4) {
            StringUtils.replaceString(",TGFTPV", " ", query, true);
            StringUtils.replaceString(", TGFTPV", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", " ", query, true);
        }
    }

    /**
     * Per-item tax amount: ((value1 + value2 + value3) / 100) + VLRSUBST + VLRIPI + value4. value1
     * holds the PIS, CSL, COFINS and partition percentages, value2 the variable-cost percentages,
     * value3 the CGM rate without ST, and value4 the stored tax values.
     */
    private String getCampoImposto(JdbcWrapper jdbcWrapper) throws Exception {
        String indItens = "";

        // usa INDITENS2 somente se a coluna existir na view
        try {
            // The probe runs a real query. Any SQLException leaves indItens empty, so VCA.INDITENS
            // is used instead of INDITENS2. Error reporting is switched off on the proxy because
            // the failure is an expected outcome.
            PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT INDITENS2 FROM VGFCAB WHERE NUNOTA = 0");
            ((PreparedStatementProxy)ps).setReportSQLErros(false);
            ps.executeQuery();
            indItens = "2";
        } catch (SQLException e) { }

        String value1 = null;
        String value4 = null;
        String functionGetSomaPartilha = "SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA)";
        // On dialect 1 the function is prefixed with the connection's user name as schema; other
        // dialects call it unqualified.
        if (jdbcWrapper.getDialect() == 1) {
            functionGetSomaPartilha = new StringBuilder(String.valueOf(jdbcWrapper.getConnection().getMetaData().getUserName())).append(".").append(functionGetSomaPartilha).toString();
        }
        String percPartilhaSimples = String.format("CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(%s, 0 ) ELSE 0 END", functionGetSomaPartilha);
        // Compared in SQL as 1 = paramSQL, so semTGFDIN true makes each CASE below take its
        // percentage branch.
        String paramSQL = this.semTGFDIN ? "1" : "0";

        // Example: net item value 1000, index 1, PIS 1.65, CSL 0, COFINS 7.6 and no partition give
        // 1000 * 9.25 = 9250, which the final division by 100 turns into 92.50. In the other
        // branch, a tax's percentage drops to 0 when TDIN holds a positive value for it.
        value1 = String.format("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED) * VCA.INDITENS%s * (%s + %s + %s + %s))", indItens,
                               String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL,
                                             "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END", "CASE WHEN nullValue((TDIN.PIS), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END"),
                               String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL,
                                             "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END", "CASE WHEN nullValue((TDIN.CSL), 0) > 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END"),
                               String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)", paramSQL,
                                             "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END", "CASE WHEN nullValue((TDIN.COFINS), 0) > 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END"),
                               percPartilhaSimples);

        // value4 is 0 when partition applies or semTGFDIN is set. Otherwise it is a database
        // function on dialect 1, or elsewhere the TGFDIN sum over tax codes 1 and 4 to 9, where
        // code 1 contributes only its DIFAL and FCP fields.
        value4 = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",
                               paramSQL,
                               0,
                               (jdbcWrapper.getDialect() == 1 ?
                                   "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)"
                                   : "(nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9)), 0)) "
                               )
        );


        // value2 adds the CGM variable-cost and margin percentages, the seller rate when enabled,
        // and the three rates from getCustosVarParcReg. nullValue turns each missing term into 0.
        String custoVarVendedor = temCustoVarVendedor ? "TGFVEN.PERCCUSVAR" : "0";
        String[] custos = getCustosVarParcReg();
        String value2 = String.format("(%s * VCA.INDITENS%s * (nullValue(CGM.PERCCUSVAR,0) + nullValue(CGM.PERCMARGEM,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0)))",
                                      "(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)",
                                      indItens,
                                      custoVarVendedor,
                                      custos[0],
                                      custos[1],
                                      custos[2]);

        // value3 applies CGM.PERCCVARSEMST to the item value without VLRSUBST.
        String value3 = String.format("(%s * VCA.INDITENS%s * nullValue(CGM.PERCCVARSEMST,0))",
                                      "(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRIPI)",
                                      indItens);


        return String.format("( ((%s + %s + %s) / 100.0000) + ITE.VLRSUBST + ITE.VLRIPI + %s)", value1, value2, value3, value4);
    }

    /**
     * Returns three SQL terms: partner, region and title variable-cost rates, each "0" when its
     * parameter is off. When region comes through the partner, the region rate is folded into the
     * first term and the second stays 0. On dialect 1 the terms read the TGFPAR and REG aliases
     * joined by parseQueryRentabilidade; elsewhere they are scalar subqueries.
     */
    private String[] getCustosVarParcReg() throws Exception {
        String cusVarParc = "0";
        String cusVarReg = "0";
        String cusVarTit = "0";

        boolean temCusVarParc = ((Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros")).booleanValue();
        boolean regiaoPorVend = ((Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor")).booleanValue();
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        if (temCusVarRegiao && !regiaoPorVend) {

            if (temCusVarParc) {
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

            if (temCusVarParc) {
                if (ehSQLServer) {
                    cusVarParc = "(TGFPAR.PERCCUSVAR)";
                } else {
                    cusVarParc = "(SELECT PERCCUSVAR FROM TGFPAR WHERE CODPARC = TGFCAB.CODPARC)";
                }
            }

            if (temCusVarRegiao) {
                if (ehSQLServer) {
                    cusVarReg = "(REG.PERCCUSVAR)";
                } else {
                    // This subquery reads TGFVEN.CODREG, which relies on TGFVEN staying in the
                    // query while temCusVarRegiao is set.
                    cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
                }
            }

        }

        // The title term divides the database function's result by TGFCAB.VLRNOTA.
        if (((Boolean)MGECoreParameter.getParameter("com.tem.custo.var.tit")).booleanValue()) {
            cusVarTit = "${user.name}.SNK_GET_CUS_VAR_TIT(TGFCAB.NUNOTA) / TGFCAB.VLRNOTA";
        }

        return new String[] { cusVarParc, cusVarReg, cusVarTit };
    }

    /**
     * Apportions header amounts such as VLREMB, VLRDESTAQUE and VLRFRETE to the item by its share
     * of VCA.VLRITENS. These columns are unqualified and resolve against the tables of the
     * enclosing query.
     */
    private String getCampoOutrosGastos() throws Exception {
        StringBuilder campo = new StringBuilder();

        campo.append("((").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");

        // Example: item value 200, VLRITENS 1000, VLREMB 50, IPIEMB 0, TIPIPIEMB 'I', VLRDESTAQUE
        // 0, TIPFRETE 'S' and VLRFRETE 100 give 200 * 150 / 1000 = 30. A zero VLRITENS yields 0.
        if (((Boolean) MGECoreParameter.getParameter("com.extra.gasto.var")).booleanValue()) {
            campo.append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
            campo.append(" ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
            campo.append(" VLRDESTAQUE + ");
            campo.append(" CASE WHEN TIPFRETE = 'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
            campo.append(" / VCA.VLRITENS END ) )");

        } else {
            // Here the VLREMB group counts only when TIPIPIEMB is 'I', and a zero VLRITENS is
            // replaced by 1. A second term deducts ICMSFRETE for TIPFRETE 'N' with CIF_FOB C or R,
            // scaled by VLRNOTA over the note total net of interest, discount and VLRDESTAQUE,
            // with 1 used when that total is zero.
            campo.append(" * (CASE WHEN TIPIPIEMB = 'I' THEN VLREMB + IPIEMB + VLRICMSEMB ELSE 0 END + ");
            campo.append(" VLRDESTAQUE + ");
            campo.append(" CASE WHEN TIPFRETE = 'S' OR CIF_FOB IN ('C', 'R') THEN VLRFRETE ELSE 0 END) ");
            campo.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END) +  ");
            campo.append(" (").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");
            campo.append(" * (CASE WHEN VCA.VLRITENS <> 0 AND TIPFRETE = 'N' AND CIF_FOB IN ('C', 'R') THEN ICMSFRETE * -1 ELSE 0 END) ");
            campo.append(" / CASE WHEN VCA.VLRITENS = 0 THEN 1 ELSE VCA.VLRITENS END ");
            campo.append("  * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) = 0 THEN 1 ELSE (VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)) END ) )");
        }

        return campo.toString();
    }

    /**
     * CASE order matters: ICMSGERENCIA exclusions give 0 first, a positive TGFDIN ICMS value comes
     * next, a zero header ICMS gives 0, and otherwise the item ICMS is scaled. When the interstate
     * ST parameter is on and the out-of-state one is off, icmsCFO limits both value branches to
     * items without GRUPOICMS or with CODCFO below 6000, and the CASE ends in ELSE 0.
     */
    private String getCampoICMS( JdbcWrapper jdbc ) throws Exception {
        String functionGetVlrTGFDIN = "SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VALOR', 'S')";
        if (jdbc.getDialect() == 1) {
            functionGetVlrTGFDIN = new StringBuilder(String.valueOf(jdbc.getConnection().getMetaData().getUserName())).append(".").append(functionGetVlrTGFDIN).toString();
        }

        String icms = "(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND PRO.ICMSGERENCIA = 'N') THEN 0 ";
        icms = new StringBuilder(String.valueOf(icms)).append(" WHEN ").append(functionGetVlrTGFDIN).append(" > 0").toString();
        String icmsCFO = null;

        if (((Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual")).booleanValue()
                && !((Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado")).booleanValue()) {
            icmsCFO = " (PRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
            icms = new StringBuilder(String.valueOf(icms)).append(" AND ").append(icmsCFO).toString();
        }
        icms = new StringBuilder(String.valueOf(icms)).append(" THEN ").append(functionGetVlrTGFDIN).toString();

        icms = new StringBuilder(String.valueOf(icms)).append(" WHEN TGFCAB.VLRICMS = 0 THEN 0").toString();

        if (icmsCFO == null) {
            icms = new StringBuilder(String.valueOf(icms)).append(" ELSE ").toString();
        } else {
            icms = new StringBuilder(String.valueOf(icms)).append(" WHEN ").append(icmsCFO).append(" THEN ").toString();
        }

        // Example outside dialect 1: header ICMS 180, items summing 200 and this item 50 give 50 *
        // 180 / 200 = 45. A zero item sum falls back to the header value, making the ratio 1. On
        // dialect 1 the item ICMS is instead scaled by VLRNOTA over the net note total.
        if (jdbc.getDialect() == 1) {
            icms = new StringBuilder(String.valueOf(icms)).append(" (ITE.VLRICMS * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )").toString();
        } else {
            icms = new StringBuilder(String.valueOf(icms)).append(" ITE.VLRICMS * TGFCAB.VLRICMS / nullValue((SELECT CASE WHEN SUM(VLRICMS) = 0 THEN TGFCAB.VLRICMS ELSE SUM(VLRICMS) END FROM TGFITE WHERE NUNOTA = TGFCAB.NUNOTA AND SEQUENCIA > 0), TGFCAB.VLRICMS)").toString();
        }

        if (icmsCFO == null) {
            icms = new StringBuilder(String.valueOf(icms)).append(" END)").toString();
        } else {
            icms = new StringBuilder(String.valueOf(icms)).append(" ELSE 0 END)").toString();
        }

        return icms;
    }

    /**
     * Returns the amount subtracted as recoverable ST. This is the database function when the
     * parameter is on, otherwise on dialect 0 a term from VGFULTCPASUBST, and the literal 0 in
     * every other case.
     */
    private String getCampoRecuperar(JdbcWrapper jdbcWrapper) throws Exception {
        String result = "0";

        if (paramConsiderarST) {
            // ST a recuperar calculada pela função do banco
            result = "${user.name}.SNK_GET_ST_RECUPERAR(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD)";

        } else {
            if (jdbcWrapper.getDialect() == 0) {
                // usa a view somente se ela existir; caso contrário mantém 0
                try {
                    PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM VGFULTCPASUBST WHERE CODPROD = 0");
                    ((PreparedStatementProxy)ps).setReportSQLErros(false);
                    // Example: VLRSUBSTUNIT 2, QTDNEG 10 and ITE.VLRICMS 15 give min(20, 15) = 15.
                    // An item without ICMS or without a view row gives 0.
                    ps.executeQuery();

                    // Cobra Sub.Tributária, mas só se ICMS n for maior que a Sub.Tributária

                    result = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN ITE.VLRICMS ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";

                } catch (SQLException e) {
                }

            }
        }

        return result;
    }

    /**
     * Unit cost times quantity. com.tipo.custo is read on each call, so the column follows the
     * current parameter value.
     */
    private String getCampoCusto(boolean useSubSelect) throws Exception {
        int tipCusto = ((BigDecimal)MGECoreParameter.getParameter("com.tipo.custo")).intValue();
        return String.format("(%s * ITE.QTDNEG)",
                             useSubSelect ? getTipoCustoSubSelect(tipCusto) : getTipoCusto(tipCusto));
    }

    /**
     * Maps cost types 0 to 6 to TGFCUS columns under the CUS alias; any other value leaves the
     * result null.
     */
    private String getTipoCusto(int tipCusto) {
        String result = null;

        switch (tipCusto) {
            case 0 :
                result = "CUS.CUSREP";
                break;
            case 1 :
                result = "CUS.CUSGER";
                break;
            case 2 :
                result = "CUS.CUSVARIAVEL";
                break;

            case 3 :
                result = "CUS.CUSSEMICM";
                break;
            case 4 :
                result = "CUS.CUSMEDICM";
                break;
            case 5 :
                result = "CUS.ENTRADASEMICMS";
                break;
            case 6 :
                result = "CUS.ENTRADACOMICMS";
                break;
        }

        return result;
    }

    /**
     * On dialect 1 this delegates to SNK_GET_CUSTO with the bare column name and S or N flags for
     * the three cost controls. Elsewhere it builds a correlated subselect that reads the column
     * from the latest TGFCUS row dated on or before DTNEG, filtered by the same controls. The
     * dialect here comes from the facade's JdbcWrapper, not from a caller's wrapper.
     */
    private String getTipoCustoSubSelect(int tipCusto) throws Exception {
        String result = null;

        String tipoCusto = getTipoCusto(tipCusto);

        boolean custoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");
        boolean custoPorLocal = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
        boolean custoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");

        if (1 == EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect()) {
            tipoCusto = tipoCusto.replace("CUS.", "");

            StringBuffer callFunction = new StringBuffer();

            callFunction.append("${user.name}.SNK_GET_CUSTO").append("(");
            callFunction.append(new StringBuilder("'").append(tipoCusto).append("'").toString()).append(",");
            callFunction.append("ITE.CODPROD").append(",");
            callFunction.append("ITE.CODEMP").append(",");
            callFunction.append("ITE.CODLOCALORIG").append(",");
            callFunction.append("ITE.CONTROLE").append(",");
            callFunction.append("TGFCAB.DTNEG").append(",");
            callFunction.append(custoPorEmpresa ? "'S'" : "'N'").append(",");
            callFunction.append(custoPorLocal ? "'S'" : "'N'").append(",");
            callFunction.append(custoPorControle ? "'S'" : "'N'").append(")");

            result = callFunction.toString();

        } else {
            StringBuffer subSelect = new StringBuffer();

            subSelect.append(" (SELECT MAX(/*TIPOCUSTO*/) ");
            subSelect.append(" \t\tFROM TGFCUS CUS ");
            subSelect.append(" \t\tWHERE ITE.CODPROD = CUS.CODPROD ");

            if (custoPorEmpresa) {  subSelect.append(" AND ITE.CODEMP = CUS.CODEMP ");    }
            if (custoPorLocal) {  subSelect.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL ");    }
            if (custoPorControle) {  subSelect.append(" AND ITE.CONTROLE = CUS.CONTROLE ");    }

            subSelect.append(" AND CUS.DTATUAL = ( ");
            subSelect.append(" SELECT MAX (CN.DTATUAL) FROM TGFCUS CN WHERE CN.CODPROD = ITE.CODPROD AND CN.DTATUAL <= TGFCAB.DTNEG ");

            if (custoPorEmpresa) {  subSelect.append(" AND CN.CODEMP = ITE.CODEMP ");    }
            if (custoPorLocal) {  subSelect.append(" AND CN.CODLOCAL = ITE.CODLOCALORIG ");    }
            if (custoPorControle) {  subSelect.append(" AND CN.CONTROLE = ITE.CONTROLE ");    }

            subSelect.append(" )) ");

            // For an unknown cost type the marker is left in place and null is returned.
            if (tipoCusto != null) {
                StringUtils.replaceString("/*TIPOCUSTO*/", tipoCusto, subSelect);
                result = subSelect.toString();
            }
        }

        return result;
    }

    /**
     * Adds the user-level com.custo.fixo percentage, divided by 100 and rounded to 4 places, to
     * the CGM rate for the item's USOPROD divided by 100 in SQL. Example: 12.5 becomes 0.125, and
     * with PERCCFFAB 5 for a 'V' item the factor is 0.125 + 0.05 = 0.175.
     */
    private String getMultCustoFixo() throws Exception {
        BigDecimal valor = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());
        valor = BigDecimalUtil.getRounded(valor.doubleValue() / 100.0, 4);

        return String.format(" (%s + %s) ", valor, "(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)");
    }

    /**
     * Chooses the commission percentage expression by mode and applies it to the item value.
     * Example: mode 3 with PRO.COMVEND 2, PRO.COMGER 1 and item value 500 gives (500 * 3) / 100 =
     * 15. Mode 1 prefers CCM, then item percentages, then header ones, using absolute values.
     */
    private String getCampoComissao() throws Exception {
        String result = "0";
        if (temComissao) {
            switch (comissao) {
                case 0 :
                    BigDecimal perComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
                    // Mode 0 inlines the user's percentage as a literal rounded to 2 places.
                    result = String.format("( %s )", BigDecimalUtil.getRounded(perComissao, 2));
                    break;
                case 1 :
                    if (paramUsaComissaoMultipla) {
                        result = "(nullValue(CCM.PERCCOM,0))";
                    } else if (paramComissaoPorItem) {
                        result = "(nullValue(ABS(ITE.PERCCOM),0) + nullValue(ABS(ITE.PERCCOMGER),0))";
                    } else {
                        result = "(nullValue(ABS(TGFCAB.COMISSAO),0) + nullValue(ABS(TGFCAB.COMGER),0))";
                    }
                    break;
                case 2 :
                    result = "(nullValue(TGFVEN.COMVENDA,0))";
                    break;
                case 3 :
                    result = "(nullValue(PRO.COMVEND,0) + nullValue(PRO.COMGER,0))";
                    break;
                case 4 :
                    result = "(nullValue(TGFTPV.COMISSAO,0))";
                    break;
            }
            // A mode outside 0 to 4 keeps "0", so the wrapped expression yields zero.
            result = String.format("(( %s * %s ) / 100)", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", result);
        }
        return result;
    }

    /**
     * atualizaQuery reads this flag while the query is built, so it must be set before
     * parseQueryRentabilidade.
     */
    public void setUsarTGFVEN(boolean usarTGFVEN) {
        this.usarTGFVEN = usarTGFVEN;
    }

    public static NativeSql buildQueryRentabilidade(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
        return buildQueryRentabilidade(jdbc, nuNota, true);
    }

    /**
     * @param exigeProdutoComCusto Quando true, exige que o produto tenha custo para que ele seja considerado
     */
    public static NativeSql buildQueryRentabilidade(JdbcWrapper jdbc, BigDecimal nuNota, boolean exigeProdutoComCusto) throws Exception {
        // These columns follow the computed ones, hence the leading commas. Every non-aggregated
        // one must also appear in buildGroupByQueryRentabilidade.
        StringBuffer campos = new StringBuffer();
        campos.append(" , ITE.CODPROD");
        campos.append(" , PRO.DESCRPROD");
        campos.append(" , SUM(ITE.QTDNEG) AS QTDNEG");
        campos.append(" , SUM(ITE.VLRTOT ) / SUM(ITE.QTDNEG) AS VLRUNIT");
        campos.append(" , SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) / SUM(ITE.QTDNEG) AS VLRLIQ");
        campos.append(" , SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) AS VLRTOT");
        campos.append(" , ITE.VLRCUS AS PRECOTAB");
        campos.append(" , PRO.MARCA ");

        // A fresh helper per call means parameters are read now and no setters are applied. The
        // default tax join is used and TGFVEN may be dropped.
        RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();

        NativeSql sqlRentabilidade = new NativeSql(jdbc);
        StringBuffer parsedQueryRentabilidade = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(), exigeProdutoComCusto);
        sqlRentabilidade.appendSql(parsedQueryRentabilidade.toString());
        // The note filter is appended after the WHERE built by parseQueryRentabilidade and before
        // GROUP BY.
        sqlRentabilidade.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA ");
        sqlRentabilidade.appendSql(buildGroupByQueryRentabilidade());
        sqlRentabilidade.setNamedParameter("NUNOTA", nuNota);
        // The replacement runs on the finished text, so it also reaches the expressions inserted
        // by String.format.
        if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
            StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", sqlRentabilidade.getSqlBuf(), true);
        }


        return sqlRentabilidade;
    }

    /**
     * Also groups by ITE.VLRCUS and ITE.VLRTOT, so items of one product with different values
     * produce separate rows.
     */
    public static String buildGroupByQueryRentabilidade() {
        return " GROUP BY ITE.CODPROD, PRO.DESCRPROD, ITE.VLRCUS, PRO.MARCA, ITE.VLRTOT ";
    }

    /**
     * Returns 0 when no authentication is bound or it carries no user id. The value selects
     * user-level parameters in getMultCustoFixo and getCampoComissao.
     */
    private int getUserID() {
        int userID = 0;
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        if (authInfo != null) {
            userID = BigDecimalUtil.getValueOrZero(authInfo.getUserID()).intValue();
        }
        return userID;
    }

    public void setCamposDataImpostos(String nomeCampoDataImpostos, String nameParamDataIni, String nameParamDataFin) {
        setCamposDataImpostos(nomeCampoDataImpostos, nameParamDataIni, nameParamDataFin, true);
    }

    /**
     * Switches parseQueryRentabilidade to the date-bounded tax join, and passing null as the
     * column name restores the default join. It must be called before the query is parsed.
     */
    public void setCamposDataImpostos(String nomeCampoDataImpostos, String nameParamDataIni, String nameParamDataFin, boolean useOnlyDateImpostos) {
        this.nomeCampoDataImpostos = nomeCampoDataImpostos;
        this.nameParamImpostoDataIni = nameParamDataIni;
        this.nameParamImpostoDataFim = nameParamDataFin;
        this.useOnlyDateImpostos = useOnlyDateImpostos;
    }
}
