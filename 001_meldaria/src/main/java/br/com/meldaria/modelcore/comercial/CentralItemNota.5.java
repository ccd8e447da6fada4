package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Builds the price and default field values for a new or existing item of a note, based on the
 * note header, the product, the operation type (TOP) and the negotiation type loaded for that
 * note.
 */
public class CentralItemNota {

    /**
     * Precision for the intermediate divisions and multiplications. It uses 64 significant digits
     * with HALF_UP, so only the explicit getRounded calls decide the final number of decimals.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    private DynamicVO cabVO;
    private DynamicVO parcVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;


    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    private ImpostosHelpper impostosHelpper;
    private boolean descFOB;
    private boolean ehCompra;

    private boolean paramPrecoUnidAlt;
    private boolean paramRepeteUltimoControle;

    private boolean paramTaxaInclusaCusto;

    private boolean paramUtilizaControle;
    private boolean paramUtilizaLocal;
    private boolean paramPrecoPorControle;
    private boolean paramPrecoPorLocal;
    private int paramDecVlrVolAlt;

    private int paramTipoTabela;

    private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;

    private boolean usaTabelaPorFornecedorCR;
    private boolean usaTabelaPorTOP;
    private boolean paramUSATABALTERN;
    private boolean paramStIpiEmbutidoComoDescontoItem;


    /**
     * Input for inicializaProduto. The method may overwrite codTab when the price table comes from
     * the supplier/cost-center table or from the TOP, so the caller sees the table that was
     * actually used.
     */
    public static class ParamsInicializacaoProduto {
        public BigDecimal codProd;
        public String codVol;
        public BigDecimal codLocal;
        public String controle;
        public BigDecimal nuNota;
        public BigDecimal seqNota;
        public BigDecimal codTab;
        public BigDecimal codVend;
        public BigDecimal precoAbaComponentes;
        public boolean chamadoPelaTela = false;
        public boolean fMP = false;
        public boolean forcarCalcPreco = false;
        public String nrSerieReserva;
        public boolean zerarDesconto = false;
        public boolean ignorarValidacaoPrecoZero;
        public boolean buscarApenasPreco;
        public BigDecimal qtdDinamica;
        public BigDecimal qtdNeg;
        public Map<String, Object> camposDinamicos;
        public String tipoSeparacao;
    }

    /**
     * Returns the PrecoUnitarioInfo for the product. Several conditions return it early with unit
     * value, cost and base price still zero, before any price lookup. In the zero-price case the
     * method does not throw: it only sets a status and message on the current ServiceContext and
     * still returns the result.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(
     ParamsInicializacaoProduto params
    ) throws Exception {
        inicializaNota(params.nuNota, params.codProd);
        ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);

        inicializaCamposSomenteLeitura(pui);

        // Posicionando as informações da taxa da simulação.
        this.posicionaTaxaSimulacao();

        tratarNrSerieReserva(params, pui);

        pui.setCodVol(params.codVol);
        pui.setCodVolPad(this.prodVO.asString("CODVOL"));

        pui.setCodVend(params.codVend);

        //Status da nota
        if (params.seqNota != null) {
            try {
                // For an existing item, status and discount come from the stored row. If the row
                // is not found, both keep whatever earlier steps set.
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{params.nuNota, params.seqNota});
                pui.setStatusNota(itemVO.asString("STATUSNOTA"));

                if (params.zerarDesconto) {
                    pui.setPercDesc(BigDecimal.ZERO);
                    pui.setPercDescTGFDES(BigDecimal.ZERO);
                } else {
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                }
            } catch (FinderException e) {

            }
        } else {
            // For a new item: "L" on the header wins. Otherwise the status is "P" when the TOP
            // postpones the stock update and the stock action is not "R". In every other case it
            // is "A".
            if ("L".equals(this.cabVO.asString("STATUSNOTA"))) {
                pui.setStatusNota("L");
            } else if ("S".equals(this.cabVO.asString("TipoOperacao.ADIARATUALEST")) && !"R".equals(this.cabVO.asString("TipoOperacao.ATUALEST"))) {
                pui.setStatusNota("P");
            } else {
                pui.setStatusNota("A");
            }
        }

        if (pui.getCodVol() == null) inicializaCodVol(pui, params);

        // A read-only quantity starts at AGRUPMIN when the TOP validates minimum grouping and
        // AGRUPMIN is positive, otherwise at 1. An editable quantity is reset to zero unless a
        // serial reservation was given, in which case the quantity already set is kept.
        if (pui.isQtdNegReadOnly()) {
            if (this.topVO.asBoolean("VALIDAAGRUPMIN")) {
                if (this.prodVO.asDouble("AGRUPMIN") > 0.0D) pui.setQtdNeg(this.prodVO.asBigDecimal("AGRUPMIN"));
                else pui.setQtdNeg(BigDecimal.ONE);
            } else {
                pui.setQtdNeg(BigDecimal.ONE);
            }
        } else {
            if (StringUtils.getEmptyAsNull(params.nrSerieReserva) == null) pui.setQtdNeg(BigDecimal.ZERO);
        }

        //LOCAL
        pui.setStatusLote(this.topVO.asString("STATUSBAIXAEST"));
        pui.setCodLocalOrig(BigDecimalUtil.getValueOrZero(params.codLocal));

        // Products that do not use a location always get location 0, whatever the caller passed.
        if (!this.prodVO.asBoolean("USALOCAL")) {
            pui.setCodLocalOrig(BigDecimal.ZERO);
        } else if (this.paramUtilizaLocal) {
            pui.setCodLocalOrig(getLocal(BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()), null, params.codProd, this.cabVO, false, params.seqNota));
        }

        //CONTROLE
        pui.setControle(params.controle);
        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque((BigDecimal) this.cabVO.asBigDecimal("CODEMP"), params.codProd);

        // Stock-control type "N" forces the control to a single space, not null. Otherwise the
        // last control of the note is repeated only when the control is missing and all three
        // conditions hold.
        if ("N".equals(tipoControleEstoque)) {
            pui.setControle(" ");
        } else if (pui.getControle() == null) {
            if ((this.paramUtilizaControle) && (this.paramRepeteUltimoControle) && (getExcLoteContPreco(tipoControleEstoque))) {
                // Repetir ultimo controle.
                pui.setControle(ComercialUtils.getUltimoControleNota(params.nuNota));
            }
        }

        if ("S".equals(params.tipoSeparacao))
            pui.setUsoProd("F");
        else
        pui.setUsoProd(ComercialUtils.getUsoProd(params.codProd, this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asString("TIPMOV"), params.fMP));

        BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asBigDecimal("CODEMPNEGOC"), this.topVO.asString("TIPMOV"));
        BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(pui.getCodLocalOrig());
        String controleCusto = ComercialUtils.getControleParaCusto(pui.getControle());

        boolean considerarPromocao = true;
        pui.setVlrCus(BigDecimalUtil.ZERO_VALUE);
        pui.setVlrUnit(BigDecimalUtil.ZERO_VALUE);
        pui.setPrecoBase(BigDecimalUtil.ZERO_VALUE);
        // A null discount becomes zero, because the promotion cap below compares it numerically.
        pui.setPercDesc(BigDecimalUtil.getValueOrZero(pui.getPercDesc()));

        pui.setIndEscala(this.prodVO.asString("INDESCALA"));
        pui.setCnpjFabricante(this.prodVO.asString("CNPJFABRICANTE"));
        pui.setCodBenefNaUF(this.prodVO.asString("CODBENEFNAUF"));
        pui.setCodAgregacao(this.prodVO.asString("CODAGREGACAO"));

        // Only these movement types carry the last cost. All others get cost zero.
        if ("J-Q-L-P-V-D-T".indexOf(this.topVO.asString("TIPMOV")) > -1) {
            BigDecimal custo = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoGerenteOnLine());
            // When the JDBC dialect code is 1, the cost is rounded to 4 decimals.
            if (this.dwfEntityFacade.getJdbcWrapper().getDialect() == 1) custo = BigDecimalUtil.getRounded(custo, 4);
            pui.setCusto(custo);
        } else {
            pui.setCusto(BigDecimal.ZERO);
        }

        pui.setDecQtd(this.prodVO.asBigDecimal("DECQTD"));
        pui.setDecVlr(this.prodVO.asBigDecimal("DECVLR"));
        pui.setMarca(this.prodVO.asString("MARCA"));
        pui.setNCM(this.prodVO.asString("NCM"));

        String topUSARPRECOCUSTO = this.topVO.asString("USARPRECOCUSTO");

        // A TOP with USARPRECOCUSTO "N" stops here with no price, unless the caller forces the
        // calculation.
        if (!params.forcarCalcPreco) {
            if ("N".equals(topUSARPRECOCUSTO)) {
                return pui;
            }
        }

        // Price by location needs a location. A product that uses locations but has location 0
        // returns with no price.
        if (((this.paramPrecoPorLocal) && ((this.prodVO.asBoolean("USALOCAL")) && (BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()).intValue() == 0)))) {
            return pui;
        }
        // Price by control needs a control, except for control types "N" and "E".
        if (this.paramPrecoPorControle && !"N-E".contains(tipoControleEstoque)) {
            if ((pui.getControle() == null) && (getExcLoteContPreco(tipoControleEstoque))) {
                return pui;
            }
        }

        // The null check must come before indexOf. These codes make the unit value come from the
        // last cost instead of a price table.
        boolean buscarCusto = (topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1);

        boolean resolveValorUnit = true;

        // For purchase TOPs listed in the parameter, the supplier price wins. An empty result
        // falls back to the normal cost or table resolution below.
        if (this.ehCompra) {
            if ((!this.paramTOPsCompraCustoFornecedor.isEmpty() && this.paramTOPsCompraCustoFornecedor.contains(this.topVO.asBigDecimal("CODTIPOPER")))) {
                BigDecimal precoDoFornecedor = executaProcedurePrecoFornecedor(params.nuNota, this.prodVO.asBigDecimal("CODPROD"), pui.getControle());
                if (!BigDecimalUtil.isEmpty(precoDoFornecedor)) {
                    pui.setVlrUnit(precoDoFornecedor);
                    resolveValorUnit = false;
                }
            }
        }

        boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
        BigDecimal vlrUnitSemTxTpv = null;

        if (resolveValorUnit) {
            // Purchases round to the global price decimals. Sales round to the product's DECVLR.
            int decimais = 2;
            if (this.ehCompra) {
                decimais = ComercialUtils.getDecimaisPrecoGlobal();
            } else {
                decimais = this.prodVO.asInt("DECVLR");
            }
            // The alternate table code is left in the Jape session for the later table lookup.
            // Clearing buscarCusto sends this item down the table path even when the TOP asks for
            // cost.
            if ((this.paramUSATABALTERN) && ("S".equals(this.topVO.asString("USATABALTEMP")))) {
                DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[]{this.cabVO.asBigDecimal("CODEMP")});
                if (empVO.asBigDecimal("CODTABALT") != null) {
                    JapeSession.putProperty("usa.tabela.preco.alternativa", empVO.asBigDecimal("CODTABALT"));
                    buscarCusto = false;
                }
            }
            if ((!usaTabelaEspecial()) && (buscarCusto)) {
                BigDecimal ultimoCusto = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(topUSARPRECOCUSTO));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(ultimoCusto), decimais));
                // When interest is not deferred until after the promotional discount, it is
                // applied here. The price before interest is kept so the promotional discount can
                // use it.
                if ((!aplicarTxJurosAposDescontoPromocional) && (pui.getVlrUnit().doubleValue() > 0.0D) && (this.paramTaxaInclusaCusto)) {
                    vlrUnitSemTxTpv = pui.getVlrUnit();
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
                pui.setVlrCus(pui.getVlrUnit());
            } else if (usaVlrMoedaContratoComoValorUnitario()) {
                BigDecimal vlrMoeda = ComercialUtils.getCotacaoMoeda(this.cabVO.asBigDecimal("Contrato.CODMOEDA"), this.cabVO.asTimestamp("DTNEG"));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrMoeda), this.prodVO.asInt("DECVLR")));
            } else {
                if (this.usaTabelaPorFornecedorCR) {
                    // Only the first table found for the partner and cost center is used. If none
                    // is found, the unit value stays zero and nuTab stays unset.
                    Collection tabelas = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPrecoCR", "this.CODPARC = ? AND this.CODCENCUS = ?", new Object[]{this.cabVO.asBigDecimalOrZero("CODPARC"), this.cabVO.asBigDecimalOrZero("CODCENCUS")}));
                    if (!tabelas.isEmpty()) {
                        DynamicVO tabelapreco = (DynamicVO) tabelas.iterator().next();
                        params.codTab = tabelapreco.asBigDecimal("CODTAB");
                        // The table version is looked up by today's date, not by the negotiation
                        // date.
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, params.codProd, null);
                        if ("S".equals(this.topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                } else {
                    if (this.usaTabelaPorTOP) {
                        PrecificadorTopHelper precificadorTop = new PrecificadorTopHelper(this.topVO.asBigDecimal("CODTIPOPER"));
                        precificadorTop.setCodEmp(this.cabVO.asBigDecimal("CODEMP"));
                        precificadorTop.setCodProj(this.cabVO.asBigDecimal("CODPROJ"));
                        if("S".equals(this.prodVO.asString("USOPROD")))
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.SERVICO);
                        else
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.PRODUTO);
                        
                        BigDecimal codTabTOP = precificadorTop.getTabelaPrecoPelaTop();
                        // A table defined by the TOP replaces the caller's table only when one
                        // exists.
                        params.codTab = (codTabTOP == null ? params.codTab : codTabTOP);
                       
                    }
                    // With no explicit table, the price is resolved from the full header context,
                    // including the negotiation date.
                    if (params.codTab == null) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(this.cabVO.asBigDecimal("CODEMP"),
                         this.cabVO.asBigDecimal("CODPARC"),
                         this.cabVO.asBigDecimal("CODVEND"),
                         this.tpvVO.asBigDecimal("CODTIPVENDA"),
                         params.codProd, pui.getCodLocalOrig(),
                         this.cabVO.asTimestamp("DTNEG"),
                         pui.getControle(),
                         this.topVO.asString("TIPMOV"),
                         this.cabVO.asString("CIF_FOB"));

                        // In foreign-currency operations the table price is the currency value,
                        // and the local unit value is derived from it.
                        if ("S".equals(this.topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTabela.getValorVenda());
                            atualizaValorUnitario(precoTabela.getValorVenda(), pui);
                        } else {
                            pui.setVlrUnit(precoTabela.getValorVenda());
                        }
                        pui.setNuTab(precoTabela.getNuTab());
                    } else {
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco3(nuTab, params.codProd, params.codLocal, new Timestamp(TimeUtils.getToday()), params.controle);
                        if ("S".equals(this.topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                }

                boolean temIpiEmbutido = ImpostosHelpper.temIpiEmbutido(this.topVO, this.cabVO, this.prodVO);
                boolean retirarSTVenda = ("S".equals(this.parcVO.asString("RETSTVENDA"))) || ("A".equals(this.parcVO.asString("RETSTVENDA")));
                boolean temStEmbutido = ((ComercialUtils.ehVenda(this.cabVO.asString("TIPMOV"))) && (retirarSTVenda)) && (ImpostosHelpper.temICMS(this.cabVO, params.codProd));
                // IPI is removed here only when no ST is embedded. When ST is embedded, the ST
                // calculation below removes both, and IPI alone is removed only if that
                // calculation returns nothing. Example: 110.00 with PERCENTUAL 10 gives 110 / 1.10
                // = 100.00.
                if (temIpiEmbutido && (!temStEmbutido) && (!this.paramStIpiEmbutidoComoDescontoItem)) {
                    try {
                        DynamicVO aliquotaIPIVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{this.prodVO.asBigDecimal("CODIPI")});

                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BIGD_100, mathCtx)), mathCtx), 2));
                    } catch (FinderException e) {

                    }
                }
                aplicarReducaoPrecoFOB(pui);
                // Callers that want only the price get it after the FOB reduction, but before ST,
                // dynamic price, rounding, interest and promotion.
                if (params.buscarApenasPreco) return pui;
                if ((temStEmbutido) && (!this.paramStIpiEmbutidoComoDescontoItem)) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    impostosHelpper.setAtualizaImpostos(false);
                    impostosHelpper.setCalcularTudo(false);

                    // A one-unit item with total equal to the unit value, so the ST result is a
                    // per-unit value.
                    ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);
                    itemVO.setNUNOTA(params.nuNota);
                    itemVO.setCODEMP(this.cabVO.asBigDecimal("CODEMP"));
                    itemVO.setCODPROD(params.codProd);
                    itemVO.setVLRUNIT(pui.getVlrUnit());
                    itemVO.setVLRTOT(pui.getVlrUnit());
                    itemVO.setQTDNEG(BigDecimal.ONE);


                    ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemVO, temIpiEmbutido);
                    if (valoresSt != null) {
                        pui.setVlrUnit(valoresSt.vlrUnit);
                    } else if (temIpiEmbutido) {
                        try {
                            DynamicVO aliquotaIPIVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{this.prodVO.asBigDecimal("CODIPI")});
                            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BIGD_100, mathCtx)), mathCtx), 2));
                        } catch (FinderException e) {

                        }
                    }
                }
                calcularPrecoDinamico(pui, params);
                // Rounding, interest and the discount cap run only when a table was found or a
                // positive component price was given. A positive component price replaces the
                // table price.
                if ((pui.getNuTab() != null) || ((params.precoAbaComponentes != null) && (params.precoAbaComponentes.doubleValue() > 0.0D))) {
                    if ((params.precoAbaComponentes != null) && (params.precoAbaComponentes.doubleValue() > 0.0D))
                        pui.setVlrUnit(BigDecimalUtil.getRounded(params.precoAbaComponentes, this.prodVO.asInt("DECVLR")));
                    else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
                    }
                    if ((!aplicarTxJurosAposDescontoPromocional) && (considerarPromocao) && (pui.getVlrUnit().doubleValue() > 0.0D)) {
                        vlrUnitSemTxTpv = pui.getVlrUnit();
                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
                    }
                    // Sale of a promotional product: a discount above DESCMAX, compared at 3
                    // decimals, is cut to DESCMAX unless the negotiation type has a special rate
                    // for the product.
                    if ((!ComercialUtils.ehCompra(this.topVO.asString("TIPMOV"))) && (this.prodVO.asBoolean("PROMOCAO")) && (BigDecimalUtil.getRounded(pui.getPercDesc(), 3).doubleValue() > BigDecimalUtil.getRounded(this.prodVO.asBigDecimalOrZero("DESCMAX"), 3).doubleValue())) {
                        BigDecimal taxaEspecialTipoNeg = ComercialUtils.getTaxaEspecialTipoNegociacao(params.codProd, this.tpvVO.asBigDecimal("CODTIPVENDA"));
                        if (taxaEspecialTipoNeg.doubleValue() == 0.0D) {
                            pui.setPercDesc(BigDecimalUtil.getValueOrZero(this.prodVO.asBigDecimal("DESCMAX")));
                        }
                    }
                    // The cost value is taken after interest, before the partner/company formula
                    // can change the unit value.
                    pui.setVlrCus(pui.getVlrUnit());
                    // Only table type parameter 9 on non-purchase operations applies the
                    // partner/company formula. A null result keeps the current value.
                    if ((this.paramTipoTabela == 9) && (!this.ehCompra)) {
                        int decVlr = this.prodVO.asInt("DECVLR");
                        BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(this.cabVO, null, pui);
                        if (precoParceiroEmpresa != null) pui.setVlrUnit(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
                    }
                }
                if (!ComercialUtils.aceitaVlrUnitZero(this.cabVO)) {
                    // A zero cost value on a sale is accepted only for a kit component that adds
                    // its price to the kit, an explicit bypass, a nonzero currency price, or price
                    // by control without a control.
                    if ((BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() == 0.0D) && (ComercialUtils.ehVenda(this.topVO.asString("TIPMOV")))) {
                        // Se preço do item for um componente de um kit independente ele soma o preço no kit.
                        // Caso contrário nao deixa passar.
                        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(pui.getCodProd());
                        boolean temPrecoMoeda = (  ("S".equals(this.topVO.asString("OPERCOMMOEDA")))
                         && (BigDecimalUtil.getValueOrZero(pui.getVlrUnitMoeda()).doubleValue() != 0.0D));

                        boolean isValidarPrecoZeroPorControle = (this.paramPrecoPorControle) && (pui.getControle() == null);

                        boolean permitirPrecoZero = isSomaPrecoComponenteAoKit || (params.ignorarValidacaoPrecoZero) || (temPrecoMoeda) || (isValidarPrecoZeroPorControle);

                        if (!permitirPrecoZero) {
                            ServiceContext ctx = ServiceContext.getCurrent();
                            if (ctx != null) {
                                ctx.setStatus(2);
                                ctx.setStatusMessage(String.format("A tabela contextualizada foi a tabela %s.\nProduto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", this.paramTipoTabela, this.prodVO.asBigDecimal("CODPROD"), this.prodVO.asString("DESCRPROD")));
                            }
                        }
                    }
                }
            }
        }
        // considerarPromocao is always true in this method, so the promotional discount runs
        // whenever the price does not come from cost. The caller's quantity is used only when no
        // quantity was set yet.
        if ((considerarPromocao) && (!buscarCusto)) {
            if ((params.qtdNeg != null) && (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).compareTo(BigDecimal.ZERO) == 0)) {
                pui.setQtdNeg(params.qtdNeg);
            }

            ComercialUtils.aplicaDescontoPromocionalTipoNegociacao(pui, this.topVO, this.tpvVO, this.cabVO.asBigDecimal("CODPARC"), this.cabVO.asBigDecimal("CODEMP"), this.cabVO.asTimestamp("DTNEG"), vlrUnitSemTxTpv);
        }

        // Deferred interest mirrors the two earlier branches. It is applied after the promotional
        // discount, and only when the price was resolved here and not by the supplier procedure.
        if ((aplicarTxJurosAposDescontoPromocional) && (resolveValorUnit)) {
            if ((!usaTabelaEspecial()) && (buscarCusto)) {
                if ((pui.getVlrUnit().doubleValue() > 0.0D) && (this.paramTaxaInclusaCusto)) {
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
            } else if ((!usaVlrMoedaContratoComoValorUnitario()) && (pui.getNuTab() != null) && (considerarPromocao) && (pui.getVlrUnit().doubleValue() > 0.0D)) {
                ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
                pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), this.prodVO.asInt("DECVLR")));
            }

        }

        ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
        contaFlex.setCabecalhoNota(this.cabVO);
        contaFlex.setPrecoUnitarioInfo(pui);
        contaFlex.setCodProduto(params.codProd);
        contaFlex.setDescontoFob(this.descFOB);

        contaFlex.calculaPrecoBaseFlex();

        // Values in the standard unit are captured before the alternate-unit conversion.
        pui.setQtdUnidPad(pui.getQtdNeg());
        pui.setVlrUnidPad(pui.getVlrUnit());
        if ((params.chamadoPelaTela) || (isAplicarDescontoUnidadesAlternativas())) {
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo((BigDecimal) this.prodVO.asBigDecimal("CODPROD"), pui.getCodVol(), pui.getControle(), false, this.cabVO.asString("TIPMOV"));
            if (uniAltVO != null) {
                // A multiplier of 1 leaves prices untouched. Example: unit value 10.00 with
                // MULTIPVLR 12 gives 120.00, rounded to paramDecVlrVolAlt.
                if (uniAltVO.asDouble("MULTIPVLR") != 1.0D) {
                    // With price by alternate unit, the scaled cost value becomes the unit value,
                    // and the base price is not scaled.
                    if (this.paramPrecoUnidAlt) {
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), this.paramDecVlrVolAlt));
                        pui.setVlrUnit(pui.getVlrCus());
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), this.paramDecVlrVolAlt));

                        pui.setPrecoBase(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(pui.getPrecoBase()).multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), mathCtx), this.paramDecVlrVolAlt));
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), this.paramDecVlrVolAlt));
                    }
                }
                // vlrUnidPad keeps the multiplier-scaled value, taken before the quantity-based
                // conversion for the screen.
                pui.setVlrUnidPad(pui.getVlrUnit());
                if ((params.chamadoPelaTela) && (uniAltVO.asDouble("QUANTIDADE") != 1.0D)) {
                    // Only a positive quantity is converted. The unit value is always converted.
                    if (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).doubleValue() > 0.0D)
                        pui.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(pui.getQtdNeg(), uniAltVO));
                    pui.setVlrUnit(UnidadeProdutoUtils.getValorVolumeAlternativo(pui.getVlrUnit(), uniAltVO));
                }
            }
        }

        // Destination location and control start equal to the origin ones.
        pui.setCodLocalDest(pui.getCodLocalOrig());
        pui.setControleDest(pui.getControle());

        try {
            // If the product is not found, COMPLDESC stays unset and the result is still returned.
            DynamicVO proVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{params.codProd});
            pui.setComplDesc(proVO.asString("COMPLDESC"));
        } catch (FinderException e) {

        }

        return pui;
    }
}
