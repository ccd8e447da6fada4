package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralItemNota
{
    /**
     * Divisions below use this context because BigDecimal.divide without one throws on
     * non-terminating results such as 100 / 3. It keeps 64 digits with half-up rounding before any
     * explicit rounding to price decimals.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
    private DynamicVO cabVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelpper;
    private boolean calcPrecoICMS;
    private boolean ehCompra;
    private boolean ehCupomFiscal;
    private boolean paramArredondaDesconto2CasasDecimais;
    private boolean paramPodeAlterarSemFin;
    private boolean paramPrecoUnidAlt;
    private boolean paramUsaDescontoPorRegiaoFOB;
    private boolean paramUtilizaControle;
    private boolean paramPrecoPorControle;
    private boolean usaDescontoBonificacao;
    private boolean validarQtdEntrege;
    private int paramDecPreco;
    private boolean utilizaControleCustoParaPreco;

    /**
     * Bundles the arguments for reinicializaVlrUnit when the changed field must be passed along.
     */
    private static class ParamsReinicializacaoProduto {
        private DynamicVO itemNotaVO;
        private BigDecimal nuNota;
        private boolean calculaICMS;
        private boolean recalculaDesconto;
        private String campoAlterado;
    }

    /**
     * Recalculates an invoice item after one field was edited. campoAlterado selects the rule, and
     * valorAnterior is the field's previous value, which for CODVOL is the old unit code.
     */
    public void recalcularValores(String campoAlterado, String valorAnterior, DynamicVO itemVO, BigDecimal nuNota) throws Exception {

        // Runs before anything reads cabVO, prodVO, topVO or the parameter flags.
        inicializaNota(nuNota, itemVO.asBigDecimal("CODPROD"));

        // A delivered item is locked unless partial billing allows changes for this note, or the
        // parameter allows changes without financials and the TOP's ATUALFIN is zero.
        if (validarQtdEntrege && itemVO.asDouble("QTDENTREGUE") != 0
                && !ItemFaturadoHelper.alteraItemFatParcial(nuNota)
                && (!paramPodeAlterarSemFin || topVO.asInt("ATUALFIN") != 0)) {
            throw new Exception("Este produto j\u00e1 foi faturado, veja 'Qtde Entregue'. N\u00e3o pode ser alterado.");
        }

        boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));

        DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
        // Alternative-unit handling applies only when the item's unit differs from the product's
        // and a conversion record exists for it. A differing unit with no record is treated like
        // the standard unit.
        boolean volumeAlternativo = !volumeIgual && (volAltVO != null);

        if ("VLRTOT".equals(campoAlterado)) {
            // Guards the division below, which would otherwise fail on a zero quantity.
            if (itemVO.asDouble("QTDNEG") == 0)
                throw new Exception("Informe a quantidade primeiro.");
            // For a purchase, VLRUNIT is rounded to the global price decimals. Otherwise it uses
            // the unit-dependent decimals, e.g. 100 / 3 = 33.3333... cut to that precision.
            if (ehCompra)
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), ComercialUtils.getDecimaisPrecoGlobal()));
            else
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)));
            // VLRUNIDPAD always holds the price in the product's standard unit, so it is converted
            // only for an alternative unit.
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            }
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            recalculaValorDescontoBonificacao(itemVO);
        } else if ("QTDNEG".equals(campoAlterado)) {
            // Se o campo QTDNEG foi o campo que dispara a atualizacao
            recalcularPrecoDinamico(itemVO, volAltVO,volumeAlternativo);
            DynamicVO tgfCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            Collection<DynamicVO> tgfTpv = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoNegociacao", "this.CODTIPVENDA = ?",
                    new Object[]{tgfCabVO.asBigDecimal("CODTIPVENDA")}));

            // Only the first matching negotiation type is used. None at all is a persistence
            // error.
            if (tgfTpv.isEmpty()) {
                throw new PersistenceException("Tipo de negocia\u00e7\u00e3o n\u00e3o existente");
            }

            DynamicVO tgfTpvVO = tgfTpv.iterator().next();

            // Aplicar descontos do Notex
            if (NotexUtils.temNotex(tgfCabVO)) {
                NotexUtils.aplicarDescNotexPrecoBase(tgfCabVO, itemVO, false, true);
            }

            // Verifica desconto por promocao
            if (tgfTpvVO.asString("DESCPROM") != null && ("D-Q".indexOf(tgfTpvVO.asString("DESCPROM")) > -1)) {
                ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
                params.data = tgfCabVO.asTimestamp("DTNEG");
                params.codEmp = tgfCabVO.asBigDecimal("CODEMP");
                params.codProd = itemVO.asBigDecimal("CODPROD");
                params.codParc = tgfCabVO.asBigDecimal("CODPARC");
                params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
                params.finalidade = 1;
                params.tpvVO = tgfTpvVO;
                // Promotion quantity brackets use the standard unit only when the caller asked for
                // central calculation. Otherwise the typed quantity is used as is.
                if (volumeAlternativo
                        && itemVO.containsProperty("CALCULAVALORESCENTRAL")
                        && itemVO.asBoolean("CALCULAVALORESCENTRAL")) {
                    // Quantidade convertida para a unidade padrao do produto
                    params.qtdNeg = UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO);
                } else {
                    params.qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
                }

                params.itemVO = itemVO;
                params.nuNota = nuNota;
                params.codVend = tgfCabVO.asBigDecimal("CODVEND");

                params.recuperaCodTab = new ComercialUtils.RecuperaCodTab() {
                    @Override
                    public BigDecimal getNuTab() throws Exception {
                        // Uses the item's own price table when it is positive. Otherwise it takes
                        // the table found by inicializaProduto, or zero when that gives none.
                        if (itemVO.asInt("NUTAB") > 0) {
                            return itemVO.asBigDecimal("NUTAB");
                        }

                        //Tem que atualizar o NUTAB para o itemVO vir devidamente
                        //configurado.
                        ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(itemVO.asBigDecimal("CODPROD"),
                                itemVO.asString("CODVOL"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), nuNota);
                        return BigDecimalUtil.getValueOrZero(pui.getNuTab());
                    }
                };

                ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);
                if (dp.isDescontoPorQuantidade()) {
                    // desconto
                    if (dp.getTipo() == 1) {
                        // Reverts to the table price only in the standard unit and only when no
                        // table discount was already applied. An existing PERCDESCTGFDES would
                        // otherwise be stacked on.
                        if (!volumeAlternativo) {
                            BigDecimal vlrTabela = itemVO.asBigDecimal("VLRCUS");
                            if ((vlrTabela != null)
                                    && (itemVO.asBigDecimalOrZero("PERCDESCTGFDES").compareTo(BigDecimal.ZERO) == 0)) {
                                // Retorna ao preco de tabela
                                itemVO.setProperty("VLRUNIT", vlrTabela);
                            }
                        }
                        itemVO.setProperty("PERCDESC", dp.valor);
                        itemVO.setProperty("PERCDESCTGFDES", dp.valor);
                    }
                    // valor
                    else {
                        // For a value promotion, percentage discounts are cleared. The promotional
                        // price is used only if below PRECOBASE, so the price never rises above
                        // the base.
                        itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
                        itemVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
                        if (dp.getValor().compareTo((BigDecimal) itemVO.getProperty("PRECOBASE")) > -1) {
                            itemVO.setProperty("VLRUNIT", itemVO.getProperty("PRECOBASE"));
                        } else {
                            itemVO.setProperty("VLRUNIT", dp.getValor());
                        }
                    }

                    itemVO.setProperty("NUPROMOCAO", dp.nuPromocao);

                    // Informacoes que serao utilizadas para calcular o preco base da ContaCorrenteFlex
                    ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));

                    pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                    pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESCTGFDES"));
                    pui.setNuTab(itemVO.asBigDecimal("NUTAB"));

                    // PRECOBASE is recomputed from the promotional price and discount so that
                    // flexible current-account calculations start from the new values.
                    ContaCorrenteFlexHelper ccFlexHelp = new ContaCorrenteFlexHelper();
                    ccFlexHelp.setCabecalhoNota(cabVO);
                    ccFlexHelp.setDescontoFob(MGECoreParameter.getParameterAsBoolean("com.usa.desconto.fob"));
                    ccFlexHelp.setCodProduto(itemVO.asBigDecimal("CODPROD"));
                    ccFlexHelp.setPrecoUnitarioInfo(pui);
                    ccFlexHelp.calculaPrecoBaseFlex();
                    itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
                }
            }
            // M3 comes from the product in its own unit, or from the conversion record otherwise.
            // It is left unchanged when neither applies.
            if (volumeIgual) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
            } else if (volAltVO != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(volAltVO.asBigDecimalOrZero("M3")));
            }

            if (volumeAlternativo) {
                itemVO.setProperty("QTDUNIDPAD", UnidadeProdutoUtils.getQuantidadeVolumeCadastro(itemVO.asBigDecimalOrZero("QTDNEG"), volAltVO));
            } else {
                itemVO.setProperty("QTDUNIDPAD", itemVO.asBigDecimalOrZero("QTDNEG"));
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            if (isRecalcularPrecoBase(itemVO)) {
                // Base price per standard unit is the total less its PERCDESCBASE share rounded to
                // 2 places, over QTDUNIDPAD. For example, (200 - 20.00) / 4 = 45 for VLRTOT 200,
                // 10% and 4 units.
                BigDecimal precoBase = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") * itemVO.asDouble("PERCDESCBASE")) / 100., 2)).divide(itemVO.asBigDecimal("QTDUNIDPAD"), mathCtx);
                itemVO.setProperty("PRECOBASE", precoBase);
            }
        } else if ("VLRUNITLIQ".equals(campoAlterado) || "VLRUNITLIQMOE".equals(campoAlterado)) {
            BigDecimal valor;
            BigDecimal vlrDesc;
            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(valorAnterior);
            if (StringUtils.getEmptyAsNull("VLRUNITLIQ") == null) {
                throw new Exception("Valor n\u00e3o foi informado.");
            }
            if ((itemVO.getProperty("CODPROD") != null) && (itemVO.asString("CODVOL") != null)) {
                if (ehCompra) {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), paramDecPreco);
                } else {
                    valor = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITLIQ"), getCasasDecimais(volumeAlternativo));
                }
            } else {
                valor = itemVO.asBigDecimal("VLRUNITLIQ");
            }
            // The discount is the gap between the stored total and quantity times the typed net
            // price, rounded to 2 places. For example, VLRTOT 100, QTDNEG 4 and valor 23.50 give
            // 100 - 94.00 = 6.00.
            vlrDesc = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2), mathCtx);
            if ((ehCupomFiscal) && (vlrDesc.doubleValue() < 0.0D)) {
                throw new Exception("TOP de Cupon Fiscal n\u00e3o pode ter Desconto negativo.");
            }
            if ((valor.doubleValue() != vlrAnterior.doubleValue()) || (calcPrecoICMS)) {
                if (calcPrecoICMS) {
                    DynamicVO parcEmpVO = null;
                    // A missing partner/company ICMS row is not an error. parcEmpVO stays null and
                    // no embedded price is applied.
                    try {
                        parcEmpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroEmpresGrupoIcms", new Object[]{cabVO.getProperty("CODEMP"), cabVO.getProperty("CODPARC")});
                    } catch (FinderException e) {
                    }

                    if ((parcEmpVO != null) && (parcEmpVO.asDouble("INDPRECOEMBUT") != 0.0D)) {
                        BigDecimal precoEmbut = BigDecimal.ZERO;
                        if ((!"B".equals(topVO.asString("CALCICMS"))) && (!"A".equals(topVO.asString("CALCICMS")))) {
                            if ("S".equals(ComercialUtils.getInfoProdutoEmpresa(1, cabVO.asInt("CODEMP"), itemVO.asBigDecimalOrZero("CODPROD")))) {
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

                                    impostosHelpper.abreAliquota(ctxAliq);
                                }

                                BigDecimal grpICMSParceiro = ComercialUtils.getGrupoICMSParceiro(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"));
                                // Preco embutido somente quando o grupo de ICMS do parceiro esta na restricao "E" da aliquota
                                if (("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao) == 0)) || ("E".equals(impostosHelpper.getInfoAliquota().tipoRestricao2) && (grpICMSParceiro.compareTo(impostosHelpper.getInfoAliquota().codigoRestricao2) == 0))) {
                                    precoEmbut = parcEmpVO.asBigDecimalOrZero("INDPRECOEMBUT");
                                }

                                // Resets the helper only after the last getInfoAliquota read
                                // above, so the restriction check sees the rate opened for this
                                // item.
                                impostosHelpper.reinicializaAliquota();
                            }
                        }

                        // A nonzero embedded index raises the gross unit price, e.g. valor 10 with
                        // INDPRECOEMBUT 12 gives 10 * 1.12 = 11.20. The discount is then measured
                        // again against the typed net price, so the increase is carried as
                        // discount.
                        if (precoEmbut.doubleValue() != 0.0D) {
                            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(valor.multiply(BigDecimal.ONE.add(precoEmbut.divide(BigDecimal.valueOf(100L), mathCtx))), getCasasDecimais(volumeAlternativo)));
                            if (volumeAlternativo) {
                                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                            } else {
                                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
                            }
                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                            vlrDesc = itemVO.asBigDecimal("VLRTOT").subtract(BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(valor), 2));
                        }
                    }
                }

                // A zero ICMS base becomes null only when the TOP's CALCICMS is not B and the
                // previous value was zero.
                if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0D) && (vlrAnterior.doubleValue() == 0.0D)) {
                    itemVO.setProperty("BASEICMS", null);
                }
                if (itemVO.getProperty("CODPROD") == null) {
                    itemVO.setProperty("VLRDESC", vlrDesc);
                } else if (ehCompra) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, paramDecPreco));
                } else {
                    int precisao;
                    // The discount is rounded to 2 places when the parameter is set, otherwise to
                    // the price decimals for the unit.
                    if(paramArredondaDesconto2CasasDecimais)
                        precisao = 2;
                    else
                        precisao = getCasasDecimais(volumeAlternativo);
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(vlrDesc, precisao));
                }

                BigDecimal valorTotalDesconto = getValorTotalParaDesconto(itemVO);
                // The percentage is the discount over the discountable total, rounded to 2 places,
                // e.g. 6 / 100 * 100 = 6.00. A null or zero total leaves PERCDESC unchanged.
                if ((valorTotalDesconto != null) && (valorTotalDesconto.doubleValue() != 0.0D)) {
                    BigDecimal valorDesconto = itemVO.asBigDecimalOrZero("VLRDESC");
                    BigDecimal percentualDesconto = valorDesconto.divide(valorTotalDesconto, mathCtx).multiply(BIGD_100);
                    percentualDesconto = BigDecimalUtil.getRounded(percentualDesconto, 2);
                    itemVO.setProperty("PERCDESC", percentualDesconto);
                }
                limpaImpostos(itemVO);
            }
        } else if ("PERCDESC".equals(campoAlterado)) {
            if (ehCompra)
                itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("PERCDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
            // Taxes are cleared before the discount value is derived from the new percentage. The
            // typed promotion discount is cleared afterwards.
            limpaImpostos(itemVO);
            recalculaValorDesconto(itemVO, volumeAlternativo);
            limparDescontoDigitadoItemPromocao(itemVO);
        } else if ("VLRDESC".equals(campoAlterado)|| "VLRDESCMOE".equals(campoAlterado)) {
            // A zero discount value always resets the percentage to zero, with no rounding or
            // division.
            if (itemVO.asDouble("VLRDESC") == 0.0D) {
                itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            } else {
                if (ehCompra) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), ComercialUtils.getDecimaisPrecoGlobal()));
                }
                else if(paramArredondaDesconto2CasasDecimais) {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), 2));
                } else {
                    itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC"), getCasasDecimais(volumeAlternativo)));
                }
                BigDecimal totalParaDesc = getValorTotalParaDesconto(itemVO);
                if (totalParaDesc.doubleValue() != 0.0D) {
                    itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(totalParaDesc, mathCtx).multiply(BIGD_100), 2));
                }
            }
            limparDescontoDigitadoItemPromocao(itemVO);
            limpaImpostos(itemVO);
        } else if ("VLRUNIT-VLRUNIDPAD-VLRUNITMOE".indexOf(campoAlterado) > -1) {
            if (ehCompra)
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), ComercialUtils.getDecimaisPrecoGlobal()));
            else
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), getCasasDecimais(volumeAlternativo)));
            if (volumeAlternativo) {
                // Editing the standard-unit price derives VLRUNIT. Editing VLRUNIT, or its
                // currency form, derives VLRUNIDPAD.
                if (!campoAlterado.equals("VLRUNIT") && !campoAlterado.equals("VLRUNITMOE")) {
                    itemVO.setProperty("VLRUNIT", UnidadeProdutoUtils.getValorVolumeAlternativo(itemVO.asBigDecimalOrZero("VLRUNIDPAD"), volAltVO));
                } else {
                    itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimalOrZero("VLRUNIT"), volAltVO));
                }
            } else if (!"VLRUNIT".equals(campoAlterado) && !"VLRUNITMOE".equals(campoAlterado)) {
                itemVO.setProperty("VLRUNIT", itemVO.asBigDecimalOrZero("VLRUNIDPAD"));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimalOrZero("VLRUNIT"));
            }
            validaBloqueioVlrMenorTabPreco(itemVO, volumeAlternativo, volAltVO);

            double vlrUnitAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? 0.0D : BigDecimalUtil.valueOf(valorAnterior).doubleValue();
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0D) && (vlrUnitAnterior == 0.0D)) {
                itemVO.setProperty("BASEICMS", null);
            }
            // The total is computed in the standard unit, and the fields are converted back
            // afterwards. The two conversions must wrap the call in this order.
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);
            if (volumeAlternativo) {
                UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
            }
        } else if ("AD_PRECO".equals(campoAlterado)) {
            BigDecimal vlrUnit;
            if (ehCompra)
                itemVO.setProperty("AD_PRECO", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), ComercialUtils.getDecimaisPrecoGlobal()));
            else {
                itemVO.setProperty("AD_PRECO", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("AD_PRECO"), getCasasDecimais(volumeAlternativo)));
            }
            ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
            conversor.configurarPeloItemVO(itemVO);
            // AD_PRECO is taken to the standard unit before the partner formula and returned,
            // together with VLRUNIT, after the total is computed.
            if(volumeAlternativo) {
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO"}, true);
            }
            ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(itemVO.asBigDecimal("CODPROD"));
            pui.setVlrUnit(itemVO.asBigDecimal("AD_PRECO"));
            vlrUnit = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
            // Without a formula result, VLRUNIT keeps its current value.
            if (vlrUnit != null) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit, getCasasDecimais(volumeAlternativo)));
            }
            calcularValorTotal(false, itemVO, false, volumeAlternativo);
            if(volumeAlternativo){
                conversor.converteCamposVo(itemVO, null, new String[]{"AD_PRECO", "VLRUNIT"}, false);
            }

            BigDecimal vlrAnterior = StringUtils.getEmptyAsNull(valorAnterior) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf(valorAnterior);
            if ((!"B".equals(topVO.asString("CALCICMS"))) && (itemVO.asDouble("BASEICMS") == 0.0D) && (vlrAnterior.doubleValue() == 0.0D)) {
                itemVO.setProperty("BASEICMS", null);
            }
            limpaImpostos(itemVO);
        } else if ("CODVEND".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true);
        } else if ("CODPARC".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, false);
        } else if ("CODEMP".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, false);
            // The origin location is filled only when empty and the TOP does not suggest it from
            // the partner. With no company on the item, the header company's default is used.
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
        } else if ("CODTIPVENDA".equals(campoAlterado)) {
            reinicializaVlrUnit(itemVO, nuNota, true, true);
        } else if ("CODVOL".equals(campoAlterado)) {
            boolean refazerVlrUnit = false;
            // With the alternative-unit price parameter, prices are scaled by MULTIPVLR, e.g. cost
            // 10 * 12 = 120. The later reset from cost is not done.
            if (paramPrecoUnidAlt) {
                inicializarPUI(itemVO, nuNota);
                refazerVlrUnit = false;
                if ((volumeAlternativo) && (volAltVO.asDouble("MULTIPVLR") != 1.0D)) {
                    itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRCUS") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));
                    itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));

                    calcularValorTotal(true, itemVO, false, volumeAlternativo);
                } else {
                    limpaImpostos(itemVO);
                }
            } else if (!informarDimensoes()) {
                inicializarPUI(itemVO, nuNota);
                refazerVlrUnit = true;
            }
            if (refazerVlrUnit) {
                // A zero cost leaves the current prices untouched.
                if (itemVO.asDouble("VLRCUS") != 0.0D) {
                    if (volumeAlternativo) {
                        if (volAltVO.asDouble("MULTIPVLR") != 1.0D) {
                            itemVO.setProperty("VLRCUS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRCUS") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));
                            itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRCUS"));
                            itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asDouble("PRECOBASE") * volAltVO.asDouble("MULTIPVLR"), getCasasDecimais(volumeAlternativo)));

                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        }
                    } else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
                        itemVO.setProperty("VLRUNIT", itemVO.getProperty("VLRCUS"));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        // Preco Base
                        if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0.0D) {
                            // The base price takes the PERCDESCBASE share off the unit price, e.g.
                            // 50 - 2.50 = 47.50 at 5%. With no positive percentage it equals
                            // VLRUNIT.
                            BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * itemVO.asDouble("PERCDESCBASE") / 100., 2));
                            itemVO.setProperty("PRECOBASE", precoBase);
                        } else {
                            itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
                        }
                    }
                }
            }
            if (volumeAlternativo) {
                BigDecimal vlrUnit;
                vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), prodVO.asString("CODVOL"));
                itemVO.setProperty("VLRUNIT", vlrUnit);
            }
            if ((itemVO.asDouble("QTDNEG") != 0.0D) && (volumeAlternativo) && (volAltVO.asDouble("QUANTIDADE") != 1.0D)) {
                // Recuperacao da quantidade do volume padrao
                BigDecimal qtdVolPadrao = null;

                // valorAnterior holds the previous CODVOL here, so the quantity is first converted
                // from the old unit to the product's standard unit.
                itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, prodVO.asString("CODVOL")));
                if ("D".equals(volAltVO.asString("DIVIDEMULTIPLICA"))) //Divide
                {
                    // The unit change is tested by a round trip: quantity times QUANTIDADE,
                    // rounded to getDecimaisVOA places, then divided back. If the rounding lost
                    // digits, the two sides differ at 6 places. For example, if that gave 4
                    // places, 0.1 / 3 rounds to 0.0333, and 0.0333 * 3 = 0.0999, which is not 0.1.
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).divide(volAltVO.asBigDecimal("QUANTIDADE"), mathCtx);
                } else {
                    qtdVolPadrao = BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") / volAltVO.asDouble("QUANTIDADE"), UnidadeProdutoUtils.getDecimaisVOA()).multiply(volAltVO.asBigDecimal("QUANTIDADE"));
                }

                // Se o volume do trajeto inverso for diferente zera os campos quando o multiplicador for diferente de 1
                if (BigDecimalUtil.getRoundedDouble(qtdVolPadrao.doubleValue(), 6) != BigDecimalUtil.getRoundedDouble(itemVO.asDouble("QTDNEG"), 6)) {
                    // A quantity that cannot be carried exactly into the new unit is cleared,
                    // together with its total, rather than kept as an approximation.
                    itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                    itemVO.setProperty("VLRTOT", BigDecimal.ZERO);
                } else {
                    itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO));
                }
            } else if (!volumeAlternativo) {
                // Without an alternative unit, the quantity is converted directly from the old
                // unit (valorAnterior) to the new CODVOL.
                itemVO.setProperty("QTDNEG", UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(prodVO, itemVO.asBigDecimal("QTDNEG"), itemVO.asString("CONTROLE"), valorAnterior, itemVO.asString("CODVOL")));
            }
            if (volumeAlternativo) {
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
            } else {
                itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
            }
            calcularValorTotal(true, itemVO, false, volumeAlternativo);

            // M3 per unit comes from the product, and QTDNEG is in the unit it has after the
            // conversion above.
            if (prodVO.getProperty("M3") != null) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimal("M3")));
            } else if (volumeAlternativo) {
                itemVO.setProperty("M3", itemVO.asBigDecimalOrZero("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
            }
        } else if ("VLRICMS".equals(campoAlterado)) {
            // The rate is recomputed only when the stored rate does not reproduce the typed value
            // at 2 places, e.g. 18 / 100 * 100 = 18.00. A zero value or base sets the rate to
            // zero.
            if ((itemVO.asDouble("VLRICMS") != 0.0D) && (itemVO.asDouble("BASEICMS") != 0.0D)) {
                if (itemVO.asDouble("ALIQICMS") == 0.0D) {
                    itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0D, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0D, 2) != itemVO.asDouble("VLRICMS")) {
                    itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0D, 2));
                }
            } else {
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            }
        } else if ("ALIQICMS".equals(campoAlterado)) {
            // The value follows the rate, base * rate / 100 at 2 places, only when it is zero or
            // no longer matches. A zero rate or base sets the value to zero.
            if ((itemVO.asDouble("ALIQICMS") != 0.0D) && (itemVO.asDouble("BASEICMS") != 0.0D)) {
                if (itemVO.asDouble("VLRICMS") == 0.0D) {
                    itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.00, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.0D, 2) != itemVO.asDouble("VLRICMS")) {
                    itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.00, 2));
                }
            } else {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            }
        } else if ("BASEICMS".equals(campoAlterado)) {
            // A new base keeps the rate and recomputes the value. Only when the rate is zero is it
            // derived from the existing value.
            if ((itemVO.asDouble("ALIQICMS") == 0.0D) && (itemVO.asDouble("VLRICMS") == 0.0D)) {
                itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
                itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQICMS") != 0.0D) {
                itemVO.setProperty("VLRICMS", BigDecimalUtil.getRounded(itemVO.asDouble("BASEICMS") * itemVO.asDouble("ALIQICMS") / 100.00, 2));
            } else if (itemVO.asDouble("VLRICMS") != 0.0D) {
                itemVO.setProperty("ALIQICMS", BigDecimalUtil.getRounded(itemVO.asDouble("VLRICMS") / itemVO.asDouble("BASEICMS") * 100.0D, 2));
            }
        } else if ("VLRIPI".equals(campoAlterado)) {
            // IPI follows the same value, rate and base rules as ICMS above.
            if ((itemVO.asDouble("VLRIPI") != 0.0D) && (itemVO.asDouble("BASEIPI") != 0.0D)) {
                if (itemVO.asDouble("ALIQIPI") == 0.0D) {
                    itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0D, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0D, 2) != itemVO.asDouble("VLRIPI")) {
                    itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0D, 2));
                }
            } else {
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            }
        } else if ("ALIQIPI".equals(campoAlterado)) {
            if ((itemVO.asDouble("ALIQIPI") != 0.0D) && (itemVO.asDouble("BASEIPI") != 0.0D)) {
                if (itemVO.asDouble("VLRIPI") == 0.0D) {
                    itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.00, 2));
                } else if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.0D, 2) != itemVO.asDouble("VLRIPI")) {
                    itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.00, 2));
                }
            } else {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
            }
        } else if ("BASEIPI".equals(campoAlterado)) {
            if ((itemVO.asDouble("ALIQIPI") == 0.0D) && (itemVO.asDouble("VLRIPI") == 0.0D)) {
                itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
                itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            } else if (itemVO.asDouble("ALIQIPI") != 0.0D) {
                itemVO.setProperty("VLRIPI", BigDecimalUtil.getRounded(itemVO.asDouble("BASEIPI") * itemVO.asDouble("ALIQIPI") / 100.00, 2));
            } else if (itemVO.asDouble("VLRIPI") != 0.0D) {
                itemVO.setProperty("ALIQIPI", BigDecimalUtil.getRounded(itemVO.asDouble("VLRIPI") / itemVO.asDouble("BASEIPI") * 100.0D, 2));
            }
        } else if ("PERCDESCDIGITADO".equals(campoAlterado)) {
            // The third argument is true only here, where the typed discount was given as a
            // percentage.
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
                boolean controleVazio;
                controleVazio = StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null;
                // Price is reloaded for a filled control only when price-by-control applies and
                // the product's control type is not excluded, or when control cost is used for
                // pricing.
                if ((!controleVazio) && ((paramPrecoPorControle && (!getExcLoteContPreco(prodVO.asString("TIPCONTEST")))) || (utilizaControleCustoParaPreco))) {
                    inicializarPUI(itemVO, nuNota);

                    calcularValorTotal(true, itemVO, false, volumeAlternativo);
                }
            }
        } else if ("PERCDESCFOB".equals(campoAlterado)) {
            // Unlike the other reinitializations, this one passes the changed field name and
            // forces discount recalculation.
            ParamsReinicializacaoProduto paramsReinicializacao = new ParamsReinicializacaoProduto();

            paramsReinicializacao.itemNotaVO = itemVO;
            paramsReinicializacao.nuNota = nuNota;
            paramsReinicializacao.calculaICMS = true;
            paramsReinicializacao.recalculaDesconto = true;
            paramsReinicializacao.campoAlterado = campoAlterado;

            reinicializaVlrUnit(paramsReinicializacao);
        } else if ((paramUsaDescontoPorRegiaoFOB) && ("CIF_FOB".equals(campoAlterado))) {
            reinicializaVlrUnit(itemVO, nuNota, true, true);
        }
        // Transient properties are enabled before the two net fields below are written.
        itemVO.setAceptTransientProperties(true);
        // Net fields are refreshed after every branch, including an unmatched field. A zero
        // quantity gives a zero net unit price instead of a division error.
        itemVO.setProperty("VLRTOTLIQ", itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC")));
        if (itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0) {
            itemVO.setProperty("VLRUNITLIQ", BigDecimal.ZERO);
        } else {
            itemVO.setProperty("VLRUNITLIQ", itemVO.asBigDecimal("VLRTOTLIQ").divide(itemVO.asBigDecimal("QTDNEG"), mathCtx));
        }
    }
}
