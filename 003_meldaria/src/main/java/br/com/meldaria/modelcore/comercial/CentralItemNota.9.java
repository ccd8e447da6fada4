package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralItemNota {

    /**
     * Intermediate divisions use 64 digits with HALF_UP so quotients like 10/3 don't throw on a
     * non-terminating result. Each final value is rounded separately to its own scale.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    private Boolean ehCFOForaEstado;
    private Collection liberacoesSolicitadas;
    private Collection mensagens;
    private DynamicVO cabVO;
    private DynamicVO parcVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private boolean calcPrecoICMS;
    private boolean descFOB;
    private boolean ehCompra;
    private boolean ehCupomFiscal;
    private boolean ehOracle;
    private boolean ehTransf;
    private boolean ehComplemento;
    private boolean ehVenda;
    private boolean paramAceitaDescontoEmProduto;
    private boolean paramArredondaDesconto2CasasDecimais;
    private boolean paramArredondaVlrDesc;
    private boolean paramCalcPercDescSemImpostos;
    private boolean paramCalcPrecoICMS;
    private boolean paramDigitarQtdXValorTranf;
    private boolean paramDistribuiDescontoConfirmacao;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramEditMPSomaExt;
    private boolean paramEditMPSomaPreco;
    private boolean paramEditMPSomaCusto;
    private boolean paramSuporteKitSW;
    private boolean paramIcmsProdutoAcabadoMPs;
    private boolean paramPodeAlterarSemFin;
    private boolean paramPodeAlterarVlrLiq;
    private boolean paramPrecoUnidAlt;
    private boolean paramRepeteUltimoControle;
    private boolean paramTaxaInclusaCusto;
    private boolean paramTruncaVlrTotal;
    private boolean paramUsaDescontoBonificacao;
    private boolean paramUsaDescontoFOB;
    private boolean paramUsaDescontoPorRegiaoFOB;
    private boolean paramUsaLiberacaoLimites;
    private boolean paramUsaSTEmbutidoPreco;
    private boolean paramUsaSimulacaoFormasPagamento;
    private boolean paramUsaZerarDescontoTipNeg;
    private boolean paramUtilizaControle;
    private boolean paramExcluiUtilizaControle;
    private boolean paramUtilizaLocal;
    private boolean paramPrecoPorControle;
    private boolean paramControlaCustoPorControle;
    private boolean paramPrecoPorLocal;
    private boolean usaDescontoBonificacao;
    private boolean usaDescontoPromocional;
    private boolean usaProdutoPorReferenciaNaCentral;
    private boolean paramUsaTabelaCompraPorCR;
    private boolean paramUsaMultiplicadorDeValorSoEmVendas;
    private boolean paramTemMpCompra;
    private boolean paramTemMpVenda;
    private boolean paramTemMpTransferencia;
    private boolean paramTemMpRequisicao;
    private int paramAliqDesc;
    private int paramDecCusto;
    private int paramDecPreco;
    private int paramDecVlrVolAlt;
    private int paramRecalculaPrecoAlteraTipNeg;
    private int paramTipoTabela;
    private int paramValidaDescMaximo;
    private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;
    private boolean usaTabelaPorFornecedorCR;
    private boolean usaTabelaPorTOP;
    private boolean paramUSATABALTERN;
    private boolean utilizaControleCustoParaPreco;
    private boolean paramConfKitInd;
    private boolean paramUsaPercDescFobVenda;

    private void inicializaParametros() throws Exception {
        paramUtilizaLocal = (Boolean) MGECoreParameter.getParameter("com.utiliza.local");
        paramUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
        paramDigitarQtdXValorTranf = (Boolean) MGECoreParameter.getParameter("com.digita.qtdxvlr.transferencia");
        paramPodeAlterarVlrLiq = (Boolean) MGECoreParameter.getParameter("com.edita.vlrliq.itens");
        paramAceitaDescontoEmProduto = (Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto");
        paramRepeteUltimoControle = (Boolean) MGECoreParameter.getParameter("com.repete.ultimo.controle.digitado");
        paramCalcPercDescSemImpostos = (Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos");
        paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
        paramArredondaVlrDesc = (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");
        paramCalcPrecoICMS = (Boolean) MGECoreParameter.getParameter("com.calc.preco.icms");
        paramUsaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");
        paramUsaDescontoPorRegiaoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob");
        paramUsaZerarDescontoTipNeg = (Boolean) MGECoreParameter.getParameter("com.usa.zerar.desconto.tipneg");
        paramTaxaInclusaCusto = (Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top");
        paramUsaDescontoBonificacao = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao");
        paramUsaLiberacaoLimites = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
        paramDistribuiDescontoConfirmacao = (Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota");
        paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
        paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
        paramIcmsProdutoAcabadoMPs = (Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps");
        paramPrecoUnidAlt = (Boolean) MGECoreParameter.getParameter("com.preco.unidade.alternativa");
        paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
        paramDecCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        paramUsaSTEmbutidoPreco = (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");
        paramEditMPSomaExt = (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");
        paramEditMPSomaCusto = (Boolean) MGECoreParameter.getParameter("com.soma.custo.mp.no.pa");
        paramSuporteKitSW = (Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw");
        paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
        paramArredondaDesconto2CasasDecimais = (Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas");
        paramTruncaVlrTotal = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
        // The two "sum MP price" options exclude each other. When com.soma.preco.mp.extras is on,
        // this stays false and the second parameter is never read.
        paramEditMPSomaPreco = !paramEditMPSomaExt && (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa");
        paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter.getParameter("com.recalcula.preco.altera.tipneg")).intValue();
        paramPodeAlterarSemFin = (Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro");
        paramUsaSimulacaoFormasPagamento = (Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento");
        paramPrecoPorControle = (Boolean) MGECoreParameter.getParameter("com.preco.por.controle");
        paramPrecoPorLocal = (Boolean) MGECoreParameter.getParameter("com.preco.por.local");
        paramControlaCustoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
        paramUsaTabelaCompraPorCR = (Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado");
        paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
        paramTemMpRequisicao = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao");
        paramTemMpTransferencia = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia");
        paramTemMpCompra = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra");
        paramTemMpVenda = (Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda");
        paramExcluiUtilizaControle = (Boolean) MGECoreParameter.getParameter("com.exclui.preco.por.controle");
        // Dialeto 0 corresponde ao Oracle
        ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;

        // Price decimals are capped at 4 only when cost decimals exceed 4, ST is not embedded in
        // the price and the database is not Oracle. Otherwise they follow cost decimals. Example:
        // 6 cost decimals give 4 here, but 6 on Oracle.
        paramDecPreco = paramDecCusto > 4 && !paramUsaSTEmbutidoPreco && !ehOracle ? 4 : paramDecCusto;

        paramUSATABALTERN = (Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa");

        // A missing EDITMPSOMPRECO row is ignored, so paramEditMPSomaApenasKit keeps its previous
        // value, which is false on the first load.
        try {
            DynamicVO paramSomaPrecoMPVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                "ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
            paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
        }catch (FinderException e) {}            
        
        usaDescontoPromocional = ComercialUtils.usaDescontoPromocional();
        int paramProdPorRef = ((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
        // Both values 1 and 2 enable lookup by reference. Any other value disables it.
        usaProdutoPorReferenciaNaCentral = (paramProdPorRef == 1)  || (paramProdPorRef == 2);
        paramTOPsCompraCustoFornecedor = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String)MGECoreParameter.getParameter("com.tops.preco.fornecedor")));
        paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
    }

    private void inicializaVariaveis(DynamicVO vo) throws Exception {
        // Reset per header so a value worked out for a previous note never carries over.
        ehCFOForaEstado = null;
        cabVO = vo;
        topVO = cabVO.asDymamicVO("TipoOperacao");
        tpvVO = cabVO.asDymamicVO("TipoNegociacao");
        parcVO = cabVO.asDymamicVO("Parceiro");

        // TIPMOV is matched as a substring of the code list, so C, O or E mark a purchase and P, V
        // or D mark a sale.
        ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
        ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
        // Transfer is read from the operation type's TIPMOV, not the header's.
        ehTransf = "T".equals(topVO.asString("TIPMOV"));
        ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || topVO.asBoolean("CUPOMFISCAL") || "A".equals(topVO.asString("BASENUMERACAO"));
        // This overwrites the parameter field itself. After a header whose TIPMOV is not P it
        // stays false for every later header until inicializaParametros reloads it.
        paramPodeAlterarSemFin = "P".equals(cabVO.asString("TIPMOV")) && paramPodeAlterarSemFin;
        ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));

        // ICMS-based pricing needs the parameter, editable net value and a sale. All three must
        // hold.
        calcPrecoICMS = paramCalcPrecoICMS && paramPodeAlterarVlrLiq && ehVenda;
        descFOB = paramUsaDescontoFOB && ehVenda;
        usaDescontoBonificacao = paramUsaDescontoBonificacao && ehVenda;

        // Messages and release requests belong to one header and are emptied on each
        // initialisation.
        mensagens.clear();
        liberacoesSolicitadas.clear();

        usaTabelaPorFornecedorCR = ehCompra && paramUsaTabelaCompraPorCR &&
            "S".equals(parcVO.asString("USATABCRFORN")) && "S".equals(topVO.asString("VALTBCOMPCR"));

        usaTabelaPorTOP = PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"));

        // Null or empty USARPRECOCUSTO is excluded before the code is looked up in the accepted
        // letter list.
        utilizaControleCustoParaPreco = paramControlaCustoPorControle && StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO"))!=null && "R-L-E-S-G-M-Z-V".indexOf(topVO.asString("USARPRECOCUSTO"))> -1;
    }

    /**
     * IPI is read-only when CALCICMS is A, C or G, or when the product lacks the IPI flag for its
     * side. TEMIPICOMPRA applies to purchases; TEMIPIVENDA applies to everything else, transfers
     * included.
     */
    private boolean ipiReadOnly(DynamicVO produtoVO) throws Exception {
        String topCALCICMS = topVO.asString("CALCICMS");
        if ("A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS) ||
        ((ehCompra && !produtoVO.asBoolean("TEMIPICOMPRA")) || (!ehCompra && !produtoVO.asBoolean("TEMIPIVENDA")))) {
            return true;
        } else {
            return false;
        }
    }

    private void limpaICMS(DynamicVO itemVO) {
        limpaICMS(itemVO, false);
    }

    private void limpaICMS(DynamicVO itemVO, boolean limparTributacao) {
        // With CALCICMS B, every ICMS field is left exactly as it is.
        if (!"B".equals(topVO.asString("CALCICMS"))) {
            // BASEICMS, and CODTRIB when requested, are nulled only if some base is non-zero.
            // Rates and values below are zeroed in every case.
            if (itemVO.asDouble("BASEICMS") != 0 ||
            itemVO.asDouble("BASESUBSTIT") != 0 ||
            itemVO.asDouble("VLRSTEXTRANOTA") != 0) {
                itemVO.setProperty("BASEICMS", null);
                if (limparTributacao) {
                    itemVO.setProperty("CODTRIB",null);
                }
            }
            itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
            itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
            itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
            itemVO.setProperty("BASESTUFDEST", BigDecimal.ZERO);
            itemVO.setProperty("VLRICMSUFDEST", BigDecimal.ZERO);
            itemVO.setProperty("BASESTANT", BigDecimal.ZERO);
            itemVO.setProperty("CSOSN", BigDecimal.ZERO);
        }
    }

    public void limpaImpostos(DynamicVO itemVO) throws Exception {
        if (!"B".equals(topVO.asString("CALCICMS"))) {
            limpaICMS(itemVO, true);
            // Vamos ver se temos que limpar IPI também
            DynamicVO produtoVO = getProdutoPaiMP();
            if (produtoVO == null) {
                produtoVO = prodVO;
            }
            if (produtoVO == null) {
                produtoVO = itemVO.asDymamicVO("Produto");
            }
            boolean ipiReadyOnly = ipiReadOnly(produtoVO);
            // This test must stay ahead of ipiReadyOnly. ipiReadOnly returns true for C, so
            // reversing the order would zero the base instead of nulling it and forcing a
            // recalculation.
            if ("C".equals(topVO.asString("CALCICMS"))) {
                itemVO.setProperty("BASEIPI", null);
                getImpostosHelpper().setForcarRecalculo(true);
            } else if (ipiReadyOnly) {
                itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
            } else {
                itemVO.setProperty("BASEIPI", null);
                getImpostosHelpper().setForcarRecalculo(true);
            }
            itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            itemVO.setProperty("VLRIPI", BigDecimal.ZERO);

            // ISS is cleared only for CALCICMS D, and to null rather than zero.
            if ("D".equals(topVO.asString("CALCICMS"))) {
                // Limpar ISS
                itemVO.setProperty("BASEISS", null);
                itemVO.setProperty("ALIQISS", null);
                itemVO.setProperty("VLRISS", null);
            }
        }
    }


    private void posicionaProduto(BigDecimal codProd) throws Exception {
        // Cleared first, so a null code never leaves the previous product positioned.
        prodVO = null;
        if (codProd != null) {
            prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
        }
    }

    private void recalculaValorDesconto(DynamicVO itemVO) throws Exception {
        recalculaValorDesconto(itemVO, false);
    }

    private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception {
        BigDecimal curVlrDesc = BigDecimal.ZERO;
        // A zero percentage or zero quantity always results in VLRDESC 0.
        if (itemVO.asDouble("PERCDESC") != 0 && itemVO.asDouble("QTDNEG") != 0) {
            BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);
            // Purchases round to the global price decimals. Other movements round to 2 places and
            // may use the full-precision percentage kept in __PERCDESC_MAX_PRECISAO.
            if (ehCompra) {
                curVlrDesc = BigDecimalUtil.getRounded(
                vlrTotParaDesc.multiply(itemVO.asBigDecimal("PERCDESC")).divide(BIGD_100,mathCtx),
                    ComercialUtils.getDecimaisPrecoGlobal());
            } else {
                BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
                if(itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) {
                    percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
                }
                curVlrDesc = BigDecimalUtil.getRounded(
                vlrTotParaDesc.multiply(percDesc).divide(BIGD_100,mathCtx),2);
                // This rounds the per-unit discount to the item's decimals and multiplies it back,
                // so the total divides evenly by quantity. Example: 10.00 over 3 units with 2
                // decimals gives 3.33 × 3 = 9.99.
                if (paramArredondaVlrDesc) {
                    curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(
                    curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"),mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")),2);
                }
            }
        }
        itemVO.setProperty("VLRDESC",curVlrDesc);
    }

    /**
     * The promotional percentage (PERCDESCTGFDES) applies to the full total, and the typed
     * discount applies to what remains. PERCDESC ends up holding both combined.
     */
    private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
        BigDecimal vlrTotal = getValorTotalParaDesconto(itemVO);

        BigDecimal curVlrDesc = BigDecimal.ZERO;
        BigDecimal percDesc = BigDecimal.ZERO;

        // Aplicar o desconto promocional
        curVlrDesc = BigDecimalUtil.getRounded(vlrTotal.multiply(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")).divide(BIGD_100,mathCtx),2);
        BigDecimal vlrTotParaDesc = vlrTotal.subtract(curVlrDesc);
        BigDecimal curVlrDescDigitado = BigDecimal.ZERO;

        // When the percentage is being edited, or no typed value exists, the value is derived from
        // the percentage. Otherwise the percentage is derived from the typed value.
        if (alterandoPercentual || itemVO.getProperty("VLRDESCDIGITADO") == null) {
            curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(
                itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100,mathCtx),2);
            itemVO.setProperty("VLRDESCDIGITADO",curVlrDescDigitado);
        } else {
            // A zero remainder would make the percentage division fail, so both typed fields are
            // reset to zero.
            if (vlrTotParaDesc.doubleValue() == 0) {
                itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
                itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
                curVlrDescDigitado = BigDecimal.ZERO;
            } else {
                curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
                itemVO.setProperty("PERCDESCDIGITADO",BigDecimalUtil.getRounded(
                curVlrDescDigitado.divide(vlrTotParaDesc,mathCtx).multiply(BIGD_100),2));
            }
        }
        if (BigDecimalUtil.getValueOrZero(curVlrDescDigitado).doubleValue() != 0) {
            if (paramArredondaVlrDesc && itemVO.asInt("QTDNEG") != 0) {
                curVlrDescDigitado = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDescDigitado.divide(itemVO.asBigDecimal("QTDNEG"),mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimalOrZero("QTDNEG")),2);
            }
            // This equals promotional value plus typed value. Example: total 100, 10% promo gives
            // 10, the remainder is 90, and a typed 5% gives 4.50. The combined 14.50 makes
            // PERCDESC 14.50.
            vlrTotParaDesc = vlrTotal.subtract(vlrTotParaDesc.subtract(curVlrDescDigitado));
            percDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(BIGD_100).divide(vlrTotal,mathCtx),2);
        } else {
            // With no typed discount, PERCDESC is the promotional percentage alone.
            percDesc = itemVO.asBigDecimalOrZero("PERCDESCTGFDES");
        }
        itemVO.setProperty("PERCDESC", percDesc);
    }

    private void recalculaValorDescontoBonificacao(DynamicVO itemVO) throws Exception {
        // The bonus discount is based on cost (VLRCUS) times quantity, not on price. Example:
        // 12.50 × 4 = 50, and 3% gives 1.50.
        BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"),mathCtx);
        // If either the percentage or the cost total is zero, VLRDESCBONIF is set to 0.
        if (itemVO.asDouble("PERCDESCBONIF") != 0 && vlrTot.doubleValue() != 0) {
            itemVO.setProperty("VLRDESCBONIF", BigDecimalUtil.getRounded(vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESCBONIF")).divide(BIGD_100,mathCtx),2));
        } else {
            itemVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
        }
    }
}
