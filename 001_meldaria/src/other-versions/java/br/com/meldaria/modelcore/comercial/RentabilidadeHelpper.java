/*
 * Builds SQL text that totals, per item row, the sales value, variable cost, cost, fixed-cost
 * share, profit and contribution margin. The shape of each expression depends on MGECoreParameter
 * settings and the database dialect. The constructor reads the commission and variable-cost
 * settings once into fields. parseQueryRentabilidade then writes a SELECT skeleton with six %s
 * slots, strips joins and conditions those settings make unneeded, and fills the slots with
 * expressions assembled by the getSQL* and getCampo* methods. setCamposDataImpostos and
 * setUsarTGFVEN change that skeleton, so they must be called before parsing;
 * buildQueryRentabilidade runs the whole flow for one NUNOTA, grouped by product.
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
     * Holds com.gol.comissao when commission is enabled, otherwise -1. getCampoComissao switches
     * on 0 to 4, podeEliminarTGFVEN tests 2, and atualizaQuery and temComissaoTPV test 4; -1
     * matches none of these.
     */
    private int comissao;
    private boolean temComissao;
    private boolean temCusVarRegiao;
    private boolean temCustoVarVendedor;
    private boolean usarTGFVEN;
    /**
     * True when com.gol.debito.impostos.mc is off. getCampoImposto then writes "1 = 1" into its
     * CASE tests, so the plain CGM percentages are always used and the per-item tax term (value4)
     * is always 0.
     */
    private boolean semTGFDIN;
    private boolean paramConsiderarST;
    private boolean paramUsaComissaoMultipla;
    private boolean paramComissaoPorItem;

    /**
     * These three fields are set together by setCamposDataImpostos. While nomeCampoDataImpostos is
     * null, parsing uses the argument-less impostos join and ignores the other two.
     */
    private String nomeCampoDataImpostos;
    private String nameParamImpostoDataIni;
    private String nameParamImpostoDataFim;
    /**
     * Defaults to true. It is passed to getLeftJoinImpostos only when a tax date field has been
     * set.
     */
    private boolean useOnlyDateImpostos = true;

    /**
     * Each setting is read once here and then reused by every query this instance builds.
     * com.gol.comissao is read only when com.gol.tem.comissao is above zero; a value of 0 leaves
     * comissao at -1. The Boolean casts unbox, so a null setting for any of these keys throws
     * here.
     */
    public RentabilidadeHelpper() throws Exception {
        this.temComissao = ((BigDecimal) MGECoreParameter.getParameter("com.gol.tem.comissao")).intValue() > 0;
        if (this.temComissao) {
            this.comissao = ((BigDecimal) MGECoreParameter.getParameter("com.gol.comissao")).intValue();
        } else {
            this.comissao = -1;
        }
        this.temCusVarRegiao = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.regiao");
        this.temCustoVarVendedor = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.vendedores");
        this.semTGFDIN = !MGECoreParameter.getParameterAsBoolean("com.gol.debito.impostos.mc");
        this.paramConsiderarST = MGECoreParameter.getParameterAsBoolean("com.considerar.st.a.recuperar.analise.rentabilidade");
        this.paramUsaComissaoMultipla = (Boolean) MGECoreParameter.getParameter("com.comissao.multipla");
        this.paramComissaoPorItem = (Boolean) MGECoreParameter.getParameter("com.atualiza.comissao.item");
    }

    /**
     * Chains to the fullest overload. With no campos and no from, exigeprodutoComCusto ends up
     * true.
     */
    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, null);
    }

    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, campos, null);
    }

    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, boolean exigeprodutoComCusto) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, campos, null, exigeprodutoComCusto);
    }

    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, String from) throws Exception {
        return parseQueryRentabilidade(jdbcWrapper, campos, from, true);
    }

    /**
     * Writes the skeleton first, with six %s slots right after SELECT, and only formats it at the
     * end. Every slot value except the first starts with a comma, so campos must also begin with a
     * comma. Text in campos and from goes through String.format, so any literal percent sign there
     * must be written %%.
     */
    public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbcWrapper, String campos, String from, boolean exigeprodutoComCusto) throws Exception {
        StringBuffer query = new StringBuffer();
        query.append("SELECT");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        query.append(" %s ");
        // campos follows the sixth slot directly, so its columns come after MARGEMCONTRIB in the
        // result.
        if (campos != null) query.append(campos);
        query.append(" FROM TGFCAB ");

        // Supplies the CCM.PERCCOM column that getCampoComissao uses when comissao is 1 and
        // multiple commission is on. It sums PERCCOM over all TGFCCM rows of a note, treating null
        // as 0.
        if (this.temComissao && this.paramUsaComissaoMultipla)
            query.append("LEFT JOIN (SELECT TGFCCM.NUNOTA, SUM(nullValue(TGFCCM.PERCCOM,0)) AS PERCCOM FROM TGFCCM group by TGFCCM.NUNOTA) CCM ON CCM.NUNOTA = TGFCAB.NUNOTA");

        // Dialect code 1 takes column references from joined tables (TGFPAR, REG). Other dialects
        // get correlated subselects from getCustosVarParcReg instead, so these joins must stay in
        // step with that method.
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        StringBuffer whereSQLServer = new StringBuffer();
        if (ehSQLServer) {
            boolean temCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
            boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");

            // When region cost is on and regions are not taken from the vendor, REG is reached
            // through the partner. Otherwise it is reached through TGFVEN.CODREG, and TGFPAR is
            // joined only when partner cost is on.
            if (this.temCusVarRegiao && !regiaoPorVend) {
                query.append(" , TGFPAR, TSIREG REG ");
                whereSQLServer.append(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                whereSQLServer.append(" AND REG.CODREG = TGFPAR.CODREG ");
            } else {
                if (temCusVarParc) {
                    query.append(" , TGFPAR ");
                    whereSQLServer.append(" AND TGFPAR.CODPARC = TGFCAB.CODPARC ");
                }

                if (this.temCusVarRegiao) {
                    query.append(" , TSIREG REG ");
                    whereSQLServer.append(" AND REG.CODREG = TGFVEN.CODREG ");
                }
            }
        }
        // ITE is joined to the tax join text built by MargemContribuicaoHelper. That join is
        // date-filtered only when setCamposDataImpostos was called before this method.
        if (this.nomeCampoDataImpostos == null) {
            query.append(", TGFITE ITE " + MargemContribuicaoHelper.getLeftJoinImpostos());
        } else {
            query.append(", TGFITE ITE " + MargemContribuicaoHelper.getLeftJoinImpostos(this.nomeCampoDataImpostos, this.nameParamImpostoDataIni, this.nameParamImpostoDataFim, true, this.useOnlyDateImpostos));
        }

        // Without a cost requirement, cost columns come from this LEFT JOIN to CUS. With the
        // requirement, getSQLCustoGer and getSQLLucro get useSubSelect true and read the cost
        // through a subselect.
        if (!exigeprodutoComCusto) {
            query.append(" LEFT JOIN TGFCUS CUS ON ITE.CODPROD = CUS.CODPROD ");
        }
        // The remaining tables are comma joins; their link conditions are added in the WHERE
        // below.
        query.append(", VGFCAB VCA");

        query.append(", TGFEMP EMP ");

        query.append(", TGFCGM CGM ");

        query.append(", TGFTPV ");

        query.append(", TGFVEN ");

        query.append(", TGFPRO PRO ");

        query.append(", TGFPAR A ");

        query.append(", TGFTOP ");

        // Extra FROM text is placed after TGFTOP and before WHERE, so it must start with a comma
        // or a join keyword.
        if (from != null) query.append(from);

        query.append(" WHERE TGFCAB.NUNOTA = ITE.NUNOTA ");
        query.append("AND TGFCAB.NUNOTA = VCA.NUNOTA ");

        query.append("AND TGFCAB.CODEMP = EMP.CODEMP ");
        query.append("AND CGM.CODEMP = EMP.CODEMP ");

        // Picks the single CGM row whose DTREF the function returns for this company and
        // negotiation date.
        query.append("AND CGM.DTREF = ${user.name}.Snk_Get_DTREFCustoGOL(EMP.CODEMP, TGFCAB.DTNEG) ");

        // With a cost requirement, only items that have a TGFCUS row dated on or before DTNEG are
        // kept. Without it, only items that have no such row are kept.
        if (!exigeprodutoComCusto) query.append(" AND NOT EXISTS ( ");
        else query.append(" AND EXISTS ( ");

        query.append(" SELECT 1 FROM TGFCUS CN WHERE CN.CODPROD = ITE.CODPROD AND CN.DTATUAL <= TGFCAB.DTNEG ");
        // These conditions narrow the cost lookup by company, control and origin location when
        // each setting is on. arrumarQueryCustoPor removes all three again when
        // exigeprodutoComCusto is false, so the NOT EXISTS then matches on product and date only.
        if (MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")) query.append(" AND CN.CODEMP = ITE.CODEMP");
        if (MGECoreParameter.getParameterAsBoolean("controla.custo.controle")) query.append(" AND CN.CONTROLE = ITE.CONTROLE ");
        if (MGECoreParameter.getParameterAsBoolean("controla.custo.local")) query.append(" AND CN.CODLOCAL = ITE.CODLOCALORIG ");

        query.append(" ) ");

        query.append("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA ");
        query.append("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER ");

        query.append("AND TGFCAB.CODTIPOPER = TGFTOP.CODTIPOPER ");
        query.append("AND TGFCAB.DHTIPOPER = TGFTOP.DHALTER ");

        query.append("AND TGFCAB.CODVEND = TGFVEN.CODVEND ");

        query.append("AND ITE.CODPROD = PRO.CODPROD ");

        query.append("AND TGFCAB.CODPARC = A.CODPARC ");

        // Drops items for which TGFVAR has a row whose origin is this same note with this item's
        // SEQUENCIA.
        query.append("AND (NOT EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = ITE.NUNOTA AND VAR.NUNOTAORIG = VAR.NUNOTA AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA))");
        // Dialect-1 join conditions go last, after every fixed condition.
        if (!StringUtils.isEmpty(whereSQLServer.toString())) {
            query.append(whereSQLServer);
        }

        // Both clean-ups run on the unformatted skeleton. They only see the fixed text, never the
        // expressions inserted by String.format below, so references such as TGFVEN.PERCCUSVAR
        // inside those expressions survive.
        arrumarQueryCustoPor(query, exigeprodutoComCusto);

        atualizaQuery(query);

        // The slot order gives the result columns CUSTOVARIAVEL, CUSTOGERENCIAL, PARTCUSTOFIXO,
        // VALORVENDA, LUCRO and MARGEMCONTRIB. The first value has no leading comma because it
        // directly follows SELECT.
        Object[] args = new Object[6];
        args[0] = getSQLCustoVar(jdbcWrapper);
        args[1] = getSQLCustoGer(exigeprodutoComCusto);
        args[2] = getSQLCustoFixo();
        args[3] = getSQLVlrVenda();
        args[4] = getSQLLucro(jdbcWrapper, false, exigeprodutoComCusto);
        args[5] = getSQLMargem(jdbcWrapper, false, exigeprodutoComCusto);

        return new StringBuffer(String.format(query.toString(), args));
    }

    public void arrumarQueryCustoPor(StringBuffer query) throws Exception {
        arrumarQueryCustoPor(query, true);
    }

    /**
     * A condition is removed when its setting is off or when no cost is required. For example,
     * with controla.custo.empresa on and exigeprodutoComCusto true, the CN.CODEMP condition stays;
     * with exigeprodutoComCusto false it is removed. The ITE-to-CUS patterns are removed from
     * whatever query is passed in, even though parseQueryRentabilidade writes none of them.
     */
    public void arrumarQueryCustoPor(StringBuffer query, boolean exigeprodutoComCusto) throws Exception {
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.empresa") || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND ITE.CODEMP = CUS.CODEMP", " ", query, true);
            StringUtils.replaceString("AND CN.CODEMP = ITE.CODEMP", " ", query, true);
        }
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.controle") || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND ITE.CONTROLE = CUS.CONTROLE", " ", query, true);
            StringUtils.replaceString("AND CN.CONTROLE = ITE.CONTROLE", " ", query, true);
        }
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.local") || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND ITE.CODLOCALORIG = CUS.CODLOCAL", " ", query, true);
            StringUtils.replaceString("AND CN.CODLOCAL = ITE.CODLOCALORIG", " ", query, true);
        }
    }

    public void arrumarQueryCustoPor(StringBuffer query, String aliasITE, String aliasCUS) throws Exception {
        arrumarQueryCustoPor(query, aliasITE, aliasCUS, true);
    }

    /**
     * Same rule as the alias-free form, except that only the item and cost aliases vary. The
     * subquery alias CN stays fixed.
     */
    public void arrumarQueryCustoPor(StringBuffer query, String aliasITE, String aliasCUS, boolean exigeprodutoComCusto) throws Exception {
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.empresa") || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND " + aliasITE + ".CODEMP = " + aliasCUS + ".CODEMP", " ", query, true);
            StringUtils.replaceString("AND CN.CODEMP = " + aliasITE + ".CODEMP", " ", query, true);
        }
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.controle") || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND " + aliasITE + ".CONTROLE = " + aliasCUS + ".CONTROLE", " ", query, true);
            StringUtils.replaceString("AND CN.CONTROLE = " + aliasITE + ".CONTROLE", " ", query, true);
        }
        if (!(Boolean) MGECoreParameter.getParameter("controla.custo.local") || !exigeprodutoComCusto) {
            StringUtils.replaceString("AND " + aliasITE + ".CODLOCALORIG = " + aliasCUS + ".CODLOCAL", " ", query, true);
            StringUtils.replaceString("AND CN.CODLOCAL = " + aliasITE + ".CODLOCALORIG", " ", query, true);
        }
    }


    /**
     * Both shorter forms pass false for any flag they do not take.
     */
    public String getSQLMargem(JdbcWrapper jdbcWrapper) throws Exception {
        return getSQLMargem(jdbcWrapper, false, false);
    }

    public String getSQLMargem(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {
        return getSQLMargem(jdbcWrapper, ehGiroProduto, false);
    }

    /**
     * MARGEMCONTRIB per item is ((sale value × sale flag) − variable cost − cost) × TGFTOP.GOLDEV,
     * summed. For example, a sale value of 100, a variable cost of 20, a cost of 50 and GOLDEV 1
     * give 30. On a bonus operation (BONIFICACAO 'S') the sale value counts as 0, giving −70.
     */
    public String getSQLMargem(JdbcWrapper jdbcWrapper, boolean ehGiroProduto, boolean useSubSelect) throws Exception {
        Object[] args = new Object[4];
        // This is the item's net value (total minus discount and VLRREPRED, plus substitution and
        // IPI) multiplied by the note's VCA.INDITENS.
        args[0] = "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        args[1] = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";

        Object[] argsGV = new Object[5];
        argsGV[0] = getCampoImposto(jdbcWrapper);
        // The giro-produto variant takes the ICMS expression from MargemContribuicaoHelper and
        // rewrites its TGFPRO. prefix to PRO. so it matches this query's alias.
        if (ehGiroProduto) {
            MargemContribuicaoHelper margemContribHelper = new MargemContribuicaoHelper(jdbcWrapper);
            argsGV[1] = StringUtils.replaceString(margemContribHelper.getIcms(), "TGFPRO.", "PRO.");
        } else {
            argsGV[1] = getCampoICMS(jdbcWrapper);
        }
        argsGV[2] = getCampoRecuperar(jdbcWrapper);
        argsGV[3] = getCampoOutrosGastos();
        argsGV[4] = getCampoComissao();
        // The variable cost is tax + ICMS − amount to recover + other expenses + commission, with
        // each term built separately below.
        args[2] = String.format(" %s + %s - %s + %s + %s ", argsGV);

        // When a function name is configured, P and V movements take the per-item value from that
        // function, and every other movement keeps the built sum. The CASE is row-level because it
        // sits inside the outer SUM.
        String functionCustoVar = MGECoreParameter.getParameterAsString("analise.rentabilidade.calculo.gasto.variavel.central.portal");
        if (!StringUtils.isEmpty(functionCustoVar)) {
            StringBuffer buff = new StringBuffer();
            buff.append(" ( CASE WHEN TGFCAB.TIPMOV IN ('P','V') THEN (");
            buff.append("${user.name}.").append(functionCustoVar).append("(ITE.NUNOTA,ITE.SEQUENCIA)) ");
            buff.append("ELSE ").append(args[2]);
            buff.append(" END ) ");

            args[2] = buff.toString();
        }

        // useSubSelect chooses between the joined CUS column and a per-item subselect or function
        // call.
        args[3] = getCampoCusto(useSubSelect);

        return String.format(",SUM( ((%s * %s) - (%s) - %s) * TGFTOP.GOLDEV ) AS MARGEMCONTRIB", args);
    }

    /**
     * Sale value × sale flag × GOLDEV. For example, an item worth 100 on a bonus operation adds 0.
     */
    private String getSQLVlrVenda() throws Exception {
        return String.format(",SUM( %s * %s * TGFTOP.GOLDEV ) AS VALORVENDA", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END");
    }

    /**
     * Total cost is the configured cost column × QTDNEG × GOLDEV. Its flag is used as
     * useSubSelect, so with a cost requirement the cost comes from a subselect.
     */
    private String getSQLCustoGer(boolean useSubSelect) throws Exception {
        return String.format(",SUM( %s * TGFTOP.GOLDEV ) AS CUSTOGERENCIAL", getCampoCusto(useSubSelect));
    }

    /**
     * Sale value × fixed-cost rate × sale flag × GOLDEV. For example, a value of 100 with a rate
     * of 0.125 + 0.02 gives 14.5.
     */
    private String getSQLCustoFixo() throws Exception {
        Object[] args = new Object[3];
        args[0] = "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        args[1] = getMultCustoFixo();
        args[2] = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";
        return String.format(",SUM( %s * %s * %s * TGFTOP.GOLDEV ) AS PARTCUSTOFIXO", args);
    }

    public String getSQLLucro(JdbcWrapper jdbcWrapper) throws Exception {
        return getSQLLucro(jdbcWrapper, false, false);
    }

    public String getSQLLucro(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {
        return getSQLLucro(jdbcWrapper, ehGiroProduto, false);
    }

    /**
     * LUCRO is the margin minus the fixed-cost share: ((value × flag) − (variable cost + cost) −
     * (value × fixed rate)) × GOLDEV. For example, 100, 20, 50 and a rate of 0.145 give 15.5.
     * Unlike PARTCUSTOFIXO, the fixed-cost share here is not zeroed on bonus operations.
     */
    public String getSQLLucro(JdbcWrapper jdbcWrapper, boolean ehGiroProduto, boolean useSubSelect) throws Exception {
        Object[] args = new Object[6];
        args[0] = "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        args[1] = "CASE WHEN TGFTOP.BONIFICACAO = 'S' THEN 0 ELSE 1 END";

        Object[] argsGV = new Object[5];
        argsGV[0] = getCampoImposto(jdbcWrapper);
        if (ehGiroProduto) {
            MargemContribuicaoHelper margemContribHelper = new MargemContribuicaoHelper(jdbcWrapper);
            argsGV[1] = StringUtils.replaceString(margemContribHelper.getIcms(), "TGFPRO.", "PRO.");
        } else {
            argsGV[1] = getCampoICMS(jdbcWrapper);
        }
        argsGV[2] = getCampoRecuperar(jdbcWrapper);
        argsGV[3] = getCampoOutrosGastos();
        argsGV[4] = getCampoComissao();
        args[2] = String.format(" %s + %s - %s + %s + %s ", argsGV);

        String functionCustoVar = MGECoreParameter.getParameterAsString("analise.rentabilidade.calculo.gasto.variavel.central.portal");
        if (!StringUtils.isEmpty(functionCustoVar)) {
            StringBuffer buff = new StringBuffer();
            buff.append(" ( CASE WHEN TGFCAB.TIPMOV IN ('P','V') THEN (");
            buff.append("${user.name}.").append(functionCustoVar).append("(ITE.NUNOTA,ITE.SEQUENCIA)) ");
            buff.append("ELSE ").append(args[2]);
            buff.append(" END ) ");

            args[2] = buff.toString();
        }

        args[3] = getCampoCusto(useSubSelect);
        args[4] = "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)";
        args[5] = getMultCustoFixo();

        return String.format(" ,SUM( ((%s * %s) - (%s + %s) - (%s * %s)) * TGFTOP.GOLDEV ) AS LUCRO", args);
    }

    public String getSQLCustoVar(JdbcWrapper jdbcWrapper) throws Exception {
        return getSQLCustoVar(jdbcWrapper, false);
    }

    /**
     * Builds the same five-term variable cost as the margin, but as a full aggregate column named
     * CUSTOVARIAVEL.
     */
    public String getSQLCustoVar(JdbcWrapper jdbcWrapper, boolean ehGiroProduto) throws Exception {
        Object[] args = new Object[5];
        args[0] = getCampoImposto(jdbcWrapper);
        if (ehGiroProduto) {
            MargemContribuicaoHelper margemContribHelper = new MargemContribuicaoHelper(jdbcWrapper);
            args[1] = StringUtils.replaceString(margemContribHelper.getIcms(), "TGFPRO.", "PRO.");
        } else {
            args[1] = getCampoICMS(jdbcWrapper);
        }
        args[2] = getCampoRecuperar(jdbcWrapper);
        args[3] = getCampoOutrosGastos();
        args[4] = getCampoComissao();

        String queryCustoVar = String.format("SUM( (%s + %s - %s + %s + %s) * TGFTOP.GOLDEV ) ", args);
        String functionCustoVar = MGECoreParameter.getParameterAsString("analise.rentabilidade.calculo.gasto.variavel.central.portal");

        if (!StringUtils.isEmpty(functionCustoVar)) {
            StringBuffer buff = new StringBuffer();
            // The whole expression is an aggregate, so TIPMOV is tested through MAX. That choice
            // applies to the whole group, not to each row as in getSQLMargem.
            buff.append(" ( CASE WHEN MAX(TGFCAB.TIPMOV) IN ('P','V') THEN SUM(");
            buff.append("${user.name}.").append(functionCustoVar).append("(ITE.NUNOTA,ITE.SEQUENCIA)) ");
            buff.append("ELSE ").append(queryCustoVar);
            buff.append(" END ) AS CUSTOVARIAVEL ");

            return buff.toString();
        }

        // Without a configured function, the plain SUM gets its alias here.
        queryCustoVar += " AS CUSTOVARIAVEL ";
        return queryCustoVar;
    }

    /**
     * TGFVEN can be dropped only when no generated expression reads it. Commission mode 2 reads
     * TGFVEN.COMVENDA, vendor cost reads TGFVEN.PERCCUSVAR, and region cost may read
     * TGFVEN.CODREG.
     */
    public boolean podeEliminarTGFVEN() {
        return this.comissao != 2 && !this.temCustoVarVendedor && !this.temCusVarRegiao;
    }

    /**
     * Returns com.usa.regiao.cad.vendedor only on dialect 1 with vendor variable cost on;
     * otherwise it returns false.
     */
    public boolean temRegiaoPorVendedor() throws Exception {
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        if (ehSQLServer && this.temCustoVarVendedor) {
            boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
            return regiaoPorVend;
        }

        return false;
    }

    /**
     * Returns the negation of com.usa.regiao.cad.vendedor under the same dialect and vendor-cost
     * conditions; otherwise it returns false.
     */
    public boolean temRegiaoPorParceiro() throws Exception {
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        if (ehSQLServer && this.temCustoVarVendedor) {
            boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
            return !regiaoPorVend;
        }

        return false;
    }

    /**
     * Mode 4 is the only commission mode that reads TGFTPV.
     */
    public boolean temComissaoTPV() {
        return this.comissao == 4;
    }

    /**
     * The fragments are removed from the skeleton in several spellings, with and without a space
     * or the VEN alias, so that variants arriving through campos or from are covered as well.
     */
    private void atualizaQuery(StringBuffer query) {
        if (!usarTGFVEN && podeEliminarTGFVEN()) {
            StringUtils.replaceString(",TGFVEN VEN", " ", query, true);
            StringUtils.replaceString(", TGFVEN VEN", " ", query, true);
            StringUtils.replaceString(", TGFVEN", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.CODVEND = VEN.CODVEND", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.CODVEND = TGFVEN.CODVEND", " ", query, true);
        }

        // TGFTPV and both of its link conditions are stripped in every mode except 4, including
        // when commission is off (-1).
        if (this.comissao != 4) {
            StringUtils.replaceString(",TGFTPV", " ", query, true);
            StringUtils.replaceString(", TGFTPV", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.CODTIPVENDA = TGFTPV.CODTIPVENDA", " ", query, true);
            StringUtils.replaceString("AND TGFCAB.DHTIPVENDA = TGFTPV.DHALTER", " ", query, true);
        }
    }

    /**
     * Metodo para retornar o campo de impostos da Query da Margem de Contribuição
     *
     * @return String com a Query do campo de impostos da Margem de Contribuição
     * @throws Exception thows all
     */
    private String getCampoImposto(JdbcWrapper jdbcWrapper) throws Exception {
        // An empty suffix leaves VCA.INDITENS as written. The suffix "2" switches the tax terms
        // below to VCA.INDITENS2.
        String indItens = "";
        try {
            // Verifica se a view VGFCAB tem o campo INDITENS2
            PreparedStatement ps = jdbcWrapper.getPreparedStatement("SELECT INDITENS2 FROM VGFCAB WHERE NUNOTA = 0");
            ((PreparedStatementProxy) ps).setReportSQLErros(false);
            // This probe query only checks that the column exists. Any SQLException lands in the
            // empty catch, and the suffix stays empty.
            ps.executeQuery();
            indItens = "2";
        } catch (SQLException e) {
        }

        String value1 = null;
        String value4 = null;

        // On dialect 1 the function name gets the connection's user name as a prefix; other
        // dialects call it unqualified.
        String functionGetSomaPartilha = "SNK_GetSomaPartilha(ITE.NUNOTA, ITE.SEQUENCIA)";
        if (jdbcWrapper.getDialect() == 1) {
            functionGetSomaPartilha = jdbcWrapper.getConnection().getMetaData().getUserName() + "." + functionGetSomaPartilha;
        }

        // The partilha sum is added to the percentages only when CGM.TEMPERCPARTSIMP is 'S'.
        String percPartilhaSimples = String.format("CASE WHEN CGM.TEMPERCPARTSIMP = 'S' THEN nullValue(%s, 0 ) ELSE 0 END", functionGetSomaPartilha);

        String paramSQL = "0";

        // With "1", every "1 = %s" test below is true, so the TDIN-dependent branches are never
        // taken.
        if (this.semTGFDIN) {
            paramSQL = "1";
        }

        // value1 is the net item value × index × (PIS + CSL + COFINS + IRPJ percentages +
        // partilha). In the other branch, a positive TDIN value for a tax zeroes that tax's
        // percentage. For example, a net value of 1000, an index of 1, PIS 1.65 and COFINS 7.6
        // give 9250, which becomes 92.5 after the final division by 100.
        value1 = String.format("((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED) * VCA.INDITENS%s * (%s + %s + %s + %s + %s))",
                indItens,
                String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",
                        paramSQL,
                        "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS,0) ELSE 0 END",
                        "CASE WHEN nullValue((TDIN.PIS), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCPIS, 0) ELSE 0 END"),
                String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",
                        paramSQL,
                        "CASE WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL,0) ELSE 0 END",
                        "CASE WHEN nullValue((TDIN.CSL), 0) > 0 THEN 0 WHEN TGFTOP.TEMCSL = 'S' THEN nullValue(CGM.PERCCSL, 0) ELSE 0 END"),
                String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",
                        paramSQL,
                        "CASE WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS,0) ELSE 0 END",
                        "CASE WHEN nullValue((TDIN.COFINS), 0) > 0 THEN 0 WHEN TGFTOP.TEMCOFINS = 'S' THEN nullValue(CGM.PERCCOFINS, 0) ELSE 0 END"),
                String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",
                        paramSQL,
                        "CASE WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ,0) ELSE 0 END",
                        "CASE WHEN nullValue((TDIN.IRPJ), 0) > 0 THEN 0 WHEN TGFTOP.TEMPIS = 'S' THEN nullValue(CGM.PERCIRPJ, 0) ELSE 0 END"),
                percPartilhaSimples);

        // value4 is an amount, not a percentage, so it is added after the division. It is 0 under
        // simplified partilha or semTGFDIN; otherwise it is the item's tax value from a function
        // (dialect 1) or a TGFDIN sum (other dialects).
        value4 = String.format("(CASE WHEN CGM.TEMPERCPARTSIMP = 'S' OR 1 = %s THEN (%s) ELSE (%s) END)",
                paramSQL,
                0,
                jdbcWrapper.getDialect() == 1 ? "${user.name}.Snk_GetVlrPisCofinsCSLL(TGFCAB.NUNOTA, ITE.SEQUENCIA)" : "(nullValue((SELECT SUM(CASE WHEN DIN.CODIMP = 1 THEN nullValue(DIN.VLRDIFALDEST,0) + nullValue(DIN.VLRDIFALREM,0) + nullValue(DIN.VLRFCP,0) + nullValue(DIN.VLRFCPINT,0) ELSE nullValue(DIN.VALOR,0) END) FROM TGFDIN DIN WHERE DIN.NUNOTA = ITE.NUNOTA AND DIN.SEQUENCIA = ITE.SEQUENCIA AND DIN.CODIMP IN (1, 4, 5, 6, 7, 8, 9, 10, 11)), 0)) ");

        // These arguments fill value2: the gross item value, the index suffix, and four extra
        // percentages (vendor, partner, region, title) added to CGM.PERCCUSVAR and CGM.PERCMARGEM.
        Object[] args = new Object[6];
        args[0] = "(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)";
        args[1] = indItens;
        if (this.temCustoVarVendedor) args[2] = "TGFVEN.PERCCUSVAR";
        else args[2] = "0";
        String[] custos = getCustosVarParcReg();
        args[3] = custos[0];
        args[4] = custos[1];
        args[5] = custos[2];

        String value2 = String.format("(%s * VCA.INDITENS%s * (nullValue(CGM.PERCCUSVAR,0) + nullValue(CGM.PERCMARGEM,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0) + nullValue(%s,0)))", args);

        // value3 applies CGM.PERCCVARSEMST to the item value without VLRSUBST.
        String value3 = String.format("(%s * VCA.INDITENS%s * nullValue(CGM.PERCCVARSEMST,0))", "(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRIPI)", indItens);

        // The three percentage-based parts are divided together by 100.0000; VLRSUBST, VLRIPI and
        // value4 are added at full value.
        return String.format("( ((%s + %s + %s) / 100.0000) + ITE.VLRSUBST + ITE.VLRIPI + %s)", value1, value2, value3, value4);
    }

    /**
     * Returns the partner, region and title terms in the order value2 expects; each is "0" when
     * its setting is off. On dialect 1 the terms name the TGFPAR and REG joins that
     * parseQueryRentabilidade adds on that dialect; other dialects use self-contained subselects.
     */
    private String[] getCustosVarParcReg() throws Exception {
        String cusVarParc = "0";
        String cusVarReg = "0";
        String cusVarTit = "0";
        boolean temCusVarParc = (Boolean) MGECoreParameter.getParameter("com.usa.per.custo.var.cad.parceiros");
        boolean regiaoPorVend = (Boolean) MGECoreParameter.getParameter("com.usa.regiao.cad.vendedor");
        boolean ehSQLServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;

        // When the region comes through the partner, partner and region percentages are merged
        // into the first term and the region term stays "0".
        if (this.temCusVarRegiao && !regiaoPorVend) {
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
            // When the region comes through the vendor, the partner and region percentages stay
            // separate terms. The non-dialect-1 region subselect reads TGFVEN.CODREG, so TGFVEN
            // must stay joined.
            if (temCusVarParc) {
                if (ehSQLServer) {
                    cusVarParc = "(TGFPAR.PERCCUSVAR)";
                } else {
                    cusVarParc = "(SELECT PERCCUSVAR FROM TGFPAR WHERE CODPARC = TGFCAB.CODPARC)";
                }
            }

            if (this.temCusVarRegiao) {
                if (ehSQLServer) {
                    cusVarReg = "(REG.PERCCUSVAR)";
                } else {
                    cusVarReg = "(SELECT PERCCUSVAR FROM TSIREG WHERE CODREG = TGFVEN.CODREG)";
                }
            }
        }

        // The title term divides the function's result by the note's VLRNOTA.
        if ((Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit")) {
            cusVarTit = "${user.name}.SNK_GET_CUS_VAR_TIT(TGFCAB.NUNOTA) / TGFCAB.VLRNOTA";
        }


        return new String[]{cusVarParc, cusVarReg, cusVarTit};
    }


    /**
     * Metodo para retornar a Query do Campo de Outros Gastos
     *
     * @return String com a Query de Outros Gastos
     * @throws Exception thows all
     */
    private String getCampoOutrosGastos() throws Exception {
        // Spreads note-level charges over the item in proportion to its gross value divided by
        // VCA.VLRITENS.
        StringBuilder campo = new StringBuilder();
        campo.append("((").append("(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)");

        // In this variant the packaging, highlight and freight charges are spread, and a note with
        // VLRITENS 0 contributes 0.
        if ((Boolean) MGECoreParameter.getParameter("com.extra.gasto.var")) {
            campo.append(" * CASE WHEN VCA.VLRITENS = 0 THEN 0 ");
            campo.append(" ELSE ( VLREMB + IPIEMB - CASE WHEN TIPIPIEMB = 'I' THEN 0 ELSE VLRICMSEMB END + ");
            campo.append(" VLRDESTAQUE + ");
            campo.append(" CASE WHEN TIPFRETE = 'S' THEN VLRFRETE WHEN CIF_FOB IN ('C', 'R') THEN VLRFRETE - ICMSFRETE ELSE 0 END ) ");
            campo.append(" / VCA.VLRITENS END ) )");
        } else {
            // In this variant a VLRITENS of 0 divides by 1 instead. A second term subtracts
            // ICMSFRETE for TIPFRETE 'N' with CIF_FOB C or R, scaled by VLRNOTA over the note
            // total net of interest, discount and highlight.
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
     * Metodo para retornar a Query do Campo de ICMS
     *
     * @param jdbc {@link JdbcWrapper}
     * @return String com a Query do Campo de ICMS
     * @throws Exception thows all
     */
    private String getCampoICMS(JdbcWrapper jdbc) throws Exception {
        // On dialect 1 the placeholder becomes the connection's user name; elsewhere the prefix is
        // removed. The expression is the TGFDIN VALOR minus the TGFDIN VLRREPRED for the item.
        String functionGetVlrTGFDIN = "({user.name}.SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VALOR', 'S') - {user.name}.SNK_getVlrTGFDIN(ITE.NUNOTA, ITE.SEQUENCIA, 1, 0, 'VLRREPRED', 'S'))";
        if (jdbc.getDialect() == 1) {
            functionGetVlrTGFDIN = StringUtils.replaceString(functionGetVlrTGFDIN, "{user.name}", jdbc.getConnection().getMetaData().getUserName());
        } else {
            functionGetVlrTGFDIN = StringUtils.replaceString(functionGetVlrTGFDIN, "{user.name}.", "");
        }

        // ICMS is 0 when the company's ICMSGERENCIA is 'N', or when it is 'P' and the product's is
        // 'N'. Otherwise a positive TGFDIN value wins, then a note with VLRICMS 0 gives 0, then
        // the item's ICMS is prorated.
        String icms = "(CASE WHEN EMP.ICMSGERENCIA = 'N' OR (EMP.ICMSGERENCIA = 'P' AND PRO.ICMSGERENCIA = 'N') THEN 0 ";

        icms = icms + " WHEN " + functionGetVlrTGFDIN + " > 0";
        String icmsCFO = null;
        // When the CFO condition is set, both the TGFDIN branch and the prorated branch also
        // require it, and the final ELSE yields 0.
        if ((Boolean) MGECoreParameter.getParameter("com.calcula.icms.st.compra.inter-estadual") && (!(Boolean) MGECoreParameter.getParameter("com.icms.gasto.variavel.para.venda.fora.estado"))) {
            icmsCFO = " (PRO.GRUPOICMS IS NULL OR ITE.CODCFO < 6000) ";
            icms = icms + " AND " + icmsCFO;
        }

        icms = icms + " THEN " + functionGetVlrTGFDIN;

        icms += " WHEN TGFCAB.VLRICMS = 0 THEN 0";
        if (icmsCFO == null) {
            icms += " ELSE ";
        } else {
            icms = icms + " WHEN " + icmsCFO + " THEN ";
        }

        // Dialect 1 scales the item ICMS by VLRNOTA over the net note total. Other dialects scale
        // it by the note VLRICMS over the sum of item ICMS, falling back to VLRICMS when that sum
        // is 0.
        if (jdbc.getDialect() == 1) {
            icms += " ((ITE.VLRICMS - nullValue(ITE.VLRREPRED, 0)) * CASE WHEN (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE)=0 THEN 1 ELSE VLRNOTA / (VLRNOTA - VLRJURO + VLRDESCTOT - VLRDESTAQUE) END )";
        } else {
            icms += " (ITE.VLRICMS - nullValue(ITE.VLRREPRED, 0)) * TGFCAB.VLRICMS / nullValue((SELECT CASE WHEN SUM(VLRICMS - nullValue(VLRREPRED, 0)) = 0 THEN TGFCAB.VLRICMS ELSE SUM(VLRICMS - nullValue(VLRREPRED, 0)) END FROM TGFITE WHERE NUNOTA = TGFCAB.NUNOTA AND SEQUENCIA > 0), TGFCAB.VLRICMS)";
        }
        if (icmsCFO == null) {
            icms += " END)";
        } else {
            icms += " ELSE 0 END)";
        }

        return icms;
    }

    /**
     * Returns "0" unless one source applies. The configured ST function takes precedence over
     * everything else; otherwise, on dialect 0 only, the VGFULTCPASUBST view is used when the
     * probe query succeeds.
     */
    private String getCampoRecuperar(JdbcWrapper jdbcWrapper) throws Exception {
        String result = "0";

        if (this.paramConsiderarST) {
            result = "${user.name}.SNK_GET_ST_RECUPERAR(ITE.NUNOTA, ITE.SEQUENCIA, ITE.CODPROD)";
        } else if (jdbcWrapper.getDialect() == 0) {
            try {
                PreparedStatement ps = jdbcWrapper.getPreparedStatementForSearch("SELECT 1 FROM VGFULTCPASUBST WHERE CODPROD = 0");
                ((PreparedStatementProxy) ps).setReportSQLErros(false);
                ps.executeQuery();
                // The amount recovered is VLRSUBSTUNIT × QTDNEG, capped at the item's VLRICMS. For
                // example, 2 × 10 = 20 capped at 15 gives 15; an item with no ICMS gives 0.
                result = "CASE WHEN ITE.VLRICMS > 0 THEN nullValue((SELECT CASE WHEN VLRSUBSTUNIT * ITE.QTDNEG > ITE.VLRICMS THEN ITE.VLRICMS ELSE VLRSUBSTUNIT * ITE.QTDNEG END FROM VGFULTCPASUBST VS WHERE VS.CODPROD=ITE.CODPROD),0) ELSE 0 END";
            } catch (SQLException e) {
            }
        }

        return result;
    }

    /**
     * Metodo para retornar a Query padrão para o Custo, com base no Tipo de Custo
     *
     * @return String contendo a Query formatada com o custo
     * @throws Exception trhows all
     */
    private String getCampoCusto(boolean useSubSelect) throws Exception {
        // For example, com.tipo.custo 1 without a subselect gives "(CUS.CUSGER * ITE.QTDNEG)".
        int tipCusto = ((BigDecimal) MGECoreParameter.getParameter("com.tipo.custo")).intValue();
        return String.format("(%s * ITE.QTDNEG)", useSubSelect ? getTipoCustoSubSelect(tipCusto) : getTipoCusto(tipCusto));
    }

    /**
     * Maps the cost type to a CUS column. Any value outside 0 to 7 returns null.
     */
    private String getTipoCusto(int tipCusto) {
        String result = null;
        switch (tipCusto) {
            case 0:
                result = "CUS.CUSREP";
                break;

            case 1:
                result = "CUS.CUSGER";
                break;

            case 2:
                result = "CUS.CUSVARIAVEL";
                break;

            case 3:
                result = "CUS.CUSSEMICM";
                break;

            case 4:
                result = "CUS.CUSMEDICM";
                break;

            case 5:
                result = "CUS.ENTRADASEMICMS";
                break;

            case 6:
                result = "CUS.ENTRADACOMICMS";
                break;

            case 7:
                result = "CUS.CUSMED";
        }
        return result;
    }

    /**
     * Reads the same cost column for the item at its negotiation date, applying the company,
     * location and control keys that are switched on.
     */
    private String getTipoCustoSubSelect(int tipCusto) throws Exception {
        String result = null;
        String tipoCusto = getTipoCusto(tipCusto);
        boolean custoPorEmpresa = MGECoreParameter.getParameterAsBoolean("controla.custo.empresa");
        boolean custoPorLocal = MGECoreParameter.getParameterAsBoolean("controla.custo.local");
        boolean custoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");

        // On dialect 1 the bare column name and the three switches are passed as 'S' or 'N' to
        // SNK_GET_CUSTO. The lookup itself happens in the database.
        if (1 == EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect()) {
            tipoCusto = tipoCusto.replace("CUS.", "");

            StringBuffer callFunction = new StringBuffer();
            callFunction.append("${user.name}.SNK_GET_CUSTO").append("(");
            callFunction.append("'" + tipoCusto + "'").append(",");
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

            if (custoPorEmpresa)
                subSelect.append(" AND ITE.CODEMP = CUS.CODEMP ");

            if (custoPorLocal)
                subSelect.append(" AND ITE.CODLOCALORIG = CUS.CODLOCAL ");

            if (custoPorControle)
                subSelect.append(" AND ITE.CONTROLE = CUS.CONTROLE ");

            subSelect.append(" AND CUS.DTATUAL = ( ");
            subSelect.append(" SELECT MAX (CN.DTATUAL) FROM TGFCUS CN WHERE CN.CODPROD = ITE.CODPROD AND CN.DTATUAL <= TGFCAB.DTNEG ");

            if (custoPorEmpresa)
                subSelect.append(" AND CN.CODEMP = ITE.CODEMP ");

            if (custoPorLocal)
                subSelect.append(" AND CN.CODLOCAL = ITE.CODLOCALORIG ");

            if (custoPorControle)
                subSelect.append(" AND CN.CONTROLE = ITE.CONTROLE ");

            subSelect.append(" )) ");

            // An unmapped cost type leaves the result null.
            if (tipoCusto != null) {
                StringUtils.replaceString("/*TIPOCUSTO*/", tipoCusto, subSelect);
                result = subSelect.toString();
            }
        }

        return result;
    }

    /**
     * The parameter is a percentage read per user, turned into a fraction rounded to four places.
     * It is added to the CGM percentage chosen by USOPROD, also divided by 100. For example, 12.5
     * becomes 0.125 and is added to, say, 0.02.
     */
    private String getMultCustoFixo() throws Exception {
        BigDecimal valor = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo", getUserID());
        valor = BigDecimalUtil.getRounded(valor.doubleValue() / 100.0D, 4);

        return String.format(" (%s + %s) ", new Object[]{valor, "(nullValue(CASE WHEN ITE.USOPROD = 'S' THEN CGM.PERCCFSERVICO WHEN ITE.USOPROD = 'V' THEN CGM.PERCCFFAB ELSE CGM.PERCCFOUTROS END,0) / 100)"});
    }

    /**
     * Returns "0" when commission is off. Otherwise the percentage is chosen by mode and applied
     * to the item value, so a mode that matches no case still applies "0".
     */
    private String getCampoComissao() throws Exception {
        String result = "0";
        if (this.temComissao) {
            switch (this.comissao) {
                case 0:
                    // A fixed per-user percentage, rounded to two places.
                    BigDecimal perComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao", getUserID());
                    result = String.format("( %s )", BigDecimalUtil.getRounded(perComissao, 2));
                    break;

                case 1:
                    if (this.paramUsaComissaoMultipla)
                        result = "(nullValue(CCM.PERCCOM,0))";
                    else if (this.paramComissaoPorItem)
                        result = "(nullValue(ABS(ITE.PERCCOM),0) + nullValue(ABS(ITE.PERCCOMGER),0))";
                    else
                        result = "(nullValue(ABS(TGFCAB.COMISSAO),0) + nullValue(ABS(TGFCAB.COMGER),0))";
                    break;

                case 2:
                    result = "(nullValue(TGFVEN.COMVENDA,0))";
                    break;

                case 3:
                    result = "(nullValue(PRO.COMVEND,0) + nullValue(PRO.COMGER,0))";
                    break;

                case 4:
                    result = "(nullValue(TGFTPV.COMISSAO,0))";
                    break;
            }
            // The result is value × percentage / 100. For example, an item worth 200 at 3 gives 6.
            result = String.format("(( %s * %s ) / 100)", "((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI)  * VCA.INDITENS)", result);
        }
        return result;
    }

    /**
     * Keeping TGFVEN (true) stops atualizaQuery from removing it, whatever podeEliminarTGFVEN
     * says.
     */
    public void setUsarTGFVEN(boolean usarTGFVEN) {
        this.usarTGFVEN = usarTGFVEN;
    }

    public static NativeSql buildQueryRentabilidade(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
        return buildQueryRentabilidade(jdbc, nuNota, true);
    }

    /**
     * Adds product-level columns, restricts the query to one NUNOTA through a named parameter, and
     * groups it with buildGroupByQueryRentabilidade.
     */
    public static NativeSql buildQueryRentabilidade(JdbcWrapper jdbc, BigDecimal nuNota, boolean exigeProdutoComCusto) throws Exception {
        StringBuffer campos = new StringBuffer();
        campos.append(" , ITE.CODPROD");
        campos.append(" , PRO.DESCRPROD");
        campos.append(" , SUM(ITE.QTDNEG) AS QTDNEG");
        // A group whose QTDNEG sums to zero makes these divisions divide by zero.
        campos.append(" , SUM(ITE.VLRTOT ) / SUM(ITE.QTDNEG) AS VLRUNIT");
        campos.append(" , SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) / SUM(ITE.QTDNEG) AS VLRLIQ");
        campos.append(" , SUM((ITE.VLRTOT - ITE.VLRDESC + ITE.VLRIPI + ITE.VLRSUBST) * VCA.INDITENS) AS VLRTOT");
        campos.append(" , ITE.VLRCUS AS PRECOTAB");
        campos.append(" , PRO.MARCA ");

        RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();
        NativeSql sqlRentabilidade = new NativeSql(jdbc);
        StringBuffer parsedQueryRentabilidade = rentabilidade.parseQueryRentabilidade(jdbc, campos.toString(), exigeProdutoComCusto);
        sqlRentabilidade.appendSql(parsedQueryRentabilidade.toString());
        // The parsed text ends with WHERE conditions, so this AND can follow it directly.
        sqlRentabilidade.appendSql(" AND TGFCAB.NUNOTA = :NUNOTA ");
        sqlRentabilidade.appendSql(buildGroupByQueryRentabilidade());
        sqlRentabilidade.setNamedParameter("NUNOTA", nuNota);

        // This replacement runs on the fully formatted SQL. It therefore changes VCA.INDITENS
        // inside the generated expressions as well, and VCA.INDITENS2 becomes VCA.INDITENSBRUTO2.
        if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
            StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", sqlRentabilidade.getSqlBuf(), true);
        }

        return sqlRentabilidade;
    }

    /**
     * ITE.VLRTOT is part of the grouping, so items of the same product with different totals come
     * out as separate rows.
     */
    public static String buildGroupByQueryRentabilidade() {
        return " GROUP BY ITE.CODPROD, PRO.DESCRPROD, ITE.VLRCUS, PRO.MARCA, ITE.VLRTOT ";
    }

    /**
     * Returns 0 when no authentication is current or its user ID is null.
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
     * Must be called before parseQueryRentabilidade, which reads these fields while it builds the
     * tax join.
     */
    public void setCamposDataImpostos(String nomeCampoDataImpostos, String nameParamDataIni, String nameParamDataFin, boolean useOnlyDateImpostos) {
        this.nomeCampoDataImpostos = nomeCampoDataImpostos;
        this.nameParamImpostoDataIni = nameParamDataIni;
        this.nameParamImpostoDataFim = nameParamDataFin;
        this.useOnlyDateImpostos = useOnlyDateImpostos;
    }
}
