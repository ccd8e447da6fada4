/*
 * Validates invoice items ("ItemNota" rows under a "CabecalhoNota" header) around insert, update
 * and delete, and fills in item defaults on insert. Each hook loads the header by NUNOTA and reads
 * its TipoOperacao (TOP), then checks company, product and session settings, throwing an
 * SKError-registered exception at the first rule that fails. The before-insert and before-update
 * hooks share one routine; an editing flag turns on the update-only checks and turns off the
 * insert-only defaults. The after hooks re-run the purchase minimum-grouping check by lot, but
 * only for released headers. Session properties set elsewhere (confirming, approving, duplicating)
 * relax several checks.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.ValidaLocalNaTransferencia;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.ejb.FinderException;

/**
 * Rule adapter hooked into the item persistence cycle; the before hooks veto or complete the
 * pending row, and the after hooks run checks that need the saved data.
 */
public class VerificacoesBasicasItem extends RegraAdapter {

    private static final int TABTIPNEGVEND = 7;
    private static final String NAOCALCDIG = "B";
    private static final String CALCNAODIG = "C";
    private static final String TIPO_KIT_PERSONALIZADO = "P";
    /**
     * TIPOIMPKIT value the TOP must hold before independent kits can be used on D, V or P
     * movements.
     */
    private static final String IMPRIME_COMP_NA_NOTA = "C";
    /**
     * Product-level USOPROD that, together with an item USOPROD of REVENDA, requires both a kit
     * type and a kit configuration on the product.
     */
    private static final String REVENDA_POR_FORMULA = "D";
    private static final String REVENDA = "R";
    /**
     * A TOP STATUSBAIXAEST equal to this value turns off the lot-status comparison for movements
     * other than D.
     */
    private static final String STATUS_BAIXA_ESTOQUE_NENHUM = "N";

    /**
     * Before an item is removed, blocks the deletion when the header's electronic-document state
     * forbids it, then runs the coupon and DAV edit checks unless the header is being confirmed or
     * approved.
     */
    @Override
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Reads the stored state of the item, because the deletion acts on the row as it already
        // exists.
        DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

        cabVO.asBigDecimal("NUNOTA");

        // A header is routed to at most one of the two exclusion checks: the NF-e check when it
        // qualifies as NF-e, otherwise the NFS-e check when it qualifies as NFS-e, and neither
        // when it is neither.
        if (ComercialUtils.ehNFE(cabVO)) {
            ComercialUtils.validaExclusaoNFE(cabVO);
        } else if (ComercialUtils.ehNFSE(cabVO)) {
            ComercialUtils.validaExclusaoNFSE(cabVO);
        }

        // Both flags default to false when the session property is absent, so a plain user edit
        // always counts as neither confirming nor approving.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
        
        // Coupon and DAV edit rules apply only to direct edits. Item changes made during the
        // header's confirmation or approval flow skip them.
        if ((!confirmando) && (!aprovando)) {
           
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            
            ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
            ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
            
        }        

    }

    /**
     * Inserts run the shared validation with editing false, which skips the previously-delivered,
     * pre-sale and cost-change checks and applies the insert defaults.
     */
    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        validacoes(false, ctx);
    }

    /**
     * Updates run the shared validation with editing true, which adds the checks that depend on
     * the old item state and on the modified fields.
     */
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        validacoes(true, ctx);
    }

    /**
     * All three after hooks share one check, so any change to a saved item re-validates the
     * header's lot grouping.
     */
    @Override
    public void afterDelete(ContextoRegra ctx) throws Exception {
        validarAgrupamentoMinCpaComLote(ctx);
    }

    @Override
    public void afterInsert(ContextoRegra ctx) throws Exception {
        validarAgrupamentoMinCpaComLote(ctx);
    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        validarAgrupamentoMinCpaComLote(ctx);
    }

    /**
     * Checks purchase minimum grouping across the header's lots once the item is saved. It returns
     * early unless the header STATUSNOTA is "L", the note is not being duplicated, TIPMOV counts
     * as a purchase, and the TOP does not set IGNORARAGRUPMINDEV to "S".
     */
    private void validarAgrupamentoMinCpaComLote(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO iteVO = ((DynamicVO) ctx.getPrePersistEntityState().getNewVO());

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

        if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
            return;
        }

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        // Duplication is signalled only by the presence of the session property; its numeric value
        // is not used here.
        boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null ? true : false;
        if (!duplicandoNota) {
            if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
                if (!"S".equals(topVO.asString("IGNORARAGRUPMINDEV"))) {
                    // A JDBC session is opened just for this check, and the finally block closes
                    // it even when the validation throws.
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();

                        ComercialUtils.validarAgrupamentoMinCpaComLote(jdbc, cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODPARC"));
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            }
        }
    }

    /**
     * Shared before-insert/before-update checks, in this order: kit settings, coupon/DAV,
     * mandatory fields, quantity and price rules, insert defaults, purchase-request flags,
     * grouping, locations, lot status, seller/executant, stock controls, price table, and purchase
     * grouping. The row is stamped with the user and time only after every check has passed. The
     * editing flag picks the update-only rules.
     */
    private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO iteVO = ((DynamicVO) ctx.getPrePersistEntityState().getNewVO());

        DynamicVO oldIteVO = ((DynamicVO) ctx.getPrePersistEntityState().getOldVO());

        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
        
        // When this parameter is off, both independent-kit checks below are skipped, and so is the
        // zero unit-quantity rule for components further down.
        boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

        String tipoKit = (String) iteVO.asString("Produto.TIPOKIT");
        BigDecimal codConfKit = (BigDecimal) iteVO.asBigDecimal("Produto.CODCONFKIT");

        if (paramConfKitInd) {
            // The header TIPMOV is located by substring search in "D-V-P", so "V" (found at index
            // 2) passes. Any product with a kit type is then refused unless the TOP prints
            // components.
            if ((tipoKit != null) && ("D-V-P".indexOf(topVO.asString("TIPMOV")) > -1) && !IMPRIME_COMP_NA_NOTA.equals(topVO.asString("TIPOIMPKIT"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03228",
                        new Exception("N\u00e3o \u00e9 poss\u00edvel utilizar Kit Independente para TOP configurada como 'Kit/Componentes - Impress\u00e3o e Livro Fiscal' diferente de 'Componentes'."));

            }
            // An item sold as REVENDA whose product USOPROD is REVENDA_POR_FORMULA needs both
            // TIPOKIT and CODCONFKIT on the product; if either is missing, the item is rejected.
            if ((REVENDA.equals(iteVO.asString("USOPROD"))) && (REVENDA_POR_FORMULA.equals(iteVO.asString("Produto.USOPROD"))) && ((StringUtils.isEmpty(tipoKit)) || (BigDecimalUtil.isEmpty(codConfKit)))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03229",
                        new Exception("\u00c9 necess\u00e1rio cadastrar uma 'Configura\u00e7\u00e3o p/ kit' e um 'Tipo de kit' para o produto usado como 'Revenda (por f\u00f3rmula)'."));
            }
            
        }
        
        if ((!confirmando) && (!aprovando)) { 
            
            ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
            ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
            
            
        }        
        
        // Pre-sale and DAV coupon items have their decimal places checked against that document
        // type.
        if(ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topVO)) {
            ComercialUtils.validarCasasDecimaisPreVendaDAV(iteVO);
        }

        // A parameter value of zero or less disables the pre-sale edit block below, because the
        // check requires codTopPreVenda > 0.
        int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");

        boolean duplicandoNota = (BigDecimal) JapeSession.getProperty("Cabecalho.nunota.duplicando") != null ? true : false;
        boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", Boolean.FALSE);
        boolean ignoraPermissaoCompraProduto = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro").asBoolean("IGPERMCOMPPRODS");

        // Any one of three sources lifts the purchase-permission check on the product: the
        // company's financial flag, the session property, or the TOP's presence in the parameter
        // list.
        ignorarValidacaoPermiteCompra = ignoraPermissaoCompraProduto || ignorarValidacaoPermiteCompra
                || ignorarValidacaoPermiteCompraPorTOP(topVO.asBigDecimal("CODTIPOPER"));

        // A product code of zero is rejected before the product is ever looked up.
        if (iteVO.asLong("CODPROD") == 0L) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03230", new IllegalArgumentException("O campo 'Produto' deve ser informado."));
        }
        boolean podeAlterarSemFin;
        // On update, an item whose stored QTDENTREGUE is non-zero was already invoiced in part.
        // Unless the header allows partial edits of invoiced items, the change passes only when
        // the parameter allows it and the TOP does not post to finance (ATUALFIN 0).
        if ((editando) && (oldIteVO.asDouble("QTDENTREGUE") != 0) && (!ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA")))) {
            podeAlterarSemFin = ((Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro")).booleanValue();
            if ((!podeAlterarSemFin) || (topVO.asInt("ATUALFIN") != 0)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03231", new IllegalStateException("Este produto j\u00e1 foi faturado, veja \"Qtde Entregue\". N\u00e3o pode ser alterado."));
            }
        }

        // Items on the configured pre-sale TOP with series "PV" can never be edited; the user must
        // delete the item and add it again.
        if ((editando) && (codTopPreVenda > 0) && (cabVO.asInt("CODTIPOPER") == codTopPreVenda) && (("PV".equals(cabVO.asString("SERIENOTA"))))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03232",
                    new IllegalStateException("Conforme determina\u00e7\u00e3o da SEFAZ, \u00e9 vedado a altera\u00e7\u00e3o do item : " + iteVO.asBigDecimal("SEQUENCIA") + ". Para alterar um item, o mesmo dever\u00e1 ser excluido e lan\u00e7ado novamente."));
        }

        // TOPs que aceitam quantidade zero; falhas na leitura do parâmetro são ignoradas
        HashSet<Integer> topsQtdZero = new HashSet<Integer>();
        // Newlines and semicolons are turned into commas before splitting, so "10;20\n30" yields
        // {10, 20, 30}. A missing parameter or a non-integer entry throws inside the try; parsing
        // stops there and keeps only the TOPs read before it.
        String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");
        try {
            for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(",")) {
                topsQtdZero.add(new Integer(top));
            }
        } catch (Exception e) {
        }

        boolean isQtdNegZero = iteVO.asDouble("QTDNEG") == 0.0;

        // A zero quantity is allowed outright only for TOPs in the parsed set. Otherwise it must
        // pass the kit-component and complementary-note rules below.
        if ((isQtdNegZero) && (!topsQtdZero.contains(Integer.valueOf(topVO.asBigDecimal("CODTIPOPER").intValue())))) {
            boolean aceitaZeroNotaComplementar = ((Boolean) MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar")).booleanValue();
            boolean isQtdFormulaZero = iteVO.asDouble("QTDFORMULA") == 0.0;
            boolean ehComponente = ("D".equals(iteVO.asString("USOPROD"))) || ("M".equals(iteVO.asString("USOPROD")));

            // With independent kits enabled, a component (USOPROD "D" or "M") of a kit that is not
            // of type "P" also needs a non-zero QTDFORMULA.
            if ((paramConfKitInd) && (isQtdFormulaZero) && (isQtdNegZero) && (!"P".equals(tipoKit)) && (ehComponente)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03233", new IllegalArgumentException("O campo 'Qtd. Unit\u00e1ria' deve ser maior que zero."));
            }

            // Outside the set, a zero quantity survives only when the parameter accepts it on
            // complementary notes and the TOP's COMPLEMENTO is "S". Both conditions must hold.
            if ((!aceitaZeroNotaComplementar) || (!"S".equals(topVO.asString("COMPLEMENTO")))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03234", new IllegalArgumentException("O campo 'Quantidade' deve ser maior que zero."));
            }
        }

        // The discount percentage, discount value, unit price and total must all be present on
        // every insert or update.
        if (iteVO.getProperty("PERCDESC") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03235", new IllegalArgumentException("O campo 'Perc. desconto' deve ser informado."));
        }

        if (iteVO.getProperty("VLRDESC") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03236", new IllegalArgumentException("O campo 'Valor desconto' deve ser informado."));
        }

        if (iteVO.getProperty("VLRUNIT") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03237", new IllegalArgumentException("O campo 'Pre\u00e7o' deve ser informado."));
        }

        if (iteVO.getProperty("VLRTOT") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03238", new IllegalArgumentException("O campo 'Total' deve ser informado."));
        }

        // A product that cannot be found is reported with its code instead of the raw finder
        // exception.
        DynamicVO proVO = null;
        try {
            proVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.asBigDecimal("CODPROD") });
        } catch (FinderException e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03239", new IllegalArgumentException("O produto " + iteVO.getProperty("CODPROD") + " n\u00e3o existe."));
        }

        // On TIPMOV "O" or "C", a product whose USOPROD is not "S" must have PERMCOMPPROD set,
        // unless the permission check was lifted above.
        if ((("O-C".indexOf(cabVO.asString("TIPMOV")) > -1) && (!"S".equals(proVO.asString("USOPROD"))) && (!proVO.asBoolean("PERMCOMPPROD")) && (!ignorarValidacaoPermiteCompra))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03240",
                    new IllegalStateException("Produto: " + proVO.asBigDecimalOrZero("CODPROD") + " - " + proVO.asString("DESCRPROD") + " n\u00e3o est\u00e1 permitido para compra."));
        }
        if (("S".equals(proVO.asString("USOPROD")))) {}

        if (iteVO.asDouble("VLRUNIT") < 0.0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03241", new Exception("Valor unit\u00e1rio n\u00e3o pode ser menor que zero."));
        }

        // A zero total is rejected unless the parameter accepts zero values or the header's TOP is
        // in the zero-quantity set.
        boolean aceitaVlrZero = ((Boolean) MGECoreParameter.getParameter("aceita.vlr.zero.para.produtos")).booleanValue();
        if ((!aceitaVlrZero) && (iteVO.asDouble("VLRTOT") == 0.0) && (!topsQtdZero.contains(cabVO.asInt("CODTIPOPER")))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03242", new IllegalStateException("Total deve ser diferente de zero."));
        }
        // The cost check below runs only on updates where VLRCUS is among the modified fields, so
        // an insert never fails on it.
        boolean validarVlrCusZero = editando && ctx.getPrePersistEntityState().getModifingFields().containsKey("VLRCUS");
        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(iteVO.asBigDecimal("CODPROD"));
        BigDecimal valorZero = BigDecimal.ZERO;
        boolean aceitaVlrUnitZero = ComercialUtils.aceitaVlrUnitZero(cabVO);
        // The kit-only printing mode counts only when the independent-kit mode is off.
        boolean ehImpressaoApenasKit = !KitIndependenteHelper.isKitIndependente() && ComercialUtils.ehImpressaoApenasKit(topVO.asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));
        // This reduces to: validate unless the document prints only the kit and the item is a
        // component (USOPROD "D"). Components priced inside the kit are therefore exempt from both
        // zero-price checks.
        boolean validarItemComPrecoZero = !ehImpressaoApenasKit || (ehImpressaoApenasKit && !"D".equals(iteVO.asString("USOPROD")));
        // A zero VLRCUS fails for D, V or P movements when the TOP uses cost pricing
        // (USARPRECOCUSTO not "N"), the product does not add its components' price to the kit, and
        // the header does not accept a zero unit price.
        if (!"N".equals(topVO.asString("USARPRECOCUSTO")) && validarItemComPrecoZero && !isSomaPrecoComponenteAoKit
                && validarVlrCusZero && !aceitaVlrUnitZero && ((("D-V-P").indexOf(cabVO.asString("TIPMOV")) > -1)
                        && (iteVO.asDouble("VLRCUS") == valorZero.doubleValue()))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03243",
                    new IllegalStateException(String.format("Produto \"%s - %s\" sem pre\u00e7o de tabela,\nn\u00e3o pode ser vendido.", proVO.asBigDecimal("CODPROD"), proVO.asString("DESCRPROD"))));
        }
        //Validar preço do produto vindo da tabela.
        if (validarItemComPrecoZero && !isSomaPrecoComponenteAoKit && !aceitaVlrUnitZero && (("D-V-P").indexOf(cabVO.asString("TIPMOV")) > -1)
                        && (iteVO.asDouble("VLRUNIT") == valorZero.doubleValue())) {
            // The zero unit-price rule does not depend on the TOP's cost setting or on which
            // fields changed, and it reports the same error code and message as the cost rule.
            throw SKError.registry(TSLevel.ERROR, "CORE_E03243",
                    new IllegalStateException(String.format("Produto \"%s - %s\" sem pre\u00e7o de tabela,\nn\u00e3o pode ser vendido.", proVO.asBigDecimal("CODPROD"), proVO.asString("DESCRPROD"))));
        }

        // Defaults are filled in only on insert, so an update never overwrites values already
        // stored.
        if (!editando) {
            if (iteVO.getProperty("CODEMP") == null) {
                iteVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
            }

            // The item status follows the header: "L" when the header is released; "P" when the
            // TOP defers stock posting and ATUALEST is not "R"; otherwise "A".
            if ("L".equals(cabVO.asString("STATUSNOTA"))) {
                iteVO.setProperty("STATUSNOTA", "L");
            } else if (("S".equals(topVO.asString("ADIARATUALEST"))) && (!"R".equals(topVO.asString("ATUALEST")))) {
                iteVO.setProperty("STATUSNOTA", "P");
            } else {
                iteVO.setProperty("STATUSNOTA", "A");
            }

            // When PENDENTE is not supplied, a transfer (TIPMOV "T") gets "N"; any other movement
            // copies the header's PENDENTE.
            if (iteVO.getProperty("PENDENTE") == null) {
                if ("T".equals(cabVO.asString("TIPMOV"))) {
                    iteVO.setProperty("PENDENTE", "N");
                } else {
                    iteVO.setProperty("PENDENTE", cabVO.getProperty("PENDENTE"));
                }
            }
            // Numeric fields left empty are stored as zero, so later arithmetic never meets null.
            if (iteVO.getProperty("QTDWMS") == null) {
                iteVO.setProperty("QTDWMS", BigDecimal.ZERO);
            }
            if (iteVO.getProperty("BASESUBSTIT") == null) {
                iteVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
            }
            if (iteVO.getProperty("VLRSUBST") == null) {
                iteVO.setProperty("VLRSUBST", BigDecimal.ZERO);
            }
            if (iteVO.getProperty("VLRDESC") == null) {
                iteVO.setProperty("VLRDESC", BigDecimal.ZERO);
            }
            if (iteVO.getProperty("PERCDESC") == null) {
                iteVO.setProperty("PERCDESC", BigDecimal.ZERO);
            }
            if (iteVO.getProperty("VLRREPRED") == null) {
                iteVO.setProperty("VLRREPRED", BigDecimal.ZERO);
            }
            if (iteVO.getProperty("VLRDESCBONIF") == null) {
                iteVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
            }

            boolean alteraPrecoIgual = ((Boolean) MGECoreParameter.getParameter("com.altera.preco.igual")).booleanValue();

            // With the parameter on, purchase-side movements ("C" or "O", found by substring
            // search in "C,O") start with ALTPRECO "N".
            if ((alteraPrecoIgual) && (cabVO.getProperty("TIPMOV") != null) && (("C,O").indexOf(cabVO.asString("TIPMOV")) != -1)) {
                iteVO.setProperty("ALTPRECO", "N");
            }

            // SOLCOMPRA is taken from the TOP only outside duplication, so a duplicated item keeps
            // the value it was copied with.
            if (!duplicandoNota) {
                if ("S".equals(topVO.asString("SOLCOMPRA"))) {
                    iteVO.setProperty("SOLCOMPRA", "S");
                } else {
                    iteVO.setProperty("SOLCOMPRA", "N");
                }
            }
        }

        if ("S".equals(iteVO.asString("SOLCOMPRA"))) {
            if ("1".equals(iteVO.asString("SOLCOMPRA"))) {
                iteVO.setProperty("SOLCOMPRA", "N");
            } else {
                // A ticked purchase request is refused when the TOP's SOLCOMPRA is "N".
                if ("N".equals(topVO.asString("SOLCOMPRA"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03244", new IllegalArgumentException(
                            "N\u00e3o \u00e9 poss\u00edvel salvar o item '" + iteVO.asBigDecimal("SEQUENCIA") + "', pois o campo 'Solicita\u00e7\u00e3o de Compra' est\u00e1 marcado mas a TOP '"
                                    + topVO.asBigDecimal("CODTIPOPER") + "' n\u00e3o permite gerar solicita\u00e7\u00e3o de compra."));
                }
                // Either the product or its product group must also allow purchase requests.
                if ((!"S".equals(proVO.asString("SOLCOMPRA"))) && (!"S".equals(proVO.asString("GrupoProduto.SOLCOMPRA")))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03245", new IllegalArgumentException("N\u00e3o \u00e9 poss\u00edvel salvar o item '" + iteVO.asBigDecimal("SEQUENCIA")
                            + "', pois o campo 'Solicita\u00e7\u00e3o de Compra' est\u00e1 marcado mas o produto '" + iteVO.asBigDecimal("CODPROD") + "' n\u00e3o permite gerar solicita\u00e7\u00e3o de compra."));
                }
            }

        }

        // With TOP VALIDAAGRUPMIN "S", the quantity must pass the product's AGRUPMIN test. The
        // message shows the required multiple, for example "múltiplos de 12.0" for an AGRUPMIN of
        // 12.
        if ("S".equals(topVO.asString("VALIDAAGRUPMIN"))) {
            double agrupMin = proVO.asDouble("AGRUPMIN");
            if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, iteVO.asDouble("QTDNEG"))) {
                StringBuffer msg = new StringBuffer("Produto ").append(proVO.asBigDecimal("CODPROD")).append(" - ").append(proVO.asString("DESCRPROD"));
                msg.append(" deve ser negociado em m\u00faltiplos de ").append(agrupMin).append(".");
                throw SKError.registry(TSLevel.ERROR, "CORE_E03246", new IllegalArgumentException(msg.toString()));
            }
            // A cut (corte) is validated only when QTDCONFERIDA is among the modified fields.
            if (ctx.getPrePersistEntityState().getModifingFields().containsKey("QTDCONFERIDA")) {
                ComercialUtils.validaAlteracaoCorte(iteVO, proVO);
            }
        }

        // Applies only when the price-table-type parameter equals 7, the same value held in
        // TABTIPNEGVEND.
        if (((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue() == 7) {
            if ((iteVO.getProperty("NUTAB") == null) && (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")))) {
                // A sale item without NUTAB on a TOP that prices by cost ("P" or "D") fails. The
                // one exception is TIPMOV "D" with a non-zero VLRCUS.
                if (("P".equals(topVO.asString("USARPRECOCUSTO"))) || ("D".equals(topVO.asString("USARPRECOCUSTO")))) {
                    if ((!"D".equals(cabVO.asString("TIPMOV"))) || (iteVO.asDouble("VLRCUS") == 0.0)) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03247",
                                new IllegalStateException("Pre\u00e7o n\u00e3o encontrado para este Vendedor/Tipo de Negocia\u00e7\u00e3o."));
                    }
                }
            }
        }

        boolean fUtilizaLocal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();

        boolean booTransferencia = "T".equals(cabVO.asString("TIPMOV"));

        Boolean fPM;
        // USOPROD and the origin location are recalculated only when CODPROD is among the modified
        // fields. Changing any other field leaves them as they are.
        if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPROD")) {
            BigDecimal seqProdPai = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.pai.mp");

            // The item is treated as a raw material of a parent product when the session carries a
            // parent sequence.
            fPM = seqProdPai != null;

            // Outside duplication, USOPROD is recalculated when neither the header TIPMOV nor the
            // item USOPROD is "F", and also whenever USOPROD is empty.
            if ((!(duplicandoNota)) && (((!"F".equals(cabVO.asString("TIPMOV"))) && (!"F".equals(iteVO.asString("USOPROD")))) || (StringUtils.getEmptyAsNull(iteVO.asString("USOPROD")) == null)) ) {
                iteVO.setProperty("USOPROD", ComercialUtils.getUsoProd(proVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), fPM.booleanValue()));
            }

            // Products that do not use locations are stored with origin location zero.
            if (!proVO.asBoolean("USALOCAL")) {
                iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
            } else if (fUtilizaLocal) {
                // In this branch fUtilizaLocal is already true, so the value is simply the item's
                // current CODLOCALORIG.
                int codLocalCtrlP = !fUtilizaLocal ? 0 : iteVO.asInt("CODLOCALORIG");
                if (codLocalCtrlP != 0) {
                    iteVO.setProperty("CODLOCALORIG", new BigDecimal(codLocalCtrlP));

                    // For a transfer being duplicated, an empty destination location defaults to
                    // the origin.
                    if ((booTransferencia) && (duplicandoNota)) {
                        if (iteVO.asInt("CODLOCALDEST") == 0) {
                            iteVO.setProperty("CODLOCALDEST", new BigDecimal(codLocalCtrlP));
                        }
                    }
                }
                // The previous origin is passed to CentralItemNota.getLocal alongside the current
                // one, so the location chosen can take the earlier value into account; it stays
                // null when there is no old state.
                BigDecimal codLocalOrigemItemAnterior = null;
                if (oldIteVO != null) {
                    codLocalOrigemItemAnterior = oldIteVO.asBigDecimal("CODLOCALORIG");
                }

                // The origin is replaced by whatever getLocal resolves; a missing current value is
                // sent as zero.
                iteVO.setProperty("CODLOCALORIG", CentralItemNota.getLocal(BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("CODLOCALORIG")), codLocalOrigemItemAnterior,
                        iteVO.asBigDecimal("CODPROD"), cabVO, true, iteVO.asBigDecimal("SEQUENCIA")));

                // This repeats the destination default after resolution, but still uses
                // codLocalCtrlP, the origin read before getLocal ran.
                if ((booTransferencia) && (duplicandoNota)) {
                    if (iteVO.asInt("CODLOCALDEST") == 0) {
                        iteVO.setProperty("CODLOCALDEST", new BigDecimal(codLocalCtrlP));
                    }
                }
            }
        }


        // Transfer-specific location rules apply only when the note is a transfer that is not
        // being duplicated.
        boolean validaTransferencia =  booTransferencia && !duplicandoNota;

        ValidaLocalNaTransferencia.validaInformacaoLocal(iteVO, cabVO, proVO, duplicandoNota,validaTransferencia);

        ValidaLocalNaTransferencia.valida(iteVO, cabVO, proVO, validaTransferencia);

        // The stock control type ("L" for lot, "S" for list) selects the lot-status,
        // destination-lot and list-control checks below.
        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"));

        // Lot status is checked only for lot-controlled products with USASTATUSLOTE "S" and a TOP
        // TIPMOV other than "C" or "O".
        if (("L".equals(tipoControleEstoque)) && "S".equals(proVO.asString("USASTATUSLOTE")) && "C-O".indexOf(topVO.asString("TIPMOV")) == -1) {

            if ("D".equals(cabVO.asString("TIPMOV"))) {
                // For TIPMOV "D", the item's lot status must match the non-null STATUSLOTE stored
                // in TGFEST for the same product, company and control. When the stock has no
                // status, nothing is compared.
                String statusLote = NativeSql.getString("STATUSLOTE", "TGFEST", "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL",
                        new Object[] { iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODEMP"), iteVO.asString("CONTROLE") });

                if (statusLote != null && !statusLote.equals(iteVO.asString("STATUSLOTE"))) {
                    // A null item status is looked up as "N", so the message can still name both
                    // statuses through their data-dictionary descriptions.
                    String statusLoteTGFITE = iteVO.asString("STATUSLOTE") != null ? iteVO.asString("STATUSLOTE") : "N";
                    FieldOption statusLoteItem = DataDictionaryUtils.getFieldOptionPorValor("TGFITE", "STATUSLOTE", statusLoteTGFITE);
                    FieldOption statusLoteEstoque = DataDictionaryUtils.getFieldOptionPorValor("TGFITE", "STATUSLOTE", statusLote);
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03249", new IllegalStateException(
                            String.format("'Status Lote' definido no item (%s) est\u00e1 diferente do Status Lote presente no estoque (%s), altere o Status Lote do item para %s e tente novamente.",
                                    statusLoteItem.getDescription(), statusLoteEstoque.getDescription(), statusLoteEstoque.getDescription())));
                }
            } else {
                // For other movements, the item's lot status is compared with the TOP's
                // STATUSBAIXAEST, unless that setting is "N".
                if (!STATUS_BAIXA_ESTOQUE_NENHUM.equals(topVO.asString("STATUSBAIXAEST"))) {
                    if (EstoqueHelpper.isDifferentStatusLote(iteVO.asString("STATUSLOTE"), topVO.asString("STATUSBAIXAEST"))) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03248",
                                new IllegalStateException(String.format(
                                        "'Status para Baixa no estoque' definido na TOP est\u00e1 diferente Status do Lote do item.\nProduto: <b>%s - %s</b>",
                                        iteVO.asBigDecimalOrZero("CODPROD").toPlainString(), proVO.asString("DESCRPROD"))));
                    }
                }
            }

        }

        if ("S".equals(topVO.asString("VENDITE"))) {
            if (iteVO.asInt("CODVEND") == 0) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03250", new IllegalArgumentException("O vendedor deve ser informado para este item."));
            }
        }

        // The label in the message depends on the parameter: a value of zero, or a missing one
        // (read as zero), gives "Executante"; anything else gives "Assessor".
        boolean booExecutante = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 0;

        String strExecutante = null;
        if (booExecutante) {
            strExecutante = "Executante";
        } else {
            strExecutante = "Assessor";
        }

        if ((("S".equals(topVO.asString("EXECITE"))) && (iteVO.asInt("CODEXEC") == 0))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03251", new IllegalArgumentException("O " + strExecutante + " deve ser informado para este item."));
        }

        // CONTROLE is normalised before every comparison below, and the stored value is the
        // normalised one.
        iteVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLE")));

        boolean booLoteDtValTransf =  validaTransferencia && (((Boolean) MGECoreParameter.getParameter("com.utiliza.validade.lote")).booleanValue());

        if (booLoteDtValTransf) {
                // On validated transfers with lot expiry on, an empty destination lot copies the
                // origin. Under lot control, a given destination lot must equal the origin once
                // both are trimmed.
                if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null) {
                    iteVO.setProperty("CONTROLEDEST", iteVO.asString("CONTROLE"));
                } else if ("L".equals(tipoControleEstoque)) {
                    iteVO.setProperty("CONTROLEDEST", ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLEDEST")));
                    if (!iteVO.asString("CONTROLE").equals(iteVO.asString("CONTROLEDEST"))) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03252", new IllegalStateException("Lote de Destino tem que ser igual ao Lote de Origem na Transfer\u00eancia."));
                    }
                }

        }
        // List-controlled products must have a non-empty LISCONTEST, and the item's CONTROLE must
        // be one of its lines. Duplication skips this check.
        if ((!duplicandoNota) && ("S".equals(tipoControleEstoque))) {
            String descrProd = proVO.asLong("CODPROD") + " - " + "'" + proVO.asString("DESCRPROD") + (StringUtils.isEmpty(proVO.asString("COMPLDESC")) ? "" : " - " + proVO.asString("COMPLDESC").trim()) + "'";

            String lisContEst = proVO.asString("LISCONTEST");

            if (StringUtils.getEmptyAsNull(lisContEst) == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03253", new Exception("Controle por Lista precisa ter a \"Lista de op\u00e7\u00f5es\" preenchida."));
            }
            String titContEst = StringUtils.getEmptyAsNull(proVO.asString("TITCONTEST")) == null ? "(Controle de estoque sem t\u00edtulo)" : (String) proVO.asString("TITCONTEST");

            // CRLF is normalised so the split on "\n" works; "A\r\nB" becomes the list [A, B], and
            // "A" then matches exactly, with no trimming of the entries.
            lisContEst = lisContEst.replaceAll("\r\n", "\n");

            Collection listaControles = Arrays.asList(lisContEst.split("\n"));

            if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03255",
                        new IllegalArgumentException("Campo " + titContEst + " do produto " + descrProd + " deve ser informado."));
            }
            if (!listaControles.contains(iteVO.asString("CONTROLE"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03254", new IllegalArgumentException(
                        titContEst + ": controle '" + iteVO.asString("CONTROLE") + "' do produto " + descrProd + " n\u00e3o existe na lista de controles do estoque."));
            }
            // A transfer also needs its destination control filled in and present in the same
            // list.
            if (booTransferencia) {
                if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03257",
                            new IllegalArgumentException("Campo " + titContEst + "(destino) do produto " + descrProd + " deve ser informado."));
                }
                if (!listaControles.contains(iteVO.asString("CONTROLEDEST"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03256",
                            new IllegalArgumentException(titContEst + ": controle '" + iteVO.asString("CONTROLEDEST") + "' do produto " + descrProd + " n\u00e3o existe na lista de controles do estoque."));
                }
            }
        }

        // A purchase item without NUTAB fails when the parameter is on, the TOP sets VALTBCOMPCR
        // "S" and the partner's USATABCRFORN is "S". The message names the partner and the cost
        // center.
        if (iteVO.asBigDecimal("NUTAB") == null) {
            if (((Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado")).booleanValue()) {
                if ("S".equals(topVO.asString("VALTBCOMPCR"))) {
                    if (ComercialUtils.ehCompra(topVO.asString("TIPMOV"))) {
                        if ((("S").equals((String) cabVO.asString("Parceiro.USATABCRFORN")))) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E03258", new Exception(String.format(
                                    "N\u00e3o foi encontrado tabela de pre\u00e7o v\u00ednculada para o parceiro: <b>%d - %s</b> e Centro de Result.: <b>%d - %s</b>",
                                    new Object[] { Integer.valueOf(cabVO.asBigDecimalOrZero("CODPARC").intValue()), cabVO.asString("Parceiro.NOMEPARC"),
                                            Integer.valueOf(cabVO.asBigDecimalOrZero("CODCENCUS").intValue()), cabVO.asString("CentroResultado.DESCRCENCUS"), })));
                        }
                    }
                }
            }

        }

        // The same purchase minimum-grouping rule as the after hooks, applied per item.
        // Lot-controlled products skip it here; the after hooks run the lot-based check once the
        // header is released.
        if (!duplicandoNota) {
            if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
                if (!"S".equals(topVO.asString("IGNORARAGRUPMINDEV"))) {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        iteVO.asDymamicVO("Produto");

                        if (!"L".equals(tipoControleEstoque)) {
                            ComercialUtils.validarAgrupamentoMinCpa(jdbc, iteVO.asDouble("QTDNEG"), iteVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODPARC"),
                                    iteVO.asString("CODVOL"));
                        }
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            }
        }
        // The user and time stamp are written last, so only an item that passed every check is
        // stamped.
        iteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        iteVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
    }
    
    /**
     * The parameter is split on commas and each entry compared as text with codTop.toString(). For
     * example, "10,20" matches TOP 20, but an entry written with spaces such as " 20" does not.
     */
    private boolean ignorarValidacaoPermiteCompraPorTOP(BigDecimal codTop) throws Exception {
        String desconsMarcProd = (String) MGECoreParameter.getParameter("mge.desconsidera.marcacao.produto");
        List<String> topsList = Arrays.asList(desconsMarcProd.split(","));        
        for (String top: topsList) {
            if (codTop.toString().equals(top)) {
                return true;
            }
        }
        return false;
    }
}
