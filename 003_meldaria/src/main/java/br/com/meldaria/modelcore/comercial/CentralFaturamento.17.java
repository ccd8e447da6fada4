package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.FinderException;

/**
 * This class holds the billing parameters as plain fields, filled once by inicializaParametros
 * from MGECoreParameter and ParametroSistema, or copied from another instance.
 */
public class CentralFaturamento {

	/**
	 * This facade is used only for the direct ParametroSistema lookups that the MGECoreParameter
	 * keys do not cover.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	// SERVFATPARCMAT
	private List<BigDecimal> paramTopsPedidoParcMatriz;
	// com.codvol.proibido.pedidos.notas
	private String paramCodVolProibido;

	// TOP's para realizar consignação
	private String paramTopsConsignacaoCompra;
	/**
	 * This holds the raw string read from tops.consignacao.venda. It is not parsed into a list
	 * here.
	 */
	private String paramTopsConsignacaoVenda;
	// com.aceita.produto.repetido
	private boolean paramAceitaProdRepetido;
	// AGRUPACONTROLE
	private boolean paramAgruparControle;
	// Agrupar faturamento na compra
	private boolean paramAgruparFatCompra;
	// Agrupar produtos comuns no mesmo item
	private boolean paramAgruparProdComum;
	// Agrupar sempre o faturamento
	private boolean paramAgruparSempre;
	// Aprovar cupom no faturamento
	private boolean paramAprovarCupomFat;
	// Imprimir nota de cupom ao confirmar
	private boolean paramImpCupomConf;
	// com.arredonda.vlr.desc.uni.item
	private boolean paramArredondaPercDesc;
	// com.bloqueia.venda.prazo.parc.matriz
	private boolean paramBloqMatriz;
	// Agrupa por tipo de negociação na venda
	private boolean paramCACAgrupaTipNegoc;
	// Agrupa por tipo de negociação na compra
	private boolean paramCAFAgrupaTipNegoc;
	// Contrato para software
	private boolean paramContratoSoftware;
	// Copia rateio ao fazer devolução via faturamento
	private boolean paramCopiaRatCen;
	// Calcular desconto de indenização
	private boolean paramDescIndenizacao;
	// Tipo de negociação na devolução
	private boolean paramDevQTipVenda;
	// Considera a validade no recálculo do preço
	private boolean paramDtValRecalcPreco;
	// Edit-Mp soma apenas itens de Kit
	private boolean paramEditMPSomaApenasKit;
	// Configuração de kit independente
	private boolean paramConfKitInd;
	// Edit-Mp soma o preço dos extras
	private boolean paramEditMPSomaExt;
	// Usa o estoque menos a reserva no faturamento de estoque
	private boolean paramEstoqueMenosReserva;
	// VALIDAÇÃO DE CONFERÊNCIA
	private boolean paramExigeConfCpa;
	/**
	 * This is read from com.exige.conferencia.transferencia.
	 */
	private boolean paramExigeConfTra;
	/**
	 * This is read from com.exige.conferencia.entrada.
	 */
	private boolean paramExigeConfVda;
	/**
	 * This is read from mge.exige.conferencia.pedido.venda.antes.faturamento.
	 */
	private boolean paramExigeConfVendaAntesFat;
	// Faturamento de estoque pendente (confirmação / direto)
	private boolean paramFatEstPendConf;
	/**
	 * This is read from com.faturar.estoque.pendente.direto. Its counterpart for confirmation is
	 * paramFatEstPendConf.
	 */
	private boolean paramFatEstPendDir;
	// Gerar pedido de cortes
	private boolean paramGerarPdCortes;
	// com.impfiscal.trunca.vlrtot
	private boolean paramImpFiscalTrunca;
	// Controle de validade de lote
	private boolean paramLoteAutomatico;
	// Ordena produtos pelo desconto total
	private boolean paramOrdenaProdDescTotal;
	// com.preserva.quantidade.volume.pedido
	private boolean paramPreservaQtdVol;
	// com.fat.somar.peso.metro.pedido
	private boolean paramSomaPesoMetroCubico;
	// Utiliza quebra técnica anual?
	private boolean paramQuebraTecAnual;
	// Indica se o ST está embutido no preço
	private boolean paramSTEmbut;
	// Taxa de boleto somente no tipo de negociação da confirmação
	private boolean paramTaxaBolTpv;
	// Taxa de boleto no valor total da nota
	private boolean paramTaxaNaNota;
	// Tem extensão de garantia
	private boolean paramTemExtensaoGarantia;
	// Usa liberação limites?
	private boolean paramUsaLibLim;
	// Utiliza Local
	private boolean paramUtilizaLocal;
	// Validar notas cortadas (somente com liberação de limites)
	private boolean paramValidarCortadas;
	// Zerar corte no faturamento
	private boolean paramZeraQtdConf;
	// Recalcula o codtrib ao faturar (calcula/digita)
	private boolean paramRecalcCodTribTopCalcDigita;
	// Devolução de compra completa: valida, mas aceita
	private boolean paramDevolverCompraCompleta;
	// Indica se tipo altera dt venc será habilitado ou não.
	private boolean paramHabilitaTipAltDtVenc;
	// Calcular impostos via procedure
	private boolean paramCalcularImpostosViaProcedure;
	// Indica o percentual que a venda intercompany deve ser ajustada.
	private double paramPercAjusteVendaIntercompany;
	// Valor mínimo para retenção do IRRF
	private double paramVlrCalcIRRF;
	// Tipo de título para compensação de compra (débito)
	private int paramCodTipoTituloCompCpa;
	// Tipo de título para compensação de venda (crédito)
	private int paramCodTipoTituloCompVda;
	// Casas decimais para o cálculo do volume alternativo
	private int paramDecVlrVolAlt;
	// Natureza de devolução
	private int paramNatDevolucao;
	// Ordem dos itens na nota
	private int paramOrdemItens;
	// Qtde de itens de nota de compra
	private int paramQtdeItensNotaCompra;
	// TOP de brinde
	private int paramTopBrinde;
	// TOP de brinde na nota
	private int paramTopBrindeNF;
	// TOP de fatura de tabaco
	private int paramTopFaturaTabaco;
	// TOP de finalização da produção
	private int paramTopFechaLote;
	// TOP de remessa da conferência local
	private int paramTopRemConfLocal;
	// TOP da nota de transferência do ICMS
	private int paramTopTransfICMS;
	// Decimais do custo
	private int paramDecimaisCusto;
	// Local que sera faturado se utilizar FIFO
	private BigDecimal paramCodLocalFatFIFO;
	// Qtd. de dias de validade do laudo pai
	private BigDecimal paramQtdDiasValidadeLaudoPai;
	// Utiliza Status de Lote
	private boolean paramUtilizaStatusLote;
	// Valor Total É Prioridade?
	private boolean paramVlrTotalEhPrioridade;
	// Usa o desconto especial parceiro?
	private boolean paramUsaDescontoEspecialParceiro;
	// Inibe exibição de matéria-prima nas vendas
	private boolean paramInibeValidacaoMP;
	// Ignora a validação de estoque quando o produto está com o tipo de controle de lotes definido como automático
	private boolean paramIgnorarValidacaoEstoqueLoteAutomatico;
	// Local curinga
	private BigDecimal paramCodLocalCuringa;
	// Separação por área de conferência (WMS)
	private boolean paramSeparacaoPorAreaConferencia;
	// Usar smartcard com série
	private boolean paramUtilSmartCard;
	//Faturar agrupando por contato
	private boolean paramFaturamentoPorContato;
	//Faturar agrupando por enderecoentrega
	private boolean paramFaturamentoPorEnderecoEntrega;
	// Atualiza a finalidade da operação no faturamento
	private boolean paramAtualFinalidadeOperacao;
	//Parametro cortar itens do pedido não selecionados na tela do faturamento
	private boolean paramCortarItensNaoSeleconados;

	// Carrega os parâmetros do faturamento, reaproveitando os valores de uma instância em cache quando informada.
	private void inicializaParametros(CentralFaturamento cfCached) throws Exception {

		// Each parameter is either copied from cfCached or read from MGECoreParameter, never mixed
		// per instance. The (Boolean) and (BigDecimal) casts are unboxed or dereferenced, so a
		// null parameter value throws NullPointerException here.
		paramSTEmbut = cfCached != null ? cfCached.paramSTEmbut
				: (Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco");

		// intValue drops any fractional part of the stored TOP, so 12.7 becomes 12.
		paramTopRemConfLocal = cfCached != null ? cfCached.paramTopRemConfLocal
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.remessa.conferencia.local")).intValue();

		paramTopFechaLote = cfCached != null ? cfCached.paramTopFechaLote
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.finaliza.producao")).intValue();

		paramDescIndenizacao = cfCached != null ? cfCached.paramDescIndenizacao
				: (Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao");

		paramGerarPdCortes = cfCached != null ? cfCached.paramGerarPdCortes
				: (Boolean) MGECoreParameter.getParameter("com.gerar.pedido.corte");

		paramTemExtensaoGarantia = cfCached != null ? cfCached.paramTemExtensaoGarantia
				: (Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia");

		paramOrdenaProdDescTotal = cfCached != null ? cfCached.paramOrdenaProdDescTotal
				: (Boolean) MGECoreParameter.getParameter("com.ordena.prod.desconto.total");

		paramAceitaProdRepetido = cfCached != null ? cfCached.paramAceitaProdRepetido
				: (Boolean) MGECoreParameter.getParameter("com.aceita.produto.repetido");

		paramAgruparFatCompra = cfCached != null ? cfCached.paramAgruparFatCompra
				: (Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.compra");

		paramAgruparSempre = cfCached != null ? cfCached.paramAgruparSempre
				: (Boolean) MGECoreParameter.getParameter("com.agrupar.faturamento.sempre");

		paramAgruparProdComum = cfCached != null ? cfCached.paramAgruparProdComum
				: (Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");

		paramTopFaturaTabaco = cfCached != null ? cfCached.paramTopFaturaTabaco
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.produtos.tabaco")).intValue();

		paramTopBrinde = cfCached != null ? cfCached.paramTopBrinde
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde")).intValue();

		paramTopBrindeNF = cfCached != null ? cfCached.paramTopBrindeNF
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.brinde.nf")).intValue();

		paramTopsConsignacaoVenda = cfCached != null ? cfCached.paramTopsConsignacaoVenda
				: (String) MGECoreParameter.getParameter("tops.consignacao.venda");

		paramTopsConsignacaoCompra = cfCached != null ? cfCached.paramTopsConsignacaoCompra
				: (String) MGECoreParameter.getParameter("tops.consignacao.compra");

		paramUsaLibLim = cfCached != null ? cfCached.paramUsaLibLim
				: (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");

		// The && binds tighter than the ternary, so on a fresh read this flag is true only when
		// paramUsaLibLim is true. The second parameter is never read while liberação de limites is
		// off. paramUsaLibLim must therefore stay assigned above this line.
		paramValidarCortadas = cfCached != null ? cfCached.paramValidarCortadas : paramUsaLibLim
				&& (Boolean) MGECoreParameter.getParameter("com.validar.notas.cortadas");

		paramQtdeItensNotaCompra = cfCached != null ? cfCached.paramQtdeItensNotaCompra
				: ((BigDecimal) MGECoreParameter.getParameter("com.qtde.itens.nota.compra")).intValue();

		paramTopTransfICMS = cfCached != null ? cfCached.paramTopTransfICMS
				: ((BigDecimal) MGECoreParameter.getParameter("com.top.transf.receber.icms.compra")).intValue();

		paramEditMPSomaExt = cfCached != null ? cfCached.paramEditMPSomaExt
				: (Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras");

		paramImpFiscalTrunca = cfCached != null ? cfCached.paramImpFiscalTrunca
				: (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");

		paramVlrTotalEhPrioridade = cfCached != null ? cfCached.paramVlrTotalEhPrioridade : (Boolean) MGECoreParameter
				.getParameter("com.considera.valor.total.prioridade.faturamento");

		paramDtValRecalcPreco = cfCached != null ? cfCached.paramDtValRecalcPreco
				: (Boolean) MGECoreParameter.getParameter("com.considera.validade.recalc.preco");

		paramLoteAutomatico = cfCached != null ? cfCached.paramLoteAutomatico
				: (Boolean) MGECoreParameter.getParameter("com.controle.validade.lote");

		paramArredondaPercDesc = cfCached != null ? cfCached.paramArredondaPercDesc
				: (Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item");

		paramPreservaQtdVol = cfCached != null ? cfCached.paramPreservaQtdVol
				: (Boolean) MGECoreParameter.getParameter("com.preserva.quantidade.volume.pedido");

		paramSomaPesoMetroCubico = cfCached != null ? cfCached.paramSomaPesoMetroCubico
				: (Boolean) MGECoreParameter.getParameter("com.fat.somar.peso.metro.pedido");

		// The minimum IRRF value is kept as a double, so a BigDecimal amount with many decimal
		// places may not convert exactly.
		paramVlrCalcIRRF = cfCached != null ? cfCached.paramVlrCalcIRRF
				: ((BigDecimal) MGECoreParameter.getParameter("com.valor.minimo.retencao.irf")).doubleValue();

		paramContratoSoftware = cfCached != null ? cfCached.paramContratoSoftware
				: (Boolean) MGECoreParameter.getParameter("com.contrato.para.software");

		paramCodTipoTituloCompCpa = cfCached != null ? cfCached.paramCodTipoTituloCompCpa
				: ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.debito")).intValue();

		paramCodTipoTituloCompVda = cfCached != null ? cfCached.paramCodTipoTituloCompVda
				: ((BigDecimal) MGECoreParameter.getParameter("com.tipo.titulo.comp.credito")).intValue();

		paramNatDevolucao = cfCached != null ? cfCached.paramNatDevolucao
				: ((BigDecimal) MGECoreParameter.getParameter("com.natureza.padrao.devvendas")).intValue();

		paramTaxaNaNota = cfCached != null ? cfCached.paramTaxaNaNota
				: (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.total.nota");

		paramTaxaBolTpv = cfCached != null ? cfCached.paramTaxaBolTpv
				: (Boolean) MGECoreParameter.getParameter("com.taxa.boleta.somente.tpneg.confirmacao");

		paramCopiaRatCen = cfCached != null ? cfCached.paramCopiaRatCen
				: (Boolean) MGECoreParameter.getParameter("com.copia.rateio.faturamento.devolucao");

		paramBloqMatriz = cfCached != null ? cfCached.paramBloqMatriz
				: (Boolean) MGECoreParameter.getParameter("com.bloqueia.venda.prazo.parc.matriz");

		paramAprovarCupomFat = cfCached != null ? cfCached.paramAprovarCupomFat
				: (Boolean) MGECoreParameter.getParameter("com.aprovar.cupom.faturamento");

		paramImpCupomConf = cfCached != null ? cfCached.paramImpCupomConf
				: (Boolean) MGECoreParameter.getParameter("com.imprimir.cupom.conf");

		paramZeraQtdConf = cfCached != null ? cfCached.paramZeraQtdConf
				: (Boolean) MGECoreParameter.getParameter("com.zerar.corte.faturamento");

		paramDevQTipVenda = cfCached != null ? cfCached.paramDevQTipVenda
				: (Boolean) MGECoreParameter.getParameter("com.tipo.negociacao.devolucao");

		paramCACAgrupaTipNegoc = cfCached != null ? cfCached.paramCACAgrupaTipNegoc
				: (Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.venda");

		paramCAFAgrupaTipNegoc = cfCached != null ? cfCached.paramCAFAgrupaTipNegoc
				: (Boolean) MGECoreParameter.getParameter("com.agrupa.tipo.negociacao.compra");

		paramUtilizaLocal = cfCached != null ? cfCached.paramUtilizaLocal
				: (Boolean) MGECoreParameter.getParameter("com.utiliza.local");

		paramCodVolProibido = cfCached != null ? cfCached.paramCodVolProibido
				: (String) MGECoreParameter.getParameter("com.codvol.proibido.pedidos.notas");

		// The intercompany adjustment percentage is converted to double. For example, a stored 2.5
		// becomes 2.5, but arbitrary-precision values are rounded.
		paramPercAjusteVendaIntercompany = cfCached != null ? cfCached.paramPercAjusteVendaIntercompany : ((BigDecimal) MGECoreParameter
				.getParameter("com.perc.venda.intercompany")).doubleValue();

		paramQuebraTecAnual = cfCached != null ? cfCached.paramQuebraTecAnual
				: (Boolean) MGECoreParameter.getParameter("com.utiliza.quebra.tecnica.anual");

		// This is the raw stored value. The fallback to 9 when it is 0 is applied further down.
		paramDecVlrVolAlt = cfCached != null ? cfCached.paramDecVlrVolAlt : ((BigDecimal) MGECoreParameter
				.getParameter("com.decimais.calc.volume.alternativo")).intValue();

		paramFatEstPendDir = cfCached != null ? cfCached.paramFatEstPendDir
				: (Boolean) MGECoreParameter.getParameter("com.faturar.estoque.pendente.direto");

		paramFatEstPendConf = cfCached != null ? cfCached.paramFatEstPendConf
				: (Boolean) MGECoreParameter.getParameter("com.confirma.fat.est.deixando.pendente");

		paramExigeConfVda = cfCached != null ? cfCached.paramExigeConfVda
				: (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.entrada");

		paramExigeConfCpa = cfCached != null ? cfCached.paramExigeConfCpa
				: (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.compra");

		paramExigeConfTra = cfCached != null ? cfCached.paramExigeConfTra
				: (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia");

		paramExigeConfVendaAntesFat = cfCached != null ? cfCached.paramExigeConfVendaAntesFat : (Boolean) MGECoreParameter
				.getParameter("mge.exige.conferencia.pedido.venda.antes.faturamento");

		paramUtilizaStatusLote = cfCached != null ? cfCached.paramUtilizaStatusLote
				: (Boolean) MGECoreParameter.getParameter("com.usa.status.lote");

		// Kept as BigDecimal without conversion, so a null parameter value stays null here instead
		// of failing.
		paramQtdDiasValidadeLaudoPai = cfCached != null ? cfCached.paramQtdDiasValidadeLaudoPai
				: ((BigDecimal) MGECoreParameter.getParameter("com.qtd.dias.validade.laudo.pai"));

		// Kept as BigDecimal without conversion. A null value is stored as null.
		paramCodLocalFatFIFO = cfCached != null ? cfCached.paramCodLocalFatFIFO
				: (BigDecimal) MGECoreParameter.getParameter("com.local.faturamento.com.fifo");

		paramEstoqueMenosReserva = cfCached != null ? cfCached.paramEstoqueMenosReserva
				: (Boolean) MGECoreParameter.getParameter("com.usar.estoque.menos.reserva.fat.estoque");

		paramUsaDescontoEspecialParceiro = cfCached != null ? cfCached.paramUsaDescontoEspecialParceiro
				: MGECoreParameter.getParameterAsBoolean("mge.com.usa.desconto.especial.parceiro");

		paramInibeValidacaoMP = cfCached != null ? cfCached.paramInibeValidacaoMP
				: MGECoreParameter.getParameterAsBoolean("inibe.exibicao.materia.prima.vendas");

		paramConfKitInd = cfCached != null ? cfCached.paramConfKitInd
				: MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		
		paramIgnorarValidacaoEstoqueLoteAutomatico = cfCached != null ? cfCached.paramIgnorarValidacaoEstoqueLoteAutomatico
				: MGECoreParameter.getParameterAsBoolean("mgecom.ignorar.validacao.estoque.quando.lote.automatico");		

		paramRecalcCodTribTopCalcDigita = cfCached != null ? cfCached.paramRecalcCodTribTopCalcDigita
				: MGECoreParameter.getParameterAsBoolean("com.recalcular.codtrib.faturar.calcula.digita");
		
		paramDevolverCompraCompleta = cfCached != null ? cfCached.paramDevolverCompraCompleta
				: MGECoreParameter.getParameterAsBoolean("com.devolver.compra.completa.valida.mas.aceita");
		
		paramCalcularImpostosViaProcedure = cfCached != null ? cfCached.paramCalcularImpostosViaProcedure
				: MGECoreParameter.getParameterAsBoolean("mge.calcular.impostos.via.procedure");

		paramHabilitaTipAltDtVenc = cfCached != null ? cfCached.paramHabilitaTipAltDtVenc
				: MGECoreParameter.getParameterAsBoolean("com.habilita.tipo.alteracao.data.vencimento");

		paramFaturamentoPorContato = cfCached != null ? cfCached.paramFaturamentoPorContato
				: MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.contato.no.faturamento.agrupado");
		
		paramFaturamentoPorEnderecoEntrega = cfCached != null ? cfCached.paramFaturamentoPorEnderecoEntrega
				: MGECoreParameter.getParameterAsBoolean("mgecom.quebra.por.endereco.entrega.no.faturamento.agrupado");
		
		paramCortarItensNaoSeleconados = cfCached != null ? cfCached.paramCortarItensNaoSeleconados
				: MGECoreParameter.getParameterAsBoolean("mgecom.faturamento.cortar.itens.nao.selecionados");
		
		// This check runs after both grouping flags are set, whether they were copied or read. It
		// throws before the local curinga, ORDITENS, AGRUPACONTROLE, EDITMPSOMPRECO,
		// SERVFATPARCMAT and later fields are assigned, so a failed instance keeps their defaults.
		if(paramFaturamentoPorContato && paramFaturamentoPorEnderecoEntrega) {
			throw new Exception("Os parâmetros QBRCONTFATAGP e QBRENDENTFATAGP são incompatíveis. Para continuar o faturamento deslisgue pelo menos um deles.");
		}
		// With no cached instance and com.utiliza.local off, the local curinga is never read and
		// stays null.
		if (cfCached != null) {
			paramCodLocalCuringa = cfCached.paramCodLocalCuringa;
		} else if (paramUtilizaLocal) {
			// This is read only when com.utiliza.local is on; otherwise the field keeps its
			// previous value.
			paramCodLocalCuringa = (BigDecimal) MGECoreParameter.getParameter("com.produto.local.curinga.para.lancamento.pedido");
		}

		// A fresh read of 0 is replaced by 9 decimals, so a value of 0 can never take effect. A
		// cached instance has already been through this replacement, so its value is copied as is.
		if (cfCached != null) {
			paramDecVlrVolAlt = cfCached.paramDecVlrVolAlt;
		} else if (paramDecVlrVolAlt == 0) {
			paramDecVlrVolAlt = 9;
		}

		if (cfCached != null) {
			paramOrdemItens = cfCached.paramOrdemItens;
		} else {
			// A missing ORDITENS row gives ordering 0. Only FinderException is caught; any other
			// failure from the facade propagates out of the initialisation.
			try {
				// The system parameter is looked up by its name together with BigDecimal.ZERO as
				// the primary key.
				DynamicVO parVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "ORDITENS", BigDecimal.ZERO });
				paramOrdemItens = parVO.asInt("INTEIRO");
			} catch (FinderException e) {
				paramOrdemItens = 0;
			}
		}

		if (cfCached != null) {
			paramAgruparControle = cfCached.paramAgruparControle;
		} else {
			try {
				DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"ParametroSistema", new Object[] { "AGRUPACONTROLE", BigDecimal.ZERO });
				paramAgruparControle = parVO.asBoolean("LOGICO");
			} catch (FinderException e) {
				// A missing AGRUPACONTROLE row defaults to true. The other ParametroSistema
				// lookups here default to 0 or false.
				paramAgruparControle = true;
			}
		}

		if (cfCached != null) {
			paramEditMPSomaApenasKit = cfCached.paramEditMPSomaApenasKit;
		} else {
			try {
				DynamicVO parVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
						"ParametroSistema", new Object[] { "EDITMPSOMPRECO", BigDecimal.ZERO });
				// Only an INTEIRO of exactly 1 turns this on. Any other stored number, 2 included,
				// leaves it false.
				paramEditMPSomaApenasKit = parVO.asInt("INTEIRO") == 1;
			} catch (FinderException e) {
				paramEditMPSomaApenasKit = false;
			}
		}

		if (cfCached != null) {
			// A new list is built instead of sharing the cached instance's list, so adding to or
			// removing from this one leaves the cached instance untouched.
			paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			// The BigDecimal elements themselves are shared, which is harmless since BigDecimal is
			// immutable.
			paramTopsPedidoParcMatriz.addAll(cfCached.paramTopsPedidoParcMatriz);
		} else {
			try {
				DynamicVO parVO = (DynamicVO) dwfEntityFacade
						.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] { "SERVFATPARCMAT", BigDecimal.ZERO });
				// INTEIRO and TEXTO are merged into one comma list, with the INTEIRO TOP first.
				// For example, INTEIRO 500 with TEXTO "600,700" gives "500,600,700". INTEIRO 500
				// with no TEXTO gives "500". INTEIRO 0 passes TEXTO unchanged, absent included.
				int topPedidoParcMatriz = parVO.asInt("INTEIRO");
				String topsPedidoParcMatriz = StringUtils.getEmptyAsNull(parVO.asString("TEXTO"));
				// junta a TOP do campo inteiro com a lista do campo texto
				if (topPedidoParcMatriz != 0 && topsPedidoParcMatriz != null) {
					topsPedidoParcMatriz = topPedidoParcMatriz + "," + topsPedidoParcMatriz;
				} else if (topPedidoParcMatriz != 0) {
					topsPedidoParcMatriz = String.valueOf(topPedidoParcMatriz);
				}
				paramTopsPedidoParcMatriz = ListBuilder.buildNumericListFromParameter(topsPedidoParcMatriz);
			} catch (FinderException e) {
				// A missing SERVFATPARCMAT row gives an empty list, so a missing row leaves this
				// field non-null.
				paramTopsPedidoParcMatriz = new ArrayList<BigDecimal>();
			}
		}

		// This is read with intValue, so a fractional stored value is truncated.
		paramDecimaisCusto = cfCached != null ? cfCached.paramDecimaisCusto
				: ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
		paramSeparacaoPorAreaConferencia = cfCached != null ? cfCached.paramSeparacaoPorAreaConferencia : (Boolean) MGECoreParameter
				.getParameter("wms.separacao.area.conferencia");

		paramUtilSmartCard = cfCached != null ? cfCached.paramUtilSmartCard
				: MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");

		paramAtualFinalidadeOperacao = cfCached != null ? cfCached.paramAtualFinalidadeOperacao
				: MGECoreParameter.getParameterAsBoolean("com.atualiza.finalidade.faturamento");
	}


}
