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
 * Holds the billing-related system parameters. inicializaParametros fills them either by copying
 * from another instance or by reading the parameter store and ParametroSistema.
 */
public class CentralFaturamento {

	private EntityFacade dwfEntityFacade;

	/**
	 * Filled from the SERVFATPARCMAT row as INTEIRO followed by the codes in TEXTO. It is an empty
	 * list when the row is missing.
	 */
	private List<BigDecimal> paramTopsPedidoParcMatriz;

	private String paramCodVolProibido;
	private String paramTopsConsignacaoCompra;
	private String paramTopsConsignacaoVenda;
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

	private BigDecimal paramCodLocalFatFIFO;
	private BigDecimal paramQtdDiasValidadeLaudoPai;

	private boolean paramUtilizaStatusLote;
	private boolean paramVlrTotalEhPrioridade;
	private boolean paramUsaDescontoEspecialParceiro;
	private boolean paramInibeValidacaoMP;
	private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;

	private BigDecimal paramCodLocalCuringa;

	private boolean paramSeparacaoPorAreaConferencia;
	private boolean paramUtilSmartCard;
	private boolean paramFaturamentoPorContato;
	private boolean paramFaturamentoPorEnderecoEntrega;
	private boolean paramAtualFinalidadeOperacao;
	private boolean paramCortarItensNaoSeleconados;
	private boolean paramStIpiEmbutidoComoDescontoItem;
	private boolean paramTransfDescDest;

	// parametro que forca gerar financeiro nota gnre
	private boolean paramForcaGerFinApenasNotaGNRE;
	// parametro que habilita a opção cnae nos itens de faturamento.
	private boolean paramFaturamentoCnae;

	private boolean paramPermiteDevolProdSemEstoque;

	/**
	 * Fills every parameter field. With cfCached not null each value is copied from it and, except
	 * for one flag, no parameter is read. With null each value comes from MGECoreParameter or from
	 * a ParametroSistema row. The casts are followed by unboxing, intValue() or doubleValue(), so
	 * on the read path each of those parameters must yield a non-null value of the cast type.
	 * Otherwise a NullPointerException or ClassCastException escapes the method.
	 */
	private void inicializaParametros(CentralFaturamento cfCached) throws Exception {

		this.paramSTEmbut = (cfCached != null) ? cfCached.paramSTEmbut : (Boolean)MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

		this.paramTopRemConfLocal = (cfCached != null) ? cfCached.paramTopRemConfLocal : ((BigDecimal)MGECoreParameter.getParameter("com.top.remessa.conferencia.local")).intValue();

		this.paramTopFechaLote = (cfCached != null) ? cfCached.paramTopFechaLote : ((BigDecimal)MGECoreParameter.getParameter("com.top.finaliza.producao")).intValue();

		this.paramDescIndenizacao = (cfCached != null) ? cfCached.paramDescIndenizacao : (Boolean)MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

		this.paramGerarPdCortes = (cfCached != null) ? cfCached.paramGerarPdCortes : (Boolean)MGECoreParameter.getParameter("com.gerar.pedido.corte");

		this.paramTemExtensaoGarantia = (cfCached != null) ? cfCached.paramTemExtensaoGarantia : (Boolean)MGECoreParameter.getParameter("com.tem.extensao.garantia");

		this.paramOrdenaProdDescTotal = (cfCached != null) ? cfCached.paramOrdenaProdDescTotal : (Boolean)MGECoreParameter.getParameter("com.ordena.prod.desconto.total");

		this.paramAceitaProdRepetido = (cfCached != null) ? cfCached.paramAceitaProdRepetido : (Boolean)MGECoreParameter.getParameter("com.aceita.produto.repetido");

		this.paramAgruparFatCompra = (cfCached != null) ? cfCached.paramAgruparFatCompra : (Boolean)MGECoreParameter.getParameter("com.agrupar.faturamento.compra");

		this.paramAgruparSempre = (cfCached != null) ? cfCached.paramAgruparSempre : (Boolean)MGECoreParameter.getParameter("com.agrupar.faturamento.sempre");

		this.paramAgruparProdComum = (cfCached != null) ? cfCached.paramAgruparProdComum : (Boolean)MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");

		this.paramTopFaturaTabaco = (cfCached != null) ? cfCached.paramTopFaturaTabaco : ((BigDecimal)MGECoreParameter.getParameter("com.top.produtos.tabaco")).intValue();

		this.paramTopBrinde = (cfCached != null) ? cfCached.paramTopBrinde : ((BigDecimal)MGECoreParameter.getParameter("com.top.brinde")).intValue();

		this.paramTopBrindeNF = (cfCached != null) ? cfCached.paramTopBrindeNF : ((BigDecimal)MGECoreParameter.getParameter("com.top.brinde.nf")).intValue();

		this.paramTopsConsignacaoVenda = (cfCached != null) ? cfCached.paramTopsConsignacaoVenda : (String)MGECoreParameter.getParameter("tops.consignacao.venda");

		this.paramTopsConsignacaoCompra = (cfCached != null) ? cfCached.paramTopsConsignacaoCompra : (String)MGECoreParameter.getParameter("tops.consignacao.compra");

		this.paramUsaLibLim = (cfCached != null) ? cfCached.paramUsaLibLim : (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");

		// This must stay after the paramUsaLibLim assignment. The && short-circuits, so when limit
		// release is off the validar.notas.cortadas parameter is never read and the flag is false.
		// Placed earlier, it would always see false.
		this.paramValidarCortadas = (cfCached != null) ? cfCached.paramValidarCortadas : (this.paramUsaLibLim && (Boolean)MGECoreParameter.getParameter("com.validar.notas.cortadas"));

		this.paramQtdeItensNotaCompra = (cfCached != null) ? cfCached.paramQtdeItensNotaCompra : ((BigDecimal)MGECoreParameter.getParameter("com.qtde.itens.nota.compra")).intValue();

		this.paramTopTransfICMS = (cfCached != null) ? cfCached.paramTopTransfICMS : ((BigDecimal)MGECoreParameter.getParameter("com.top.transf.receber.icms.compra")).intValue();

		this.paramEditMPSomaExt = (cfCached != null) ? cfCached.paramEditMPSomaExt : (Boolean)MGECoreParameter.getParameter("com.soma.preco.mp.extras");

		this.paramImpFiscalTrunca = (cfCached != null) ? cfCached.paramImpFiscalTrunca : (Boolean)MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");

		this.paramVlrTotalEhPrioridade = (cfCached != null) ? cfCached.paramVlrTotalEhPrioridade : (Boolean)MGECoreParameter.getParameter("com.considera.valor.total.prioridade.faturamento");

		this.paramDtValRecalcPreco = (cfCached != null) ? cfCached.paramDtValRecalcPreco : (Boolean)MGECoreParameter.getParameter("com.considera.validade.recalc.preco");

		this.paramArredondaPercDesc = (cfCached != null) ? cfCached.paramArredondaPercDesc : (Boolean)MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");

		this.paramPreservaQtdVol = (cfCached != null) ? cfCached.paramPreservaQtdVol : (Boolean)MGECoreParameter.getParameter("com.preserva.quantidade.volume.pedido");

		this.paramSomaPesoMetroCubico = (cfCached != null) ? cfCached.paramSomaPesoMetroCubico : (Boolean)MGECoreParameter.getParameter("com.fat.somar.peso.metro.pedido");

		// This is converted to double, so the exact decimal value of the BigDecimal may be rounded
		// to the nearest double. The same applies to the intercompany percentage.
		this.paramVlrCalcIRRF = (cfCached != null) ? cfCached.paramVlrCalcIRRF : ((BigDecimal)MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

		this.paramContratoSoftware = (cfCached != null) ? cfCached.paramContratoSoftware : (Boolean)MGECoreParameter.getParameter("com.contrato.para.software");

		this.paramCodTipoTituloCompCpa = (cfCached != null) ? cfCached.paramCodTipoTituloCompCpa : ((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();

		this.paramCodTipoTituloCompVda = (cfCached != null) ? cfCached.paramCodTipoTituloCompVda : ((BigDecimal)MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();

		this.paramNatDevolucao = (cfCached != null) ? cfCached.paramNatDevolucao : ((BigDecimal)MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();

		this.paramTaxaNaNota = (cfCached != null) ? cfCached.paramTaxaNaNota : (Boolean)MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		this.paramTaxaBolTpv = (cfCached != null) ? cfCached.paramTaxaBolTpv : (Boolean)MGECoreParameter.getParameter("com.taxa.boleta.somente.tpneg.confirmacao");

		this.paramCopiaRatCen = (cfCached != null) ? cfCached.paramCopiaRatCen : (Boolean)MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao");

		this.paramBloqMatriz = (cfCached != null) ? cfCached.paramBloqMatriz : (Boolean)MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz");

		this.paramAprovarCupomFat = (cfCached != null) ? cfCached.paramAprovarCupomFat : (Boolean)MGECoreParameter.getParameter("com.aprovar.cupom.faturamento");

		this.paramImpCupomConf = (cfCached != null) ? cfCached.paramImpCupomConf : (Boolean)MGECoreParameter.getParameter("com.imprimir.cupom.conf");

		this.paramZeraQtdConf = (cfCached != null) ? cfCached.paramZeraQtdConf : (Boolean)MGECoreParameter.getParameter("com.zerar.corte.faturamento");

		this.paramDevQTipVenda = (cfCached != null) ? cfCached.paramDevQTipVenda : (Boolean)MGECoreParameter.getParameter("com.tipo.negociacao.devolucao");

		this.paramCACAgrupaTipNegoc = (cfCached != null) ? cfCached.paramCACAgrupaTipNegoc : (Boolean)MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.venda");

		this.paramCAFAgrupaTipNegoc = (cfCached != null) ? cfCached.paramCAFAgrupaTipNegoc : (Boolean)MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.compra");

		this.paramUtilizaLocal = (cfCached != null) ? cfCached.paramUtilizaLocal : (Boolean)MGECoreParameter.getParameter("com.utiliza.local");

		this.paramCodVolProibido = (cfCached != null) ? cfCached.paramCodVolProibido : (String)MGECoreParameter.getParameter("com.codvol.proibido.pedidos.notas");

		this.paramPercAjusteVendaIntercompany = (cfCached != null) ? cfCached.paramPercAjusteVendaIntercompany : ((BigDecimal)MGECoreParameter.getParameter("com.perc.venda.intercompany")).doubleValue();

		this.paramQuebraTecAnual = (cfCached != null) ? cfCached.paramQuebraTecAnual : (Boolean)MGECoreParameter.getParameter("com.utiliza.quebra.tecnica.anual");

		// A 0 read here is replaced by 9 further down.
		this.paramDecVlrVolAlt = (cfCached != null) ? cfCached.paramDecVlrVolAlt : ((BigDecimal)MGECoreParameter.getParameter("com.decimais.calc.volume.alternativo")).intValue();

		this.paramFatEstPendDir = (cfCached != null) ? cfCached.paramFatEstPendDir : (Boolean)MGECoreParameter.getParameter("com.faturar.estoque.pendente.direto");

		this.paramFatEstPendConf = (cfCached != null) ? cfCached.paramFatEstPendConf : (Boolean)MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");

		this.paramExigeConfVda = (cfCached != null) ? cfCached.paramExigeConfVda : (Boolean)MGECoreParameter.getParameter("com.exige.conferencia.entrada");

		this.paramExigeConfCpa = (cfCached != null) ? cfCached.paramExigeConfCpa : (Boolean)MGECoreParameter.getParameter("com.exige.conferencia.compra");

		this.paramExigeConfTra = (cfCached != null) ? cfCached.paramExigeConfTra : (Boolean)MGECoreParameter.getParameter("com.exige.conferencia.transferencia");

		this.paramExigeConfVendaAntesFat = (cfCached != null) ? cfCached.paramExigeConfVendaAntesFat : (Boolean)MGECoreParameter.getParameter("mge.exige.conferencia.pedido.venda.antes.faturamento");

		this.paramUtilizaStatusLote = (cfCached != null) ? cfCached.paramUtilizaStatusLote : (Boolean)MGECoreParameter.getParameter("com.usa.status.lote");

		// No unboxing happens here, so a null parameter value is stored as null.
		this.paramQtdDiasValidadeLaudoPai = (cfCached != null) ? cfCached.paramQtdDiasValidadeLaudoPai : (BigDecimal)MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai");

		// Stored as read, and may be null.
		this.paramCodLocalFatFIFO = (cfCached != null) ? cfCached.paramCodLocalFatFIFO : (BigDecimal)MGECoreParameter.getParameter("com.local.faturamento.com.fifo");

		this.paramEstoqueMenosReserva = (cfCached != null) ? cfCached.paramEstoqueMenosReserva : (Boolean)MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque");

		this.paramUsaDescontoEspecialParceiro = (cfCached != null) ? cfCached.paramUsaDescontoEspecialParceiro : MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		this.paramInibeValidacaoMP = (cfCached != null) ? cfCached.paramInibeValidacaoMP : MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");

		this.paramConfKitInd = (cfCached != null) ? cfCached.paramConfKitInd : MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		this.paramIgnorarValidacaoEstoqueLoteAutomatico = (cfCached != null) ? cfCached.paramIgnorarValidacaoEstoqueLoteAutomatico : MGECoreParameter.getParameterAsBoolean("mgecom.ignorar.validacao.estoque.quando.lote.automatico");

		this.paramRecalcCodTribTopCalcDigita = (cfCached != null) ? cfCached.paramRecalcCodTribTopCalcDigita : MGECoreParameter.getParameterAsBoolean("com.recalcular.codtrib.faturar.calcula.digita");

		this.paramDevolverCompraCompleta = (cfCached != null) ? cfCached.paramDevolverCompraCompleta : MGECoreParameter.getParameterAsBoolean("com.devolver.compra.completa.valida.mas.aceita");

		this.paramCalcularImpostosViaProcedure = (cfCached != null) ? cfCached.paramCalcularImpostosViaProcedure : MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");

		this.paramHabilitaTipAltDtVenc = (cfCached != null) ? cfCached.paramHabilitaTipAltDtVenc : MGECoreParameter.getParameterAsBoolean("com.habilita.tipo.alteracao.data.vencimento");

		this.paramFaturamentoPorContato = (cfCached != null) ? cfCached.paramFaturamentoPorContato : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.contato.no.faturamento.agrupado");

		this.paramFaturamentoPorEnderecoEntrega = (cfCached != null) ? cfCached.paramFaturamentoPorEnderecoEntrega : MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.endereco.entrega.no.faturamento.agrupado");

		this.paramCortarItensNaoSeleconados = (cfCached != null) ? cfCached.paramCortarItensNaoSeleconados : MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.cortar.itens.nao.selecionados");

		// This is read with a Boolean cast and unboxed, unlike the neighbouring
		// getParameterAsBoolean reads, so the parameter must be non-null.
		this.paramFaturamentoCnae = (cfCached != null) ? cfCached.paramFaturamentoCnae : (Boolean)MGECoreParameter.getParameter("mge.serv.utiliza.cnae.faturamento.servico");

		this.paramPermiteDevolProdSemEstoque = (cfCached != null) ? cfCached.paramPermiteDevolProdSemEstoque : MGECoreParameter.getParameterAsBoolean("mgecom.permite.devolucao.compra.valida.e.aceita.sem.estoque");

		if (cfCached != null) {
			this.paramTipMovCalculaTaxaBoleto = cfCached.paramTipMovCalculaTaxaBoleto;
		} else {
			// An empty string counts as unset, and both fall back to "V".
			this.paramTipMovCalculaTaxaBoleto = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.calc.taxa.boleto.tipo.mov"));
			if (this.paramTipMovCalculaTaxaBoleto == null) {
				this.paramTipMovCalculaTaxaBoleto = "V";
			}
		}

		// This runs on both paths, so values copied from a cached instance are checked again.
		// Splitting grouped billing by contact and by delivery address cannot both be on. The
		// error is registered as CORE_E04673 and propagates, leaving the fields assigned so far
		// already set.
		if (this.paramFaturamentoPorContato && this.paramFaturamentoPorEnderecoEntrega) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04673", new Exception("Os parâmetros QBRCONTFATAGP e QBRENDENTFATAGP são incompatíveis. Para continuar o faturamento deslisgue pelo " + "menos um deles."));
		}

		// The wildcard local is read only when paramUtilizaLocal, assigned earlier, is true.
		// Otherwise the field keeps its current value, which is null on a new instance.
		if (cfCached != null) {
			this.paramCodLocalCuringa = cfCached.paramCodLocalCuringa;
		} else if (this.paramUtilizaLocal) {
			this.paramCodLocalCuringa = (BigDecimal)MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
		}

		// A configured value of 0 decimals is replaced by 9. The cached branch copies the value
		// the cached instance holds again, overriding nothing new.
		if (cfCached != null) {
			this.paramDecVlrVolAlt = cfCached.paramDecVlrVolAlt;
		} else if (this.paramDecVlrVolAlt == 0) {
			this.paramDecVlrVolAlt = 9;
		}

		// ORDITENS is looked up in ParametroSistema under the key (name, 0). A missing row means
		// item order 0. This path and the lookups below need dwfEntityFacade to be set before the
		// call.
		if (cfCached != null) {
			this.paramOrdemItens = cfCached.paramOrdemItens;
		} else {
			try {
				// A missing row lands in the catch. Any other exception from the lookup propagates
				// out of this method.
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"ORDITENS", BigDecimal.ZERO});
				this.paramOrdemItens = parVO.asInt("INTEIRO");
			} catch (FinderException ex) {
				this.paramOrdemItens = 0;
			}
		}

		// A missing AGRUPACONTROLE row defaults to true, unlike the other row lookups here, which
		// default to 0 or off.
		if (cfCached != null) {
			this.paramAgruparControle = cfCached.paramAgruparControle;
		} else {
			try {
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"AGRUPACONTROLE", BigDecimal.ZERO});
				this.paramAgruparControle = parVO.asBoolean("LOGICO");
			} catch (FinderException ex) {
				this.paramAgruparControle = true;
			}
		}
		// Only INTEIRO exactly 1 enables the flag. Any other number, or no row, leaves it false.
		if (cfCached != null) {
			this.paramEditMPSomaApenasKit = cfCached.paramEditMPSomaApenasKit;
		} else {
			try {
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
				this.paramEditMPSomaApenasKit = (parVO.asInt("INTEIRO") == 1);
			} catch (FinderException ex) {
				this.paramEditMPSomaApenasKit = false;
			}
		}

		// The copy goes into a new list, so changes to this instance's TOP list never alter the
		// cached instance's list. The cached list must be non-null or addAll throws.
		if (cfCached != null) {
			this.paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			this.paramTopsPedidoParcMatriz.addAll(cfCached.paramTopsPedidoParcMatriz);
		} else {
			// A missing SERVFATPARCMAT row leaves an empty, non-null list.
			try {
				DynamicVO parVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"SERVFATPARCMAT", BigDecimal.ZERO});
				int topPedidoParcMatriz = parVO.asInt("INTEIRO");
				String topsPedidoParcMatriz = StringUtils.getEmptyAsNull(parVO.asString("TEXTO"));

				// Merges the single TOP in INTEIRO with the list in TEXTO, with INTEIRO first.
				// Example: INTEIRO 1100 and TEXTO "1101,1102" give "1100,1101,1102". INTEIRO 1100
				// with an empty TEXTO gives "1100". INTEIRO 0 passes TEXTO through unchanged, and
				// with both unset, null is handed to the list builder.
				if (topPedidoParcMatriz != 0 && topsPedidoParcMatriz != null) {
					topsPedidoParcMatriz = topPedidoParcMatriz + "," + topsPedidoParcMatriz;
				} else if (topPedidoParcMatriz != 0) {
					topsPedidoParcMatriz = String.valueOf(topPedidoParcMatriz);
				}

				this.paramTopsPedidoParcMatriz = ListBuilder.buildNumericListFromParameter(topsPedidoParcMatriz);
			} catch (FinderException ex) {
				this.paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			}
		}

		this.paramDecimaisCusto = (cfCached != null) ? cfCached.paramDecimaisCusto : ((BigDecimal)MGECoreParameter.getParameter("com.decimais.custo")).intValue();

		this.paramSeparacaoPorAreaConferencia = (cfCached != null) ? cfCached.paramSeparacaoPorAreaConferencia : (Boolean)MGECoreParameter.getParameter("wms.separacao.area.conferencia");

		this.paramUtilSmartCard = (cfCached != null) ? cfCached.paramUtilSmartCard : MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

		this.paramAtualFinalidadeOperacao = (cfCached != null) ? cfCached.paramAtualFinalidadeOperacao : MGECoreParameter.getParameterAsBoolean("com.atualiza.finalidade.faturamento");

		// Unlike every other field, this one is always read from the parameter, even when a cached
		// instance is given.
		this.paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");

		this.paramTransfDescDest = (cfCached != null) ? cfCached.paramTransfDescDest : MGECoreParameter.getParameterAsBoolean("mgecom.transferir.desconto.para.destaque");

		this.paramForcaGerFinApenasNotaGNRE = (cfCached != null) ? cfCached.paramForcaGerFinApenasNotaGNRE : MGECoreParameter.getParameterAsBoolean("mgecom.forca.gerar.fin.apenas.nota.gnre");

	}

}
