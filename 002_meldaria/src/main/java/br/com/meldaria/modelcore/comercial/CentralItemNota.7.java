package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashSet;

import javax.ejb.FinderException;

/**
 * Recalculates an item's dependent fields after one field is edited. The fields below hold the
 * note, product, operation type and parameters that recalcularValores reads after calling
 * inicializaNota.
 */
public class CentralItemNota {

    /**
     * Divisions of unbounded decimals need a MathContext. Without one, a quotient such as 1/3
     * throws ArithmeticException. Here it is 64 significant digits, rounded HALF_UP.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
    /**
     * Same precision and rounding as mathCtx. The complementary-note quantity and the
     * unit-conversion check use this one.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

    private DynamicVO cabVO;  // CabecalhoNota
    private DynamicVO prodVO; // Produto
    private DynamicVO topVO;  // Tipo de Operação
    private DynamicVO tpvVO;  // TipoNegociacao
    private EntityFacade dwfEntityFacade;
    private ImpostosHelpper impostosHelpper;
    private boolean calcPrecoICMS;

    private boolean ehCompra;
    private boolean ehCupomFiscal;

    private boolean paramArredondaDesconto2CasasDecimais;
    private boolean paramPodeAlterarSemFin;
    private boolean paramPrecoUnidAlt;
    private boolean paramUsaDescontoPorRegiaoFOB;
    private boolean paramUtilizaControle;
    private boolean paramExcluiUtilizaControle;
    private boolean paramPrecoPorControle;
    private boolean paramControlaCustoPorControle;
    private boolean usaDescontoBonificacao;
    private boolean validarQtdEntrege;
    private int paramDecPreco;
    private boolean utilizaControleCustoParaPreco;
    private String mascarapercdesc;

    // Recalcula os valores do item conforme o campo alterado.
    public void recalcularValores(String campoAlterado, String valorAnterior, final DynamicVO itemVO, final BigDecimal nuNota) throws Exception {
        // Runs again on the recursive QTDNEG call made at the end of the CODVOL branch, so the
        // invoiced-item check below is applied twice in that flow.
        inicializaNota(nuNota, itemVO.asBigDecimal("CODPROD"));
        // Editing is refused only when all of these hold: validation is on, some quantity was
        // already delivered, the note does not allow partial invoiced changes, and either the
        // parameter forbids changes without financial data or the TOP updates financials (ATUALFIN
        // non-zero).
        if (validarQtdEntrege && itemVO.asDouble("QTDENTREGUE") != 0.0 && (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) && (!paramPodeAlterarSemFin || topVO.asInt("ATUALFIN") != 0)) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E02001", new Exception("Este produto já foi faturado, veja 'Qtde Entregue'. Não pode ser alterado."));
        }
        HashSet<Integer> topsQtdZero = new HashSet<Integer>();
        String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");
        try {
            // Newlines and semicolons are treated as commas. Integer.valueOf does not trim, and
            // the first bad token ends the loop. "10;20\n30" gives {10, 20, 30}. "10, 20" gives
            // {10}, because " 20" fails. An empty or null parameter leaves the set empty.
            for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(","))
                topsQtdZero.add(Integer.valueOf(top));
        } catch (Exception e) {
            // parâmetro vazio ou inválido: mantém as TOPs lidas até aqui
        }
        // This local hides the topVO field. Every later topVO reference in this method reads the
        // operation type reached through the header.
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
        // True only when the item's unit differs from the product's unit and an alternative-unit
        // record exists for it. A different unit without a record is treated like the standard
        // unit.
        boolean volumeAlternativo = !volumeIgual && volAltVO != null;
        boolean ehNotaComplemento = "S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehNotaAjuste = "A".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"));
        boolean ehCteComplemento = "C".equals(cabVO.asString("TipoOperacao.TIPOCTE"));
        // Tax fields typed directly on complementary, adjustment or CT-e complement notes with
        // CALCICMS "B" are left untouched. The ICMS and IPI branches below are skipped for them.
        boolean digitandoComplemento = (topVO != null) && "B".equals(topVO.asString("CALCICMS")) && (ehNotaComplemento || ehNotaAjuste || ehCteComplemento);
        boolean digita = (topVO != null) && ("B".equals(topVO.asString("CALCICMS")) || "D".equals(topVO.asString("CALCICMS")));
        boolean confereDigitacaoIcmsIpi = MGECoreParameter.getParameterAsBoolean("mgecom.confere.digitacao.icms.ipi");
        boolean atualizaCalculoISS = MGECoreParameter.getParameterAsBoolean("mgecom.central.item.atualiza.calculo.iss");
        boolean aceitaZeroNotaComplementar = (Boolean) MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar");
        boolean isTopsQtdZero = topsQtdZero.contains(topVO.asBigDecimal("CODTIPOPER").intValue());
        BigDecimal qtdNegAux = BigDecimal.ZERO;
        // Taken before any branch changes the item. The complementary-note block in the VLRUNIT
        // branch needs the total and unit price as they were before the edit.
        BigDecimal vlrTotAux = itemVO.asBigDecimalOrZero("VLRTOT");
        BigDecimal vlrUnitAux = itemVO.asBigDecimalOrZero("VLRUNIT");

        if ("VLRTOT".equals(campoAlterado)) {
            // Zero quantity would make the division below fail, so the unit price cannot be
            // derived from a total.
            if (itemVO.asDouble("QTDNEG") == 0.0)
                throw SKError.registry(TSLevel.ERROR, "CORE_E02006", new Exception("Informe a quantidade primeiro."));
            if (ehCompra) {
                // Unit price is total divided by quantity, then rounded. With VLRTOT 100, QTDNEG 3
                // and 2 decimals, the result is 33.33. Purchases use the global price decimals;
                // sales use the item's own precision.
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)));
            }
            // VLRUNIDPAD always holds the price in the product's registered unit. For the standard
            // unit it equals VLRUNIT.
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            }
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            recalculaValorDescontoBonificacao(itemVO);
        } else if ("QTDNEG".equals(campoAlterado)) {
            itemVO.setAceptTransientProperties(true);
            // Marker left on the VO for the rest of the flow. This method never clears it.
            itemVO.setProperty("__ATUALIZANDO_QTDNEG", Boolean.TRUE);
            boolean manterVrlUnitInformadoPeloCarrinho = (itemVO.containsProperty("MANTERVLRUNITINFORMADO")) && (itemVO.asBoolean("MANTERVLRUNITINFORMADO"));
            boolean informarPreco = itemVO.containsProperty("INFORMARPRECO") ? (boolean) itemVO.getProperty("INFORMARPRECO") : false;

            boolean fluxoConferencia = itemVO.containsProperty("__FLUXO_CONFERENCIA") ? (boolean) itemVO.getProperty("__FLUXO_CONFERENCIA") : false;
            boolean paramRecalcValItemConf = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.conferencia.recalcular.item");
            // In the conference flow the typed price is kept unless the parameter asks for items
            // to be recalculated.
            boolean mantemPrecoConferencia = fluxoConferencia ? !paramRecalcValItemConf : false;
            // The dynamic price is recomputed only when no caller has pinned the unit price: cart,
            // informed price, note duplication or conference.
            if (
                    (!manterVrlUnitInformadoPeloCarrinho)
                            && (!informarPreco)
                            && (!isDuplicandoNota())
                            && !mantemPrecoConferencia
            ) {
                recalcularPrecoDinamico(itemVO, volAltVO, volumeAlternativo);
            }
            
            // The header is read again from persistence to get the negotiation type, date and
            // partner. The cabVO field is not used here.
            DynamicVO tgfCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
            Collection<DynamicVO> tgfTpv = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?", new Object[]{tgfCabVO.asBigDecimal("CODTIPVENDA")}));
            if (tgfTpv.isEmpty()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02005", new PersistenceException("Tipo de negociação não existente"));
            }
            DynamicVO tgfTpvVO = tgfTpv.iterator().next();
            boolean ignorarDescontQtd = (itemVO.containsProperty("IGNOREDESCPROMOQTD")) && (itemVO.asBoolean("IGNOREDESCPROMOQTD"));
            // This is a substring test. "D" or "Q" enables the quantity promotion; so does any
            // other substring of "D-Q".
            if ((!ignorarDescontQtd) && (tgfTpvVO.asString("DESCPROM") != null) && ("D-Q".indexOf(tgfTpvVO.asString("DESCPROM")) > -1)) {
                ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
                params.data = tgfCabVO.asTimestamp("DTNEG");
                params.codEmp = (tgfCabVO.asBigDecimal("CODEMP"));
                params.codProd = (itemVO.asBigDecimal("CODPROD"));
                params.codParc = (tgfCabVO.asBigDecimal("CODPARC"));
                params.codLocal = (itemVO.asBigDecimal("CODLOCALORIG"));
                params.finalidade = (1);
                params.tpvVO = (tgfTpvVO);
                // With CALCULAVALORESCENTRAL set, the promotion is looked up by the quantity in
                // the registered unit, not the typed one.
                if (volumeAlternativo && (itemVO.containsProperty("CALCULAVALORESCENTRAL")) && (itemVO.asBoolean("CALCULAVALORESCENTRAL")))
                    params.qtdNeg = (UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
                else {
                    params.qtdNeg = (itemVO.asBigDecimalOrZero("QTDNEG"));
                }
                params.itemVO = (itemVO);
                params.nuNota = (nuNota);
                params.codVend = (tgfCabVO.asBigDecimal("CODVEND"));
                params.codVol = itemVO.asString("CODVOL");
                // Resolved only if the promotion lookup asks for it. The item's NUTAB is used when
                // positive. Otherwise the product's price table is looked up, with zero when none
                // is found.
                params.recuperaCodTab = new ComercialUtils.RecuperaCodTab() {
                    @Override
                    public BigDecimal getNuTab() throws Exception {
                        if (itemVO.asInt("NUTAB") > 0) {
                            return itemVO.asBigDecimal("NUTAB");
                        } else {
                            ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"),
                                    itemVO.asString("CONTROLE"), nuNota);
                            return BigDecimalUtil.getValueOrZero(pui.getNuTab());
                        }
                    }
                };
                ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
                boolean inicializandoProduto = itemVO.containsProperty("inicializando.produto");
                boolean converteu = false;
                if (dp.isDescontoPorQuantidade()) {
                    // Type 1 means the promotion gives a percentage, so dp.valor goes to PERCDESC.
                    // Any other type gives a price, which is compared with the base and table
                    // prices below.
                    if (dp.getTipo() == 1) {
                        // An item that already carries a promotional price goes back to the table
                        // price (VLRCUS) before the percentage applies.
                        if ((itemVO.asDouble("NUPROMOCAO") > 0.0) && (itemVO.asDouble("VLRVENDAPROMO") > 0.0)) {
                            BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
                            if (precoTabela != null) {
                                itemVO.setProperty("VLRCUS", precoTabela);
                                if (volumeAlternativo) {
                                    // Records that VLRUNIT is now in the alternative unit.
                                    // PRECOBASE computed from it later must be converted back to
                                    // the registered unit.
                                    converteu = true;
                                    precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
                                }
                                itemVO.setProperty("VLRUNIT", precoTabela);
                                itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
                            }
                        }
                        itemVO.setProperty("PERCDESC", dp.valor);
                        itemVO.setProperty("PERCDESCTGFDES", dp.valor);
                    } else {
                        itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
                        itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
                        boolean temAlgumaFaixaDePromoAplicada = (itemVO.asDouble("NUPROMOCAO") > 0.0) && (itemVO.asDouble("VLRVENDAPROMO") >= 0.0);
                        // A promotional price above the base price is not used when no promotion
                        // range is active. The base price is kept instead.
                        if ((dp.getValor().compareTo(BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PRECOBASE"), prodVO.asInt("DECVLR"))) > 0) &&
                                (!temAlgumaFaixaDePromoAplicada)) {
                            BigDecimal precoVendaPromocao = itemVO.asBigDecimalOrZero("PRECOBASE");
                            if ((volumeAlternativo) && (!inicializandoProduto)) {
                                converteu = true;
                                precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
                            }
                            itemVO.setProperty("VLRUNIT", precoVendaPromocao);
                        } else {
                            BigDecimal precoTabela = itemVO.asBigDecimal("VLRCUS");
                            // A promotional price above the table price is also not used. The
                            // table price wins and the promotional marker is reset.
                            if ((precoTabela != null) && (dp.getValor().compareTo(precoTabela) > 0)) {
                                if ((volumeAlternativo) && (!inicializandoProduto)) {
                                    converteu = true;
                                    precoTabela = UnidadeProdutoUtils.getValorVolumeAlternativo(precoTabela, volAltVO);
                                }
                                itemVO.setProperty("VLRUNIT", precoTabela);
                                itemVO.setProperty("VLRVENDAPROMO", BigDecimal.ZERO);
                            } else {
                                BigDecimal precoVendaPromocao = dp.getValor();
                                // VLRVENDAPROMO keeps the promotion price before the negotiation
                                // type's interest or discount. VLRUNIT receives the adjusted
                                // value.
                                itemVO.setProperty("VLRVENDAPROMO", precoVendaPromocao);
                                precoVendaPromocao = aplicaJuroDescontoTipoNegociacao(itemVO, precoVendaPromocao);
                                if ((volumeAlternativo) && (!inicializandoProduto)) {
                                    converteu = true;
                                    precoVendaPromocao = UnidadeProdutoUtils.getValorVolumeAlternativo(precoVendaPromocao, volAltVO);
                                }
                                itemVO.setProperty("VLRUNIT", precoVendaPromocao);

                            }
                        }
                    }
                    itemVO.setProperty("NUPROMOCAO", dp.nuPromocao);
                    ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
                    pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                    pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
                    pui.setNuTab(itemVO.asBigDecimal("NUTAB"));
                    pui.setVlrCus(itemVO.asBigDecimal("VLRCUS"));
                    pui.setControle(itemVO.asString("CONTROLE"));
                    pui.setCodLocalOrig(itemVO.asBigDecimal("CODLOCALORIG"));
                    pui.setQtdNeg(itemVO.asBigDecimal("QTDNEG"));

                    // The flex base price is recomputed from the unit price just decided.
                    // Otherwise PRECOBASE would still reflect the price before the promotion.
                    ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
                    ccFlexHelp.setCabecalhoNota(cabVO);
                    ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
                    ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
                    ccFlexHelp.setPrecoUnitarioInfo(pui);
                    ccFlexHelp.calculaPrecoBaseFlex();

                    // calculaPrecoBaseFlex worked from an alternative-unit price. PRECOBASE is
                    // kept in the registered unit.
                    if (converteu) {
                        pui.setPrecoBase(UnidadeProdutoUtils.getValorVolumeCadastro(pui.getPrecoBase(), volAltVO));
                    }
                    itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                }
            }
            if (volumeIgual) {
                // Volume is quantity times unit volume, for example 4 x 0.25 = 1.00. It is left
                // unchanged when the unit differs and has no alternative record.
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
            } else if (volAltVO != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(volAltVO.asBigDecimalOrZero("M3")));
            }
            if (volumeAlternativo && (itemVO.containsProperty("CALCULAVALORESCENTRAL")) && (itemVO.asBoolean("CALCULAVALORESCENTRAL")))
                itemVO.setProperty("QTDUNIDPAD", UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
            else {
                itemVO.setProperty("QTDUNIDPAD", itemVO.asBigDecimalOrZero("QTDNEG"));
            }
            verificaPerdaPrecisao(itemVO, nuNota);
            // The first argument is false while duplicating a note.
            calcularValorTotal(!isDuplicandoNota(), itemVO, false, volumeAlternativo);
            if (isRecalcularPrecoBase(itemVO)) {
                BigDecimal precoBase;
                // Base price = total minus the rounded base discount, divided by the
                // registered-unit quantity. VLRTOT 200, PERCDESCBASE 10 and QTDUNIDPAD 4 give (200
                // - 20) / 4 = 45. When either value is zero the undivided total is stored.
                precoBase = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESCBASE") / 100.0, 2));
                if ((precoBase.compareTo(BigDecimal.ZERO) != 0) && (BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("QTDUNIDPAD")) != 0)) {
                    precoBase = precoBase.divide(itemVO.asBigDecimal("QTDUNIDPAD"), this.mathCtx);
                }
                itemVO.setProperty("PRECOBASE", precoBase);
            }
        } else if (("VLRUNITLIQ".equals(campoAlterado)) || ("VLRUNITLIQMOE".equals(campoAlterado))) {
            // Returning here also skips the VLRTOTLIQ and VLRUNITLIQ update at the end of the
            // method.
            if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0)
                return;
            // An empty previous value counts as zero, so any non-zero net price counts as a
            // change.
            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(valorAnterior);
            if (StringUtils.getEmptyAsNull("VLRUNITLIQ") == null)
                throw SKError.registry(TSLevel.ERROR, "CORE_E02003", new Exception("Valor não foi informado."));
            BigDecimal valor;
            // Rounding needs product and unit to know the precision. Without them the typed value
            // is used as is.
            if ((itemVO.getProperty("CODPROD") != null) && (itemVO.asString("CODVOL") != null)) {
                if (ehCompra) {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), paramDecPreco);
                } else {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), getCasasDecimais(volumeAlternativo));
                }
            } else {
                valor = itemVO.asBigDecimal("VLRUNITLIQ");
            }

            // Discount = total minus quantity times net unit, rounded to 2 decimals. VLRTOT 100,
            // QTDNEG 3 and net 30 give 10. It goes negative when the net unit is above the gross
            // unit.
            BigDecimal vlrDesc = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2), mathCtx);

            if ((ehCupomFiscal) && (vlrDesc.doubleValue() < 0.0)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02004", new Exception("TOP de Cupon Fiscal não pode ter Desconto negativo."));
            }
            // Recalculates only when the net price really changed, unless ICMS must be embedded in
            // the price.
            if ((valor.doubleValue() != vlrAnterior.doubleValue()) || (calcPrecoICMS)) {
                if (calcPrecoICMS) {
                    DynamicVO parcEmpVO = null;
                    try {
                        // A missing partner/company ICMS group row leaves parcEmpVO null, which
                        // skips the embedded-price step.
                        parcEmpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{cabVO.getProperty("CODEMP"), cabVO.getProperty("CODPARC")});
                    } catch (FinderException e) {
                    }

                    if ((parcEmpVO != null) && (parcEmpVO.asDouble("INDPRECOEMBUT") != 0.0)) {
                        BigDecimal precoEmbut = BigDecimal.ZERO;
                        if ((!"B".equals(topVO.asString("CALCICMS"))) && (!"A".equals(topVO.asString("CALCICMS"))) &&
                                ("S".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"),
                                        itemVO.asBigDecimalOrZero("CODPROD"))))) {

                            DynamicVO empVO = cabVO.asDymamicVO("Empresa.EmpresaFinanceiro");
                            impostosHelpper = getImpostosHelpper();
                            if ("S".equals(empVO.asString("CALCICMS"))) {
                                ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();
                                ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                                ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
                                ctxAliq.setCodGrupoProd(prodVO.asBigDecimal("CODGRUPOPROD"));
                                ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
                                ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
                                ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
                                ctxAliq.setCodProd(itemVO.asBigDecimal("CODPROD"));
                                ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));

                                ctxAliq.setCodFinalidadeOperacao(itemVO.asBigDecimal("NUFOP"));
                                ctxAliq.setCodCidIniCTe(cabVO.asBigDecimal("CODCIDINICTE"));
                                ctxAliq.setCodCidFimCTe(cabVO.asBigDecimal("CODCIDFIMCTE"));
                                impostosHelpper.abreAliquota(ctxAliq);
                            }
                            BigDecimal grpICMSParceiro = ComercialUtils.getGrupoICMSParceiro(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"));

                            // Verifica se a restrição (ou a segunda) é 'E' (Exceção) para o grupo de ICMS do parceiro
                            if (("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao)) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao) == 0) ||
                                    ("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao2)) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao2) == 0)) {
                                precoEmbut = parcEmpVO.asBigDecimalOrZero("INDPRECOEMBUT");
                            }
                            // Undoes the state opened by abreAliquota before the helper is reused.
                            impostosHelpper.reinicializaAliquota();
                        }
                        if (precoEmbut.doubleValue() != 0.0) {
                            // Gross price = net x (1 + index/100). With net 50 and index 18 this
                            // gives 59.00. The discount is then taken against the new total while
                            // the net unit stays as typed.
                            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valor.multiply(BigDecimal.ONE.add(precoEmbut.divide(BigDecimal.valueOf(100),
                                    mathCtx))), getCasasDecimais(volumeAlternativo)));
                            if (volumeAlternativo) {
                                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                            } else {
                                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
                            }
                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                            // Recomputed because calcularValorTotal changed VLRTOT. The old
                            // difference no longer matches.
                            vlrDesc = (itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2)));
                        }
                    }
                }
                // A zero ICMS base is cleared to null only on a first entry (previous value zero)
                // and never when CALCICMS is "B".
                if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0) && (vlrAnterior.doubleValue() == 0.0)) {
                    itemVO.setProperty("BASEICMS", null);
                }
                if (itemVO.getProperty("CODPROD") == null) {
                    itemVO.setProperty("VLRDESC", vlrDesc);
                } else if (ehCompra) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, paramDecPreco));
                } else {
                    // Sales may force the discount to 2 decimals by parameter. Otherwise they use
                    // the item's price precision.
                    int precisao = paramArredondaDesconto2CasasDecimais ? 2 : (getCasasDecimais(volumeAlternativo));
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, precisao));
                }
                BigDecimal valorTotalDesconto = getValorTotalParaDesconto(itemVO);
                if ((valorTotalDesconto != null) && (valorTotalDesconto.doubleValue() != 0.0)) {
                    BigDecimal valorDesconto = itemVO.asBigDecimalOrZero("VLRDESC");
                    // Percentage = discount / base x 100. A discount of 10 on 200 gives 5.
                    BigDecimal percentualDesconto = valorDesconto.divide(valorTotalDesconto, mathCtx).multiply(BIGD_100);
                    if (volumeAlternativo) {
                        if (StringUtils.getEmptyAsNull(mascarapercdesc) != null) {
                            // Formatting and parsing back rounds the percentage to the mask's
                            // decimals. DecimalFormat rounds HALF_EVEN by default.
                            DecimalFormat dfFormat = new DecimalFormat(mascarapercdesc);
                            String valorPerDesc = dfFormat.format(percentualDesconto);
                            itemVO.setProperty("PERCDESC", BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
                        } else {
                            percentualDesconto = BigDecimalUtil.getRounded(percentualDesconto, 2);
                            itemVO.setProperty("PERCDESC", percentualDesconto);
                        }
                    } else {
                        itemVO.setProperty("PERCDESC", percentualDesconto);
                        ajustarCasasDecimaisDesconto(itemVO, volumeAlternativo);
                    }
                }
                limpaImpostos(itemVO);
            }
        } else if ("PERCDESC".equals(campoAlterado)) {
            boolean recalculaPrecoDinamico = MGECoreParameter.getParameterAsBoolean("mge.central.item.recalcular.preco.dinamico");
            boolean manterVrlUnitInformadoPeloCarrinho = (itemVO.containsProperty("MANTERVLRUNITINFORMADO")) && (itemVO.asBoolean("MANTERVLRUNITINFORMADO"));
            boolean informarPreco = itemVO.containsProperty("INFORMARPRECO") ? (boolean) itemVO.getProperty("INFORMARPRECO") : false;
            // Unlike the quantity branch, the dynamic price here depends on the parameter as well.
            if (
                    (recalculaPrecoDinamico)
                            && (!manterVrlUnitInformadoPeloCarrinho)
                            && (!informarPreco)
                            && (!isDuplicandoNota())
            ) {
                recalcularPrecoDinamico(itemVO, volAltVO, volumeAlternativo);
            }
            // Only purchases round the typed percentage, using the global price decimals.
            if (this.ehCompra)
                itemVO.setProperty("PERCDESC",
                        BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PERCDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            limparDescontoDigitadoItemPromocao(itemVO);
        } else if (("VLRDESC".equals(campoAlterado)) || ("VLRDESCMOE".equals(campoAlterado))) {
            boolean recalculaPrecoDinamico = MGECoreParameter.getParameterAsBoolean("mge.central.item.recalcular.preco.dinamico");
            boolean manterVrlUnitInformadoPeloCarrinho = (itemVO.containsProperty("MANTERVLRUNITINFORMADO")) && (itemVO.asBoolean("MANTERVLRUNITINFORMADO"));
            boolean informarPreco = itemVO.containsProperty("INFORMARPRECO") ? (boolean) itemVO.getProperty("INFORMARPRECO") : false;
            if (
                    (recalculaPrecoDinamico)
                            && (!manterVrlUnitInformadoPeloCarrinho)
                            && (!informarPreco)
                            && (!isDuplicandoNota())
            ) {
                recalcularPrecoDinamico(itemVO, volAltVO, volumeAlternativo);
            }
            if (itemVO.asDouble("VLRDESC") == 0.0) {
                itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            } else {
                BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
                // Full-precision percentage from the typed discount. VLRDESC 10 on VLRTOT 300
                // gives 3.3333…%.
                if ((itemVO.asDouble("VLRTOT") > 0.0) && (itemVO.asDouble("VLRDESC") != 0.0))
                    percDescPrecisaoMaxima = itemVO.asBigDecimal("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BigDecimalUtil.valueOf(100L),
                            mathCtx);
                if (percDescPrecisaoMaxima.doubleValue() != 0.0) {
                    boolean temPerdaDePrecisao = true;
                    // The stored PERCDESC is checked by rebuilding the discount with it at 2
                    // decimals. 300 x 3.33 / 100 = 9.99, which differs from 10, so the full
                    // percentage is kept. A zero PERCDESC always counts as a loss.
                    if ((itemVO.asDouble("VLRTOT") > 0.0) && (itemVO.asDouble("PERCDESC") != 0.0)) {
                        BigDecimal vlrDesconto = itemVO.asBigDecimalOrZero("VLRTOT").multiply(itemVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BIGD_100,
                                mathCtx);
                        temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).compareTo(itemVO.asBigDecimalOrZero("VLRDESC")) != 0;
                    }
                    if (temPerdaDePrecisao) {
                        itemVO.setAceptTransientProperties(true);
                        // Transient field. The VO must accept transient properties before it can
                        // be set.
                        itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
                    }
                }
                ajustarCasasDecimaisDesconto(itemVO, volumeAlternativo);
            }
            limparDescontoDigitadoItemPromocao(itemVO);
            limpaImpostos(itemVO);
        } else if (("VLRUNIT-VLRUNIDPAD-VLRUNITMOE".indexOf(campoAlterado) > -1)) {
            if (ehCompra) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), ComercialUtils.getDecimaisPrecoGlobal()));
            } else {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), getCasasDecimais(volumeAlternativo)));
            }
            if (volumeAlternativo) {
                // Editing VLRUNIDPAD derives VLRUNIT in the alternative unit. Editing VLRUNIT
                // derives VLRUNIDPAD in the registered unit. The rounding above is overwritten in
                // the first case.
                if ((!campoAlterado.equals("VLRUNIT")) && (!campoAlterado.equals("VLRUNITMOE"))) {
                    itemVO.setProperty("VLRUNIT", UnidadeProdutoUtils.getValorVolumeAlternativo(itemVO.asBigDecimalOrZero("VLRUNIDPAD"), volAltVO));
                } else {
                    itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                }
            } else if (("VLRUNIT".equals(campoAlterado)) || ("VLRUNITMOE".equals(campoAlterado))) {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            } else {
                itemVO.setProperty("VLRUNIT", itemVO.asBigDecimalOrZero("VLRUNIDPAD"));
            }

            validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);

            double vlrUnitAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null
                    ? 0.0
                    : BigDecimalUtil.valueOf(valorAnterior).doubleValue();
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0) && (vlrUnitAnterior == 0.0)) {
                itemVO.setProperty("BASEICMS", null);
            }
            // Keeps the typed price. Converting to the registered unit and back can alter it by
            // rounding, and it is restored below when VLRUNIT was the field edited.
            BigDecimal vlrUnitBeforeVOAConvert = itemVO.asBigDecimalOrZero("VLRUNIT");
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            // Complementary note with zero quantity. The total is priced on a derived quantity
            // while QTDNEG stays zero. The old total 150 and old unit 50 give 3; without both, 1
            // is used.
            if (
                    ((("VLRUNITMOE".equals(campoAlterado)) && (aceitaZeroNotaComplementar)) && (ehNotaComplemento)) && (!isTopsQtdZero)) {
                if (itemVO.asDouble("QTDNEG") == 0.0) {
                    int decVlr = getCasasDecimais(volumeAlternativo);
                    if ((vlrTotAux.doubleValue() != 0.0) && (vlrUnitAux.doubleValue() != 0.0)) {
                        qtdNegAux = BigDecimalUtil.getRounded(vlrTotAux.divide(vlrUnitAux, MATH_CTX), decVlr);
                        itemVO.setProperty("VLRTOT", getVlrTotal(qtdNegAux, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
                    } else {
                        qtdNegAux = BigDecimalUtil.getRounded(BigDecimal.ONE, decVlr);
                        itemVO.setProperty("VLRTOT", getVlrTotal(qtdNegAux, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
                    }
                }
            }
            // Returns the item to the alternative unit, the reverse of the conversion above.
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
            }
            if ((volumeAlternativo) && ("VLRUNIT".equals(campoAlterado))) {
                // The restored typed price needs the total recomputed from it.
                itemVO.setProperty("VLRUNIT", vlrUnitBeforeVOAConvert);
                calcularValorTotal(true, itemVO, false, volumeAlternativo);
            }
        } else if ("AD_PRECO".equals(campoAlterado)) {
            if (ehCompra)
                itemVO.setProperty("AD_PRECO",
                        BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), ComercialUtils.getDecimaisPrecoGlobal()));
            else {
                itemVO.setProperty("AD_PRECO",
                        BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), getCasasDecimais(volumeAlternativo)));
            }
            ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
            conversor.configurarPeloItemVO(itemVO);
            // Typed price is moved to the registered unit before the partner/company price formula
            // runs. It is moved back after the total is computed.
            if (volumeAlternativo) {
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO"}, true);
            }

            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
            pui.setVlrUnit(itemVO.asBigDecimal("AD_PRECO"));
            BigDecimal vlrUnit = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
            // A null result from the formula leaves VLRUNIT unchanged.
            if (vlrUnit != null) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getCasasDecimais(volumeAlternativo)));
            }
            calcularValorTotal(false, itemVO, false, volumeAlternativo);
            if (volumeAlternativo) {
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO", "VLRUNIT"}, false);
            }
            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null
                    ? BigDecimal.ZERO
                    : BigDecimalUtil.valueOf(valorAnterior);
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0) && (vlrAnterior.doubleValue() == 0.0)) {
                itemVO.setProperty("BASEICMS", null);
            }
            limpaImpostos(itemVO);
        } else if ("CAMPO_PRECO_DINAMICO".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true);
        } else if ("CODVEND".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true);
        } else if ("CODPARC".equals(campoAlterado)) {
            reinicializaVlrUnit(new ParamsReinicializacaoProduto(itemVO, nuNota, false, true, "CODPARC", true));
        } else if ("CODEMP".equals(campoAlterado)) {
            // Saved because reinitialization overwrites the discount. The typed percentage is
            // restored below and the discount value recalculated from it.
            BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");

            reinicializaVlrUnit(new ParamsReinicializacaoProduto(itemVO, nuNota, false, false, "CODEMP"));
            verificaPerdaPrecisao(itemVO, nuNota);
            // Fills the origin location only when none is set and the TOP does not suggest the
            // partner's location. It is the company's default location, taken from the header when
            // the item has no company.
            if ((itemVO.asInt("CODLOCALORIG") == 0) && (!"S".equals(topVO.asString("SUGERELOCALPARC")))) {
                if (itemVO.asInt("CODEMP") == 0) {
                    DynamicVO empVO = cabVO.asDymamicVO("Empresa");
                    DynamicVO empFinVO = empVO.asDymamicVO("EmpresaFinanceiro");
                    itemVO.setProperty("CODLOCALORIG", empFinVO.asBigDecimalOrZero("LOCALPAD"));
                } else {
                    DynamicVO empFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{itemVO.asBigDecimal("CODEMP")});

                    itemVO.setProperty("CODLOCALORIG", empFinVO.asBigDecimalOrZero("LOCALPAD"));
                }
            }
            itemVO.setProperty("PERCDESC", percDesc);
            recalculaValorDesconto(itemVO);
        } else if ("CODTIPVENDA".equals(campoAlterado)) {
            // With CALCICMS "G", ICMS is recalculated only when the note status is "L". Every
            // other setting always recalculates.
            boolean calculaIcms = ("G".equals(topVO.asString("CALCICMS")))
                    ? "L".equals(cabVO.asString("STATUSNOTA"))
                    : true;
            reinicializaVlrUnit(itemVO, nuNota, calculaIcms, true);
        } else if ("CODVOL".equals(campoAlterado)) {
            boolean refazerVlrUnit = false;
            // Devolução de compra que não usa preço de custo: o valor unitário não é refeito pela unidade.
            boolean devCompraUsarComoPrecoNenhum = "E".equals(topVO.asString("TIPMOV")) && "N".equals(topVO.asString("USARPRECOCUSTO"));



            if (!devCompraUsarComoPrecoNenhum) {
                // With prices per alternative unit, the reinitialized cost and price are scaled by
                // MULTIPVLR instead of being replaced later.
                if(paramPrecoUnidAlt) {
                    inicializarPUI(itemVO, nuNota);
                    refazerVlrUnit = false;
                    if (volumeAlternativo && volAltVO.asDouble("MULTIPVLR") != 1.0) {
                        itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                    } else {
                        limpaImpostos(itemVO);
                    }
                } else if (!informarDimensoes()) {
                    inicializarPUI(itemVO, nuNota);
                    refazerVlrUnit = true;
                }
            }

            // Only the second path asks for the unit price to be rebuilt from the cost, and only
            // when a cost exists.
            if ((refazerVlrUnit) && (itemVO.asDouble("VLRCUS") != 0.0)) {
                if (volumeAlternativo) {
                    if (volAltVO.asDouble("MULTIPVLR") != 1.0) {
                        itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRCUS").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRCUS"));
                        itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                    }
                } else {
                    if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
                        itemVO.setProperty("VLRUNIT", itemVO.getProperty("VLRCUS"));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0) {
                            // Base price = unit minus the rounded base discount. Unit 50 with 10%
                            // gives 45.
                            BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESCBASE")).divide(BIGD_100, this.mathCtx), 2));
                            itemVO.setProperty("PRECOBASE", precoBase);
                        } else if (!CalculoFlexDinamico.isCalcularPrecoBaseFlex()) {
                            itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
                        }
                    }
                }
            }
            if ((volumeAlternativo) || (devCompraUsarComoPrecoNenhum)) {
                // The edited field is CODVOL, so valorAnterior is the previous unit. Returns
                // convert the price from the new unit back to it; the alternative unit converts to
                // the product's unit.
                BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), volumeAlternativo ? this.prodVO.asString("CODVOL") : valorAnterior);
                itemVO.setProperty("VLRUNIT", vlrUnit);
            }
            if ((itemVO.asDouble("QTDNEG") != 0.0) && (volumeAlternativo) && (volAltVO.asDouble("QUANTIDADE") != 1.0)) {
                BigDecimal qtdVolPadrao = null;
                // Converts the quantity from the previous unit to the registered unit before
                // checking that it fits the new unit.
                itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, this.prodVO.asString("CODVOL")));
                if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) {
                    // Round trip through QUANTIDADE at the alternative-unit decimals. With
                    // multiply, 10 / 12 rounded to 2 decimals is 0.83, and 0.83 x 12 = 9.96 ≠ 10.
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).divide(volAltVO.asBigDecimal("QUANTIDADE"), MATH_CTX);
                } else {
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") / volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).multiply(volAltVO.asBigDecimal("QUANTIDADE"));
                }
                boolean naoBate = BigDecimalUtil.getRoundedDouble(qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil.getRoundedDouble(itemVO.asDouble("QTDNEG"), 6);
                // A quantity that is not a whole multiple of the new unit is zeroed together with
                // its total. The user has to type it again.
                if (naoBate) {
                    itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                    itemVO.setProperty("VLRTOT", BigDecimal.ZERO);
                } else {
                    itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO));
                }
            } else if (!volumeAlternativo) {
                BigDecimal quantidade = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, itemVO.asString("CODVOL"));
                // Rounded to the product's quantity decimals. A null conversion result is stored
                // as null.
                itemVO.setProperty("QTDNEG", quantidade != null ? BigDecimalUtil.getRounded(quantidade, this.prodVO.asInt("DECQTD")) : quantidade);
            }
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            // Both branches read the product's volume. The second runs only when it is null and
            // then yields zero.
            if (this.prodVO.getProperty("M3") != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(this.prodVO.asBigDecimal("M3")));
            } else if (volumeAlternativo) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(this.prodVO.asBigDecimalOrZero("M3")));
            }
            if (itemVO.asBigDecimal("QTDNEG") != null) {
                // Re-enters the method as a quantity edit, so promotions, volume, registered-unit
                // quantity and totals follow the converted quantity. The note number comes from
                // the item. "1" is passed when the quantity is null.
                recalcularValores("QTDNEG", itemVO.asBigDecimal("QTDNEG").toString(), itemVO, itemVO.asBigDecimal("NUNOTA"));
            } else {
                recalcularValores("QTDNEG", "1", itemVO, itemVO.asBigDecimal("NUNOTA"));
            }
        } else if (("VLRICMS".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // ICMS value, rate and base are kept consistent: value = round(base x rate / 100, 2).
            // A base of 1000 at 18 gives 180.00. An existing rate is kept when it still reproduces
            // the typed value.
            if ((itemVO.asDouble("VLRICMS") != 0.0) && (itemVO.asDouble("BASEICMS") != 0.0)) {
                if (itemVO.asDouble("ALIQICMS") == 0.0) {
                    itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2) != itemVO.asDouble
                            ("VLRICMS")) {
                        itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            }
        } else if (("ALIQICMS".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // Changing the rate recomputes the value unless the current value already matches it
            // at 2 decimals. A zero rate or base zeroes the value.
            if ((itemVO.asDouble("ALIQICMS") != 0.0) && (itemVO.asDouble("BASEICMS") != 0.0)) {
                if (itemVO.asDouble("VLRICMS") == 0.0) {
                    itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2) != itemVO.asDouble
                            ("VLRICMS")) {
                        itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            }
        } else if (("BASEICMS".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            // When both are set, the rate wins and the value is derived from the new base. The
            // rate is derived only when the value alone is set.
            if ((itemVO.asDouble("ALIQICMS") == 0.0) && (itemVO.asDouble("VLRICMS") == 0.0)) {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQICMS") != 0.0) {
                itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0, 2));
            } else if (itemVO.asDouble("VLRICMS") != 0.0) {
                itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0, 2));
            }
        } else if (("VLRIPI".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            BigDecimal percRedVlrIpi = itemVO.asBigDecimalOrZero("PERCREDVLRIPI");
            if ((itemVO.asDouble("VLRIPI") != 0.0) && (itemVO.asDouble("BASEIPI") != 0.0)) {
                if (itemVO.asDouble("ALIQIPI") == 0.0) {
                    BigDecimal aliqIPI = BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0, 2);

                    // With the IPI reduction parameter, the rate comes from the unreduced value =
                    // VLRIPI x 100 / (100 - reduction). VLRIPI 8 with 20% gives 10; on base 100
                    // the rate is 10.00. A reduction of 100 or more zeroes the value.
                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {
                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                            BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("VLRIPI").multiply(BIGD_100).divide(BigDecimal.valueOf(100).subtract(percRedVlrIpi),
                                    this.mathCtx);
                            aliqIPI = BigDecimalUtil.getRounded(
                                    vlrIpiSemReduc.multiply(BIGD_100).divide(itemVO.asBigDecimalOrZero("BASEIPI"), mathCtx),
                                    2);
                        } else {
                            itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                        }
                    }
                    itemVO.setProperty("ALIQIPI", aliqIPI);
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2) != itemVO.asDouble(
                            "VLRIPI")) {
                        BigDecimal aliqIPI = BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0, 2);

                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {

                            if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                                BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("VLRIPI").multiply(BIGD_100).divide(BigDecimal.valueOf(100).subtract(percRedVlrIpi),
                                        this.mathCtx);
                                aliqIPI = BigDecimalUtil.getRounded(
                                        vlrIpiSemReduc.multiply(BIGD_100).divide(itemVO.asBigDecimalOrZero("BASEIPI"), mathCtx),
                                        2);
                            } else {
                                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                            }
                        }
                        itemVO.setProperty("ALIQIPI", aliqIPI);
                    }
                }
            } else {
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            }
        } else if (("ALIQIPI".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            BigDecimal percRedVlrIpi = itemVO.asBigDecimalOrZero("PERCREDVLRIPI");
            if ((itemVO.asDouble("ALIQIPI") != 0.0) && (itemVO.asDouble("BASEIPI") != 0.0)) {
                if (itemVO.asDouble("VLRIPI") == 0.0) {
                    BigDecimal vlrIpi = BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2);

                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {
                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                            // The reduction is applied after the full IPI: base 100 at 10% is 10,
                            // and 10 - 10 x 20 / 100 = 8.00. A reduction of 100 or more yields
                            // zero.
                            BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("BASEIPI").multiply(itemVO.asBigDecimalOrZero("ALIQIPI")).divide(BIGD_100,
                                    this.mathCtx);
                            vlrIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.subtract(vlrIpiSemReduc.multiply(percRedVlrIpi).divide(BIGD_100, this.mathCtx)),
                                    2);
                        } else {
                            vlrIpi = BigDecimal.ZERO;
                        }
                    }
                    itemVO.setProperty("VLRIPI", vlrIpi);
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2) != itemVO.asDouble
                            ("VLRIPI")) {
                        BigDecimal vlrIpi = BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2);

                        if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {
                            if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                                BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("BASEIPI").multiply(itemVO.asBigDecimalOrZero("ALIQIPI")).divide(BIGD_100,
                                        this.mathCtx);
                                vlrIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.subtract(vlrIpiSemReduc.multiply(percRedVlrIpi).divide(BIGD_100, this.mathCtx)),
                                        2);
                            } else {
                                vlrIpi = BigDecimal.ZERO;
                            }
                        }
                        itemVO.setProperty("VLRIPI", vlrIpi);
                    }
                }
            } else {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            }
        } else if (("BASEIPI".equals(campoAlterado)) && (
                (!digitandoComplemento) && (
                (!digita) || (confereDigitacaoIcmsIpi)
        ))) {
            BigDecimal percRedVlrIpi = itemVO.asBigDecimalOrZero("PERCREDVLRIPI");
            if ((itemVO.asDouble("ALIQIPI") == 0.0) && (itemVO.asDouble("VLRIPI") == 0.0)) {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQIPI") != 0.0) {
                BigDecimal vlrIpi = BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0, 2);
                if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi"))) {

                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                        BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("BASEIPI").multiply(itemVO.asBigDecimal("ALIQIPI")).divide(BIGD_100,
                                this.mathCtx);
                        vlrIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.subtract(vlrIpiSemReduc.multiply(percRedVlrIpi).divide(BIGD_100, this.mathCtx)),
                                2);
                    } else {
                        vlrIpi = BigDecimal.ZERO;
                    }
                }
                itemVO.setProperty("VLRIPI", vlrIpi);
            } else if (itemVO.asDouble("VLRIPI") != 0.0) {
                BigDecimal aliqIpi = BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0, 2);
                // Here any non-zero reduction enters. Negative values fall into the else branch
                // and zero the value.
                if ((MGECoreParameter.getParameterAsBoolean("br.com.mge.utiliza.redipi")) && (percRedVlrIpi.compareTo(BigDecimal.ZERO) != 0)) {
                    if ((percRedVlrIpi.compareTo(BigDecimal.ZERO) > 0) && (percRedVlrIpi.compareTo(BIGD_100) < 0)) {
                        BigDecimal vlrIpiSemReduc = itemVO.asBigDecimalOrZero("VLRIPI").divide(BigDecimal.ONE.subtract(percRedVlrIpi.divide(BIGD_100, this.mathCtx)),
                                this.mathCtx);
                        aliqIpi = BigDecimalUtil.getRounded(vlrIpiSemReduc.divide(itemVO.asBigDecimalOrZero("BASEIPI"), this.mathCtx).multiply(BIGD_100), 2);
                    } else {
                        itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                    }
                }
                itemVO.setProperty("ALIQIPI", aliqIpi);
            }
        } else if ("VLRISS".equals(campoAlterado) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento
                && atualizaCalculoISS) {
            if ((itemVO.asDouble("VLRISS") != 0.0) && (itemVO.asDouble("BASEISS") != 0.0)) {
                if (itemVO.asDouble("ALIQISS") == 0.0) {
                    itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRISS") / itemVO.asDouble("BASEISS") * 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2) != itemVO.asDouble
                            ("VLRISS")) {
                        itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRISS") / itemVO.asDouble("BASEISS") * 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("ALIQISS", BigDecimal.ZERO);
            }
        } else if ("ALIQISS".equals(campoAlterado) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento
                && atualizaCalculoISS) {
            if ((itemVO.asDouble("ALIQISS") != 0.0) && (itemVO.asDouble("BASEISS") != 0.0)) {
                if (itemVO.asDouble("VLRISS") == 0.0) {
                    itemVO.setProperty("VLRISS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2));
                } else {
                    if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2) != itemVO.asDouble
                            ("VLRISS")) {
                        itemVO.setProperty("VLRISS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2));
                    }
                }
            } else {
                itemVO.setProperty("VLRISS", BigDecimal.ZERO);
            }
        } else if ("BASEISS".equals(campoAlterado) && digita && !ehCteComplemento && !ehNotaAjuste && !ehNotaComplemento
                && atualizaCalculoISS) {
            if ((itemVO.asDouble("ALIQISS") == 0.0) && (itemVO.asDouble("VLRISS") == 0.0)) {
                itemVO.setProperty("VLRISS", BigDecimal.ZERO);
                itemVO.setProperty("ALIQISS", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQISS") != 0.0) {
                itemVO.setProperty("VLRISS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEISS") * itemVO.asDouble("ALIQISS") / 100.0, 2));
            } else if (itemVO.asDouble("VLRISS") != 0.0) {
                itemVO.setProperty("ALIQISS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRISS") / itemVO.asDouble("BASEISS") * 100.0, 2));
            }
        } else if ("PERCDESCDIGITADO".equals(campoAlterado)) {
            // The third argument is true only for a typed percentage. A typed value passes false.
            calcularValorTotal(true, itemVO, true, volumeAlternativo);
        } else if ("VLRDESCDIGITADO".equals(campoAlterado)) {
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
        } else if ("VLRDESCBONIF".equals(campoAlterado)) {
            if (usaDescontoBonificacao) {
                recalculaPercDescontoBonificado(itemVO);
            }
        } else if ("PERCDESCBONIF".equals(campoAlterado)) {
            if (usaDescontoBonificacao) {
                recalculaValorDescontoBonificacao(itemVO);
            }
        } else if ("CONTROLE".equals(campoAlterado)) {
            if (paramUtilizaControle) {
                boolean controleVazio = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null;
                ComercialUtils.PrecoUnitarioInfo pui = null;
                // Per-batch cost is loaded only for a non-empty batch with cost control by batch.
                // The result is reused below to avoid a second lookup.
                if ((!controleVazio) && (paramControlaCustoPorControle)) {
                    pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota, itemVO.asBigDecimal("SEQUENCIA"));
                    itemVO.setProperty("CUSTO", pui.getCusto());
                }
                // && binds tighter than ||. A non-empty batch reprices when per-batch pricing
                // applies (unless excluded for control type "L"), when cost-by-batch sets the
                // price, or when the batch has its own discount.
                if ((!controleVazio) && (
                        (paramPrecoPorControle) && (
                                (!paramExcluiUtilizaControle) || (!"L".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODPROD"))))
                        ) || (utilizaControleCustoParaPreco) || (temDesontoPorControle(itemVO))
                )) {
                    pui = pui != null ? pui : inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota, itemVO.asBigDecimal("SEQUENCIA"));
                    setPUIData(pui, itemVO);
                    boolean ehFaturamento = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE);
                    // Invoicing flows keep VLRUNIT in the unit received.
                    if (volumeAlternativo && !ehFaturamento) {
                        BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), volumeAlternativo ? this.prodVO.asString("CODVOL") : valorAnterior);
                        itemVO.setProperty("VLRUNIT", vlrUnit);
                    }
                    boolean ignRecDescExplosao = JapeSession.getPropertyAsBoolean("desconsidera.recalculo.desc.explosao", false);
                    itemVO.setAceptTransientProperties(true);
                    // Read before the explosion flag may override it. The finally block restores
                    // "S" only if it was set before; otherwise it leaves "N", even when the
                    // property was absent.
                    boolean ignorarRecalculoDesconto = (itemVO.containsProperty("IGNORARRECALCDESC")) && (itemVO.asBoolean("IGNORARRECALCDESC"));
                    if (ignRecDescExplosao) {
                        itemVO.setProperty("IGNORARRECALCDESC", "S");
                    }
                    try {
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                    } finally {
                        if (ignorarRecalculoDesconto)
                            itemVO.setProperty("IGNORARRECALCDESC", "S");
                        else {
                            itemVO.setProperty("IGNORARRECALCDESC", "N");
                        }
                    }
                }
            }
        } else if ("PERCDESCFOB".equals(campoAlterado)) {
            ParamsReinicializacaoProduto paramsReinicializacao = new ParamsReinicializacaoProduto();
            paramsReinicializacao.itemNotaVO = itemVO;
            paramsReinicializacao.nuNota = nuNota;
            paramsReinicializacao.calculaICMS = true;
            paramsReinicializacao.recalculaDesconto = true;
            paramsReinicializacao.campoAlterado = campoAlterado;
            reinicializaVlrUnit(paramsReinicializacao);
        } else if ((paramUsaDescontoPorRegiaoFOB) && ("CIF_FOB".equals(campoAlterado))) {
            reinicializaVlrUnit(itemVO, nuNota, true, true);
        } else if ("VLRTOTLIQREF".equals(campoAlterado)) {
            // Taxes are computed on a scratch item built from a default instance. The real item's
            // taxes are not touched.
            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.setAtualizaImpostos(false);
            impostosHelpper.setCalcularTudo(false);
            ItemNotaVO itemFakeVO = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(
                    "ItemNota")).wrapInterface(ItemNotaVO.class);

            itemFakeVO.setNUNOTA(itemVO.asBigDecimal("NUNOTA"));
            itemFakeVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
            itemFakeVO.setCODPROD(itemVO.asBigDecimal("CODPROD"));
            itemFakeVO.setVLRUNIT(itemVO.asBigDecimal("VLRUNIT"));
            itemFakeVO.setQTDNEG(itemVO.asBigDecimal("QTDNEG"));
            if (itemFakeVO.getQTDNEG() == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E06782", new Exception("É necessário informar valor no campo 'Quantidade' para que seja realizado o cálculo do Vlr. Tot. Líq. Desejado."));
            }
            // Scratch total = round(unit x quantity, 2).
            itemFakeVO.setVLRTOT(BigDecimalUtil.getRounded(itemFakeVO.getVLRUNIT().multiply(itemFakeVO.getQTDNEG()), 2));

            impostosHelpper.calcularImpostosItem(itemFakeVO, BigDecimal.ZERO);
            boolean calcular = (itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > 0.0) && (itemFakeVO
                    .asBigDecimalOrZero("VLRTOT").doubleValue() > 0.0);
            BigDecimal valorTributos = itemFakeVO.asBigDecimalOrZero("VLRSUBST").add(itemFakeVO.asBigDecimalOrZero("VLRIPI"));
            BigDecimal vlrVenda = itemFakeVO.asBigDecimalOrZero("VLRTOT").add(valorTributos);
            // Desired net value may not exceed total + tax substitution + IPI. Total 100,
            // substitution 10 and IPI 5 allow at most 115. This check runs even when the
            // calculation is skipped.
            if (itemVO.asBigDecimalOrZero("VLRTOTLIQREF").doubleValue() > vlrVenda.doubleValue()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E02002", new MGEModelException("O valor líquido desejado não pode ser superior ao (Vlr. total + Vlr. substituição + Vlr. IPI)"));
            }
            if (calcular) {
                resolveVlrDescTotLiqRef(itemVO, itemFakeVO, impostosHelpper.getInfoAliquota());
                limpaImpostos(itemVO);
                ajustarCasasDecimaisDesconto(itemVO, volumeAlternativo);
            }
        } else if ("TIPOSEPARACAO".equals(campoAlterado)) {
            // Separation type "S" forces usage "F". Otherwise the product's own usage is restored.
            if ("S".equals(itemVO.asString("TIPOSEPARACAO")))
                itemVO.setProperty("USOPROD", "F");
            else {
                ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota);
                itemVO.setProperty("USOPROD", pui.getUsoProd());
            }
        }
        itemVO.setAceptTransientProperties(true);
        // Runs after every branch except the early return for zero quantity. VLRTOT 100 minus
        // VLRDESC 10 gives 90.
        itemVO.setProperty("VLRTOTLIQ", itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
        // A zero quantity yields a zero net unit instead of a division error. 90 / 3 gives 30.
        if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0) {
            itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
        } else {
            itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
        }
    }
}
