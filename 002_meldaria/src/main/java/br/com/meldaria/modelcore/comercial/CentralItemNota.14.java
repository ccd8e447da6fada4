package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ContaCorrenteFlexHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralItemNota {
   
    /**
     * 64-digit HALF_UP context for the percentage division, rounded to 2 places afterwards.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
    private DynamicVO cabVO;
    private DynamicVO prodVO;
    private DynamicVO topVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade;
    private boolean descFOB;
    private boolean ehCompra;
    private boolean ehVenda;
    private boolean paramPrecoUnidAlt;
    private boolean paramRepeteUltimoControle;
    private boolean paramUtilizaControle;
    private boolean usaDescontoBonificacao;
    private CalculoPrecoDinamico calculoPrecoDinamico;
    
    /**
     * Resolves the origin local of an item through a fixed fallback chain. Each later source is
     * consulted only while the value is still zero, so the order sets precedence. Returns zero
     * when every source is empty.
     */
    public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO, boolean verificacoesBasicasItem, BigDecimal sequencia, boolean verificaImportacaoXML) throws Exception {
        String tipMov = cabVO.asString("TIPMOV");
        boolean ehCompra = ComercialUtils.ehCompra(tipMov);
        boolean ehVenda = ComercialUtils.ehVenda(tipMov);
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigItem);
        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = getLocalPadraoProdutoEmpresa(cabVO.asBigDecimal("CODEMP"), codProd);
        }
        if (codLocalOrigItem.intValue() == 0) {
            codLocalOrigItem = getLocalPadraoEmpresa(cabVO, sequencia);
        }
        // With sequential entry, the previous item's local is taken from the caller. Otherwise the
        // last local already used in the note is looked up.
        if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.repete.ultimo.local.digitado")) {
            if (verificacoesBasicasItem) {
                codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigemItemAnterior);
            } else {
                codLocalOrigItem = ComercialUtils.getUltimoLocalNota(cabVO.asBigDecimal("NUNOTA"));
            }
        }
        // This step runs even when a local is already set. For purchases the partner's
        // CODLOCALPADRAO replaces any earlier choice when positive. For sales it applies only
        // while no local has been found yet.
        if ("S".equals(topVO.asString("SUGERELOCALPARC"))) {
            BigDecimal codParc = BigDecimal.ZERO;
            if (ehVenda && codLocalOrigItem.intValue() == 0) {
                codParc = cabVO.asBigDecimalOrZero("CODPARCREMETENTE");
            } else if (ehCompra) {
                codParc = cabVO.asBigDecimalOrZero("CODPARC");
            }
            if (codParc.intValue() > 0) {
                DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
                if (parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO").compareTo(BigDecimal.ZERO) > 0) {
                    codLocalOrigItem = parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO");
                }
            }
        }
        if (codLocalOrigItem.intValue() == 0 && verificaImportacaoXML) {
            codLocalOrigItem = topVO.asBigDecimalOrZero("CODLOCALIMPXML");
        }
        if (codLocalOrigItem.intValue() == 0) {
            DynamicVO prodVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
            codLocalOrigItem = prodVO.asBigDecimalOrZero("CODLOCALPADRAO");
        }
        if (codLocalOrigItem.intValue() == 0) {
            // The default local is a per-user parameter, keyed by the current user's ID.
            codLocalOrigItem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
        }  
        if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.usa.menor.local.com.estoque")) {
            codLocalOrigItem = BigDecimalUtil.getValueOrZero(ComercialUtils.getMenorLocalComEstoque(topVO.asBigDecimal("CODTIPOPER"), codProd, cabVO.asBigDecimal("CODEMP")));
        }
        return BigDecimalUtil.getValueOrZero(codLocalOrigItem);
    }
    
    
    private void inicializaCodVol(ComercialUtils.PrecoUnitarioInfo pui, final ParamsInicializacaoProduto params) throws Exception {
        String nomeProcedure;
        JdbcWrapper jdbc;
        br.com.meldaria.jape.util.ProcedureCaller caller;
        String codVol;
        DynamicVO uniAltCompraVO = null;
        // The purchase unit is used only when an alternative-volume record exists for it;
        // otherwise the product's main unit stays.
        if (ehCompra && (StringUtils.getEmptyAsNull(this.prodVO.asString("CODVOLCOMPRA")) != null)) {
            uniAltCompraVO = UnidadeProdutoUtils.getVolumeAlternativo(this.prodVO.asBigDecimal("CODPROD"), this.prodVO.asString("CODVOLCOMPRA"), params.controle, false);
        }   
        if (ehCompra && uniAltCompraVO != null) {
            pui.setCodVol(this.prodVO.asString("CODVOLCOMPRA"));
        } else {
            pui.setCodVol(this.prodVO.asString("CODVOL"));
        }
        // The unit procedure runs only for sales, and only when the parameter names one.
        nomeProcedure = ehVenda ? StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mgecom.nome.procedure.para.definicao.unidade")) : null;
        if (nomeProcedure != null) {
            jdbc = null;
            try {
                jdbc = this.dwfEntityFacade.getJdbcWrapper();
                jdbc.openSession();
                // Inicializar o controle.
                String controle = params.controle;
                final String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(this.cabVO.asBigDecimal("CODEMP"), this.prodVO.asBigDecimal("CODPROD"));
                // Products without stock control are sent a single blank as control.
                if ("N".equals(tipoControleEstoque)) {
                    controle = " ";
                } else if (pui.getControle() == null && paramUtilizaControle && paramRepeteUltimoControle && getExcLoteContPreco(tipoControleEstoque)) {
                    controle = ComercialUtils.getUltimoControleNota(params.nuNota);
                }
                // iniciar convocação da procedure para definição da Unidade.
                caller = new br.com.meldaria.jape.util.ProcedureCaller(nomeProcedure);
                caller.setBatchUpdateSize(100);

                caller.addDBInputParameter("I", "NUNOTA", this.cabVO.asBigDecimalOrZero("NUNOTA"));
                caller.addDBInputParameter("I", "CODEMP", this.cabVO.asBigDecimalOrZero("CODEMP"));
                caller.addDBInputParameter("I", "CODPARC", this.cabVO.asBigDecimalOrZero("CODPARC"));
                caller.addDBInputParameter("I", "CODVEND", this.cabVO.asBigDecimalOrZero("CODVEND"));
                caller.addDBInputParameter("I", "CODTIPVENDA", this.cabVO.asBigDecimalOrZero("CODTIPVENDA"));
                caller.addDBInputParameter("I", "CODTIPOPER", this.cabVO.asBigDecimalOrZero("CODTIPOPER"));
                caller.addDBInputParameter("S", "TIPMOV", this.cabVO.asString("TIPMOV"));
                caller.addDBInputParameter("I", "CODPROD", this.prodVO.asBigDecimalOrZero("CODPROD"));
                caller.addDBInputParameter("S", "CODVOL", pui.getCodVol());
                caller.addDBInputParameter("S", "CONTROLE", controle);
                caller.addDBInputParameter("S", "CENTRAL", (params.chamadoPelaTela ? "S" : "N"));
                caller.addInputParameter(caller.getExecutionID());

                // Passar dados de retorno.
                caller.addOutputParameter(Types.VARCHAR, "result");
                // Executar a procedure.
                caller.execute(jdbc.getConnection());
                // Recuperar o resultado da procedure.
                codVol = caller.resultAsString("result");
                // A null result keeps the unit chosen above; a returned unit must pass the volume
                // validation.
                if (codVol != null) {
                    pui.setCodVol(codVol);
                    // Realizar as validações de integridade.
                    ComercialUtils.validarVolumeProduto(jdbc, prodVO.asBigDecimalOrZero("CODPROD"), codVol, controle);
                }
            } catch (Exception ex) {
                // Estruturar mensagem da exceção.
                StringBuilder msg = new StringBuilder();

                msg.append("Falha na inicialização da 'Unidade' pela procedure: ").append(nomeProcedure);
                if (ex.getMessage() != null) {
                    msg.append(" Erro: ").append(ex.getMessage());
                }

                // Registrar a exceção em log.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02014", new Exception(msg.toString()));
            } finally {
                // Fechar recurso.
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }
    
    private static BigDecimal getLocalPadraoProdutoEmpresa(BigDecimal codEmp, BigDecimal codProd) throws Exception {
        BigDecimal codLocalPad = BigDecimal.ZERO;
        try {
            // Null keys become zero. A missing company/product record yields zero, so the caller
            // moves on to the next source.
            DynamicVO pemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[] { BigDecimalUtil.getValueOrZero(codEmp), BigDecimalUtil.getValueOrZero(codProd) });
            codLocalPad = pemVO.asBigDecimalOrZero("CODLOCALPAD");
        } catch (FinderException finderException) {}
        return codLocalPad;
    }

    private static BigDecimal getLocalPadraoEmpresa(DynamicVO cabVO, BigDecimal sequencia) throws Exception {
        BigDecimal codLocalPad = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
        // With a sequence, the company comes from the stored item. If that item is not found,
        // codEmp stays zero.
        if (sequencia != null) {
            try {
                DynamicVO itemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{cabVO.asBigDecimal("NUNOTA"), sequencia});
                codEmp = itemVO.asBigDecimalOrZero("CODEMP");
            } catch(FinderException e) {
            }
        } else {
            codEmp = cabVO.asBigDecimalOrZero("CODEMP");
        }
        try {
            DynamicVO empVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
            codLocalPad = empVO.asBigDecimalOrZero("LOCALPAD");
        } catch (FinderException e) {
        }
        return codLocalPad;
    }

    public void calularBonificacao(DynamicVO itemVO) throws Exception {
        // Substring test on "F-B": USOPROD values F and B, among others, keep their price.
        if (this.usaDescontoBonificacao && ("F-B".indexOf(itemVO.asString("USOPROD")) == -1)) {
            // Unit price is cost minus the bonus discount per unit, rounded to DECVLR. Example:
            // VLRCUS 10, VLRDESCBONIF 6, QTDNEG 4, DECVLR 2 give 10 - 1.50 = 8.50. QTDNEG must be
            // nonzero, or the double result is not finite and BigDecimal.valueOf throws
            // NumberFormatException.
            itemVO.setProperty("VLRUNIT", BigDecimal.valueOf(itemVO.asDouble("VLRCUS") - BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRDESCBONIF") / itemVO.asDouble("QTDNEG"), itemVO.asDymamicVO("Produto").asInt("DECVLR"))));
            calcularValorTotal(false, itemVO);
        }
    }

    private boolean informarDimensoes() {
        // False when no product is loaded.
        return (prodVO != null) ? prodVO.asBoolean("DIMENSOES"): false;
    }

    private void calcularPrecoDinamico(ComercialUtils.PrecoUnitarioInfo pui, ParamsInicializacaoProduto params) throws Exception {
        if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
            // Created lazily and reused by later calls on this instance.
            if (calculoPrecoDinamico == null) {
                calculoPrecoDinamico = new CalculoPrecoDinamico();
            }

            CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
            param.setCabVO(this.cabVO);
            param.setCodProd(pui.getCodProd());
            param.setControle(pui.getControle());
            // Preço calculado por unidade.
            param.setQtdNeg(BigDecimal.ONE);
            // Total equals unit because the quantity is one, so the result is a per-unit price.
            param.setVlrTot(pui.getVlrUnit());
            param.setVlrUnit(pui.getVlrUnit());
            param.setVlrUnitMoe(pui.getVlrUnitMoeda());
            param.setVlrTotMoe(pui.getVlrUnitMoeda());
            param.setSequencia(params.seqNota);
            param.setQtdDinamica(BigDecimalUtil.getValueOrZero(params.qtdDinamica));
            param.setCodLocalOrig(params.codLocal);
            param.setCodVol(pui.getCodVol());

            CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

            BigDecimal vlrUnit = result.getPrecoDinamico();
            // Operação em outra moeda: o valor unitário é convertido a partir do valor na moeda.
            if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                // Only the currency value is set directly; the local unit price is derived from
                // it.
                pui.setVlrUnitMoeda(vlrUnit);
                atualizaValorUnitario(vlrUnit, pui);
            } else {
                pui.setVlrUnit(vlrUnit);
            }
            // Returned to the caller through params, which acts as an output here.
            params.camposDinamicos = result.getCamposPorValor();
        }
    }
    
    private void recalcularPrecoDinamico(DynamicVO itemVO, DynamicVO volAltVO, boolean volumeAlternativo) throws Exception {
        
        String topUSARPRECOCUSTO = topVO.asString("USARPRECOCUSTO");
        // Substring test on "R-E-G-M-V-L-Z-S", so any of these letters, or a fragment such as
        // "G-M", counts as cost-based pricing.
        boolean buscarCusto = topUSARPRECOCUSTO != null && "R-E-G-M-V-L-Z-S".indexOf(topUSARPRECOCUSTO) > -1;

        // Cost-based prices without a special table, and contract-currency unit prices, keep their
        // value and are never replaced by the dynamic price.
        if ((!usaTabelaEspecial() && buscarCusto) ||
             usaVlrMoedaContratoComoValorUnitario()) {
            return;
        }

        if (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO)) {
            if (calculoPrecoDinamico == null) {
                calculoPrecoDinamico = new CalculoPrecoDinamico();
            }

            ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
            
            params.codProd = itemVO.asBigDecimal("CODPROD");
            params.codVol = itemVO.asString("CODVOL");
            params.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
            params.controle = itemVO.asString("CONTROLE");
            params.nuNota = this.cabVO.asBigDecimal("NUNOTA");
            params.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");
            // Only the price is needed here, so initialization runs with buscarApenasPreco set.
            params.buscarApenasPreco = true;
            
            ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);

            CalculoPrecoDinamico.CalculoPrecoDinamicoParam param = new CalculoPrecoDinamico.CalculoPrecoDinamicoParam();
            param.setCabVO(this.cabVO);
            param.setCodProd(itemVO.asBigDecimalOrZero("CODPROD"));
            // Assumindo que preco é definido por UN, e não pela quantidade do item.
            param.setQtdNeg(BigDecimal.ONE);
            param.setQtdDinamica(itemVO.asBigDecimalOrZero("QTDNEG"));
            param.setVlrTot(pui.getVlrUnit());
            param.setVlrUnit(pui.getVlrUnit());
            param.setVlrUnitMoe(pui.getVlrUnitMoeda());
            param.setVlrTotMoe(pui.getVlrUnitMoeda());
            param.setSequencia(itemVO.asBigDecimalOrZero("SEQUENCIA"));
            param.setControle(itemVO.asString("CONTROLE"));
            param.setCodVol(itemVO.asString("CODVOL"));
            param.setCodLocalOrig(itemVO.asBigDecimalOrZero("CODLOCALORIG"));
            
            CalculoPrecoDinamico.CalculoPrecoDinamicoResult result = calculoPrecoDinamico.calcularPreco(param);

            BigDecimal vlrUnitDin = result.getPrecoDinamico();
            // Rounded to the product's DECVLR places both before and after the negotiation-type
            // adjustment.
            vlrUnitDin = BigDecimalUtil.getRounded(vlrUnitDin, prodVO.asInt("DECVLR"));
            // Operação em outra moeda: o valor unitário é convertido a partir do valor na moeda.
            if ("S".equals(topVO.asString("OPERCOMMOEDA"))) {
                pui.setVlrUnitMoeda(vlrUnitDin);
                atualizaValorUnitario(vlrUnitDin, pui);
            } else {
                pui.setVlrUnit(vlrUnitDin);
            }
            // A zero or null cost falls back to the unit price, so the comparison at the end has a
            // base.
            pui.setVlrCus(BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(pui.getVlrCus())) == 0 ? pui.getVlrUnit() : pui.getVlrCus());
            // The discount is reset before applying the negotiation type, so only that rule's
            // interest or discount remains.
            pui.setPercDesc(BigDecimal.ZERO);
            ComercialUtils.aplicaJuroDescontoTipoNegociacao(pui, this.tpvVO);
            pui.setVlrUnit(BigDecimalUtil.getRounded(pui.getVlrUnit(), prodVO.asInt("DECVLR")));
            pui.setVlrCus(pui.getVlrUnit());
            // A recomputed price equal to the stored VLRCUS means nothing changed, so the item is
            // left untouched.
            if (pui.getVlrCus().compareTo(itemVO.asBigDecimalOrZero("VLRCUS")) == 0) {
                return;
            }
            
            itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
                       
            // PERCDESC is written only when nonzero; otherwise the item's current value is kept.
            if (BigDecimalUtil.getValueOrZero(pui.getPercDesc()).doubleValue() != 0d) {
                itemVO.setProperty("PERCDESC", pui.getPercDesc());
            }

            ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
            contaFlex.setCabecalhoNota(this.cabVO);
            contaFlex.setPrecoUnitarioInfo(pui);
            contaFlex.setCodProduto(itemVO.asBigDecimal("CODPROD"));
            contaFlex.setDescontoFob(this.descFOB);
            // The flex base price is computed from pui before any unit multiplier, and then copied
            // to the item.
            contaFlex.calculaPrecoBaseFlex();

            itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
            itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());       

            boolean refazerVlrUnit = false;
                        
            if (paramPrecoUnidAlt) {
                refazerVlrUnit = false;
                if (volumeAlternativo && volAltVO.asDouble("MULTIPVLR") != 1d) {
                    // With the unit-price parameter on, the MULTIPVLR factor of the alternative
                    // unit is applied here, at most once. VLRCUS follows VLRUNIT so the unit is
                    // not scaled again. volAltVO must be non-null whenever volumeAlternativo is
                    // true.
                    itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                    itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));           
                    calcularValorTotal(true, itemVO, false, volumeAlternativo);  
                }
            } else {
                // Se não trabalhar pela configuração de dimensões, o valor unitário é refeito
                if (!informarDimensoes()) {
                    refazerVlrUnit = true;
                }
            }

            // A zero unit price is never rescaled or copied into cost or base price.
            if  (refazerVlrUnit && itemVO.asDouble("VLRUNIT") != 0) {
				    if (volumeAlternativo) {
                        if (volAltVO.asDouble("MULTIPVLR") != 1d) {
                            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                            itemVO.setProperty("VLRCUS", itemVO.asBigDecimal("VLRUNIT"));
                            itemVO.setProperty("PRECOBASE", BigDecimalUtil.getRounded(itemVO.asBigDecimal("PRECOBASE").multiply(volAltVO.asBigDecimal("MULTIPVLR")), getCasasDecimais(volumeAlternativo)));
                            calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        }
                    } else if (itemVO.asDouble("VLRUNIT") != itemVO.asDouble("VLRCUS")) {
                        itemVO.setProperty("VLRCUS", itemVO.getProperty("VLRUNIT"));
                        calcularValorTotal(true, itemVO, false, volumeAlternativo);
                        if (itemVO.asBigDecimalOrZero("PERCDESCBASE").doubleValue() > 0) {
                            // Rebuilds the base price from the new unit price minus PERCDESCBASE
                            // percent, rounded to 2 places. Example: VLRUNIT 50 and PERCDESCBASE
                            // 10 give 50 - 5.00 = 45.00.
                            BigDecimal precoBase = itemVO.asBigDecimal("VLRUNIT").subtract(
                                BigDecimalUtil.getRounded(
                                    itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("PERCDESCBASE"))
                                    .divide(BIGD_100, mathCtx), 2));
                            itemVO.setProperty("PRECOBASE", precoBase);
                        } else if (!CalculoFlexDinamico.isCalcularPrecoBaseFlex()){
                            itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("VLRUNIT"));
                        }   
                    }
            }
            
            // When the central asks for it, the price is converted to the product's base unit, and
            // VLRUNIDPAD is taken from the alternative unit record. Otherwise VLRUNIDPAD simply
            // mirrors VLRUNIT.
            if (volumeAlternativo && 
                itemVO.containsProperty("CALCULAVALORESCENTRAL") &&
                itemVO.asBoolean("CALCULAVALORESCENTRAL")) {

                BigDecimal vlrUnit = UnidadeProdutoUtils.converteQuantidadePorUnidadeVolume(this.prodVO, itemVO.asBigDecimalOrZero("VLRUNIT"), itemVO.asString("CONTROLE"), itemVO.asString("CODVOL"), this.prodVO.asString("CODVOL"));
                itemVO.setProperty("VLRUNIT", vlrUnit);
                itemVO.setProperty("VLRUNIDPAD", UnidadeProdutoUtils.getValorVolumeCadastro(itemVO.asBigDecimal("VLRUNIT"), volAltVO));
            } else {
                 itemVO.setProperty("VLRUNIDPAD", itemVO.asBigDecimal("VLRUNIT"));
            } 
        }
    }
    
    /**
     * Mutable holder of inputs for product initialization; camposDinamicos is also filled as an
     * output.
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
        public Map<String,Object> camposDinamicos;
        public String tipoSeparacao;
        public BigDecimal vlrUnit;
    }
    
}
