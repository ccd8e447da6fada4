package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Checks TOP restrictions stored in TGFREP. Each row holds the TOP (CODTIPOPER), a type letter
 * (TIPREST), the value (CODCOLREST, or SERIE for series) and RESTRICAO. An 'N' row blocks its
 * value. 'S' rows of a type list the only values that type accepts. The letters map to the
 * entities read in mensagemRestricao: E empresa, A parceiro, V vendedor, T tipo de negociação, L
 * perfil, U usuário, O grupo de usuário, S série, P produto, G grupo de produto, B local, I TOP de
 * baixa, D TOP destino, C centro de resultado, N natureza. Every failed check ends in the
 * exception thrown by mensagemRestricao.
 */
public class RestricaoTopUtil {

    /**
     * Session property name for the hierarchy cache map.
     */
    private static final String MAP_HIERARQUIAS = "br.com.restricao.top.util.hierarquias";

    /**
     * <p>Método que le da mensagem de restrição ao usuário do sistema.</p>
     *
     * @param tipo           - Tipo de restrição conforme Index [Top]TGFREP.
     * @param serie          - Serie da nota ou null se não for o caso.
     * @param codColRest     - Código da coluna de restrição, conforme seu devido tipo de restrição.
     * @param codTipOper     - Código da Top em questão.
     * @access public static
     * @see [Top]TGFREP
     */
    public static void mensagemRestricao(String tipo, String serie, BigDecimal codColRest, BigDecimal codTipOper)
            throws Exception {
        mensagemRestricao(tipo, serie, codColRest, codTipOper, null);
    }

    /**
     * <p>Método que le da mensagem de restrição ao usuário do sistema.</p>
     *
     * @param tipo           - Tipo de restrição conforme Index [Top]TGFREP.
     * @param serie          - Serie da nota ou null se não for o caso.
     * @param codColRest     - Código da coluna de restrição, conforme seu devido tipo de restrição.
     * @param codTipOper     - Código da Top em questão.
     * @param nuPedidoOrig   - Número Único do pedido de Origem para avisar que é o pedido (este último para TPV)
     *                       [Se não for necessário utilizar umo parâmetro deste, favor instanciar null]
     * @access public static
     * @see [Top]TGFREP
     */
    public static void mensagemRestricao(String tipo, String serie, BigDecimal codColRest, BigDecimal codTipOper,
            BigDecimal nuPedidoOrig) throws Exception {

        // Every branch throws, except two cases that return normally: P while the session property
        // br.com.meldaria.removendo.item.nota is true, and a tipo with no branch. Callers rely on
        // the throw to stop. strAux begins by closing the quote each message opens.
        String strAux = "' não pode ser usado com a TOP " + codTipOper + '.';

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();


        if ("E".equals(tipo)) {
            DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
                    new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02945",
                    new IllegalArgumentException("Empresa '" + empVO.asString("RAZAOSOCIAL")
                            + "' não pode ser usada com a TOP " + codTipOper + '.'));
        } else if ("A".equals(tipo)) {
            DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                    new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02944",
                    new IllegalArgumentException("Parceiro '" + parcVO.asString("RAZAOSOCIAL") + strAux));
        } else if ("V".equals(tipo)) {
            DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
                    new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02943",
                    new IllegalArgumentException("Vendedor/Comprador '" + StringUtils.htmlScape(vendedorVO.asString("APELIDO")) + strAux));
        } else if ("T".equals(tipo)) {
            DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(codColRest);
            String msg = "Tipo de Negociação '" + tpvVO.asString("DESCRTIPVENDA")
                    .replaceAll("<", "&lt;").replaceAll(">", "&gt;") + strAux;
            // Only T messages carry the order number, and only when it is present.
            if (!BigDecimalUtil.isEmpty(nuPedidoOrig)) {
                msg += " Nro. pedido que está sendo faturado: " + nuPedidoOrig;
            }
            throw SKError.registry(TSLevel.ERROR, "CORE_E02942", new IllegalArgumentException(msg));
        } else if ("L".equals(tipo)) {
            DynamicVO perfilVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Perfil",
                    new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02941",
                    new IllegalArgumentException("Perfil '" + perfilVO.asString("DESCRTIPPARC")
                            .replaceAll("<", "&lt;").replaceAll(">", "&gt;") + strAux));
        } else if ("U".equals(tipo)) {
            DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
                    new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02940", new IllegalArgumentException(
                    String.format("Usuário '" + usuVO.asString("NOMEUSU") + "' não pode usar a TOP %s.",
                            codTipOper)));
        } else if ("O".equals(tipo)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02939", new IllegalArgumentException(
                    String.format("O Grupo de usuário %s não pode usar a TOP %s.", String.valueOf(codColRest),
                            codTipOper)));
        } else if ("S".equals(tipo)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02938",
                    new IllegalArgumentException("Série '" + StringUtils.getNullAsEmpty(serie)
                            + "' não pode ser usada com a TOP " + codTipOper + '.'));
        } else if ("P".equals(tipo)) {
            // While an invoice item is being removed, a product restriction is not raised.
            boolean removendoItemNota = JapeSession
                    .getPropertyAsBoolean("br.com.meldaria.removendo.item.nota", false);
            if (!removendoItemNota) {
                int pesquisarPorReferencia =
                        ((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia"))
                                .intValue();

                DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                        "Produto", new Object[]{codColRest});
                String codProd = produtoVO.asBigDecimalOrZero("CODPROD").toString();

                String complemento = StringUtils.getNullAsEmpty(produtoVO.asString("COMPLDESC"));
                // With the parameter at 1 the message shows REFERENCIA, falling back to CODPROD
                // when it is empty. Example: CODPROD 10, no reference, DESCRPROD "Caneta", no
                // complement, TOP 5 gives "Produto '10 - Caneta ' não pode ser usado com a TOP 5."
                if (pesquisarPorReferencia == 1) {
                    codProd = StringUtils.getNullAsEmpty(produtoVO.asString("REFERENCIA"));
                    if (codProd.equals("")) {
                        codProd = produtoVO.asBigDecimal("CODPROD").toString();
                    }
                }

                StringBuffer msgRestProd = new StringBuffer();

                msgRestProd.append("Produto '" + codProd + " - " + produtoVO.asString("DESCRPROD")
                        .replaceAll("<", "&lt;").replaceAll(">", "&gt;"));

                if (!complemento.equals("")) {
                    msgRestProd.append(" - " + complemento.replaceAll("<", "&lt;").replaceAll(">", "&gt;"));
                }

                msgRestProd.append(" " + strAux);
                throw SKError
                        .registry(TSLevel.ERROR, "CORE_E02937", new IllegalArgumentException(msgRestProd.toString()));
            }
        } else if ("G".equals(tipo)) {
            DynamicVO grupoProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "GrupoProduto", new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02936",
                    new IllegalArgumentException("Grupo de Produto '" + grupoProdVO.asString("DESCRGRUPOPROD")
                            .replaceAll("<", "&lt;").replaceAll(">", "&gt;") + strAux));
        } else if ("B".equals(tipo)) {
            DynamicVO localFinanceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "LocalFinanceiro", new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02935",
                    new IllegalArgumentException("Local '" + localFinanceiroVO.asString("DESCRLOCAL")
                            .replaceAll("<", "&lt;").replaceAll(">", "&gt;") + strAux));
        } else if ("I".equals(tipo)) {
            // Here codColRest is the write-off TOP and codTipOper the financial TOP.
            DynamicVO topBaixaVO = ComercialUtils.getTipoOperacao(codColRest);
            throw SKError.registry(TSLevel.ERROR, "CORE_E02934", new IllegalArgumentException("A Top '" +
                    topBaixaVO.asInt("CODTIPOPER") + " - " +
                    topBaixaVO.asString("DESCROPER").replaceAll("<", "&lt;").replaceAll(">", "&gt;") +
                    "' não pode ser utilizada como Top para Baixa de acordo com as configurações de restrição/exceção da TOP " +
                    codTipOper + " do financeiro."));
        } else if ("D".equals(tipo)) {
            // Here codTipOper is the origin TOP and codColRest the destination TOP.
            DynamicVO topVOOrigem = ComercialUtils.getTipoOperacao(codTipOper);
            DynamicVO topVODestino = ComercialUtils.getTipoOperacao(codColRest);
            throw SKError.registry(TSLevel.ERROR, "CORE_E02933", new IllegalArgumentException("TOP " +
                    topVODestino.asBigDecimal("CODTIPOPER") +
                    " - " + topVODestino.asString("DESCROPER") + " não pode ser Destino da TOP " +
                    topVOOrigem.asBigDecimal("CODTIPOPER") + " - " + topVOOrigem.asString("DESCROPER")));
        } else if ("C".equals(tipo)) {
            DynamicVO centroResultadoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "CentroResultado", new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02932",
                    new IllegalArgumentException("Centro de Resultado '" + centroResultadoVO.asString("DESCRCENCUS")
                            .replaceAll("<", "&lt;").replaceAll(">", "&gt;") + strAux));
        } else if ("N".equals(tipo)) {
            DynamicVO naturezaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "Natureza", new Object[]{codColRest});
            throw SKError.registry(TSLevel.ERROR, "CORE_E02931",
                    new IllegalArgumentException("Natureza '" + naturezaVO.asString("DESCRNAT").replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;") + "' não pode ser usada com a TOP " + codTipOper + '.'));
        }

    }


    /**
     * <p>Método que verifica se há restrição para um determinado produto e uma determinada TOP.</p>
     *
     * @access public static
     * @see [TOP]TGFREP
     */
    public static void validarProduto(BigDecimal codTipOper, BigDecimal codProd, BigDecimal codGrupoProd,
            BigDecimal codLocal) throws Exception {
        // A TOP of zero has nothing to check.
        if (codTipOper.intValue() != 0) {

            final JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            // Primeira Fase de Restrição
            if (temTipo(codTipOper, "N", "P", jdbc) || temTipo(codTipOper, "N", "G", jdbc) || temTipo(codTipOper, "N",
                    "B", jdbc)) {

                InMemoryDataSet.Query q = buildInMemoryDataSet(jdbc).query();
                ResultSet rset = q.filter(new InMemoryDataSet.Filter() {
                    @Override
                    public boolean aceptRow(Row r) {
                        boolean result = false;
                        if (r.asBigDecimal("CODTIPOPER").compareTo(codTipOper) == 0 && "N"
                                .equals(r.asString("RESTRICAO"))) {
                            // Group and local rows block the whole hierarchy set of the given
                            // code. Product rows block only an equal code.
                            result = ("G".equals(r.asString("TIPREST")) && checarHierarquia(jdbc, r, "TGFGRU",
                                    "CODGRUPOPROD", "CODGRUPAI",
                                    codGrupoProd)) || ("P".equals(r.asString("TIPREST")) && r.asBigDecimal("CODCOLREST")
                                    .compareTo(codProd) == 0) || ("B".equals(r.asString("TIPREST")) && checarHierarquia(
                                    jdbc, r, "TGFLOC", "CODLOCAL", "CODLOCALPAI", codLocal));
                        }
                        return result;
                    }
                }).exec();

                // Only the first matching row is reported, since the message throws.
                if (rset.next()) {
                    mensagemRestricao(rset.getString("TIPREST"), "", rset.getBigDecimal("CODCOLREST"), codTipOper);
                }
            }


            // Inicio Segunda Fase
            if (temTipo(codTipOper, "S", "P", jdbc) || temTipo(codTipOper, "S", "G", jdbc) || temTipo(codTipOper, "S",
                    "B", jdbc)) {

                BigDecimal codColRest = null;
                BigDecimal codRest;

                boolean avoidNext = false;
                String tipRest = null;
                Set<BigDecimal> hierarquiaGroupo = null;
                Set<BigDecimal> hierarquiaLocal = null;

                ResultSet rsRestricoes = getRestricaoTopUtilInCache(jdbc, codTipOper, null, "G,P,B", null, "S");

                while (avoidNext || rsRestricoes.next()) {
                    tipRest = rsRestricoes.getString("TIPREST");

                    if ("P".equals(tipRest)) {
                        codRest = codProd;
                    } else if ("G".equals(tipRest)) {
                        codRest = codGrupoProd;
                        hierarquiaGroupo = getHierarquia(jdbc, "TGFGRU", "CODGRUPOPROD", "CODGRUPAI", codGrupoProd);
                    } else if ("B".equals(tipRest)) {
                        codRest = codLocal;
                        hierarquiaLocal = getHierarquia(jdbc, "TGFLOC", "CODLOCAL", "CODLOCALPAI", codLocal);
                    } else {
                        codRest = null;
                    }

                    boolean tem = false;

                    // Rows of one TIPREST arrive together because of the dataset ORDER BY. tem
                    // stays true once any row of the run matches, directly or through the G and B
                    // hierarchy sets.
                    while (tipRest.equals(rsRestricoes.getString("TIPREST"))) {
                        codColRest = rsRestricoes.getBigDecimal("CODCOLREST");
                        tem = tem || (codRest.compareTo(codColRest) == 0) || ("G".equals(tipRest) && codRest != null
                                && hierarquiaGroupo != null && hierarquiaGroupo.contains(codColRest)) || ("B".equals(
                                tipRest) && codRest != null && hierarquiaLocal != null && hierarquiaLocal.contains(
                                codColRest));

                        if (!rsRestricoes.next()) {
                            avoidNext = false;
                            break;
                        } else {
                            avoidNext = true;
                        }
                    }

                    // The message names the product, group or local being validated, not the row's
                    // value.
                    if (!tem) {
                        mensagemRestricao(tipRest, "", codRest, codTipOper);
                    }
                }
            }
            // Fim Segunda Fase
        }
    }

    /**
     * Pega o usuário logado através do cabecalhoVO e chama validarRestricaoExcecao(java.math.BigDecimal,
     * java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, java.lang.String,
     * java.math.BigDecimal, boolean)
     *
     * @param cabVO caberalho VO que deve conter campos: CODTIPOPER, CODPARC, CODTIPVENDA, CODEMP, CODVEND, SERIENOTA
     * @throws Exception
     */
    public static void validarRestricaoExcecao(DynamicVO cabVO, BigDecimal codUsuLogado) throws Exception {
        // Missing codes become zero. SERIENOTA may stay null.
        validarRestricaoExcecao(cabVO.asBigDecimalOrZero("CODTIPOPER"), cabVO.asBigDecimalOrZero("CODPARC"),
                cabVO.asBigDecimalOrZero("CODTIPVENDA"), cabVO.asBigDecimalOrZero("CODEMP"),
                cabVO.asBigDecimalOrZero("CODVEND"), cabVO.asString("SERIENOTA"),
                cabVO.asBigDecimalOrZero("CODCENCUS"), cabVO.asBigDecimalOrZero("CODNAT"), codUsuLogado, true, null);
    }

    /**
     * Verificar as restricoes na validacao do financeiro.
     */
    public static void validarRestricaoExcecaoFinanceiro(DynamicVO financeiroVO, BigDecimal codigoUsuarioLogado)
            throws Exception {
        validarRestricaoExcecaoFinanceiro(financeiroVO, codigoUsuarioLogado, false);
    }

    /**
     * Verificar as restricoes na validacao do financeiro.
     */
    public static void validarRestricaoExcecaoFinanceiro(DynamicVO financeiroVO, BigDecimal codigoUsuarioLogado,
            boolean naoValidaUsuario) throws Exception {
        // Financial checks pass a zero sale type and validaTpv false, so T rows never apply.
        validarRestricaoExcecao(financeiroVO.asBigDecimalOrZero("CODTIPOPER"),
                financeiroVO.asBigDecimalOrZero("CODPARC"), BigDecimal.ZERO,
                financeiroVO.asBigDecimalOrZero("CODEMP"), financeiroVO.asBigDecimalOrZero("CODVEND"),
                financeiroVO.asString("SERIENOTA"), financeiroVO.asBigDecimalOrZero("CODCENCUS"),
                financeiroVO.asBigDecimalOrZero("CODNAT"), codigoUsuarioLogado, false, null, naoValidaUsuario);
    }

    /**
     * Vaerificar as restricoes de baixa do financeiro.
     */
    public static void validarRestricaoExcecaoFinanceiroBaixa(DynamicVO financeiroVO, BigDecimal codigoUsuarioLogado)
            throws Exception {

        // The write-off TOP CODTIPOPERBAIXA is validated in place of CODTIPOPER.
        validarRestricaoExcecao(financeiroVO.asBigDecimalOrZero("CODTIPOPERBAIXA"),
                financeiroVO.asBigDecimalOrZero("CODPARC"), BigDecimal.ZERO,
                financeiroVO.asBigDecimalOrZero("CODEMP"), financeiroVO.asBigDecimalOrZero("CODVEND"),
                financeiroVO.asString("SERIENOTA"), financeiroVO.asBigDecimalOrZero("CODCENCUS"),
                financeiroVO.asBigDecimalOrZero("CODNAT"), codigoUsuarioLogado, false, null);
    }

    /**
     * Pega o usuário logado através do cabecalhoVO e chama validarRestricaoExcecao(java.math.BigDecimal,
     * java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, java.math.BigDecimal, java.lang.String,
     * java.math.BigDecimal, boolean, java.math.BigDecimal)
     *
     * @param cabVO       caberalho VO que deve conter campos: CODTIPOPER, CODPARC, CODTIPVENDA, CODEMP, CODVEND,
     *                    SERIENOTA
     * @param cabOrigemVO
     * @throws Exception
     */
    public static void validarRestricaoExcecaoFaturamento(DynamicVO cabVO, BigDecimal codUsuLogado, DynamicVO cabOrigemVO) throws Exception {
        // NUNOTA of the origin header appears only in T messages.
        validarRestricaoExcecao(cabVO.asBigDecimalOrZero("CODTIPOPER"), cabVO.asBigDecimalOrZero("CODPARC"),
                cabVO.asBigDecimalOrZero("CODTIPVENDA"), cabVO.asBigDecimalOrZero("CODEMP"),
                cabVO.asBigDecimalOrZero("CODVEND"), cabVO.asString("SERIENOTA"),
                cabVO.asBigDecimalOrZero("CODCENCUS"), cabVO.asBigDecimalOrZero("CODNAT"), codUsuLogado, true,
                cabOrigemVO.asBigDecimal("NUNOTA"));
    }

    /**
     * Verifica a restrição se a top de baixa pode ser utilizada com a top de financeiro utilizada.
     *
     * @param codTopFinanceiro Top do financeiro utilizada.
     * @param codTopBaixa      Top de baixa a verificar.
     * @throws Exception
     */
    public static void validarRestricaoTopBaixaFinanceiro(BigDecimal codTopFinanceiro, BigDecimal codTopBaixa)
            throws Exception {

        // Both TOPs must be nonzero for the check to run.
        if (BigDecimalUtil.getValueOrZero(codTopFinanceiro).intValue() != 0 && BigDecimalUtil.getValueOrZero(
                codTopBaixa).intValue() != 0) {
            StringBuffer where = new StringBuffer();
            where.append(" this.CODTIPOPER = ? ");
            where.append(" AND this.TIPREST = 'I' ");
            where.append(" AND ( ");
            where.append(
                    " \t(this.RESTRICAO = 'S' AND NOT EXISTS(SELECT 1 FROM TGFREP REP2 WHERE REP2.CODTIPOPER = this.CODTIPOPER AND REP2.TIPREST = 'I' AND REP2.CODCOLREST = ?)) ");
            where.append("  OR ");
            where.append(
                    "  (this.RESTRICAO = 'N' AND EXISTS(SELECT 1 FROM TGFREP REP2 WHERE REP2.CODTIPOPER = this.CODTIPOPER AND REP2.TIPREST = 'I' AND REP2.CODCOLREST = ?)) ");
            where.append(" ) ");
            // Parameters follow the placeholders: the financial TOP, then the write-off TOP for
            // each subquery. Every S row counts when the write-off TOP is not listed. Example: S
            // rows 7 and 8 with write-off TOP 9 give a count of 2 and reject.
            BigDecimal count = (BigDecimal) NativeSql
                    .getColumnValue("COUNT(1)", "TGFREP this", where.toString(), new Object[]{codTopFinanceiro,
                            codTopBaixa, codTopBaixa});

            if (count.intValue() > 0) {
                RestricaoTopUtil.mensagemRestricao("I", null, codTopBaixa, codTopFinanceiro);
            }
        }
    }

    /**
     * <p>Método que obtem as restrições de uma determinada operação comercial (TOP). Cada uma das restrições (
     * parâmetros de entrada que iniciem com a palavra codigo...) quando não forem passadas, automaticamente desativa
     * este mesmo parâmetro.</p>
     *
     * @param codigoTop         - Código da Top já existente e válida.
     * @param codigoParceiro    - Código do Parceiro.
     * @param codigoTipoVenda   - Código do Tipo de Venda.
     * @param codigoEmpresa     - Código da Empresa.
     * @param codigoVendedor    - Código do Vendedor.
     * @param serieNota         - Série da Nota.
     * @param codUsuLogado      - Código do Usuário logado. @ - ATENÇÃO!!! Obrigatório
     * @param validaTpv         - Valida restrição do tipo TPV (T).
     * @param nuPedidoOrig      - Número Único do pedido de Origem para avisar que é o pedido (este último para TPV)
     *                          [Se não for necessário utilizar este parâmetro, favor instanciar null].
     * @throws Exception
     */
    public static void validarRestricaoExcecao(BigDecimal codigoTop, BigDecimal codigoParceiro,
            BigDecimal codigoTipoVenda, BigDecimal codigoEmpresa, BigDecimal codigoVendedor, String serieNota,
            BigDecimal codUsuLogado, boolean validaTpv, BigDecimal nuPedidoOrig) throws Exception {
        // Centro de resultado and natureza are passed as zero.
        validarRestricaoExcecao(codigoTop, codigoParceiro, codigoTipoVenda, codigoEmpresa, codigoVendedor, serieNota,
                BigDecimal.ZERO, BigDecimal.ZERO, codUsuLogado, validaTpv, nuPedidoOrig);
    }

    /**
     * <p>Método que obtem as restrições de uma determinada operação comercial (TOP). Cada uma das restrições (
     * parâmetros de entrada que iniciem com a palavra codigo...) quando não forem passadas, automaticamente desativa
     * este mesmo parâmetro.</p>
     *
     * @param codigoTop         - Código da Top já existente e válida.
     * @param codigoParceiro    - Código do Parceiro.
     * @param codigoTipoVenda   - Código do Tipo de Venda.
     * @param codigoEmpresa     - Código da Empresa.
     * @param codigoVendedor    - Código do Vendedor.
     * @param serieNota         - Série da Nota.
     * @param centroResultado   - Código do Centro de Resultado associado ao Parceiro.
     * @param natureza          - Código da Natureza associada ao Parceiro.
     * @param codUsuLogado      - Código do Usuário logado. @ - ATENÇÃO!!! Obrigatório
     * @param validaTpv         - Valida restrição do tipo TPV (T).
     * @param nuPedidoOrig      - Número Único do pedido de Origem para avisar que é o pedido (este último para TPV)
     *                          [Se não for necessário utilizar este parâmetro, favor instanciar null]
     * @throws Exception
     */
    public static void validarRestricaoExcecao(BigDecimal codigoTop, BigDecimal codigoParceiro,
            BigDecimal codigoTipoVenda, BigDecimal codigoEmpresa, BigDecimal codigoVendedor, String serieNota,
            BigDecimal centroResultado, BigDecimal natureza, BigDecimal codUsuLogado, boolean validaTpv,
            BigDecimal nuPedidoOrig) throws Exception {
        // User and group exceptions are checked.
        validarRestricaoExcecao(codigoTop, codigoParceiro, codigoTipoVenda, codigoEmpresa, codigoVendedor, serieNota,
                centroResultado, natureza, codUsuLogado, validaTpv, nuPedidoOrig, false);
    }

    /**
     * <p>Método que obtem as restrições de uma determinada operação comercial (TOP). Cada uma das restrições (
     * parâmetros de entrada que iniciem com a palavra codigo...) quando não forem passadas, automaticamente desativa
     * este mesmo parâmetro.</p>
     *
     * @param codigoTop         - Código da Top já existente e válida.
     * @param codigoParceiro    - Código do Parceiro.
     * @param codigoTipoVenda   - Código do Tipo de Venda.
     * @param codigoEmpresa     - Código da Empresa.
     * @param codigoVendedor    - Código do Vendedor.
     * @param serieNota         - Série da Nota.
     * @param centroResultado   - Código do Centro de Resultado associado ao Parceiro.
     * @param natureza          - Código da Natureza associada ao Parceiro.
     * @param codUsuLogado      - Código do Usuário logado. @ - ATENÇÃO!!! Obrigatório
     * @param validaTpv         - Valida restrição do tipo TPV (T).
     * @param nuPedidoOrig      - Número Único do pedido de Origem para avisar que é o pedido (este último para TPV)
     *                          [Se não for necessário utilizar este parâmetro, favor instanciar null]
     * @param naoValidaUsuario  - Não valida as restricoes por Usuario.
     * @throws Exception
     */
    public static void validarRestricaoExcecao(BigDecimal codigoTop, BigDecimal codigoParceiro,
            BigDecimal codigoTipoVenda, BigDecimal codigoEmpresa, BigDecimal codigoVendedor, String serieNota,
            BigDecimal centroResultado, BigDecimal natureza, BigDecimal codUsuLogado, boolean validaTpv,
            BigDecimal nuPedidoOrig, boolean naoValidaUsuario) throws Exception {

        // A TOP of zero has nothing to check.
        if (codigoTop.intValue() != 0) {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            final JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

            BigDecimal codTipParc;
            // The partner profile is read only when a partner is given and the TOP has L rows.
            // Otherwise it stays zero, and L rows compare against zero.
            if (codigoParceiro.intValue() != 0 && (temTipo(codigoTop, "N", "L", jdbc) || temTipo(codigoTop, "S", "L",
                    jdbc))) {
                DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
                        codigoParceiro);
                codTipParc = parcVO.asBigDecimal("CODTIPPARC");
            } else {
                codTipParc = BigDecimal.ZERO;
            }

			/*
             * Primeira Fase de Restrição
			 */
            if (temRestricao(codigoTop, "N", jdbc)) {

                // Blocking phase: an N row of this TOP equal to the given value rejects it. T rows
                // count only with validaTpv. Series compare with null taken as empty.
                InMemoryDataSet.Query q = buildInMemoryDataSet(jdbc).query();
                ResultSet rset = q.filter(new InMemoryDataSet.Filter() {
                    @Override
                    public boolean aceptRow(Row r) {
                        boolean result = false;
                        if (r.asBigDecimal("CODTIPOPER").compareTo(codigoTop) == 0 && "N"
                                .equals(r.asString("RESTRICAO")) && (validaTpv || !"T".equals(r.asString("TIPREST")))) {
                            result = ("E".equals(r.asString("TIPREST")) && r.asBigDecimal("CODCOLREST")
                                    .compareTo(codigoEmpresa) == 0) || ("A".equals(r.asString("TIPREST")) && r
                                    .asBigDecimal("CODCOLREST").compareTo(codigoParceiro) == 0) || ("V".equals(
                                    r.asString("TIPREST")) && r.asBigDecimal("CODCOLREST").compareTo(codigoVendedor)
                                    == 0) || ("T".equals(r.asString("TIPREST")) && r.asBigDecimal("CODCOLREST")
                                    .compareTo(codigoTipoVenda) == 0) || ("U".equals(r.asString("TIPREST")) && r
                                    .asBigDecimal("CODCOLREST").compareTo(codUsuLogado) == 0) || ("C".equals(r.asString(
                                    "TIPREST")) && r.asBigDecimal("CODCOLREST").compareTo(
                                    centroResultado) == 0) || ("N".equals(r.asString("TIPREST")) && r.asBigDecimal(
                                    "CODCOLREST").compareTo(natureza) == 0) || ("L".equals(r.asString("TIPREST")) &&
                                    checarHierarquia(jdbc, r, "TGFTPP", "CODTIPPARC", "CODTIPPARCPAI", codTipParc)) ||
                                    ("S".equals(r.asString("TIPREST")) && StringUtils.getNullAsEmpty(
                                            r.asString("SERIE")).equals(StringUtils.getNullAsEmpty(serieNota))) ||
                                    existeRestricaoGrupo(r.asString("TIPREST"), codUsuLogado,
                                            r.asBigDecimal("CODCOLREST"), dwfFacade);
                        }
                        return result;
                    }
                }).exec();

                // Only the first matching row is reported. Its SERIE and the order number go into
                // the message.
                if (rset.next()) {
                    String tipRest = rset.getString("TIPREST");
                    mensagemRestricao(tipRest, rset.getString("SERIE"), rset.getBigDecimal("CODCOLREST"), codigoTop,
                            nuPedidoOrig);
                }
            }
			/*
			 * Segunda Fase de Restrição:
			 */
            if (temRestricao(codigoTop, "S", jdbc)) {
                Object codRest = null;

                String tipRest = null;
                String codRestField = null;
                Set<BigDecimal> hierarquiaPerfilParceiro;

                BigDecimal grupoUsuario = null;

                // Avoid first rsRestricoes.next
                boolean avoidNext = false;

                hierarquiaPerfilParceiro = null;
                // With validaTpv false, T rows are left out of the exception runs.
                ResultSet rsRestricoes = getRestricaoTopUtilInCache(jdbc, codigoTop, null, "E,A,V,T,L,U,O,S,C,N", null,
                        "S", validaTpv);
                // Each pass handles one run of S rows of one type. avoidNext is true when the
                // inner loop has already moved onto the first row of the next run. Calling next()
                // again in that case would skip that row.
                while (avoidNext || rsRestricoes.next()) {
                    tipRest = rsRestricoes.getString("TIPREST");
                    codRestField = "S".equals(tipRest) ? "SERIE" : "CODCOLREST";

                    if ("E".equals(tipRest)) {
                        codRest = codigoEmpresa;
                    } else if ("A".equals(tipRest)) {
                        codRest = codigoParceiro;
                    } else if ("V".equals(tipRest)) {
                        codRest = codigoVendedor;
                    } else if ("T".equals(tipRest)) {
                        codRest = codigoTipoVenda;
                    } else if ("C".equals(tipRest)) {
                        codRest = centroResultado;
                    } else if ("N".equals(tipRest)) {
                        codRest = natureza;
                    } else if ("L".equals(tipRest)) {
                        codRest = codTipParc;
                        hierarquiaPerfilParceiro = getHierarquia(jdbc, "TGFTPP", "CODTIPPARC", "CODTIPPARCPAI",
                                codTipParc);
                    } else if ("U-O".indexOf(tipRest) > -1) {
                        // The user's group is read once per U/O run and used for the O rows.
                        grupoUsuario = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
                                codUsuLogado)).asBigDecimal("CODGRUPO");
                    } else if ("S".equals(tipRest)) {
                        codRest = serieNota;
                    }

                    boolean tem = false;

                    // U and O rows form a single run, so an exception for the user or for the
                    // user's group satisfies it. Example: with rows O=3 and U=15, user 15 matches
                    // the U row, and user 20 of group 3 still matches the O row.
                    while (tipRest.equals(rsRestricoes.getString("TIPREST")) || "U-O".indexOf(
                            tipRest) > -1 && "U-O".indexOf(rsRestricoes.getString("TIPREST")) > -1) {
                        Object valRestField = "S".equals(tipRest) ? rsRestricoes.getString(codRestField).trim()
                                : rsRestricoes.getBigDecimal(codRestField);

                        // Inside the U/O run the rows move from O to U. tipRest follows the
                        // current row so that codRest below takes the user or the group code.
                        if (!tipRest.equals(rsRestricoes.getString("TIPREST"))) {
                            // tipRest had changed, reassign it to current tip restr
                            tipRest = rsRestricoes.getString("TIPREST");
                        }

                        if ("O".equals(tipRest)) {
                            codRest = grupoUsuario;
                        } else if ("U".equals(tipRest)) {
                            codRest = codUsuLogado;
                        }

                        // BigDecimal values compare with compareTo, so 1 and 1.00 match. The
                        // series compares as trimmed text with equals. A null value never matches,
                        // so a header without a series fails any S exception list.
                        if ((codRest != null && ((codRest instanceof BigDecimal) && ((BigDecimal) codRest).compareTo(
                                (BigDecimal) valRestField) == 0) || (codRest != null && codRest.equals(
                                valRestField)))) {
                            tem = true;
                        }

                        // The partner profile also matches a row whose code is in the hierarchy
                        // set built for CODTIPPARC, not only its exact code.
                        if ("L".equals(tipRest) && codRest != null && hierarquiaPerfilParceiro != null
                                && hierarquiaPerfilParceiro.contains(valRestField)) {
                            tem = true;
                        }

                        if (!rsRestricoes.next()) {
                            avoidNext = false;
                            break;
                        } else {
                            avoidNext = true;
                        }
                    }

                    // naoValidaUsuario exempts only the U/O exception run. U and O blocking rows
                    // in the first phase still apply.
                    if ("U-O".indexOf(tipRest) > -1 && naoValidaUsuario) {
                        tem = true;
                    }

                    // No row of the run matched. A zero code is compared like any other value, so
                    // a type with exception rows fails for zero unless a row holds zero. For the
                    // U/O run, tipRest and codRest belong to the last row read, so the message
                    // names the user when U rows exist and the group otherwise.
                    if (!tem) {
                        if ("S".equals(tipRest)) {
                            // For series the series text goes in the serie argument and the code
                            // is zero.
                            mensagemRestricao(tipRest, (String) codRest, BigDecimal.ZERO, codigoTop,
                                    nuPedidoOrig);
                        } else {
                            mensagemRestricao(tipRest, "", (BigDecimal) codRest, codigoTop, nuPedidoOrig);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only for an O row whose code is positive and equals the user's CODGRUPO. A
     * failed user lookup prints the trace and counts as no match.
     */
    private static boolean existeRestricaoGrupo(String tipoRest, BigDecimal codUsuLogado, BigDecimal codColRest,
            EntityFacade dwfFacade) {
        if ("O".equals(tipoRest)) {
            try {
                DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario",
                        codUsuLogado);
                BigDecimal codRest = usuarioVO.asBigDecimal("CODGRUPO");
                if (BigDecimalUtil.getValueOrZero(codColRest).longValue() <= 0 || codColRest.compareTo(
                        codRest) != 0) {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        return false;
    }


    /**
     * <p>Método que obtem as restrições de uma determinada operação comercial (TOP, caso esta operação venha para uma
     * TOP destino). A Tipo de restrição somente contemplada é TOP Destino (D).</p>
     *
     * @param codTipOperOrigem  - Código da Top de Origem do Pedido.
     * @param codTipOperDestino - Código da Top de Destino.
     * @throws Exception
     */
    public static void validarRestricaoExcecaoTOPDestino(BigDecimal codTipOperOrigem, BigDecimal codTipOperDestino)
            throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        final JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

        /* 							*************************** */
        /*  Verifica se possui uma restrição com Restrição = N  */
        /* 							*************************** */
        if (temTipo(codTipOperOrigem, "N", "D", jdbc)) {
            // Any row this query returns blocks the destination, and its CODCOLREST names the TOP
            // in the message.
            NativeSql queRepExcecaoTOPDestino = null;
            ResultSet rsRepExcecaoTOPDestino = null;
            try {
                queRepExcecaoTOPDestino = new NativeSql(jdbc);
                queRepExcecaoTOPDestino.loadSql(RestricaoTopUtil.class, "RestricaoTopUtil_queRepExcecaoTOPDest.sql");
                queRepExcecaoTOPDestino.setNamedParameter("CODTIPOPER", codTipOperOrigem);
                queRepExcecaoTOPDestino.setNamedParameter("CODTIPOPERDEST", codTipOperDestino);
                rsRepExcecaoTOPDestino = queRepExcecaoTOPDestino.executeQuery();
                if (rsRepExcecaoTOPDestino.next()) {
                    mensagemRestricao("D", null, rsRepExcecaoTOPDestino.getBigDecimal("CODCOLREST"), codTipOperOrigem);
                }
            } finally {
                JdbcUtils.closeResultSet(rsRepExcecaoTOPDestino);
                NativeSql.releaseResources(queRepExcecaoTOPDestino);
            }
        }

        /* 							**************************** */
        /*  Verifica se possui uma restrição com Restrição = S  */
        /* 							**************************** */
        if (temTipo(codTipOperOrigem, "S", "D", jdbc)) {
            // With S rows the query must return a row. An empty result rejects codTipOperDestino.
            NativeSql queRepRestricaoTOPDestino = null;
            ResultSet rsRepRestricaoTOPDestino = null;
            try {
                queRepRestricaoTOPDestino = new NativeSql(jdbc);
                queRepRestricaoTOPDestino.loadSql(RestricaoTopUtil.class, "RestricaoTopUtil_queRepRestricaoTOPDest.sql");
                queRepRestricaoTOPDestino.setNamedParameter("CODTIPOPER", codTipOperOrigem);
                queRepRestricaoTOPDestino.setNamedParameter("CODTIPOPERDEST", codTipOperDestino);
                rsRepRestricaoTOPDestino = queRepRestricaoTOPDestino.executeQuery();
                if (!rsRepRestricaoTOPDestino.next()) {
                    mensagemRestricao("D", null, codTipOperDestino, codTipOperOrigem);
                }
            } finally {
                JdbcUtils.closeResultSet(rsRepRestricaoTOPDestino);
                NativeSql.releaseResources(queRepRestricaoTOPDestino);
            }
        }
    }

    private static boolean temRestricao(BigDecimal codTipOper, String restricao, JdbcWrapper jdbc) throws Exception {
        // Only existence matters, so the first row is enough.
        return getRestricaoTopUtilInCache(jdbc, codTipOper, null, null, null, restricao).next();
    }

    /**
     * Returns null when the origin TOP has no D row whose destination TOP has this TIPMOV.
     * Otherwise returns "S" or "N" from the first row read. With no ORDER BY, which row that is
     * depends on the database when the rows disagree.
     */
    public static String getRestricaoTipOperDestino(BigDecimal codTipOper, String tipMov) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        NativeSql queRestricaoTopDestino = null;
        ResultSet rsetRestricao = null;

        try {
            queRestricaoTopDestino = new NativeSql(dwfFacade.getJdbcWrapper());
            queRestricaoTopDestino.appendSql("\tSELECT R.RESTRICAO\t\t\t\t\t\t");
            queRestricaoTopDestino.appendSql("\tFROM TGFREP R, TGFTOP T \t\t\t\t");
            queRestricaoTopDestino.appendSql("\tWHERE R.TIPREST = 'D'\t\t\t\t\t");
            queRestricaoTopDestino.appendSql("\t\tAND R.CODTIPOPER = :CODTIPOPER\t\t");
            queRestricaoTopDestino.appendSql("\t\tAND R.CODCOLREST = T.CODTIPOPER\t\t");
            queRestricaoTopDestino.appendSql("\t\tAND T.TIPMOV = :TIPMOV\t\t\t\t");
            queRestricaoTopDestino.setNamedParameter("CODTIPOPER", codTipOper);
            queRestricaoTopDestino.setNamedParameter("TIPMOV", tipMov);
            rsetRestricao = queRestricaoTopDestino.executeQuery();
            if (!rsetRestricao.next()) {
                return null;
            }

            boolean ehRestricao = "S".equals(rsetRestricao.getString("RESTRICAO"));
            return ehRestricao ? "S" : "N";
        } finally {
            JdbcUtils.closeResultSet(rsetRestricao);
            NativeSql.releaseResources(queRestricaoTopDestino);
        }
    }


    // Adiciona Restrição no StringBuffer
    public static void adicionaRestricaoTipOperDestino(boolean ehRestricao, BigDecimal codTipOper, StringBuffer where)
            throws Exception {

        // The clause starts with AND, so where must already hold a condition, and CODTIPOPER must
        // resolve in the outer query. codTipOper is written into the SQL text, so no parameter is
        // added.
        if (ehRestricao) {
            where.append(
                    " AND CODTIPOPER IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.TIPREST = 'D' AND REP.CODTIPOPER =  ");
            where.append(codTipOper).append(") ");
        } else {
            where.append(
                    " AND CODTIPOPER NOT IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.TIPREST = 'D' AND REP.CODTIPOPER =  ");
            where.append(codTipOper).append(") ");
        }
    }

    private static InMemoryDataSet buildInMemoryDataSet(final JdbcWrapper jdbcWrapper) throws Exception {
        String cacheKey = RestricaoTopUtil.class.getName() + ":getRestricaoTopUtilInCache_cache";

        // Every lookup in the class shares this one dataset of the whole TGFREP table under this
        // key and filters it in memory. TGFREP is registered as its observed table.
        InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbcWrapper, new InMemoryDataSet.DatasetPreparer() {
            @Override
            public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {


                // The CASE puts every U and O row after all other types, and sorting by TIPREST
                // keeps each type contiguous, with O just before U. The exception loops group
                // consecutive rows by TIPREST and treat U and O as one run, so changing this ORDER
                // BY breaks that grouping.
                sql.appendSql(
                        "SELECT * FROM TGFREP ORDER BY (CASE WHEN TIPREST IN ('O', 'U') THEN 1 ELSE 0 END),TIPREST");
                // Observa alteracao nos dados
                ds.addObservingTable("TGFREP");
            }
        });

        return mds;
    }

    public static ResultSet getRestricaoTopUtilInCache(final JdbcWrapper jdbcWrapper, final BigDecimal codTipOper,
            final BigDecimal codColRest, final String tipo, final String serie, final String restricao)
            throws Exception {
        // Defaults validaTpv to true, so T rows are included.
        return getRestricaoTopUtilInCache(jdbcWrapper, codTipOper, codColRest, tipo, serie, restricao, true);
    }


    public static ResultSet getRestricaoTopUtilInCache(final JdbcWrapper jdbcWrapper, final BigDecimal codTipOper,
            final BigDecimal codColRest, final String tipo, final String serie, final String restricao,
            final boolean validaTpv) throws Exception {

        InMemoryDataSet mds = buildInMemoryDataSet(jdbcWrapper);

        InMemoryDataSet.Query q = mds.query();
        // A tipo with a comma is a list of types. Without a comma it must equal TIPREST exactly,
        // so a single type needs no comma. A null argument matches every row.
        final List<String> listaTipos = tipo != null && tipo.indexOf(",") >= 0 ? Arrays.asList(tipo.split(",")) : null;
        ResultSet result = q.filter(new InMemoryDataSet.Filter() {
            @Override
            public boolean aceptRow(Row r) {
                BigDecimal rowCodTipOper = r.asBigDecimal("CODTIPOPER");
                BigDecimal rowCodColRest = r.asBigDecimal("CODCOLREST");
                String rowTipo = r.asString("TIPREST");
                // SERIE is trimmed before comparing, so serie must be given without padding.
                String rowSerie = r.asString("SERIE").trim();
                String rowRestricao = r.asString("RESTRICAO");
                // validaTpv false drops T rows whatever the other filters say. The exception loops
                // depend on the filtered rows keeping the dataset order.
                return (codTipOper == null || rowCodTipOper.compareTo(codTipOper) == 0) && (codColRest == null
                        || rowCodColRest.compareTo(codColRest) == 0) && (tipo == null || (listaTipos != null ?
                        listaTipos.contains(rowTipo) : rowTipo.equals(tipo))) && (serie == null || rowSerie.equals(
                        serie)) && (restricao == null || rowRestricao.equals(restricao)) && (validaTpv || !"T".equals(
                        rowTipo));

            }
        }).exec();

        return(result);
    }

    private static boolean temTipo(BigDecimal codTipOper, String restricao, String tipo, JdbcWrapper jdbc)
            throws Exception {
        // Only existence matters, so the first row is enough.
        return getRestricaoTopUtilInCache(jdbc, codTipOper, null, tipo, null, restricao).next();
    }

    /**
     * Método utilizado para adicionar restrições do usuário logado a query
     *
     * @param codigoUsuario uruário a ser validado
     * @param finder        finder para adicionar os parâmetros
     */
    public static void adicionaRestricoesUsuario(BigDecimal codigoUsuario, FinderWrapper finder) {

        // equals is scale-sensitive, so 0.00 is not equal to BigDecimal.ZERO and still adds the
        // filter.
        if (codigoUsuario.equals(BigDecimal.ZERO)) {
            return;
        }

        // Excludes the TOP of this when the user or the user's group has an N row for it. Keeps it
        // only when the TOP has no U/O exception rows or one of them names the user or the group.
        String where = finder.getWhere();

        where += " AND NOT EXISTS ";
        where += "\t\t\t\t  (SELECT 1";
        where += " \t\t\t\t\t FROM TGFREP R";
        where += " \t\t\t\t\tWHERE R.CODTIPOPER = this.CODTIPOPER";
        where += " \t\t\t\t\t  AND R.CODCOLREST = ?";
        where += " \t\t\t\t\t  AND R.RESTRICAO = 'N'";
        where += " \t\t\t\t\t  AND R.TIPREST = 'U'";
        where += " \t\t\t\t   UNION ALL";
        where += " \t\t\t\t   SELECT 1";
        where += " \t\t\t\t\t FROM TGFREP R";
        where += " \t\t\t\t\t \t  INNER JOIN TSIUSU USU ON USU.CODGRUPO = R.CODCOLREST";
        where += " \t\t\t\t    WHERE R.CODTIPOPER = this.CODTIPOPER";
        where += " \t\t\t\t\t  AND USU.CODUSU = ?";
        where += " \t\t\t\t\t  AND R.RESTRICAO = 'N'";
        where += " \t\t\t\t\t  AND R.TIPREST = 'O')";
        where += " AND (NOT EXISTS ";
        where += "(SELECT 1";
        where += " \t\t\t\t\t  FROM TGFREP E";
        where += " \t\t\t\t\t WHERE E.CODTIPOPER = this.CODTIPOPER";
        where += "\t\t\t\t\t   AND E.RESTRICAO = 'S'";
        where += "\t\t\t\t\t   AND E.TIPREST = 'U'";
        where += "\t\t\t\t\tUNION ALL";
        where += " \t\t\t\t\tSELECT 1";
        where += " \t\t\t\t\t  FROM TGFREP E";
        where += " \t\t\t\t\t WHERE E.CODTIPOPER = this.CODTIPOPER";
        where += "\t\t\t\t\t   AND E.RESTRICAO = 'S'";
        where += "\t\t\t\t\t   AND E.TIPREST = 'O')";
        where += "\t\tOR EXISTS  (";
        where += "\t\t\t\t\tSELECT EU.CODTIPOPER";
        where += "\t\t\t\t\t  FROM TGFREP EU";
        where += "\t\t\t\t\t WHERE EU.CODTIPOPER = this.CODTIPOPER";
        where += "\t\t\t\t\t   AND EU.CODCOLREST = ?";
        where += "\t\t\t\t\t   AND EU.RESTRICAO = 'S'";
        where += "\t\t\t\t\t   AND EU.TIPREST = 'U'";
        where += "\t\t\t\t\tUNION ALL";
        where += "\t\t\t\t\tSELECT EU.CODTIPOPER";
        where += "\t\t\t\t\t  FROM TGFREP EU";
        where += "\t\t\t\t\t  \t   INNER JOIN TSIUSU USU ON USU.CODGRUPO = EU.CODCOLREST";
        where += "\t\t\t\t\t WHERE EU.CODTIPOPER = this.CODTIPOPER";
        where += "\t\t\t\t\t   AND USU.CODUSU = ?";
        where += "\t\t\t\t\t   AND EU.RESTRICAO = 'S'";
        where += "\t\t\t\t\t   AND EU.TIPREST = 'O'))";

        finder.setWhere(where.toString());

        // The four new placeholders come after the existing where, so their values go after the
        // existing values. All four take the user code, and their count must equal the
        // placeholders added.
        Object[] oldParams = finder.getValues();
        int oldParamSize = oldParams != null ? oldParams.length : 0;
        Object[] newParams = new Object[oldParamSize + 4];
        for (int i = 0; i < oldParamSize; i++) {
            newParams[i] = oldParams[i];
        }

        newParams[newParams.length - 1] = codigoUsuario;
        newParams[newParams.length - 2] = codigoUsuario;
        newParams[newParams.length - 3] = codigoUsuario;
        newParams[newParams.length - 4] = codigoUsuario;
        finder.setFinderArguments(newParams);
    }

    public static void validarAcompanhamentoCupomFiscal(BigDecimal codTipOper, BigDecimal codEmp) throws Exception {

        BigDecimal codTopImpFiscal = BigDecimal.ZERO;

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Retorna o parâmetro da empresa
        try {
            // Any lookup failure leaves zero, which falls back to the general parameter.
            DynamicVO empFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                    "EmpresaFinanceiro", codEmp);
            codTopImpFiscal = empFinanceiroVo.asBigDecimalOrZero("CODTIPOPERACOMP");
        } catch (Exception ex) {
        }

        // Sem TOP na empresa, usa o parâmetro geral
        if (codTopImpFiscal.equals(BigDecimal.ZERO)) {
            codTopImpFiscal = BigDecimalUtil
                    .getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"));
        }

        // Codes are compared as int, so any fraction is ignored. When neither setting holds a TOP,
        // a TOP code of zero is rejected too.
        if (codTipOper.intValue() == codTopImpFiscal.intValue()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02946",
                    new IllegalArgumentException("Nota de Acompanhamento para Cupom Fiscal não pode ser alterada."));
        }
    }

    private static boolean checarHierarquia(JdbcWrapper jdbcWrapper, InMemoryDataSet.Filter.Row r, String nomeTabela,
            String nomeCampo, String nomeCampoPai, BigDecimal codigo) {
        // aceptRow here declares no checked exceptions, so failures are rethrown unchecked.
        try {
            return getHierarquia(jdbcWrapper, nomeTabela, nomeCampo, nomeCampoPai, codigo).contains(
                    r.asBigDecimal("CODCOLREST"));
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02947", new IllegalStateException(e));
        }
    }

    private static Set<BigDecimal> getHierarquia(JdbcWrapper jdbcWrapper, String nomeTabela, String nomeCampo,
            String nomeCampoPai, BigDecimal codigo) throws Exception {
        // Hierarchies are cached in the JapeSession under MAP_HIERARQUIAS, keyed by table and code
        // (e.g. "TGFGRU:10"). Each pair is queried at most once per session, and later data
        // changes in that session are not seen.
        String key = nomeTabela + ":" + codigo;

        Map<String, Set<BigDecimal>> hierarquias = (Map<String, Set<BigDecimal>>) JapeSession
                .getProperty(MAP_HIERARQUIAS, null);

        if (hierarquias == null) {
            JapeSession.putProperty(MAP_HIERARQUIAS, hierarquias = new HashMap<String, Set<BigDecimal>>());
        }

        if (hierarquias.get(key) == null) {
            Set<BigDecimal> hierarquia = new HashSet<BigDecimal>();
            String columnName = "${user.name}.SNK_GET_HIERARQUIA('" + nomeTabela + "', '" + nomeCampo + "', '"
                    + nomeCampoPai + "', " + codigo + ")";
            // The result is read as comma-separated codes. Entries that do not parse are dropped.
            // A null result caches an empty set, so it is not queried again.
            String hierarquiaList = (String) NativeSql.getColumnValue(columnName, "DUAL", null, jdbcWrapper);
            if (hierarquiaList != null) {
                for (String registroHierarquia : hierarquiaList.split(",")) {
                    try {
                        hierarquia.add(new BigDecimal(registroHierarquia.trim()));
                    } catch (Exception e) {
                        // Ignore
                    }
                }
            }
            hierarquias.put(key, hierarquia);
        }

        // The set returned is the cached instance, and callers must not change it.
        return hierarquias.get(key);
    }
}
