package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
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
    /**
     * 64-digit precision with HALF_UP, used when scaling the base price by MULTIPVLR before
     * rounding to paramDecVlrVolAlt.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private DynamicVO cabVO;                    // CabecalhoNota
    private DynamicVO parcVO;                   // Parceiro
    private DynamicVO prodVO;                   // Produto //NOSONAR
    private DynamicVO topVO;                    // TipoOperacao //NOSONAR
    private DynamicVO tpvVO;                    // TipoNegociacao //NOSONAR
    private EntityFacade dwfEntityFacade;       // DWFEF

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
     * Builds the starting values of a note item: status, quantity, local, control, cost and unit
     * price from the TOP, tables, promotions and embedded taxes, then the alternative volume. When
     * the cache parameter is on, the result is kept per transaction.
     */
    public ComercialUtils.PrecoUnitarioInfo inicializaProduto(ParamsInicializacaoProduto params) //NOSONAR
            throws Exception {
        boolean usaChache = MGECoreParameter.getParameterAsBoolean("mgecom.usa.cache.inicializacao.produto");

        // The cache key holds only nuNota, codProd, controle, codVol and codLocal, and a null part
        // becomes the text "null". Calls that differ only in seqNota, codTab, qtdNeg, vlrUnit or
        // the flags therefore get the same cached result within the transaction.
        String cacheKey = params.nuNota + ":" + params.codProd + ":" + params.controle + ":" + params.codVol + ":" + params.codLocal;
        // Stays true unless the item named by seqNota is not found during the cost lookup.
        boolean isExistsItem = true;
        if (usaChache) {
            JapeSession.TXCacheEntry ce = JapeSession.getFromTXCache(cacheKey);
            if (ce != null) {
                return (ComercialUtils.PrecoUnitarioInfo) ce.get();
            }
        }

        inicializaNota(params.nuNota, params.codProd); //NOSONAR

        ComercialUtils.PrecoUnitarioInfo pui = new ComercialUtils.PrecoUnitarioInfo(params.codProd);
        // inicializa campos somente leitura
        inicializaCamposSomenteLeitura(pui);
        posicionaTaxaSimulacao();
        //Verifica se existe numero de série reservado
        tratarNrSerieReserva(params, pui);

        pui.setCodVol(params.codVol);
        pui.setCodVolPad(prodVO.asString("CODVOL"));
        pui.setCodVend(params.codVend);

        if (params.seqNota != null) {
            try {
                // An existing item keeps its status and discount unless zerarDesconto clears both
                // discount fields. If the item is not found, the defaults stay.
                DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {params.nuNota, params.seqNota});
                pui.setStatusNota(itemVO.asString("STATUSNOTA"));
                if (params.zerarDesconto) {
                    pui.setPercDesc(BigDecimal.ZERO);
                    pui.setPercDescTGFDES(BigDecimal.ZERO);
                } else {
                    pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
                }
            } catch (FinderException fe) {
                // item inexistente: mantém os valores iniciais
            }
        } else if ("L".equals(cabVO.asString("STATUSNOTA"))) {
            pui.setStatusNota("L");
        } else if ("S".equals(cabVO.asString("TipoOperacao.ADIARATUALEST")) && !"R".equals(cabVO.asString("TipoOperacao.ATUALEST"))) {
            pui.setStatusNota("P");
        } else {
            pui.setStatusNota("A");
        }

        // A volume of "0" is treated the same as no volume.
        if ((pui.getCodVol() == null) || "0".equals(pui.getCodVol())) {
            inicializaCodVol(pui, params);
        }

        // A read-only quantity starts at the product's AGRUPMIN when the TOP validates it and
        // AGRUPMIN is above zero, otherwise at 1. An editable quantity starts at zero unless a
        // reserved serial number was passed.
        if (pui.isQtdNegReadOnly()) {
            // utiliza agrupamento minimo
            if (topVO.asBoolean("VALIDAAGRUPMIN")) {
                if (prodVO.asDouble("AGRUPMIN") > 0) {
                    pui.setQtdNeg(prodVO.asBigDecimal("AGRUPMIN"));
                } else {
                    pui.setQtdNeg(BigDecimal.ONE);
                }
            } else {
                pui.setQtdNeg(BigDecimal.ONE);
            }
        } else {
            if (StringUtils.getEmptyAsNull(params.nrSerieReserva) == null) {
                pui.setQtdNeg(BigDecimal.ZERO);
            }
        }

        pui.setStatusLote(topVO.asString("STATUSBAIXAEST"));
        pui.setCodLocalOrig((BigDecimal) BigDecimalUtil.getValueOrZero(params.codLocal));
        // Products that do not use a local always get local zero. Otherwise the given local is
        // kept, or resolved by getLocal when locals are enabled.
        if (!prodVO.asBoolean("USALOCAL")) {
            pui.setCodLocalOrig(BigDecimal.ZERO);
        } else {
            if (paramUtilizaLocal) {
                pui.setCodLocalOrig(getLocal((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig()), null, params.codProd, cabVO, false, params.seqNota));

            }
        }

        // controle
        pui.setControle(params.controle);

        // Verifica o tipo de controle de estoque da empresa corrente
        String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), params.codProd);
        // Type 'N' forces a single space, not null, so the null checks on controle below treat the
        // item as having a control.
        if ("N".equals(tipoControleEstoque)) {
            // Forçar o controle a ficar vazio
            pui.setControle(" ");
        } else {
            // Controle não atualizado manualmente?
            if ((pui.getControle() == null) && paramUtilizaControle && paramRepeteUltimoControle && getExcLoteContPreco(tipoControleEstoque)) {
                pui.setControle(ComercialUtils.getUltimoControleNota(params.nuNota));
            }
        }

        // Define o Uso do Produto
        if ("S".equals(params.tipoSeparacao)) {
            pui.setUsoProd("F");
        } else {
            pui.setUsoProd(ComercialUtils.getUsoProd(params.codProd, cabVO.asBigDecimal("CODEMP"), cabVO.asString("TIPMOV"), params.fMP));
        }

        BigDecimal codEmpCusto = ComercialUtils.getEmpresaParaCusto(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODEMPNEGOC"), topVO.asString("TIPMOV"));
        BigDecimal codLocalCusto = ComercialUtils.getLocalParaCusto(pui.getCodLocalOrig());
        String controleCusto = ComercialUtils.getControleParaCusto(pui.getControle());
        boolean considerarPromocao = true;
        boolean aplicaIpiStEmbutidoAposDescontoPromocional = false;
        boolean temIpiEmbutido = false;
        boolean temStEmbutido = false;

        pui.setVlrCus(BigDecimalUtil.ZERO_VALUE);
        pui.setVlrUnit((BigDecimal) BigDecimalUtil.getValueOrZero(params.vlrUnit));
        pui.setPrecoBase(BigDecimalUtil.ZERO_VALUE);
        pui.setPercDesc((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getPercDesc()));

        pui.setIndEscala(prodVO.asString("INDESCALA"));
        pui.setCnpjFabricante(prodVO.asString("CNPJFABRICANTE"));
        pui.setCodBenefNaUF(prodVO.asString("CODBENEFNAUF"));
        pui.setCodAgregacao(prodVO.asString("CODAGREGACAO"));

        // Only these TIPMOV values load the last cost; all others get zero.
        if ("J-Q-L-P-V-D-T".indexOf(topVO.asString("TIPMOV")) > -1) { // busca o custo do item
            BigDecimal custo = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoGerenteOnLine());
            // arredonda o custo em 4 casas para o dialeto 1
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 1) {
                custo = BigDecimalUtil.getRounded(custo, 4);
            }
            // Setando o custo
            pui.setCusto(custo);
        } else {
            pui.setCusto(BigDecimal.ZERO);
        }

        // Casas decimais, marca e NCM do produto
        pui.setDecQtd(prodVO.asBigDecimal("DECQTD"));
        pui.setDecVlr(prodVO.asBigDecimal("DECVLR"));
        pui.setMarca(prodVO.asString("MARCA"));
        pui.setNCM(prodVO.asString("NCM"));
        //FIM INICIALIZAÇÃO ITEM NOTA CENTRAL ITEM NOTA

        //DEFININDO O PREÇO NA INICIALIZAÇÃO ----------------- COMEÇA AQUI ----------------------------- 

        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");

        // These early returns leave the price unresolved: the unit value stays as given in
        // params.vlrUnit and the cost fields stay as set above. Callers must not read them as a
        // resolved price.
        if (!params.forcarCalcPreco && "N".equals(topUSARPRECOCUSTO)) {
            // TipoOperacao.USARPRECOCUSTO == 'N'
            return pui;
        } else if (paramPrecoPorLocal && prodVO.asBoolean("USALOCAL") && (BigDecimalUtil.getValueOrZero(pui.getCodLocalOrig())).intValue() == 0) {
            return pui;
        } else if (paramPrecoPorControle && "N-E".indexOf(tipoControleEstoque) == -1 && (pui.getControle() == null) && getExcLoteContPreco(tipoControleEstoque)) {
            return pui;
        }
        // Cost-based pricing applies when USARPRECOCUSTO is one of these codes; a null value never
        // matches.
        boolean buscarCusto = ((topUSARPRECOCUSTO != null) && ("R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1));

        boolean resolveValorUnit = true;
        // A non-empty supplier price from the procedure replaces every cost and table rule below.
        // With resolveValorUnit false, the deferred interest step near the end is skipped too.
        if (ehCompra && !paramTOPsCompraCustoFornecedor.isEmpty() && paramTOPsCompraCustoFornecedor.contains(topVO.asBigDecimal("CODTIPOPER"))) {
            BigDecimal precoDoFornecedor = executaProcedurePrecoFornecedor(params.nuNota, prodVO.asBigDecimal("CODPROD"), pui.getControle());
            if (!BigDecimalUtil.isEmpty(precoDoFornecedor)) {
                pui.setVlrUnit(precoDoFornecedor);
                resolveValorUnit = false;
            }
        }

        // Decides whether the payment type's interest or discount is applied before the
        // promotional discount, inside the branches below, or after it, in the block near the end.
        // vlrUnitSemTxTpv keeps the price from before that adjustment so the promotional discount
        // can use it.
        boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");

        BigDecimal vlrUnitSemTxTpv = null;

        if (resolveValorUnit) {
            int decimais = 2;
            if (ehCompra) {
                decimais = ComercialUtils.getDecimaisPrecoGlobal();
            } else {
                decimais = prodVO.asInt("DECVLR");
            }
            // busca tabela alternativa
            if (paramUSATABALTERN && "S".equals(topVO.asString("USATABALTEMP"))) {
                DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { cabVO.asBigDecimal("CODEMP") });
                if (empVO.asBigDecimal("CODTABALT") != null) {
                    JapeSession.putProperty("usa.tabela.preco.alternativa", (BigDecimal) empVO.asBigDecimal("CODTABALT"));
                    buscarCusto = false;
                }
            }

            if (!usaTabelaEspecial() && buscarCusto) {
                BigDecimal ultimoCusto = ComercialUtils.getUltimoCusto(params.codProd, codEmpCusto, codLocalCusto, controleCusto, ComercialUtils.getCampoCustoTipoOperacao(topUSARPRECOCUSTO), topVO.asString("TIPMOV"));
                
                // Não sobrepõe o preço existente durante a explosão de lotes do recebimento
                boolean isNotExploteRec = !((Boolean) JapeSessionContext.getProperty("br.com.mgewms.processa.explosao.lote.recebimento",
                        Boolean.FALSE));
                
                if (BigDecimalUtil.getValueOrZero(ultimoCusto) != BigDecimalUtil.ZERO_VALUE && isNotExploteRec) {
                    pui.setVlrUnit(BigDecimalUtil.getRounded((BigDecimal) BigDecimalUtil.getValueOrZero(ultimoCusto), decimais));
                } else {
                    if (params.seqNota != null) {
                        try {
                            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { params.nuNota, params.seqNota });
                            pui.setVlrUnit(itemVO.asBigDecimal("VLRUNIT"));
                        } catch (FinderException fe) {
                            // A missing item marks the result as not cacheable, so a later call
                            // after the item exists resolves the price again.
                            isExistsItem = false;
                        }
                    }
                }
                // The adjusted last cost is rounded to the global price decimals, not to the
                // product's DECVLR.
                if (!aplicarTxJurosAposDescontoPromocional) {
                    if (BigDecimalUtil.getValueOrZero(pui.getVlrUnit()).doubleValue() > 0 && paramTaxaInclusaCusto) {
                        vlrUnitSemTxTpv = pui.getVlrUnit();

                        ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                    }
                }

                // In the cost branch the cost value follows the unit value after any interest.
                pui.setVlrCus(pui.getVlrUnit());
            } else if (usaVlrMoedaContratoComoValorUnitario()) {
                BigDecimal vlrMoeda = ComercialUtils.getCotacaoMoeda(cabVO.asBigDecimal("Contrato.CODMOEDA"), cabVO.asTimestamp("DTNEG"));
                pui.setVlrUnit((BigDecimalUtil.getRounded((BigDecimal) BigDecimalUtil.getValueOrZero(vlrMoeda), ((Integer) prodVO.asInt("DECVLR")).intValue())));
            } else {
                // Atualiza PrecoTabela pela relação de TabelaPreco na ParceiroCR
                if (usaTabelaPorFornecedorCR) {
                    // Only the first TabelaPrecoCR row for the partner and cost centre is used.
                    // Its CODTAB is written back into params, so the caller sees the changed
                    // codTab.
                    Collection tabelas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPrecoCR", "this.CODPARC = ? AND this.CODCENCUS = ?",
                            new Object[] { cabVO.asBigDecimalOrZero("CODPARC"), cabVO.asBigDecimalOrZero("CODCENCUS") }));
                    if (!tabelas.isEmpty()) {
                        DynamicVO tabelapreco = (DynamicVO) tabelas.iterator().next();
                        params.codTab = tabelapreco.asBigDecimal("CODTAB");
                        // The table version is picked by today's date, not by the note's DTNEG.
                        // The obtemPreco branch uses DTNEG.
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco2(nuTab, params.codProd, null);
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                } else {
                    if (usaTabelaPorTOP) {
                        PrecificadorTopHelper precificadorTop =
                                new PrecificadorTopHelper(topVO.asBigDecimal("CODTIPOPER"));
                        precificadorTop.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                        precificadorTop.setCodProj(cabVO.asBigDecimal("CODPROJ"));
                        if ("S".equals(prodVO.asString("USOPROD"))) {
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.SERVICO);
                        } else {
                            precificadorTop.setTipo(PrecificadorTopHelper.Tipo.PRODUTO);
                        }
                        BigDecimal codTabTOP = precificadorTop.getTabelaPrecoPelaTop();
                        // The TOP table replaces codTab only when the TOP defines one. Otherwise
                        // the caller's codTab, which may be null, is kept.
                        params.codTab = codTabTOP == null ? params.codTab : codTabTOP;
                    }
                    if (params.codTab == null) {
                        ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"),
                                tpvVO.asBigDecimal("CODTIPVENDA"), params.codProd, pui.getCodLocalOrig(), cabVO.asTimestamp("DTNEG"), pui.getControle(), topVO.asString("TIPMOV"),
                                cabVO.asString("CIF_FOB"));

                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTabela.getValorVenda());
                            atualizaValorUnitario(precoTabela.getValorVenda(), pui);
                        } else {
                            pui.setVlrUnit(precoTabela.getValorVenda());
                        }
                        pui.setNuTab(precoTabela.getNuTab());
                    } else {
                        BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(new Timestamp(TimeUtils.getToday()), params.codTab);
                        BigDecimal precoTab = ComercialUtils.obtemPreco3(nuTab, params.codProd, params.codLocal, new Timestamp(TimeUtils.getToday()), params.controle);
                        // Seta precoTab quando vindo do Carrinho de Compras e convertido com a Moeda do Produto (apenas quando acionado pela central de carrinho)
                        if (params.carrinho && (prodVO.asInt("CODMOEDA") > 0)) {
                            BigDecimal cotacaoMoeda = ComercialUtils.getCotacaoMoeda(prodVO.asBigDecimal("CODMOEDA"), cabVO.asTimestamp("DTNEG"));
                            if (cotacaoMoeda.doubleValue() != 0) {
                                precoTab = precoTab.multiply(cotacaoMoeda);
                            }
                        }
                        if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                            pui.setVlrUnitMoeda(precoTab);
                            atualizaValorUnitario(precoTab, pui);
                        } else {
                            pui.setVlrUnit(precoTab);
                        }
                        pui.setNuTab(nuTab);
                    }
                }

                // Calcula a formação de valor unitário
                temIpiEmbutido = ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO);
                // Embedded ST needs a sale, a partner whose RETSTVENDA is 'S' or 'A', and ICMS on
                // the product.
                boolean retirarSTVenda = "S".equals(parcVO.asString("RETSTVENDA")) || "A".equals(parcVO.asString("RETSTVENDA"));
                temStEmbutido = (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && retirarSTVenda
                        && ImpostosHelpper.temICMS(cabVO, params.codProd));

                // With a promotional discount on a price that does not come from cost, embedded
                // IPI and ST are held back and applied after the discount, near the end of the
                // method. Otherwise they are applied here, before it.
                aplicaIpiStEmbutidoAposDescontoPromocional = (considerarPromocao && !buscarCusto
                        && ComercialUtils.ehDescontoPromocional(topVO, tpvVO));

                if (!aplicaIpiStEmbutidoAposDescontoPromocional && temIpiEmbutido && !temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                    calcularIpiEmbutido(pui);
                }

                aplicarReducaoPrecoFOB(pui);
                // Returns after embedded IPI and the FOB reduction, but before embedded ST,
                // dynamic pricing, rounding and the promotional discount.
                if (params.buscarApenasPreco) {
                    // retorna apenas o preço
                    return pui;
                }

                if (!aplicaIpiStEmbutidoAposDescontoPromocional && temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                    calcularSTEmbutido(params, pui, temIpiEmbutido);
                }

                //--- DINÂMICO
                calcularPrecoDinamico(pui, params);

                // Rounding to DECVLR and the payment type adjustment run only when a table was
                // found or a component price above zero was passed. A component price replaces the
                // table price.
                if (pui.getNuTab() != null || (params.precoAbaComponentes != null && (params.precoAbaComponentes.doubleValue() > 0))) {
                    if (params.precoAbaComponentes != null && (params.precoAbaComponentes.doubleValue() > 0)) { // vindo da aba de componentes
                        pui.setVlrUnit(BigDecimalUtil.getRounded(params.precoAbaComponentes, ((Integer) prodVO.asInt("DECVLR")).intValue()));
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ((Integer) prodVO.asInt("DECVLR")).intValue()));
                    }

                    if (!aplicarTxJurosAposDescontoPromocional) {
                        if (considerarPromocao && pui.getVlrUnit().doubleValue() > 0) {
                            vlrUnitSemTxTpv = pui.getVlrUnit();

                            ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ((Integer) prodVO.asInt("DECVLR")).intValue()));
                        }
                    }

                    // Calculo desconto Maximo de venda
                    if (!ComercialUtils.ehCompra(topVO.asString("TIPMOV")) && prodVO.asBoolean("PROMOCAO")
                            && BigDecimalUtil.getRounded(pui.getPercDesc(), 3).doubleValue() > BigDecimalUtil.getRounded(prodVO.asBigDecimalOrZero("DESCMAX"), 3).doubleValue()) {
                        BigDecimal taxaEspecialTipoNeg = ComercialUtils.getTaxaEspecialTipoNegociacao(params.codProd, tpvVO.asBigDecimal("CODTIPVENDA"));
                        if (taxaEspecialTipoNeg.doubleValue() == 0) {
                            pui.setPercDesc((BigDecimal) BigDecimalUtil.getValueOrZero(prodVO.asBigDecimal("DESCMAX")));
                        }
                    }
                    pui.setVlrCus(pui.getVlrUnit());

                    // Table type 9 is the partner plus company price. A null formula result keeps
                    // the table price.
                    if (paramTipoTabela == 9 && !ehCompra) { // Preço por Parceiro + Empresa
                        int decVlr = prodVO.asInt("DECVLR");
                        BigDecimal precoParceiroEmpresa = ComercialUtils.aplicaFormulaPrecoParceiroEmpresa(cabVO, null, pui);
                        if (precoParceiroEmpresa != null) {
                            pui.setVlrUnit(BigDecimalUtil.getRounded(precoParceiroEmpresa, decVlr));
                        }
                    }
                }
                boolean ignorarAlertaPreco = MGECoreParameter.getParameterAsBoolean("com.ignorar.alerta.sem.preco.tabela");
                //Verificar se realmente existe preço na tabela;
                if (!ignorarAlertaPreco) {
                    //nao pode passar pois não tem preço 
                    if (!ComercialUtils.aceitaVlrUnitZero(cabVO) && BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() == 0
                            && ComercialUtils.ehVenda(topVO.asString("TIPMOV"))) {
                        boolean isSomaPrecoComponenteAoKit = KitIndependenteHelper.isSomaPrecoComponenteAoKit(pui.getCodProd());
                        boolean temPrecoMoeda = "S".equals(topVO.asString("OPERCOMMOEDA")) && BigDecimalUtil.getValueOrZero(pui.getVlrUnitMoeda()).doubleValue() != 0;
                        boolean isValidarPrecoZeroPorControle = paramPrecoPorControle && pui.getControle() == null;

                        if (!isSomaPrecoComponenteAoKit && !params.ignorarValidacaoPrecoZero && !temPrecoMoeda && !isValidarPrecoZeroPorControle) {
                            ServiceContext ctx = ServiceContext.getCurrent();
                            if (ctx != null) {
                                String msg = "";
                                if (pui.getNuTab() != null) {
                                    int codTab = ComercialUtils.getCodTab(dwfEntityFacade, pui.getNuTab());
                                    msg = String.format("A tabela contextualizada foi a tabela %s.", codTab);
                                }
                                msg += "\nTipo de Tabela de Preço: " + TipoTabelaPreco.getDescricao(paramTipoTabela);
                                ctx.setStatus(2);
                                ctx.setStatusMessage(String.format(msg + "\nProduto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", prodVO.asBigDecimal("CODPROD"),
                                        prodVO.asString("DESCRPROD")));
                            }
                        }
                    }
                }

            }
        }
        // params.qtdNeg is used only when the current quantity is null or zero, so the promotional
        // discount sees a real quantity.
        if (considerarPromocao && !buscarCusto) { // não aplica desconto promocional quando for usar o preço custo do último preço de custo do último item do produto.
            if (params.qtdNeg != null && BigDecimalUtil.getValueOrZero(pui.getQtdNeg()).compareTo(BigDecimal.ZERO) == 0) {
                pui.setQtdNeg(params.qtdNeg);
            }

            ComercialUtils.aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"), cabVO.asTimestamp("DTNEG"), vlrUnitSemTxTpv,
                    cabVO.asBigDecimal("PERCDESCFOB"));

            if (aplicaIpiStEmbutidoAposDescontoPromocional && temIpiEmbutido && !temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                calcularIpiEmbutido(pui);
            }
            if (aplicaIpiStEmbutidoAposDescontoPromocional && temStEmbutido && !paramStIpiEmbutidoComoDescontoItem) {
                calcularSTEmbutido(params, pui, temIpiEmbutido);
            }

        }

        // Deferred interest step: it runs after the promotional discount and reuses the same
        // branch choice as above, then resets the cost to the adjusted unit value.
        if (aplicarTxJurosAposDescontoPromocional && resolveValorUnit) { // Reestabelecendo valores  
            if (!usaTabelaEspecial() && buscarCusto) {
                if (pui.getVlrUnit().doubleValue() > 0 && paramTaxaInclusaCusto) {

                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ComercialUtils.getDecimaisPrecoGlobal()));
                }
            } else if (!usaVlrMoedaContratoComoValorUnitario() && (pui.getNuTab() != null) && considerarPromocao) {
                if (pui.getVlrUnit().doubleValue() > 0) {

                    ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, tpvVO);
                    pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), ((Integer) prodVO.asInt("DECVLR")).intValue()));
                }
            }
            pui.setVlrCus(pui.getVlrUnit());
        }

        //**** INICIO - FLEXIBILIDADE
        // Calcula o preço base da flexibilidade

        ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
        contaFlex.setCabecalhoNota(cabVO);
        contaFlex.setPrecoUnitarioInfo(pui);
        contaFlex.setCodProduto(params.codProd);
        contaFlex.setDescontoFob(descFOB);
        // The flex base price is computed on the final standard-unit price, after promotions and
        // interest and before the alternative volume conversion.
        contaFlex.calculaPrecoBaseFlex();

        //**** FIM - FLEXIBILIDADE

        // volume alternativo
        pui.setQtdUnidPad(pui.getQtdNeg());
        pui.setVlrUnidPad(pui.getVlrUnit());
        if (params.chamadoPelaTela || isAplicarDescontoUnidadesAlternativas()) {
            DynamicVO uniAltVO = UnidadeProdutoUtils.getVolumeAlternativo(prodVO.asBigDecimal("CODPROD"), pui.getCodVol(), pui.getControle(), false, cabVO.asString("TIPMOV"));
            if (uniAltVO != null) {
                // MULTIPVLR scales the values, for example 10.00 × 12 = 120.00, rounded to
                // paramDecVlrVolAlt. With paramPrecoUnidAlt the scaled cost becomes the unit
                // value, otherwise unit value, base price and cost are each scaled.
                if (uniAltVO.asDouble("MULTIPVLR") != 1.0) {
                    if (paramPrecoUnidAlt) {
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                        pui.setVlrUnit(pui.getVlrCus());
                    } else {
                        pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                        pui.setPrecoBase(BigDecimalUtil.getRounded(((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getPrecoBase())).multiply(uniAltVO.asBigDecimalOrZero("MULTIPVLR"), mathCtx),
                                paramDecVlrVolAlt));
                        pui.setVlrCus(BigDecimalUtil.getRounded(pui.getVlrCus().doubleValue() * uniAltVO.asDouble("MULTIPVLR"), paramDecVlrVolAlt));
                    }
                }
                // After conversion vlrUnidPad holds the scaled value, not the standard-unit value
                // taken above.
                pui.setVlrUnidPad(pui.getVlrUnit());

                // Quantity and value are converted by the alternative QUANTIDADE only for screen
                // calls outside the cart. A zero quantity is left unchanged.
                if (params.chamadoPelaTela && uniAltVO.asDouble("QUANTIDADE") != 1.0 && !params.carrinho) {
                    if (((BigDecimal) BigDecimalUtil.getValueOrZero(pui.getQtdNeg())).doubleValue() > 0) {
                        pui.setQtdNeg(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(pui.getQtdNeg(), uniAltVO));
                    }
                    pui.setVlrUnit(UnidadeProdutoUtils.getValorVolumeAlternativo(pui.getVlrUnit(), uniAltVO));
                }
            }
        }

        pui.setCodLocalDest(pui.getCodLocalOrig());
        pui.setControleDest(pui.getControle());

        try {
            DynamicVO proVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { params.codProd });
            pui.setComplDesc(proVO.asString("COMPLDESC"));
        } catch (FinderException fe) {
            // produto não encontrado: segue sem complemento
        }
        // Only results that reach this point are cached. The early returns for USARPRECOCUSTO 'N',
        // price per local, price per control and buscarApenasPreco are never stored, and neither
        // is a result whose ItemNota lookup failed.
        if (usaChache && isExistsItem) {
            JapeSession.putOnTXCache(cacheKey, pui);
        }
        return pui;
    }

    /**
     * Input to inicializaProduto. The method may overwrite codTab, so a reused instance carries
     * the changed table into later calls.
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
        public boolean carrinho = false;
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

        public BigDecimal vlrUnit;
    }

}
