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

public class CentralItemNota {
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    private DynamicVO cabVO;
    private DynamicVO parcVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelpper;
    private DynamicVO tpvVO;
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
        public String nrSerieReserva;
        public boolean chamadoPelaTela = false;
        public boolean fMP = false;
        public boolean forcarCalcPreco = false; // calcula o preço mesmo quando a TOP não usa preço

        public boolean zerarDesconto = false;
        public boolean ignorarValidacaoPrecoZero; // Ignora a validação de preço zero
        public boolean buscarApenasPreco; // Se true, retorna logo após obter o preço de tabela
        public BigDecimal qtdDinamica;
        public Map<String, Object> camposDinamicos;
        public BigDecimal qtdNeg; // quantidade informada para o produto
    }

    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(ParamsInicializacaoProduto params) throws Exception {
        //posiciona nos registros
        inicializaNota(params.nuNota, params.codProd);
        //seta as informações necessárias
        ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);

        //inicializa campos somente leitura
        inicializaCamposSomenteLeitura(pui);

        //posiciona a taxa de simulação
        posicionaTaxaSimulacao();
        tratarNrSerieReserva(params, pui);
        //seta as informações necessárias
        pui.setCodVol(params.codVol);
        pui.setCodVolPad(prodVO.asString("CODVOL"));
        pui.setCodVend(params.codVend);

        //obtem o status da nota
        if (params.seqNota != null) {
            // If the item is not found, the status and discount are left unchanged.
            try {
                DynamicVO itemVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {params.nuNota, params.seqNota}));
                pui.setStatusNota(itemVO.asString("STATUSNOTA"));
                // zerarDesconto takes effect only for an existing item, meaning when seqNota is
                // given.
                if (params.zerarDesconto) {
                    pui.setPercDesc(BigDecimal.ZERO);
                    pui.setPercDescTGFDES(BigDecimal.ZERO);
                 } else {
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                 }

            } catch (FinderException fe) {
            }
        } else if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            pui.setStatusNota("L");
        } else if ("S".equals(cabVO.asString("TipoOperacao.ADIARATUALEST")) && !"R".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            pui.setStatusNota("P");
        } else {
            pui.setStatusNota("A");
        }

        if (pui.getCodVol() == null) {
            DynamicVO uniAltCompraVO = null;
            // The purchase unit is the default only if an alternative-unit record exists for it.
            // Otherwise the product's base unit is used.
            if (ehCompra && StringUtils.getEmptyAsNull(prodVO.asString("CODVOLCOMPRA")) != null) {
                uniAltCompraVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"), prodVO.asString("CODVOLCOMPRA"), params.controle, false);
            }

            if (ehCompra && uniAltCompraVO != null) {
                pui.setCodVol(prodVO.asString("CODVOLCOMPRA"));
            } else {
                pui.setCodVol(prodVO.asString("CODVOL"));
            }
        }

        // A read-only quantity starts at AGRUPMIN when the TOP validates minimum grouping and
        // AGRUPMIN > 0, and at 1 otherwise. An editable quantity is zeroed unless a reservation
        // serial number was given.
        if (pui.isQtdNegReadOnly()) {
            if (topVO.asBoolean("VALIDAAGRUPMIN")) {
                if (prodVO.asDouble("AGRUPMIN") > 0) {
                    pui.setQtdNeg(prodVO.asBigDecimal("AGRUPMIN"));
                } else {
                    pui.setQtdNeg(BigDecimal.ONE);
                }
            } else {
                pui.setQtdNeg(BigDecimal.ONE);
            }
        } else if (StringUtils.getEmptyAsNull(params.nrSerieReserva) == null) {
            pui.setQtdNeg(BigDecimal.ZERO);
        }


        //define status do lote em função do tipo de operação
        pui.setStatusLote(topVO.asString("STATUSBAIXAEST"));
        pui.setCodLocalOrig(BigDecimalUtil.getValueOrZero(params.codLocal));

        // Products that don't use a local always get local 0. getLocal is consulted only when the
        // local parameter is on.
        if (!prodVO.asBoolean("USALOCAL")) {
            pui.setCodLocalOrig(BigDecimal.ZERO);
        } else if (paramUtilizaLocal) {
            pui.setCodLocalOrig(getLocal(BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()), null, params.codProd, cabVO, false, params.seqNota));
        }

        pui.setControle(params.controle);
        // Products with TIPCONTEST N get a single-space controle. The last controle of the note is
        // repeated only when none was given and the parameters allow it.
        if ("N".equals(prodVO.asString("TIPCONTEST"))) {
            pui.setControle(" ");
        } else if (pui.getControle() == null && paramUtilizaControle && paramRepeteUltimoControle && getExcLoteContPreco(prodVO.asString("TIPCONTEST"))) {
            pui.setControle(ComercialUtils.getUltimoControleNota(params.nuNota));
        }

        pui.setUsoProd(ComercialUtils.getUsoProd(params.codProd, cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), params.fMP));

        //Obtém a empresa, o local e o controle usados na busca do custo
        BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), topVO.asString("TIPMOV"));
        BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(pui.getCodLocalOrig());
        String controleCusto = ComercialUtils.getControleParaCusto(pui.getControle());


        boolean considerarPromocao = true;


        //zera os valores da pui
        pui.setVlrCus(BigDecimalUtil.ZERO_VALUE);
        // These values are reset so that the early returns below yield zero prices.
        pui.setVlrUnit(BigDecimalUtil.ZERO_VALUE);
        pui.setPrecoBase(BigDecimalUtil.ZERO_VALUE);

        // A null discount becomes 0 so the DESCMAX comparison below works.
        pui.setPercDesc(BigDecimalUtil.getValueOrZero(pui.getPercDesc()));

        //Recupera o ultimo custo adquirido para a tipmov da top
        if ("J-Q-L-P-V-D-T".indexOf(topVO.asString("TIPMOV")) > -1) {
            BigDecimal custo = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoGerenteOnLine());

            // The last cost is rounded to 4 decimals only for dialect 1.
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 1) {
                custo = BigDecimalUtil.getRounded(custo, 4);
            }

            pui.setCusto(custo);
        } else {
            // TIPMOV codes outside the list get cost 0.
            pui.setCusto(BigDecimal.ZERO);
        }
        pui.setDecQtd(prodVO.asBigDecimal("DECQTD"));
        pui.setDecVlr(prodVO.asBigDecimal("DECVLR"));
        pui.setMarca(prodVO.asString("MARCA"));
        pui.setNCM(prodVO.asString("NCM"));

        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");

        // The early returns below leave vlrUnit and precoBase at the zero set above. Cost, local,
        // controle, status and quantity are already filled, so those steps must stay before these
        // returns.
        if (!params.forcarCalcPreco && "N".equals(topUSARPRECOCUSTO)) { //Não usa preço
            return pui;
        }
        // When prices depend on the local and the product uses a local but none was resolved, no
        // price is looked up.
        if (paramPrecoPorLocal && prodVO.asBoolean("USALOCAL") && BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()).intValue() == 0) {
            return pui;
        }
        // When prices depend on the controle and the product's TIPCONTEST is neither N nor E, a
        // missing controle means no price.
        if (paramPrecoPorControle && "N-E".indexOf(prodVO.asString("TIPCONTEST")) == -1
                && pui.getControle() == null && getExcLoteContPreco(prodVO.asString("TIPCONTEST"))) {
            return pui;
        }
        //A partir deste ponto o produto usa preço

        boolean buscarCusto = topUSARPRECOCUSTO != null && "R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1;
        boolean resolveValorUnit = true;
        // A non-empty supplier price replaces all price resolution below. Promotion, flex and unit
        // conversion still run on it.
        if (ehCompra && !paramTOPsCompraCustoFornecedor.isEmpty() && paramTOPsCompraCustoFornecedor.contains(topVO.asBigDecimal("CODTIPOPER"))) {
            BigDecimal precoDoFornecedor = executaProcedurePrecoFornecedor(params.nuNota, prodVO.asBigDecimal("CODPROD"), pui.getControle());
            if (!BigDecimalUtil.isEmpty(precoDoFornecedor)) {
                pui.setVlrUnit(precoDoFornecedor);
                resolveValorUnit = false;
            }
        }

        // This parameter decides when the negotiation-type interest is applied. When false, it is
        // applied before the promotional discount, and vlrUnitSemTxTpv keeps the price without it.
        // When true, it is applied in the block after the promotion.
        boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
        BigDecimal vlrUnitSemTxTpv = null;
        if (resolveValorUnit) {
            //Determina a quantidade de casas decimais após a virgula
            int decimais = 2;
            // Purchases use the global price decimals, and other operations use the product's
            // DECVLR.
            if (ehCompra) {
                decimais = ComercialUtils.getDecimaisPrecoGlobal();
            } else {
                decimais = prodVO.asInt("DECVLR");
            }

            //Verifica a tabela de preço alternativa
            if (paramUSATABALTERN && "S".equals(topVO.asString("USATABALTEMP"))) {
                //Recupera a tabela de preço contida no cadastro da empresa
                DynamicVO empVO = ((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] {cabVO.asBigDecimal("CODEMP")}));
                // The alternative table is passed through the session property only when the
                // company has CODTABALT.
                if (empVO.asBigDecimal("CODTABALT") != null) {
                    //Coloca a tabela de preço selecionada na sessão para que ela seja utilizada na busca do preço.
                    JapeSession.putProperty("usa.tabela.preco.alternativa", empVO.asBigDecimal("CODTABALT"));
                    // Turning off buscarCusto sends the lookup to the table branch. It also
                    // enables the promotional discount further down, which requires !buscarCusto.
                    buscarCusto = false;
                }
            }

            if (!usaTabelaEspecial() && buscarCusto) {
                BigDecimal ultimoCusto = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(topUSARPRECOCUSTO));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(ultimoCusto), decimais));
                if (!aplicarTxJurosAposDescontoPromocional && pui.getVlrUnit().doubleValue() > 0 && paramTaxaInclusaCusto) {
                    vlrUnitSemTxTpv = pui.getVlrUnit();
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    // After the interest, the cost price is rounded to the global price decimals,
                    // not to decimais.
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
                pui.setVlrCus(pui.getVlrUnit());
            } else if (usaVlrMoedaContratoComoValorUnitario()) {//Precifica pela moeda do contrato
                BigDecimal vlrMoeda = ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimal("Contrato.CODMOEDA"), cabVO.asTimestamp("DTNEG"));
                pui.setVlrUnit(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(vlrMoeda), prodVO.asInt("DECVLR")));
            } else { // Recupera o preço da tabela de preço
                if (usaTabelaPorFornecedorCR) {
                    Collection tabelas = dwfEntityFacade.findByDynamicFinderAsVO(
                            new FinderWrapper("TabelaPrecoCR", "this.CODPARC = ? AND this.CODCENCUS = ?",
                                    new Object[] {cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODCENCUS")}));
                    if (!tabelas.isEmpty()) {
                        DynamicVO tabelapreco = ((DynamicVO) tabelas.iterator().next());
                        // This overwrites the caller's params.codTab with the table found for
                        // partner and cost center. Only the first match is used.
                        params.codTab = tabelapreco.asBigDecimal("CODTAB");
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, params.codProd, null);
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                } else {
                    if (usaTabelaPorTOP) {
                        PrecificadorTopHelper precificadorTop = new PrecificadorTopHelper(topVO.asBigDecimal("CODTIPOPER"));
                        precificadorTop.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                        precificadorTop.setCodProj(cabVO.asBigDecimal("CODPROJ"));
                        if ("S".equals(prodVO.asString("USOPROD"))) {
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.SERVICO);
                        } else {
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.PRODUTO);
                        }
                        BigDecimal codTabTOP = precificadorTop.getTabelaPrecoPelaTop();
                        // The caller's codTab is kept when the TOP yields no table.
                        params.codTab = codTabTOP == null ? params.codTab : codTabTOP;
                    }

                    if (params.codTab == null) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"),
                                cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), tpvVO.asBigDecimal("CODTIPVENDA"),
                                params.codProd, pui.getCodLocalOrig(), cabVO.asTimestamp("DTNEG"), pui.getControle(),
                                topVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTabela.getValorVenda());
                        } else {
                            pui.setVlrUnit(precoTabela.getValorVenda());
                        }
                        pui.setNuTab(precoTabela.getNuTab());
                    } else {//Pega o valor da tabela informada
                        // The table's unique number and price are resolved for today's date, not
                        // the note's DTNEG.
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco3(nuTab, params.codProd, params.codLocal, new Timestamp(TimeUtils.getToday()), params.controle);
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                }

                // Verificações para desmembrar o IPI da tabela de preço.
                boolean temIpiEmbutido = ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO);
                // ST is treated as embedded only in sales to a partner with RETSTVENDA whose
                // product has ICMS.
                boolean temStEmbutido = ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))
                        && parcVO.asBoolean("RETSTVENDA") && ImpostosHelpper.temICMS(cabVO, params.codProd);

                // The IPI is removed here only when there is no embedded ST. When ST is embedded,
                // temIpiEmbutido is passed to the ST calculation below instead.
                if (temIpiEmbutido && !temStEmbutido) {
                    try {
                        DynamicVO aliquotaIPIVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
                                new Object[] {prodVO.asBigDecimal("CODIPI")}));

                        // The IPI is taken out of the table price as vlrUnit / (1 +
                        // PERCENTUAL/100), rounded to 2 decimals. For example, 110.00 with 10%
                        // gives 110 / 1.10 = 100.00. A null PERCENTUAL counts as 0 and leaves the
                        // price unchanged. If the AliquotaIPI record is missing, the price stays
                        // as it was.
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(CentralItemNota.BIGD_100, CentralItemNota.mathCtx)), CentralItemNota.mathCtx), 2));
                    } catch (FinderException ignored) {
                    }
                }

                aplicarReducaoPrecoFOB(pui);

                // Returns after IPI removal and FOB reduction, but before ST removal, dynamic
                // price, promotion, flex and unit conversion.
                if (params.buscarApenasPreco) {
                    return pui;
                }

                // Verificação para desmembrar o valor de ICMS-ST da tabela de preço.
                if (temStEmbutido) {
                    ImpostosHelpper impostosHelpper = new ImpostosHelpper();
                    impostosHelpper.setAtualizaImpostos(false);
                    impostosHelpper.setCalcularTudo(false);

                    // This is a transient item with quantity 1, so VLRTOT equals VLRUNIT and the
                    // embedded ST is computed per unit.
                    ItemNotaVO itemVO = ((ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota"))
                            .wrapInterface(ItemNotaVO.class));
                    itemVO.setNUNOTA(params.nuNota);
                    itemVO.setCODEMP(cabVO.asBigDecimal("CODEMP"));
                    itemVO.setCODPROD(params.codProd);
                    itemVO.setVLRUNIT(pui.getVlrUnit());
                    itemVO.setVLRTOT(pui.getVlrUnit());
                    itemVO.setQTDNEG(BigDecimal.ONE);

                    ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemVO, temIpiEmbutido);

                    if (valoresSt != null) {
                        pui.setVlrUnit(valoresSt.vlrUnit);
                    }
                }

                // Rotina de preço dinâmico
                calcularPrecoDinamico(pui, params);

                // A positive price from the components tab overrides the table price. Rounding,
                // interest, promotion cap and formula run only when a table was found or such a
                // price was given.
                if (pui.getNuTab() != null || (params.precoAbaComponentes != null && params.precoAbaComponentes.doubleValue() > 0)) {
                    if (params.precoAbaComponentes != null && params.precoAbaComponentes.doubleValue() > 0) {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(params.precoAbaComponentes, prodVO.asInt("DECVLR")));
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
                    }

                    if (!aplicarTxJurosAposDescontoPromocional && considerarPromocao && pui.getVlrUnit().doubleValue() > 0) {
                        vlrUnitSemTxTpv = pui.getVlrUnit();
                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
                    }

                    // For promotional products outside purchases, a discount above DESCMAX (both
                    // compared at 3 decimals) is cut to DESCMAX unless the negotiation type has a
                    // special rate. For example, 12.5% with DESCMAX 10% becomes 10%.
                    if (!ComercialUtils.ehCompra(topVO.asString("TIPMOV")) && prodVO.asBoolean("PROMOCAO")
                            && BigDecimalUtil.getRounded(pui.getPercDesc(), 3).doubleValue() > BigDecimalUtil.getRounded(prodVO.asBigDecimalOrZero("DESCMAX"), 3).doubleValue()) {
                        BigDecimal taxaEspecialTipoNeg = ComercialUtils.getTaxaEspecialTipoNegociacao(params.codProd, tpvVO.asBigDecimal("CODTIPVENDA"));
                        if (taxaEspecialTipoNeg.doubleValue() == 0) {
                            pui.setPercDesc(BigDecimalUtil.getValueOrZero(prodVO.asBigDecimal("DESCMAX")));
                        }
                    }
                    pui.setVlrCus(pui.getVlrUnit());

                    // Aplica a fórmula de preço do parceiro e/ou empresa quando não é compra
                    if (this.paramTipoTabela == 9 && !ehCompra) {
                        int decVlr = prodVO.asInt("DECVLR");
                        BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
                        if (precoParceiroEmpresa != null) {
                            pui.setVlrUnit(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
                        }
                    }

                }

                // A sale without a price does not throw. It sets status 2 and a message on the
                // current service context, when one exists, and the method still returns pui. Kits
                // that sum component prices, currency prices, a missing controle under
                // price-per-controle, and callers asking to skip the check are exempt.
                if (!ComercialUtils.aceitaVlrUnitZero(cabVO)) {
                    if (BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() == 0 && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
                        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(pui.getCodProd());

                        // Verifica se está vendendo em moeda
                        boolean temPrecoMoeda = "S".equals(topVO.asString("OPERCOMMOEDA")) && BigDecimalUtil.getValueOrZero(pui.getVlrUnitMoeda()).doubleValue() != 0;

                        boolean isValidarPrecoZeroPorControle = paramPrecoPorControle && pui.getControle() == null;

                        if (!isSomaPrecoComponenteAoKit && !params.ignorarValidacaoPrecoZero && !temPrecoMoeda && !isValidarPrecoZeroPorControle) {
                            ServiceContext ctx = ServiceContext.getCurrent();
                            if (ctx != null) {
                                ctx.setStatus(2);
                                ctx.setStatusMessage(String.format(
                                        "A tabela contextualizada foi a tabela %s.\nProduto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.",
                                        this.paramTipoTabela, prodVO.asBigDecimal("CODPROD"), prodVO.asString("DESCRPROD")));
                            }
                        }
                    }
                }
            }
        }

        // aplica o desconto promocional do tipo de negociação
        if (considerarPromocao && !buscarCusto) {
                // Quando a quantidade do produto já foi preenchida antes de ter escolhido o produto
                // tem que ser usada a quantidade específica para o cálculo dos descontos promocionais
                if (params.qtdNeg != null && (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).compareTo(BigDecimal.ZERO)) == 0) {
                    // The caller's quantity is used for the promotional discount only when pui
                    // still has zero or null quantity.
                    pui.setQtdNeg(params.qtdNeg);
                }
                ComercialUtils.aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, cabVO.asBigDecimal("CODPARC"),
                        cabVO.asBigDecimal("CODEMP"), cabVO.asTimestamp("DTNEG"), vlrUnitSemTxTpv);
        }
        if (aplicarTxJurosAposDescontoPromocional && resolveValorUnit) {
            if (!usaTabelaEspecial() && buscarCusto) {
                if (pui.getVlrUnit().doubleValue() > 0 && paramTaxaInclusaCusto) {
                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
            } else if (!usaVlrMoedaContratoComoValorUnitario() && pui.getNuTab() != null && considerarPromocao
                    && pui.getVlrUnit().doubleValue() > 0) {
                ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
            }
        }

        // The flex base price is computed on the final unit price in the standard unit, before the
        // alternative-unit conversion below.
        ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
        contaFlex.setCabecalhoNota(cabVO);
        contaFlex.setPrecoUnitarioInfo(pui);
        contaFlex.setCodProduto(params.codProd);
        contaFlex.setDescontoFob(this.descFOB);
        contaFlex.calculaPrecoBaseFlex();

        // Standard-unit quantity and value are captured before any alternative-unit conversion.
        pui.setQtdUnidPad(pui.getQtdNeg());
        pui.setVlrUnidPad(pui.getVlrUnit());

        if (params.chamadoPelaTela || isAplicarDescontoUnidadesAlternativas()) {
            // Verifica se há alguma unidades alternativa para o produto para atualizar o valor unitário.
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"),
                    pui.getCodVol(), pui.getControle(), false, cabVO.asString("TIPMOV"));

            if (uniAltVO != null) {
                // MULTIPVLR scales the values and rounds them to paramDecVlrVolAlt. For example, a
                // cost of 10.00 with MULTIPVLR 1.5 gives 15.00. When paramPrecoUnidAlt is set, the
                // unit price becomes the scaled cost, so adjustments made earlier only to vlrUnit
                // are not carried over.
                if (uniAltVO.asDouble("MULTIPVLR") != 1) {//Se a multiplicação do valor é 1 não multiplica
                    if (this.paramPrecoUnidAlt) {
                        pui.setVlrCus(
                                BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"),
                                        this.paramDecVlrVolAlt));
                        pui.setVlrUnit(pui.getVlrCus());
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * uniAltVO.asDouble("MULTIPVLR"),
                                this.paramDecVlrVolAlt));
                        pui.setPrecoBase(BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(pui.getPrecoBase()).multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), CentralItemNota.mathCtx),
                                this.paramDecVlrVolAlt));
                        pui.setVlrCus(
                                BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"),
                                        this.paramDecVlrVolAlt));
                    }
                }

                // VlrUnidPad takes the MULTIPVLR-scaled price but not the QUANTIDADE conversion,
                // which only screen calls apply.
                pui.setVlrUnidPad(pui.getVlrUnit());
                //Verifica se a chamada partiu da tela.
                if (params.chamadoPelaTela) {
                    if (uniAltVO.asDouble("QUANTIDADE") != 1.0) {
                        // A zero quantity is not converted, but the unit price still is.
                        if (BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).doubleValue() > 0) {
                            pui.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(pui.getQtdNeg(), uniAltVO));
                        }

                        pui.setVlrUnit(UnidadeProdutoUtils.getValorVolumeAlternativo(pui.getVlrUnit(), uniAltVO));
                    }
                }
            }
        }
        // o local e o controle de destino recebem os de origem
        pui.setCodLocalDest(pui.getCodLocalOrig());
        pui.setControleDest(pui.getControle());

        try {
        	// If the product record is missing, COMPLDESC stays unset.
        	DynamicVO proVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {params.codProd}));
        	pui.setComplDesc(proVO.asString("COMPLDESC"));
        }catch(FinderException fe){	
        }

        return pui;
    }

}
