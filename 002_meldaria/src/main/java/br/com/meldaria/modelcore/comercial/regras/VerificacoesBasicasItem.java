/*
 * Validates the items of a commercial note (CabecalhoNota) around their persistence, and fills in
 * defaults for new items. The before-insert and before-update hooks both run validacoes, which
 * takes an editing flag. validacoes loads the note header, its TipoOperacao and the Produto
 * record, then checks a long series of rules in a fixed order. It stops at the first failure and
 * throws an exception registered through SKError with a CORE_E code. The before-delete hook checks
 * whether the item may be removed. All three after-persist hooks run a note-level
 * minimum-purchase-grouping check for lot-controlled products. Behaviour is steered by JapeSession
 * flags (confirming, approving, duplicating) and by MGECoreParameter settings read on each call.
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
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.ValidaLocalNaTransferencia;
import br.com.meldaria.modelcore.comercial.centrais.GradeProdutoHelper;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.FinderException;

public class VerificacoesBasicasItem extends RegraAdapter {
    /**
     * Holds the same value that validacoes compares against the os.tipo.tabela.preco parameter
     * when it decides whether a missing price table is an error.
     */
    private static final int TABTIPNEGVEND = 7;
    private static final String NAOCALCDIG = "B";
    private static final String CALCNAODIG = "C";
    private static final String TIPO_KIT_PERSONALIZADO = "P";
    private static final String IMPRIME_COMP_NA_NOTA = "C";
    /**
     * The letters 'D' and 'R' are the USOPROD codes that validacoes tests as literals in its
     * kit-configuration check.
     */
    private static final String REVENDA_POR_FORMULA = "D";
    private static final String REVENDA = "R";
    private static final String STATUS_BAIXA_ESTOQUE_NENHUM = "N";

    /**
     * Reads the item from the old VO, because a delete has no new state, and loads its header by
     * NUNOTA. Checks run in this order: electronic-document exclusion rules for NF-e or NFS-e,
     * then coupon and DAV edit rules, then the grade default check. Any one of them can abort the
     * delete by throwing.
     */
    public void beforeDelete(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getOldVO();
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.asBigDecimal("NUNOTA")});
        cabVO.asBigDecimal("NUNOTA");
        // Only one of the two electronic-document validations runs: NF-e is tested first, and
        // NFS-e is tested only when the note is not an NF-e.
        if (ComercialUtils.ehNFE(cabVO)) {
            ComercialUtils.validaExclusaoNFE(cabVO);
        } else if (ComercialUtils.ehNFSE(cabVO)) {
            ComercialUtils.validaExclusaoNFSE(cabVO);
        }

        // When the note is being confirmed or approved, the coupon and DAV edit checks are
        // skipped. These flags come from the session, so the code that confirms or approves the
        // note must set them before it removes items.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
        if (!confirmando && !aprovando) {
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
            ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
        }

        // The stock-control type is resolved per company and product. Only grade-controlled
        // products ('G') need the check that the default grade item is not being removed.
        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"));
        if ("G".equals(tipoControleEstoque)) {
            GradeProdutoHelper.validarExclusaoGradePadrao(iteVO, cabVO);
        }

    }

    /**
     * A new item is validated with editing set to false. That value turns on the default-filling
     * block and turns off the checks that depend on earlier item state, such as delivered quantity
     * and a modified VLRCUS.
     */
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        this.validacoes(false, ctx);
    }

    /**
     * An edit is validated with editing set to true. That turns on the faturado-item and pre-sale
     * edit restrictions and the zero-cost check on a modified VLRCUS.
     */
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        this.validacoes(true, ctx);
    }

    /**
     * Every after-persist event runs the same grouping check. Removing or changing one item can
     * change whether the whole note meets the lot grouping rule.
     */
    public void afterDelete(ContextoRegra ctx) throws Exception {
        this.validarAgrupamentoMinCpaComLote(ctx);
    }

    public void afterInsert(ContextoRegra ctx) throws Exception {
        this.validarAgrupamentoMinCpaComLote(ctx);
    }

    public void afterUpdate(ContextoRegra ctx) throws Exception {
        this.validarAgrupamentoMinCpaComLote(ctx);
    }

    /**
     * Runs only for purchase notes whose status is 'L' and that are not being duplicated, and only
     * when the TOP does not set IGNORARAGRUPMINDEV to 'S'. Hands the note number and partner to
     * ComercialUtils through a JDBC session opened here.
     */
    private void validarAgrupamentoMinCpaComLote(ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.asBigDecimal("NUNOTA")});
        if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // The property holds the number of the note being duplicated. Any non-null value means
            // a duplication is in progress, and during a duplication the grouping rule is not
            // enforced.
            boolean duplicandoNota = (BigDecimal)JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
            if (!duplicandoNota && ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && !"S".equals(topVO.asString("IGNORARAGRUPMINDEV"))) {
                JdbcWrapper jdbc = null;

                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    ComercialUtils.validarAgrupamentoMinCpaComLote(jdbc, cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODPARC"));
                } finally {
                    // The session is closed in finally, so it is released even when the grouping
                    // validation throws. closeSession is given the wrapper even when
                    // getJdbcWrapper itself failed and left it null.
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

    }

    /**
     * Shared body of beforeInsert and beforeUpdate, with editing telling them apart. The nested
     * if/else chain means each check is reached only when every earlier check has passed. Order
     * therefore matters: a null-field error is reported before a product-existence error, for
     * example. Besides validating, the method writes defaults, STATUSNOTA, SOLCOMPRA, USOPROD,
     * local codes, trimmed CONTROLE, DTALTER and CODUSU into the new VO before it is persisted.
     */
    private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO iteVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
        // oldIteVO is read on both paths. Only code guarded by editing, or by an explicit null
        // test as in the local resolution further down, dereferences it.
        DynamicVO oldIteVO = (DynamicVO)ctx.getPrePersistEntityState().getOldVO();
        DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.asBigDecimal("NUNOTA")});
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
        boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", Boolean.FALSE);
        boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
        String tipoKit = iteVO.asString("Produto.TIPOKIT");
        BigDecimal codConfKit = iteVO.asBigDecimal("Produto.CODCONFKIT");
        // With independent kit configuration on, an item used as 'R' whose product is registered
        // as 'D' must have both TIPOKIT and CODCONFKIT on the product. For example, a product with
        // USOPROD 'D' and TIPOKIT 'P' but no CODCONFKIT fails here as soon as it is sold as 'R'.
        if (paramConfKitInd && "R".equals(iteVO.asString("USOPROD")) && "D".equals(iteVO.asString("Produto.USOPROD")) && (StringUtils.isEmpty(tipoKit) || BigDecimalUtil.isEmpty(codConfKit))) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03229", new Exception("É necessário cadastrar uma 'Configuração p/ kit' e um 'Tipo de kit' para o produto usado como 'Revenda (por fórmula)'."));
        } else {
            if (!confirmando && !aprovando) {
                ComercialUtils.validaAlteracaoCupom(cabVO, topVO);
                ComercialUtils.validaAlteracaoDAV(cabVO, topVO);
            }

            // The decimal-places rule for pre-sale DAV items is applied only when the note is a
            // fiscal-coupon pre-sale DAV and the mgecom.valida.casas.decimais.dav parameter is on.
            if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, topVO)) {
                boolean paramValidarCasasDecimaisFaturamentoNota = MGECoreParameter.getParameterAsBoolean("mgecom.valida.casas.decimais.dav");
                if (paramValidarCasasDecimaisFaturamentoNota) {
                    ComercialUtils.validarCasasDecimaisPreVendaDAV(iteVO);
                }
            }

            int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
            boolean duplicandoNota = (BigDecimal)JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
            boolean ignorarValidacaoPermiteCompra = JapeSession.getPropertyAsBoolean("ignorar.validacao.permite.compra", Boolean.FALSE);
            boolean ignoraPermissaoCompraProduto = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro").asBoolean("IGPERMCOMPPRODS");
            // The purchase-permission check is skipped if any of three sources says so: the
            // company's financial flag IGPERMCOMPPRODS, the session flag, or the TOP being listed
            // in mge.desconsidera.marcacao.produto.
            ignorarValidacaoPermiteCompra = ignoraPermissaoCompraProduto || ignorarValidacaoPermiteCompra || this.ignorarValidacaoPermiteCompraPorTOP(topVO.asBigDecimal("CODTIPOPER"));
            // A product code of zero is rejected before any product lookup. This is the first
            // check reached for every item that passes the kit-configuration test.
            if (iteVO.asLong("CODPROD") == 0L) {
                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03230", new IllegalArgumentException("O campo 'Produto' deve ser informado."));
            } else {
                // Blocks edits to an item that already has a delivered quantity, unless the helper
                // allows partial-invoice changes for this note. Failing that, the edit is still
                // allowed when com.altera.fat.sem.financeiro is on and the TOP has ATUALFIN 0; in
                // every other case it throws.
                if (editando && oldIteVO.asDouble("QTDENTREGUE") != 0.0D && !ItemFaturadoHelper.alteraItemFatParcial(cabVO.asBigDecimal("NUNOTA"))) {
                    boolean paramPodeAlterarSemFin = (Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro");
                    if (!paramPodeAlterarSemFin || topVO.asInt("ATUALFIN") != 0) {
                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03231", new IllegalStateException("Este produto já foi faturado, veja \"Qtde Entregue\". Não pode ser alterado."));
                    }
                }

                // Pre-sale notes are identified by the TOP configured in mge.cod.top.pre.venda
                // together with series 'PV'. Items on such notes cannot be edited at all. A value
                // of 0 or less in the parameter turns the rule off.
                if (editando && codTopPreVenda > 0 && cabVO.asInt("CODTIPOPER") == codTopPreVenda && "PV".equals(cabVO.asString("SERIENOTA"))) {
                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03232", new IllegalStateException("Conforme determinação da SEFAZ, é vedado a alteração do item : " + iteVO.asBigDecimal("SEQUENCIA") + ". Para alterar um item, o mesmo deverá ser excluido e lançado novamente."));
                } else {
                    // Builds the set of TOP codes that accept a zero quantity from the
                    // top.qtd.zero parameter. Newlines and semicolons are both treated as commas,
                    // so "5\n12;20" becomes {5, 12, 20}.
                    HashSet<Integer> topsQtdZero = new HashSet();
                    String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");

                    // If the parameter is missing or holds a non-numeric entry, the exception is
                    // swallowed. The set then keeps only the codes parsed before the failure, and
                    // can be empty, which makes the zero-quantity rule apply to every TOP.
                    try {
                        String topsNormalizados = topQtdZero.replaceAll("\n", ",").replaceAll(";", ",");
                        String[] topArray = topsNormalizados.split(",");

                        for (String top : topArray) {
                            topsQtdZero.add(Integer.valueOf(top));
                        }
                    } catch (Exception e) {
                    }

                    // The exact comparison with 0.0 means any non-zero quantity passes, however
                    // small it is, for example 0.001.
                    boolean isQtdNegZero = iteVO.asDouble("QTDNEG") == 0.0D;
                    // Zero quantity is tolerated only for TOPs in the set built above. Otherwise
                    // two rules follow. A kit component ('D' or 'M') of a non-personalized kit
                    // with zero QTDFORMULA gets the 'Qtd. Unitária' error. Every other case fails
                    // unless the TOP is a complement note and aceita.qtd.zero.nota.complementar is
                    // on.
                    if (isQtdNegZero && !topsQtdZero.contains(topVO.asBigDecimal("CODTIPOPER").intValue())) {
                        boolean aceitaZeroNotaComplementar = (Boolean) MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar");
                        boolean isQtdFormulaZero = iteVO.asDouble("QTDFORMULA") == 0.0D;
                        boolean ehComponente = "D".equals(iteVO.asString("USOPROD")) || "M".equals(iteVO.asString("USOPROD"));
                        if (paramConfKitInd && isQtdFormulaZero && isQtdNegZero && !"P".equals(tipoKit) && ehComponente) {
                            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03233", new IllegalArgumentException("O campo 'Qtd. Unitária' deve ser maior que zero."));
                        }

                        if (!aceitaZeroNotaComplementar || !"S".equals(topVO.asString("COMPLEMENTO"))) {
                            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03234", new IllegalArgumentException("O campo 'Quantidade' deve ser maior que zero."));
                        }
                    }

                    // The four price fields must be present, not merely non-zero, and they are
                    // checked in this order. Only the first missing one is reported.
                    if (iteVO.getProperty("PERCDESC") == null) {
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03235", new IllegalArgumentException("O campo 'Perc. desconto' deve ser informado."));
                    } else if (iteVO.getProperty("VLRDESC") == null) {
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03236", new IllegalArgumentException("O campo 'Valor desconto' deve ser informado."));
                    } else if (iteVO.getProperty("VLRUNIT") == null) {
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03237", new IllegalArgumentException("O campo 'Preço' deve ser informado."));
                    } else if (iteVO.getProperty("VLRTOT") == null) {
                        throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03238", new IllegalArgumentException("O campo 'Total' deve ser informado."));
                    } else {
                        DynamicVO proVO = null;

                        try {
                            // Loads the full product record. A FinderException is turned into a
                            // user-facing "does not exist" error with the code typed on the item.
                            proVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{iteVO.asBigDecimal("CODPROD")});
                        } catch (FinderException e) {
                            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03239", new IllegalArgumentException("O produto " + iteVO.getProperty("CODPROD") + " não existe."));
                        }

                        // For TIPMOV 'O' or 'C', a non-service product must have PERMCOMPPROD set,
                        // unless one of the three bypass sources computed above applies.
                        if ("O-C".indexOf(cabVO.asString("TIPMOV")) > -1 && !"S".equals(proVO.asString("USOPROD")) && !proVO.asBoolean("PERMCOMPPROD") && !ignorarValidacaoPermiteCompra) {
                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03240", new IllegalStateException("Produto: " + proVO.asBigDecimalOrZero("CODPROD") + " - " + proVO.asString("DESCRPROD") + " não está permitido para compra."));
                        } else {
                            if ("S".equals(proVO.asString("USOPROD"))) {
                            }

                            // A negative unit price is always rejected. A zero price is handled by
                            // the separate rules below, which depend on the TOP and on parameters.
                            if (iteVO.asDouble("VLRUNIT") < 0.0D) {
                                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03241", new Exception("Valor unitário não pode ser menor que zero."));
                            } else {
                                boolean aceitaVlrZero = (Boolean) MGECoreParameter.getParameter("aceita.vlr.zero.para.produtos");
                                boolean isSomaPrecoComponenteAoKit;
                                // Without aceita.vlr.zero.para.produtos, a zero total is accepted
                                // only on TOPs from the zero-quantity set. This reuses that set,
                                // so a TOP listed there allows both a zero quantity and a zero
                                // total.
                                if (!aceitaVlrZero && iteVO.asDouble("VLRTOT") == 0.0D && !topsQtdZero.contains(cabVO.asInt("CODTIPOPER"))) {
                                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03242", new IllegalStateException("Total deve ser diferente de zero."));
                                } else {
                                    // The zero-cost check applies only when an edit actually
                                    // changes VLRCUS. On insert it is always false.
                                    boolean validarVlrCusZero = editando && ctx.getPrePersistEntityState().getModifingFields().containsKey("VLRCUS");
                                    isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(iteVO.asBigDecimal("CODPROD"));
                                    boolean aceitaVlrUnitZero = ComercialUtils.aceitaVlrUnitZero(cabVO);
                                    boolean ehImpressaoApenasKit = !KitIndependenteHelper.isKitIndependente() && ComercialUtils.ehImpressaoApenasKit(topVO.asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));
                                    // Reduces to: not printing kits only, or the item is not a 'D'
                                    // component. For example, when only kits are printed, a 'D'
                                    // component with zero price is allowed, because its price is
                                    // not shown on the note.
                                    boolean validarItemComPrecoZero = !ehImpressaoApenasKit || ehImpressaoApenasKit && !"D".equals(iteVO.asString("USOPROD"));
                                    // Starts from the helper's answer. When that answer is false
                                    // and USOPROD is known, the value is recomputed from the
                                    // com.edita.mp.ligada parameter as follows.
                                    if (!isSomaPrecoComponenteAoKit && iteVO.asString("USOPROD") != null) {
                                        boolean paramEditMP = false;
                                        boolean paramEditMPSomaExt = false;
                                        boolean paramEditMPSomaPreco = false;
                                        boolean ehServico = "S".indexOf(iteVO.asString("USOPROD")) > -1;
                                        boolean ehTransf = "T".equals(topVO.asString("TIPMOV"));
                                        boolean ehMateriaPrima = "D-M".indexOf(iteVO.asString("USOPROD")) > -1;
                                        int intEditMP = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.edita.mp.ligada")).intValue();
                                        // Reading com.edita.mp.ligada: raw material ('D' or 'M')
                                        // is editable for any non-zero value, services only for 2,
                                        // and other uses only for 1. Transfers are never editable.
                                        // A missing parameter counts as 0.
                                        if (ehMateriaPrima && !ehTransf) {
                                            paramEditMP = intEditMP != 0;
                                        } else if (ehServico) {
                                            paramEditMP = intEditMP == 2 && !ehTransf;
                                        } else {
                                            paramEditMP = intEditMP == 1 && !ehTransf;
                                        }

                                        if (paramEditMP) {
                                            // The 'extras' option takes precedence: the 'sum into
                                            // finished product' option is read only when extras is
                                            // off, so at most one of the two is true.
                                            paramEditMPSomaExt = (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");
                                            paramEditMPSomaPreco = !paramEditMPSomaExt && (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa");
                                        } else {
                                            paramEditMPSomaExt = false;
                                            paramEditMPSomaPreco = false;
                                        }

                                        // Raw-material items never count as summing into the kit.
                                        // For example, with intEditMP 1, a resale item on a sale
                                        // and com.soma.preco.mp.no.pa on, the result is true for
                                        // the resale item and false for a 'D' item.
                                        isSomaPrecoComponenteAoKit = (paramEditMPSomaPreco || paramEditMPSomaExt) && !ehMateriaPrima;
                                    }

                                    // The whole block below runs unless all of the following hold
                                    // at once: the TOP uses a cost price (USARPRECOCUSTO not 'N'),
                                    // the item needs a price, it is not summed into a kit, an edit
                                    // changed VLRCUS, zero unit prices are not accepted, TIPMOV is
                                    // 'D', 'V' or 'P', and VLRCUS is now zero. That combination
                                    // throws the same "no table price" error as the check just
                                    // below.
                                    if ("N".equals(topVO.asString("USARPRECOCUSTO")) || !validarItemComPrecoZero || isSomaPrecoComponenteAoKit || !validarVlrCusZero || aceitaVlrUnitZero || "D-V-P".indexOf(cabVO.asString("TIPMOV")) <= -1 || iteVO.asDouble("VLRCUS") != 0.0D) {
                                        // On sales, orders and returns ('D', 'V', 'P'), an item
                                        // that needs a price cannot have a zero unit price, unless
                                        // the note accepts a zero unit price or the component's
                                        // price is summed into the kit.
                                        if (validarItemComPrecoZero && !isSomaPrecoComponenteAoKit && !aceitaVlrUnitZero && "D-V-P".indexOf(cabVO.asString("TIPMOV")) > -1 && iteVO.asDouble("VLRUNIT") == 0.0D) {
                                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03243", new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", proVO.asBigDecimal("CODPROD"), proVO.asString("DESCRPROD"))));
                                        }

                                        // The defaults below are written only on insert, so an
                                        // edit never overwrites an existing status, a pending flag
                                        // or zeroed values.
                                        if (!editando) {
                                            if (iteVO.getProperty("CODEMP") == null) {
                                                iteVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
                                            }

                                            // A new item inherits status 'L' from an 'L' header.
                                            // Otherwise it gets 'P' when the TOP postpones the
                                            // stock update and its ATUALEST is not 'R', and 'A' in
                                            // every other case.
                                            if ("L".equals(cabVO.asString("STATUSNOTA"))) {
                                                iteVO.setProperty("STATUSNOTA", "L");
                                            } else if ("S".equals(topVO.asString("ADIARATUALEST")) && !"R".equals(topVO.asString("ATUALEST"))) {
                                                iteVO.setProperty("STATUSNOTA", "P");
                                            } else {
                                                iteVO.setProperty("STATUSNOTA", "A");
                                            }

                                            if (iteVO.getProperty("PENDENTE") == null) {
                                                // Items on transfer notes always start as not
                                                // pending. Items on other notes copy the header's
                                                // PENDENTE, and only when the item does not already
                                                // carry its own value.
                                                if ("T".equals(cabVO.asString("TIPMOV"))) {
                                                    iteVO.setProperty("PENDENTE", "N");
                                                } else {
                                                    iteVO.setProperty("PENDENTE", cabVO.getProperty("PENDENTE"));
                                                }
                                            }

                                            // QTDWMS, BASESUBSTIT, VLRSUBST, VLRREPRED and
                                            // VLRDESCBONIF are set to zero when absent, so
                                            // persisted numeric fields are never null for a new
                                            // item.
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

                                            boolean alteraPrecoIgual = (Boolean) MGECoreParameter.getParameter("com.altera.preco.igual");
                                            // With com.altera.preco.igual on, purchase items ('C'
                                            // or 'O') get ALTPRECO 'N'. The TIPMOV null test comes
                                            // first, so indexOf is never called on null.
                                            if (alteraPrecoIgual && cabVO.getProperty("TIPMOV") != null && "C,O".indexOf(cabVO.asString("TIPMOV")) != -1) {
                                                iteVO.setProperty("ALTPRECO", "N");
                                            }

                                            // SOLCOMPRA is taken from the TOP, but not while a
                                            // note is being duplicated. This keeps the value that
                                            // was copied from the source item.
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
                                                // A purchase-request flag on the item needs both a
                                                // TOP that allows it and a product that allows it,
                                                // either directly or through its product group.
                                                // Either failure names the item sequence and the
                                                // code that refused.
                                                if ("N".equals(topVO.asString("SOLCOMPRA"))) {
                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03244", new IllegalArgumentException("Não é possível salvar o item '" + iteVO.asBigDecimal("SEQUENCIA") + "', pois o campo 'Solicitação de Compra' está marcado mas a TOP '" + topVO.asBigDecimal("CODTIPOPER") + "' não permite gerar solicitação de compra."));
                                                }

                                                if (!"S".equals(proVO.asString("SOLCOMPRA")) && !"S".equals(proVO.asString("GrupoProduto.SOLCOMPRA"))) {
                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03245", new IllegalArgumentException("Não é possível salvar o item '" + iteVO.asBigDecimal("SEQUENCIA") + "', pois o campo 'Solicitação de Compra' está marcado mas o produto '" + iteVO.asBigDecimal("CODPROD") + "' não permite gerar solicitação de compra."));
                                                }
                                            }
                                        }

                                        // The minimum-grouping rule runs only when the TOP asks
                                        // for it and is not a cost-write-down TOP
                                        // (PERMDESTVBATPREBCUS 'N'). The product's AGRUPMIN and
                                        // the negotiated quantity are checked through
                                        // ComercialUtils.
                                        if ("S".equals(topVO.asString("VALIDAAGRUPMIN")) && "N".equals(topVO.asString("PERMDESTVBATPREBCUS"))) {
                                            double agrupMin = proVO.asDouble("AGRUPMIN");
                                            if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, iteVO.asDouble("QTDNEG"))) {
                                                StringBuffer msg = new StringBuffer("Produto ").append(proVO.asBigDecimal("CODPROD")).append(" - ").append(proVO.asString("DESCRPROD"));
                                                msg.append(" deve ser negociado em múltiplos de ").append(agrupMin).append(".");
                                                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03246", new IllegalArgumentException(msg.toString()));
                                            }

                                            // Only when QTDCONFERIDA is among the changed fields
                                            // is the cut validated against the product, so
                                            // unrelated edits do not trigger it.
                                            if (ctx.getPrePersistEntityState().getModifingFields().containsKey("QTDCONFERIDA")) {
                                                ComercialUtils.validaAlteracaoCorte(iteVO, proVO);
                                            }
                                        }

                                        // For sales of products with BLOQVENDAFRAC 'S', the
                                        // quantity is converted from the item's unit to the
                                        // product's base unit and must be whole. For example, 2.5
                                        // boxes that convert to 2.5 base units fail, while 3
                                        // converts to 3 and passes. A null conversion skips the
                                        // check.
                                        if ("S".equals(proVO.asString("BLOQVENDAFRAC")) && "V".equals(cabVO.asString("TIPMOV"))) {
                                            BigDecimal qtdConvertida = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(proVO, iteVO.asBigDecimal("QTDNEG"), iteVO.asString("CONTROLE"), proVO.asString("CODVOL"), iteVO.asString("CODVOL"));
                                            if (qtdConvertida != null && BigDecimalUtil.getRounded(qtdConvertida, 0).compareTo(qtdConvertida) != 0) {
                                                StringBuffer msg = new StringBuffer("O produto ").append(proVO.asBigDecimal("CODPROD")).append(" - ").append(proVO.asString("DESCRPROD"));
                                                if (proVO.asString("COMPLDESC") != null) {
                                                    msg.append(" - ").append(proVO.asString("COMPLDESC"));
                                                }

                                                msg.append(" no permite venda em quantidades fracionadas.");
                                                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07310", new Exception(msg.toString()));
                                            }
                                        }

                                        // Under price-table type 7, a sale with no NUTAB under a
                                        // TOP that prices by 'P' or 'D' has no valid price. On
                                        // returns ('D') this is an error only when VLRCUS is also
                                        // zero.
                                        if (((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue() == 7 && iteVO.getProperty("NUTAB") == null && ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && !aceitaVlrUnitZero && ("P".equals(topVO.asString("USARPRECOCUSTO")) || "D".equals(topVO.asString("USARPRECOCUSTO"))) && (!"D".equals(cabVO.asString("TIPMOV")) || iteVO.asDouble("VLRCUS") == 0.0D)) {
                                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03247", new IllegalStateException("Preço não encontrado para este Vendedor/Tipo de Negociação."));
                                        } else {
                                            boolean fUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
                                            boolean booTransferencia = "T".equals(cabVO.asString("TIPMOV"));
                                            boolean isRebaixaCusto = "S".equals(topVO.asString("PERMDESTVBATPREBCUS"));
                                            // Usage and local codes are re-derived only when
                                            // CODPROD is among the changed fields, so editing
                                            // other fields keeps what was stored.
                                            if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPROD")) {
                                                BigDecimal seqProdPai = (BigDecimal)JapeSession.getProperty("ItemNota.sequencia.produto.pai.mp");
                                                // A session sequence for a parent product marks the
                                                // item as a raw material of that product, and
                                                // getUsoProd takes this into account when choosing
                                                // the usage.
                                                Boolean fPM = seqProdPai != null;
                                                // USOPROD is recalculated when not duplicating and
                                                // either it is empty or neither the note nor the
                                                // item is 'F'. An item already marked 'F' on a
                                                // non-'F' note keeps its usage unless it is empty.
                                                if (!duplicandoNota && (!"F".equals(cabVO.asString("TIPMOV")) && !"F".equals(iteVO.asString("USOPROD")) || StringUtils.getEmptyAsNull(iteVO.asString("USOPROD")) == null)) {
                                                    iteVO.setProperty("USOPROD", ComercialUtils.getUsoProd(proVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), fPM));
                                                }

                                                // Products without local control get local 0. Cost
                                                // write-downs keep the typed local, with 0 only when
                                                // it is null. Otherwise, when com.utiliza.local is
                                                // on, the local is resolved through
                                                // CentralItemNota.getLocal, which is given the
                                                // item's previous local when there is one.
                                                if (!proVO.asBoolean("USALOCAL") && !isRebaixaCusto) {
                                                    iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
                                                } else if (isRebaixaCusto) {
                                                    this.validarLocalRebaixaCusto(iteVO);
                                                } else if (fUtilizaLocal) {
                                                    long codLocalCtrlP = !fUtilizaLocal ? 0L : iteVO.asLong("CODLOCALORIG");
                                                    if (codLocalCtrlP != 0L) {
                                                        iteVO.setProperty("CODLOCALORIG", BigDecimal.valueOf(codLocalCtrlP));
                                                        // When a transfer is being duplicated and has no
                                                        // destination local, the origin local is copied into
                                                        // it, so the duplicated item stays a same-place
                                                        // transfer.
                                                        if (booTransferencia && duplicandoNota && iteVO.asInt("CODLOCALDEST") == 0) {
                                                            iteVO.setProperty("CODLOCALDEST", BigDecimal.valueOf(codLocalCtrlP));
                                                        }
                                                    }

                                                    BigDecimal codLocalOrigemItemAnterior = null;
                                                    if (oldIteVO != null) {
                                                        codLocalOrigemItemAnterior = oldIteVO.asBigDecimal("CODLOCALORIG");
                                                    }

                                                    iteVO.setProperty("CODLOCALORIG", CentralItemNota.getLocal(BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("CODLOCALORIG")), codLocalOrigemItemAnterior, iteVO.asBigDecimal("CODPROD"), cabVO, true, iteVO.asBigDecimal("SEQUENCIA")));
                                                    if (booTransferencia && duplicandoNota && iteVO.asInt("CODLOCALDEST") == 0) {
                                                        iteVO.setProperty("CODLOCALDEST", BigDecimal.valueOf(codLocalCtrlP));
                                                    }
                                                }
                                            }

                                            // Transfer-specific local validation is skipped while
                                            // duplicating, because the copied items already passed
                                            // it on the source note.
                                            boolean validaTransferencia = booTransferencia && !duplicandoNota;
                                            ValidaLocalNaTransferencia.validaInformacaoLocal(iteVO, cabVO, proVO, duplicandoNota, validaTransferencia);
                                            ValidaLocalNaTransferencia.valida(iteVO, cabVO, proVO, validaTransferencia);
                                            String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(iteVO.asBigDecimal("CODEMP"), iteVO.asBigDecimal("CODPROD"));
                                            // Lot-status rules apply only to lot-controlled
                                            // products that use lot status, and never to purchases
                                            // ('C' or 'O' on the TOP). Returns compare against the
                                            // status stored in stock. Other notes compare against
                                            // the TOP's STATUSBAIXAEST.
                                            if ("L".equals(tipoControleEstoque) && "S".equals(proVO.asString("USASTATUSLOTE")) && "C-O".indexOf(topVO.asString("TIPMOV")) == -1) {
                                                if ("D".equals(cabVO.asString("TIPMOV"))) {
                                                    // Reads the lot status recorded in TGFEST for this
                                                    // product, company and trimmed control. When no row
                                                    // has a status, null comes back and the return is
                                                    // accepted.
                                                    String statusLote = NativeSql.getString("STATUSLOTE", "TGFEST", "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL", new Object[]{iteVO.asBigDecimal("CODPROD"), iteVO.asBigDecimal("CODEMP"), ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLE"))});
                                                    if (statusLote != null && !statusLote.equals(iteVO.asString("STATUSLOTE"))) {
                                                        // An item with no status is described as 'N' in the
                                                        // message, so the data-dictionary lookup always gets
                                                        // a value to translate.
                                                        String statusLoteTGFITE = iteVO.asString("STATUSLOTE") != null ? iteVO.asString("STATUSLOTE") : "N";
                                                        FieldOption statusLoteItem = DataDictionaryUtils.getFieldOptionPorValor("TGFITE", "STATUSLOTE", statusLoteTGFITE);
                                                        FieldOption statusLoteEstoque = DataDictionaryUtils.getFieldOptionPorValor("TGFITE", "STATUSLOTE", statusLote);
                                                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03249", new IllegalStateException(String.format("'Status Lote' definido no item (%s) está diferente do Status Lote presente no estoque (%s), altere o Status Lote do item para %s e tente novamente.", statusLoteItem.getDescription(), statusLoteEstoque.getDescription(), statusLoteEstoque.getDescription())));
                                                    }
                                                } else if (!"N".equals(topVO.asString("STATUSBAIXAEST")) && EstoqueHelpper.isDifferentStatusLote(iteVO.asString("STATUSLOTE"), topVO.asString("STATUSBAIXAEST")) && "N".equals(topVO.asString("UTILIZAWMS")) && (!"F".equals(cabVO.asString("TIPMOV")) || !"V".equals(iteVO.asString("USOPROD")))) {
                                                    throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03248", new IllegalStateException(String.format("'Status para Baixa no estoque' definido na TOP está diferente Status do Lote do item.\nProduto: <b>%s - %s</b>", iteVO.asBigDecimalOrZero("CODPROD").toPlainString(), proVO.asString("DESCRPROD"))));
                                                }
                                            }

                                            // A TOP with VENDITE 'S' requires a seller on every
                                            // item, and a code of 0 counts as missing.
                                            if ("S".equals(topVO.asString("VENDITE")) && iteVO.asInt("CODVEND") == 0) {
                                                throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03250", new IllegalArgumentException("O vendedor deve ser informado para este item."));
                                            } else {
                                                // A com.parc.utiliza.exec.acessor value of 0, or no
                                                // value at all, labels the role "Executante"; any
                                                // other value labels it "Assessor". Only the error
                                                // text changes.
                                                boolean booExecutante = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 0;
                                                String strExecutante = null;
                                                if (booExecutante) {
                                                    strExecutante = "Executante";
                                                } else {
                                                    strExecutante = "Assessor";
                                                }

                                                if ("S".equals(topVO.asString("EXECITE")) && iteVO.asInt("CODEXEC") == 0) {
                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03251", new IllegalArgumentException("O " + strExecutante + " deve ser informado para este item."));
                                                } else {
                                                    // CONTROLE is normalized and written back here,
                                                    // before every later comparison, so the lot,
                                                    // validity, grade and list checks all see the
                                                    // trimmed value.
                                                    iteVO.setProperty("CONTROLE", ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLE")));
                                                    // On non-duplicated transfers with lot validity
                                                    // enabled, an empty destination control is filled
                                                    // from the origin. For lot-controlled products, a
                                                    // typed destination must equal the origin after
                                                    // trimming.
                                                    boolean booLoteDtValTransf = validaTransferencia && (Boolean) MGECoreParameter.getParameter("com.utiliza.validade.lote");
                                                    if (booLoteDtValTransf) {
                                                        if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null) {
                                                            iteVO.setProperty("CONTROLEDEST", iteVO.asString("CONTROLE"));
                                                        } else if ("L".equals(tipoControleEstoque)) {
                                                            iteVO.setProperty("CONTROLEDEST", ComercialUtils.trimControleEstoque(iteVO.asString("CONTROLEDEST")));
                                                            if (!iteVO.asString("CONTROLE").equals(iteVO.asString("CONTROLEDEST"))) {
                                                                throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03252", new IllegalStateException("Lote de Destino tem que ser igual ao Lote de Origem na Transferência."));
                                                            }
                                                        }
                                                    }

                                                    Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
                                                    Boolean validaControleAdicionalPorDtVal = MGECoreParameter.getParameterAsBoolean("com.valida.controle.validade");
                                                    // Validity-date-controlled products ('V') need a
                                                    // control value unless the note is being duplicated.
                                                    // The check runs only when
                                                    // com.valida.controle.validade is on.
                                                    if (validaControleAdicionalPorDtVal && StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null && !duplicandoNota && "V".equals(tipoControleEstoque)) {
                                                        String descrProd = proVO.asLong("CODPROD") + " - " + proVO.asString("DESCRPROD");
                                                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07982", new Exception("O produto " + descrProd + " é controlado por Data de Validade e nenhum controle foi informado."));
                                                    } else {
                                                        String descrProd;
                                                        // Grade-controlled products need a control value and
                                                        // must pass the default-grade validation, except
                                                        // during duplication or on cost write-down TOPs.
                                                        if (!duplicandoNota && "G".equals(tipoControleEstoque) && !isRebaixaCusto) {
                                                            if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null) {
                                                                descrProd = proVO.asLong("CODPROD") + " - " + proVO.asString("DESCRPROD");
                                                                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06798", new Exception("O produto " + descrProd + " é controlado por grade e nenhum controle foi informado."));
                                                            }

                                                            GradeProdutoHelper.validarGradePadrao(iteVO, cabVO);
                                                        }

                                                        // List-controlled products ('S') take their allowed
                                                        // controls from LISCONTEST, one per line. CRLF is
                                                        // reduced to LF first, and each option is normalized
                                                        // the same way as CONTROLE, so the contains test
                                                        // compares like with like.
                                                        if (!duplicandoNota && "S".equals(tipoControleEstoque) && !isRebaixaCusto) {
                                                            descrProd = proVO.asLong("CODPROD") + " - '" + proVO.asString("DESCRPROD") + (StringUtils.isEmpty(proVO.asString("COMPLDESC")) ? "" : " - " + proVO.asString("COMPLDESC").trim()) + "'";
                                                            String lisContEst = proVO.asString("LISCONTEST");
                                                            Boolean ehNegociacao = JapeSession.getPropertyAsBoolean("br.com.mgeserv.eh.negociacao", Boolean.FALSE);
                                                            if (StringUtils.getEmptyAsNull(lisContEst) == null) {
                                                                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03253", new Exception("Controle por Lista precisa ter a \"Lista de opções\" preenchida."));
                                                            }

                                                            String titContEst = StringUtils.getEmptyAsNull(proVO.asString("TITCONTEST")) == null ? "(Controle de estoque sem título)" : proVO.asString("TITCONTEST");
                                                            lisContEst = lisContEst.replaceAll("\r\n", "\n");
                                                            Collection<String> listaControles = Arrays.asList(lisContEst.split("\n"));
                                                            Collection<String> novaListaControles = new ArrayList();
                                                            Iterator<String> ite = listaControles.iterator();

                                                            while(ite.hasNext()) {
                                                                String controle = ite.next();
                                                                novaListaControles.add(ComercialUtils.trimControleEstoque(controle));
                                                            }

                                                            listaControles = novaListaControles;
                                                            Boolean isFromCarrinhoCompras = JapeSession.getPropertyAsBoolean("inclusao.via.consulta.produtos", false);
                                                            // Items added from PDV web or from the
                                                            // product-search cart skip the required-control and
                                                            // list-membership checks for the origin control. The
                                                            // transfer destination checks below still apply.
                                                            if (isFromPDVWeb || isFromCarrinhoCompras) {
                                                                // pula validação de controle obrigatório
                                                            } else {
                                                                // During a negotiation
                                                                // (br.com.mgeserv.eh.negociacao), an empty control
                                                                // or one outside the list is also accepted.
                                                                if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLE")) == null && !ehNegociacao) {
                                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03255", new IllegalArgumentException("Campo " + titContEst + " do produto " + descrProd + " deve ser informado."));
                                                                }

                                                                if (!listaControles.contains(iteVO.asString("CONTROLE")) && !ehNegociacao) {
                                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03254", new IllegalArgumentException(titContEst + ": controle '" + iteVO.asString("CONTROLE") + "' do produto " + descrProd + " no existe na lista de controles do estoque."));
                                                                }
                                                            }

                                                            // On transfers, the destination control of a
                                                            // list-controlled product must be filled and must be
                                                            // one of the options, whatever the origin of the
                                                            // call.
                                                            if (booTransferencia) {
                                                                if (StringUtils.getEmptyAsNull(iteVO.asString("CONTROLEDEST")) == null) {
                                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03257", new IllegalArgumentException("Campo " + titContEst + "(destino) do produto " + descrProd + " deve ser informado."));
                                                                }

                                                                if (!listaControles.contains(iteVO.asString("CONTROLEDEST"))) {
                                                                    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E03256", new IllegalArgumentException(titContEst + ": controle '" + iteVO.asString("CONTROLEDEST") + "' do produto " + descrProd + " não existe na lista de controles do estoque."));
                                                                }
                                                            }
                                                        }

                                                        // When the purchase-table-by-result-center parameter
                                                        // is on, a purchase item with no NUTAB is an error.
                                                        // This needs the TOP to set VALTBCOMPCR, the partner
                                                        // to use supplier tables and the TOP not to be a
                                                        // cost write-down.
                                                        if (iteVO.asBigDecimal("NUTAB") == null && (Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado") && "S".equals(topVO.asString("VALTBCOMPCR")) && ComercialUtils.ehCompra(topVO.asString("TIPMOV")) && "S".equals(cabVO.asString("Parceiro.USATABCRFORN")) && "N".equals(topVO.asString("PERMDESTVBATPREBCUS"))) {
                                                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E03258", new Exception(String.format("Não foi encontrado tabela de preço vínculada para o parceiro: <b>%d - %s</b> e Centro de Result.: <b>%d - %s</b>", cabVO.asBigDecimalOrZero("CODPARC").intValue(), cabVO.asString("Parceiro.NOMEPARC"), cabVO.asBigDecimalOrZero("CODCENCUS").intValue(), cabVO.asString("CentroResultado.DESCRCENCUS"))));
                                                        }

                                                        // Per-item minimum purchase grouping for purchases
                                                        // that are not being duplicated. Lot-controlled
                                                        // products are left out here. The after-persist
                                                        // hooks run the note-level lot check when the note
                                                        // status is 'L'.
                                                        if (!duplicandoNota && ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) && !"S".equals(topVO.asString("IGNORARAGRUPMINDEV"))) {
                                                            JdbcWrapper jdbc = null;

                                                            try {
                                                                jdbc = dwfEntityFacade.getJdbcWrapper();
                                                                jdbc.openSession();
                                                                iteVO.asDymamicVO("Produto");
                                                                if (!"L".equals(tipoControleEstoque)) {
                                                                    ComercialUtils.validarAgrupamentoMinCpa(jdbc, iteVO.asDouble("QTDNEG"), iteVO.asBigDecimal("CODPROD"), cabVO.asBigDecimal("CODPARC"), iteVO.asString("CODVOL"));
                                                                }
                                                            } finally {
                                                                // The JDBC session is released in finally, even when
                                                                // the grouping validation throws.
                                                                JdbcWrapper.closeSession(jdbc);
                                                            }
                                                        }

                                                        // The change timestamp and the logged user are
                                                        // written on every insert and edit that reaches this
                                                        // point, after all checks have passed.
                                                        iteVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                                                        iteVO.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
                                                        BigDecimal codDocArrecad = iteVO.asBigDecimal("CODDOCARRECAD");
                                                        String numDocArrecad = iteVO.asString("NUMDOCARRECAD");
                                                        // The collection-document model and number must be
                                                        // filled together. For example, a model code with no
                                                        // number reports the model's data-dictionary
                                                        // description when one exists, and the plain code
                                                        // otherwise.
                                                        if (codDocArrecad != null && numDocArrecad == null) {
                                                            FieldOption fieldOption = DataDictionaryUtils.getFieldOptionPorValor("TGFCAB", "CODDOCARRECAD", codDocArrecad.toString());
                                                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06799", new IllegalStateException(String.format("O campo '%s' está igual a '%s', nesse caso o campo '%s' não pode ficar vazio.", "Cód. Mod. Documento de arrecadação", fieldOption != null ? codDocArrecad.toString() + " - " + fieldOption.getDescription() : codDocArrecad.toString(), "Número Documento de arrecadação")));
                                                        } else if (numDocArrecad != null && codDocArrecad == null) {
                                                            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E06800", new IllegalStateException(String.format("O campo '%s' está igual a '%s', nesse caso o campo '%s' não pode ficar vazio.", "Número Documento de arrecadação", numDocArrecad, "Cód. Mod. Documento de arrecadação")));
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03243", new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", proVO.asBigDecimal("CODPROD"), proVO.asString("DESCRPROD"))));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Used for cost write-down TOPs. A local that is already set is kept; only a null local
     * becomes 0.
     */
    private void validarLocalRebaixaCusto(DynamicVO iteVO) {
        if (iteVO.getProperty("CODLOCALORIG") == null) {
            iteVO.setProperty("CODLOCALORIG", BigDecimal.ZERO);
        }

    }

    /**
     * Returns true when the TOP code appears in the comma-separated
     * mge.desconsidera.marcacao.produto parameter. Entries are compared exactly, without trimming.
     * For example, "10,20" matches TOP 20, but "10, 20" does not, because the entry is " 20".
     */
    private boolean ignorarValidacaoPermiteCompraPorTOP(BigDecimal codTop) throws Exception {
        boolean contem = false;
        String desconsMarcProd = (String)MGECoreParameter.getParameter("mge.desconsidera.marcacao.produto");
        List<String> topsList = Arrays.asList(desconsMarcProd.split(","));
        Iterator<String> iterator = topsList.iterator();

        while(iterator.hasNext()) {
            String top = iterator.next();
            if (codTop.toString().equals(top)) {
                contem = true;
                break;
            }
        }

        return contem;
    }
}
