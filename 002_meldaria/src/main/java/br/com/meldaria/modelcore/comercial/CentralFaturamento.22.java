package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;

/**
 * Holds, as fields, the faturamento parameter values that inicializaParametros loads, either from
 * the parameter store or by copying them from another instance.
 */
public class CentralFaturamento {
    private EntityFacade dwfEntityFacade;

    /**
     * On the cached path this is a separate list, so changing it leaves the cached instance's list
     * untouched.
     */
    private List<BigDecimal> paramTopsPedidoParcMatriz;

    
    private String paramCodVolProibido;
    
    private String paramTopsConsignacaoCompra;
    
    private String paramTopsConsignacaoVenda;    

    /**
     * Falls back to "V" when the parameter is null or empty.
     */
    private String paramTipMovCalculaTaxaBoleto;
    
    private boolean paramAceitaProdRepetido;
    private boolean paramAgruparControle;
    private boolean paramAgruparFatCompra;
    private boolean paramAgruparProdComum;
    private boolean paramAgruparSempre;
    private boolean paramAprovarCupomFat;
    private boolean paramImpCupomConf;    
    private boolean paramArredondaPercDesc;
    private boolean paramBloqMatriz;
    private boolean paramCACAgrupaTipNegoc;
    private boolean paramCAFAgrupaTipNegoc;
    private boolean paramContratoSoftware;
    private boolean paramCopiaRatCen;
    private boolean paramDescIndenizacao;
    private boolean paramDevQTipVenda;
    private boolean paramDtValRecalcPreco;
    private boolean paramEditMPSomaApenasKit;
    private boolean paramConfKitInd;
    private boolean paramEditMPSomaExt;
    private boolean paramEstoqueMenosReserva;
    private boolean paramExigeConfCpa;
    private boolean paramExigeConfTra;
    private boolean paramExigeConfVda;
    private boolean paramExigeConfVendaAntesFat;
    private boolean paramFatEstPendConf;
    private boolean paramFatEstPendDir;
    private boolean paramGerarPdCortes;
    private boolean paramImpFiscalTrunca;
    private boolean paramOrdenaProdDescTotal;
    private boolean paramPreservaQtdVol;
    private boolean paramSomaPesoMetroCubico;
    private boolean paramQuebraTecAnual;
    private boolean paramSTEmbut;
    private boolean paramTaxaBolTpv;
    private boolean paramTaxaNaNota;
    private boolean paramTemExtensaoGarantia;
    private boolean paramUsaLibLim;
    private boolean paramUtilizaLocal;
    private boolean paramValidarCortadas;
    private boolean paramZeraQtdConf;
    private boolean paramZeraQtdConfDev;
    private boolean paramRecalcCodTribTopCalcDigita;
    private boolean paramDevolverCompraCompleta;
    private boolean paramHabilitaTipAltDtVenc;
    private boolean paramCalcularImpostosViaProcedure;
    
    private double paramPercAjusteVendaIntercompany;
    private double paramVlrCalcIRRF;
    
    private int paramCodTipoTituloCompCpa;
    private int paramCodTipoTituloCompVda;
    private int paramDecVlrVolAlt;
    private int paramNatDevolucao;
    private int paramOrdemItens;
    private int paramQtdeItensNotaCompra;
    private int paramTopBrinde;
    private int paramTopBrindeNF;
    private int paramTopFaturaTabaco;
    private int paramTopFechaLote;
    private int paramTopRemConfLocal;
    private int paramTopTransfICMS;
    private int paramDecimaisCusto;
    
    private int paramDecParaDesimbutImp;
    
    private BigDecimal paramCodLocalFatFIFO;
    private BigDecimal paramQtdDiasValidadeLaudoPai;
    private boolean paramUtilizaStatusLote;
    private boolean paramVlrTotalEhPrioridade;
    private boolean paramUsaDescontoEspecialParceiro;
    private boolean paramInibeValidacaoMP;
    private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
    /**
     * Only read when paramUtilizaLocal is on and there is no cached instance.
     */
    private BigDecimal paramCodLocalCuringa;
    
    private boolean paramSeparacaoPorAreaConferencia;
    private boolean paramUtilSmartCard;
    private boolean paramFaturamentoPorContato;
    private boolean paramFaturamentoPorEnderecoEntrega;
    private boolean paramAtualFinalidadeOperacao;
    private boolean paramCortarItensNaoSeleconados;
    
    /**
     * Always read from the parameter store, even when a cached instance is given.
     */
    private boolean paramStIpiEmbutidoComoDescontoItem;
    
    private boolean paramTransfDescDest; 
    
    private boolean paramForcaGerFinApenasNotaGNRE;
    private boolean paramPermiteDevolProdSemEstoque;
    
    private boolean paramCalculaQtdeMinimaLoteFaturamento;
    
    private boolean paramForcarBaseVlrISSNuloFaturQuandoZerado;
    
    /**
     * Valida numero de casas decimais ao realizar o faturamento
     */
    private boolean paramValidarCasasDecimaisFaturamentoNota;
    
    /**
     * Controla o agrupamento dos kit distintos no faturamento
     */
    private boolean paramBloqAgrupamentoKitDistintoFaturamento;
    
    private boolean paramMantemFinanceiroSeparacaoProdutoServico;
    private boolean paramValidaSaldoFlexTardioFaturamento;
    
    private String paramMascarapercdesc;    
        
    /**
     * Always read from the parameter store, even when a cached instance is given.
     */
    private boolean paramGeraPercALIQIPI;
    
    /**
     * Fills every parameter field. With a cfCached instance, values are copied from it and not
     * read again. Without one, each value is read from MGECoreParameter or from a ParametroSistema
     * row. Boolean and BigDecimal results are unboxed or converted at once, so a parameter that
     * comes back null throws NullPointerException here. Throws when contact grouping and delivery
     * address grouping are both on.
     */
    private void inicializaParametros(CentralFaturamento cfCached) throws Exception {

        paramSTEmbut = cfCached != null 
            ? cfCached.paramSTEmbut 
            : (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

        paramTopRemConfLocal = cfCached != null 
            ? cfCached.paramTopRemConfLocal 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.remessa.conferencia.local")).intValue();

        paramTopFechaLote = cfCached != null 
            ? cfCached.paramTopFechaLote 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.finaliza.producao")).intValue();

        paramDescIndenizacao = cfCached != null 
            ? cfCached.paramDescIndenizacao 
            : (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

        paramGerarPdCortes = cfCached != null 
            ? cfCached.paramGerarPdCortes 
            : ((Boolean) MGECoreParameter.getParameter("com.gerar.pedido.corte")).booleanValue();

        paramTemExtensaoGarantia = cfCached != null 
            ? cfCached.paramTemExtensaoGarantia 
            : ((Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia")).booleanValue();

        paramOrdenaProdDescTotal = cfCached != null 
            ? cfCached.paramOrdenaProdDescTotal 
            : ((Boolean) MGECoreParameter.getParameter("com.ordena.prod.desconto.total")).booleanValue();

        paramAceitaProdRepetido = cfCached != null 
            ? cfCached.paramAceitaProdRepetido 
            : ((Boolean) MGECoreParameter.getParameter("com.aceita.produto.repetido")).booleanValue();

        paramAgruparFatCompra = cfCached != null 
            ? cfCached.paramAgruparFatCompra 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.compra")).booleanValue();

        paramAgruparSempre = cfCached != null 
            ? cfCached.paramAgruparSempre 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.sempre")).booleanValue();

        paramAgruparProdComum = cfCached != null 
            ? cfCached.paramAgruparProdComum 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item")).booleanValue();

        paramTopFaturaTabaco = cfCached != null 
            ? cfCached.paramTopFaturaTabaco 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.produtos.tabaco")).intValue();

        paramTopBrinde = cfCached != null 
            ? cfCached.paramTopBrinde 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde")).intValue();

        paramTopBrindeNF = cfCached != null 
            ? cfCached.paramTopBrindeNF 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde.nf")).intValue();

        paramTopsConsignacaoVenda = cfCached != null 
            ? cfCached.paramTopsConsignacaoVenda 
            : (String) MGECoreParameter.getParameter("tops.consignacao.venda");

        paramTopsConsignacaoCompra = cfCached != null 
            ? cfCached.paramTopsConsignacaoCompra 
            : (String) MGECoreParameter.getParameter("tops.consignacao.compra");

        paramUsaLibLim = cfCached != null 
            ? cfCached.paramUsaLibLim 
            : ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();

        // Must come after paramUsaLibLim is set. When that flag is false, the && short-circuits,
        // so the second parameter is never read and the flag stays false.
        paramValidarCortadas = cfCached != null 
            ? cfCached.paramValidarCortadas 
            : paramUsaLibLim && ((Boolean) MGECoreParameter.getParameter("com.validar.notas.cortadas")).booleanValue();

        paramQtdeItensNotaCompra = cfCached != null 
            ? cfCached.paramQtdeItensNotaCompra 
            : ((BigDecimal) MGECoreParameter.getParameter("com.qtde.itens.nota.compra")).intValue();

        paramTopTransfICMS = cfCached != null 
            ? cfCached.paramTopTransfICMS 
            : ((BigDecimal) MGECoreParameter.getParameter("com.top.transf.receber.icms.compra")).intValue();

        paramEditMPSomaExt = cfCached != null 
            ? cfCached.paramEditMPSomaExt 
            : ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras")).booleanValue();
        paramImpFiscalTrunca = cfCached != null 
            ? cfCached.paramImpFiscalTrunca 
            : ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot")).booleanValue();

        paramVlrTotalEhPrioridade = cfCached != null 
            ? cfCached.paramVlrTotalEhPrioridade 
            : ((Boolean) MGECoreParameter.getParameter("com.considera.valor.total.prioridade.faturamento")).booleanValue();

        paramDtValRecalcPreco = cfCached != null 
            ? cfCached.paramDtValRecalcPreco 
            : ((Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco")).booleanValue();

        paramArredondaPercDesc = cfCached != null 
            ? cfCached.paramArredondaPercDesc 
            : ((Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item")).booleanValue();

        paramPreservaQtdVol = cfCached != null 
            ? cfCached.paramPreservaQtdVol 
            : ((Boolean) MGECoreParameter.getParameter("com.preserva.quantidade.volume.pedido")).booleanValue();
                
        paramSomaPesoMetroCubico = cfCached != null 
            ? cfCached.paramSomaPesoMetroCubico 
            : ((Boolean) MGECoreParameter.getParameter("com.fat.somar.peso.metro.pedido")).booleanValue();

        paramVlrCalcIRRF = cfCached != null 
            ? cfCached.paramVlrCalcIRRF 
            : ((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

        paramContratoSoftware = cfCached != null 
            ? cfCached.paramContratoSoftware 
            : ((Boolean) MGECoreParameter.getParameter("com.contrato.para.software")).booleanValue();

        paramCodTipoTituloCompCpa = cfCached != null 
            ? cfCached.paramCodTipoTituloCompCpa 
            : ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();

        paramCodTipoTituloCompVda = cfCached != null 
            ? cfCached.paramCodTipoTituloCompVda 
            : ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();

        paramNatDevolucao = cfCached != null 
            ? cfCached.paramNatDevolucao 
            : ((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();

        paramTaxaNaNota = cfCached != null 
            ? cfCached.paramTaxaNaNota 
            : ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota")).booleanValue();

        paramTaxaBolTpv = cfCached != null 
            ? cfCached.paramTaxaBolTpv 
            : ((Boolean) MGECoreParameter.getParameter("com.taxa.boleta.somente.tpneg.confirmacao")).booleanValue();

        paramCopiaRatCen = cfCached != null 
            ? cfCached.paramCopiaRatCen 
            : ((Boolean) MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao")).booleanValue();

        paramBloqMatriz = cfCached != null 
            ? cfCached.paramBloqMatriz 
            : ((Boolean) MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz")).booleanValue();

        paramAprovarCupomFat = cfCached != null 
            ? cfCached.paramAprovarCupomFat 
            : ((Boolean) MGECoreParameter.getParameter("com.aprovar.cupom.faturamento")).booleanValue();

        paramImpCupomConf = cfCached != null 
            ? cfCached.paramImpCupomConf 
            : ((Boolean) MGECoreParameter.getParameter("com.imprimir.cupom.conf")).booleanValue();
                        
        paramZeraQtdConf = cfCached != null 
            ? cfCached.paramZeraQtdConf 
            : ((Boolean) MGECoreParameter.getParameter("com.zerar.corte.faturamento")).booleanValue();

        paramZeraQtdConfDev = cfCached != null 
            ? cfCached.paramZeraQtdConfDev 
            : ((Boolean) MGECoreParameter.getParameter("com.zerar.corte.devolucao")).booleanValue();

        paramDevQTipVenda = cfCached != null 
            ? cfCached.paramDevQTipVenda 
            : ((Boolean) MGECoreParameter.getParameter("com.tipo.negociacao.devolucao")).booleanValue();

        paramCACAgrupaTipNegoc = cfCached != null 
            ? cfCached.paramCACAgrupaTipNegoc 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.venda")).booleanValue();

        paramCAFAgrupaTipNegoc = cfCached != null 
            ? cfCached.paramCAFAgrupaTipNegoc 
            : ((Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.compra")).booleanValue();

        paramUtilizaLocal = cfCached != null 
            ? cfCached.paramUtilizaLocal 
            : ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();

        paramCodVolProibido = cfCached != null 
            ? cfCached.paramCodVolProibido 
            : (String) MGECoreParameter.getParameter("com.codvol.proibido.pedidos.notas");

        paramPercAjusteVendaIntercompany = cfCached != null 
            ? cfCached.paramPercAjusteVendaIntercompany 
            : ((BigDecimal) MGECoreParameter.getParameter("com.perc.venda.intercompany")).doubleValue();

        paramQuebraTecAnual = cfCached != null 
            ? cfCached.paramQuebraTecAnual 
            : ((Boolean) MGECoreParameter.getParameter("com.utiliza.quebra.tecnica.anual")).booleanValue();

        paramDecVlrVolAlt = cfCached != null 
            ? cfCached.paramDecVlrVolAlt 
            : ((BigDecimal) MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();

        paramFatEstPendDir = cfCached != null 
            ? cfCached.paramFatEstPendDir 
            : ((Boolean) MGECoreParameter.getParameter("com.faturar.estoque.pendente.direto")).booleanValue();

        paramFatEstPendConf = cfCached != null 
            ? cfCached.paramFatEstPendConf 
            : ((Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente")).booleanValue();

        paramExigeConfVda = cfCached != null 
            ? cfCached.paramExigeConfVda 
            : ((Boolean) MGECoreParameter.getParameter("com.exige.conferencia.entrada")).booleanValue();

        paramExigeConfCpa = cfCached != null 
            ? cfCached.paramExigeConfCpa 
            : ((Boolean) MGECoreParameter.getParameter("com.exige.conferencia.compra")).booleanValue();

        paramExigeConfTra = cfCached != null 
            ? cfCached.paramExigeConfTra 
            : ((Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia")).booleanValue();

        paramExigeConfVendaAntesFat = cfCached != null 
            ? cfCached.paramExigeConfVendaAntesFat 
            : ((Boolean) MGECoreParameter.getParameter("mge.exige.conferencia.pedido.venda.antes.faturamento")).booleanValue();

        
        paramUtilizaStatusLote = cfCached != null 
            ? cfCached.paramUtilizaStatusLote 
            : ((Boolean) MGECoreParameter.getParameter("com.usa.status.lote")).booleanValue();

        paramQtdDiasValidadeLaudoPai = cfCached != null 
            ? cfCached.paramQtdDiasValidadeLaudoPai 
            : (BigDecimal) MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai");

        paramCodLocalFatFIFO = cfCached != null 
            ? cfCached.paramCodLocalFatFIFO 
            : (BigDecimal) MGECoreParameter.getParameter("com.local.faturamento.com.fifo");

        paramEstoqueMenosReserva = cfCached != null 
            ? cfCached.paramEstoqueMenosReserva 
            : ((Boolean) MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque")).booleanValue();
        
        paramUsaDescontoEspecialParceiro = cfCached != null 
            ? cfCached.paramUsaDescontoEspecialParceiro
            : MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");
        
        paramInibeValidacaoMP = cfCached != null
            ? cfCached.paramInibeValidacaoMP
            : MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");
        
       
        paramConfKitInd = cfCached != null
            ? cfCached.paramConfKitInd
            : MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

        
        paramIgnorarValidacaoEstoqueLoteAutomatico = cfCached != null
                ? cfCached.paramIgnorarValidacaoEstoqueLoteAutomatico
                : MGECoreParameter.getParameterAsBoolean("mgecom.ignorar.validacao.estoque.quando.lote.automatico");

        paramRecalcCodTribTopCalcDigita = cfCached != null
            ? cfCached.paramRecalcCodTribTopCalcDigita
            : MGECoreParameter.getParameterAsBoolean("com.recalcular.codtrib.faturar.calcula.digita");
        
        paramDevolverCompraCompleta = cfCached != null
            ? cfCached.paramDevolverCompraCompleta
            : MGECoreParameter.getParameterAsBoolean("com.devolver.compra.completa.valida.mas.aceita");

        paramCalcularImpostosViaProcedure = cfCached != null
            ? cfCached.paramCalcularImpostosViaProcedure
            : MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");
        
        paramHabilitaTipAltDtVenc = cfCached != null
            ? cfCached.paramHabilitaTipAltDtVenc
            : MGECoreParameter.getParameterAsBoolean("com.habilita.tipo.alteracao.data.vencimento");    
        
        paramFaturamentoPorContato = cfCached != null
            ? cfCached.paramFaturamentoPorContato
            : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.contato.no.faturamento.agrupado");  
        
        paramFaturamentoPorEnderecoEntrega = cfCached != null
            ? cfCached.paramFaturamentoPorEnderecoEntrega
            : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.endereco.entrega.no.faturamento.agrupado");      
        
        paramCortarItensNaoSeleconados = cfCached != null
            ? cfCached.paramCortarItensNaoSeleconados
            : MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.cortar.itens.nao.selecionados");  

        paramPermiteDevolProdSemEstoque = cfCached != null
            ? cfCached.paramPermiteDevolProdSemEstoque
            : MGECoreParameter.getParameterAsBoolean("mgecom.permite.devolucao.compra.valida.e.aceita.sem.estoque");
        
        paramCalculaQtdeMinimaLoteFaturamento = cfCached != null
            ? cfCached.paramCalculaQtdeMinimaLoteFaturamento
            : MGECoreParameter.getParameterAsBoolean("mgecom.calcula.qtd.minima.lote.automatico.faturamento");
  
        paramBloqAgrupamentoKitDistintoFaturamento = cfCached != null
            ? cfCached.paramBloqAgrupamentoKitDistintoFaturamento
            : MGECoreParameter.getParameterAsBoolean("com.bloq.agrupa.kit.em.faturamento");  
        
        paramDecParaDesimbutImp  = cfCached != null
            ? cfCached.paramDecParaDesimbutImp
            : ((BigDecimal) MGECoreParameter.getParameter("com.decimais.arred.desimbut.imp")).intValue();
        
        paramMantemFinanceiroSeparacaoProdutoServico = cfCached != null
            ? cfCached.paramMantemFinanceiroSeparacaoProdutoServico
            : MGECoreParameter.getParameterAsBoolean("com.manter.conf.fin.separ.prod.serv");
        
        paramValidaSaldoFlexTardioFaturamento = cfCached != null
                ? cfCached.paramValidaSaldoFlexTardioFaturamento
                : MGECoreParameter.getParameterAsBoolean("com.valida.saldo.flex.tardio.faturamento");
        
        // toString is called on the raw value. Unlike the String casts above, a null parameter
        // throws here instead of storing null.
        paramMascarapercdesc = cfCached != null 
            ? cfCached.paramMascarapercdesc
            : MGECoreParameter.getParameter("com.mascara.perc.desc").toString();
        
        // Read on every call, even when cfCached is given, so this flag is never copied from the
        // cached instance.
        paramGeraPercALIQIPI = MGECoreParameter.getParameterAsBoolean("mgecom.nfe.gera.perc.tag.aliq.ipi");

        // Only the uncached path applies the default. A null or empty value becomes "V"; the
        // cached path copies whatever the cached instance holds.
        if (cfCached != null) {
            paramTipMovCalculaTaxaBoleto = cfCached.paramTipMovCalculaTaxaBoleto;
        } else {
            paramTipMovCalculaTaxaBoleto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.calc.taxa.boleto.tipo.mov"));
            if (paramTipMovCalculaTaxaBoleto == null) {
                paramTipMovCalculaTaxaBoleto = "V";
            }
        }
        
        // Runs after both flags are set and on both paths, so a cached instance with both flags on
        // also throws. Grouped faturamento cannot break by contact and by delivery address at
        // once. The message names the two parameters QBRCONTFATAGP and QBRENDENTFATAGP.
        if (paramFaturamentoPorContato && paramFaturamentoPorEnderecoEntrega) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04673", new Exception("Os parâmetros QBRCONTFATAGP e QBRENDENTFATAGP são incompatíveis. Para continuar o faturamento deslisgue pelo menos um deles."));
        }
        
        // With no cache and paramUtilizaLocal off, this field is not assigned and keeps its
        // current value, which is null on a new instance.
        if (cfCached != null) {
            paramCodLocalCuringa = cfCached.paramCodLocalCuringa;
        } else if (paramUtilizaLocal) {
            paramCodLocalCuringa = (BigDecimal) MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
        }

        // A configured 0 is replaced by 9. For example, 0 gives 9 and 4 stays 4. A cached value is
        // taken as it is.
        if (cfCached != null) {
            paramDecVlrVolAlt = cfCached.paramDecVlrVolAlt;
        } else if (paramDecVlrVolAlt == 0){
            paramDecVlrVolAlt = 9;
        }
        
        // On the uncached path dwfEntityFacade is dereferenced here, so it must be set before this
        // method runs. A missing ORDITENS row gives order 0.
        if (cfCached != null) {
            this.paramOrdemItens = cfCached.paramOrdemItens;
        } else {
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"ORDITENS", BigDecimal.ZERO});
                this.paramOrdemItens = parVO.asInt("INTEIRO");
            } catch (FinderException e) {
                this.paramOrdemItens = 0;
            }
        }

        // A missing AGRUPACONTROLE row turns grouping by control on. The other rows read here
        // default to off or 0.
        if (cfCached != null) {
            this.paramAgruparControle = cfCached.paramAgruparControle;
        } else {
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"AGRUPACONTROLE", BigDecimal.ZERO});
                this.paramAgruparControle = parVO.asBoolean("LOGICO");
            } catch (FinderException e) {
                this.paramAgruparControle = true;
            }
        }

        // Only INTEIRO exactly 1 turns this on. Any other value, or a missing row, leaves it
        // false.
        if (cfCached != null) {
            this.paramEditMPSomaApenasKit = cfCached.paramEditMPSomaApenasKit;
        } else {
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"EDITMPSOMPRECO", BigDecimal.ZERO});
                this.paramEditMPSomaApenasKit = parVO.asInt("INTEIRO") == 1;
            } catch (FinderException e) {
                this.paramEditMPSomaApenasKit = false;
            }
        }

        // Copied into a new list instead of sharing the reference, so the two instances never
        // alias the same list.
        if (cfCached != null) {
            this.paramTopsPedidoParcMatriz = new ArrayList<>();
            this.paramTopsPedidoParcMatriz.addAll(cfCached.paramTopsPedidoParcMatriz);
        } else {
            // The single TOP in INTEIRO is placed in front of the list in TEXTO. For example,
            // INTEIRO 5 with TEXTO "7,9" gives "5,7,9". INTEIRO 0 with the same TEXTO gives "7,9".
            // INTEIRO 5 with empty TEXTO gives "5". When both are unset, null is passed to
            // ListBuilder.
            try {
                DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {"SERVFATPARCMAT", BigDecimal.ZERO});
                int topPedidoParcMatriz = parVO.asInt("INTEIRO");
                String topsPedidoParcMatriz =  StringUtils.getEmptyAsNull(parVO.asString("TEXTO"));
                // INTEIRO 0 means no single TOP; it is not treated as TOP code 0.
                if (topPedidoParcMatriz != 0 && topsPedidoParcMatriz != null) {
                    topsPedidoParcMatriz = topPedidoParcMatriz + "," + topsPedidoParcMatriz;
                } else if (topPedidoParcMatriz != 0) {
                    topsPedidoParcMatriz = String.valueOf(topPedidoParcMatriz);
                }

                paramTopsPedidoParcMatriz = ListBuilder.buildNumericListFromParameter(topsPedidoParcMatriz);            
            } catch (FinderException e) {
                // A missing SERVFATPARCMAT row gives an empty list.
                paramTopsPedidoParcMatriz = new ArrayList<>();
            }
        }
        
        this.paramDecimaisCusto = cfCached != null
            ? cfCached.paramDecimaisCusto
            : ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();

        this.paramSeparacaoPorAreaConferencia = cfCached != null
            ? cfCached.paramSeparacaoPorAreaConferencia
            : ((Boolean) MGECoreParameter.getParameter("wms.separacao.area.conferencia")).booleanValue();

        this.paramUtilSmartCard = cfCached != null 
            ? cfCached.paramUtilSmartCard
            : Boolean.valueOf(MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie")).booleanValue();
        
        this.paramAtualFinalidadeOperacao = cfCached != null
            ? cfCached.paramAtualFinalidadeOperacao
            : Boolean.valueOf(MGECoreParameter.getParameterAsBoolean("com.atualiza.finalidade.faturamento")).booleanValue();
        
        // Read on every call, even when cfCached is given, so this flag is never copied from the
        // cached instance.
        this.paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");
        
        this.paramTransfDescDest = cfCached != null
                ? cfCached.paramTransfDescDest
                : MGECoreParameter.getParameterAsBoolean("mgecom.transferir.desconto.para.destaque");
        
        this.paramForcaGerFinApenasNotaGNRE = cfCached != null
                ? cfCached.paramForcaGerFinApenasNotaGNRE
                : MGECoreParameter.getParameterAsBoolean("mgecom.forca.gerar.fin.apenas.nota.gnre");
        
        this.paramForcarBaseVlrISSNuloFaturQuandoZerado = cfCached != null
                ? cfCached.paramForcarBaseVlrISSNuloFaturQuandoZerado
                : MGECoreParameter.getParameterAsBoolean("mgecom.forca.base.vlr.iss.nulo.faturamento.quando.zerado");
        
        this.paramValidarCasasDecimaisFaturamentoNota = cfCached != null
                ? cfCached.paramValidarCasasDecimaisFaturamentoNota
                : MGECoreParameter.getParameterAsBoolean("mgecom.valida.casas.decimais.dav");
        
    }

}
