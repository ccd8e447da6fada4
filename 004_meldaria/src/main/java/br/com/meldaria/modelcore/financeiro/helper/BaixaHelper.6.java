package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BaixaHelper implements Serializable {

	private static class DespesaPendenteParam{
		private BigDecimal nuAcerto;
		private BigDecimal vlrDesdob;
		private String nossoNum;
		boolean ehVariosTipTitulos;
	}

	private static class CreditoBaixadoParam{
		private BigDecimal nuAcerto;
		private BigDecimal nuBco;
		private FinanceiroVO finVOVariosTitulos;
		private BigDecimal vlrDesdob;
		private boolean ehVariosTipTitulos;
		private BigDecimal vlrCheque;
		private Timestamp dhBaixa;
		private String nossoNum;
	}

	private BigDecimal usuarioLogado;

	private Collection<BigDecimal> lstTitulosEmBaixa;

	private Collection lstVariosTipTitulos;
	private Collection rateioTituloEmBaixa; //Para titulos com varios tipos de titulos
    private Collection rateioVeiculoTituloEmBaixa;

	private DadosBaixa dadosBaixa;
	private FinanceiroVO tituloEmBaixaVO;
	private PersistentLocalEntity tituloEmBaixa;

	private double valorCalculadoBaixa;
	private double valorLiquidoBaixa;
	private double valorPendencia;
	private double valorTroco;
	private double valorCredito;

	private BigDecimal numeroPendencia;

	private EntityFacade dwfFacade;

	private boolean incluirMovimentoBancario;
	private boolean paramPropJuroMultaEmbBaixaParcial;

	private DadosOriginais dadosOriginais;

	private boolean paramUsaRecebimentoComCartao;

	private boolean recalculaOutrosImpostosPorDentro = false;

	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Splits one settlement across several title types. The list entry that has NUFIN is the title
	 * being settled. Every other entry becomes a new title, cloned from tituloBase and settled in
	 * the same run.
	 */
	private void baixaComVariosTipTitulos() throws Exception {
		//Executa listeners (momento 0)
		executeListener(0, tituloEmBaixaVO);

		// Ordena a lista de tipos de título a baixar
		ordernarListaVariosTipTitulos();

		FinanceiroVO baixaPorTipoTituloOriginalVO = null;
		// Ajuste de arredondamento da multa e juro embutidos
		AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);
		boolean validaRestricaoTipoTitulo = true;
		// Passa por todos os titulos por colocar na coleção de baixas para que seja calculado a proporcão pos definir o titulo original.
		Iterator ite = lstVariosTipTitulos.iterator();
		// Only entries reached after the original has been found are checked against its
		// CODTIPTIT, so the order set by ordernarListaVariosTipTitulos decides which entries get
		// validated.
		while (ite.hasNext()) {
			FinanceiroVO vo = (FinanceiroVO) ite.next();
			if(recalculaOutrosImpostosPorDentro){
				OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = simularValorOutrosImpostosCalcPorDentro(getValorBaseImposto(vo));
				vo.setAceptTransientProperties(true);
				// Share of the net value that falls to this entry, for example 300 of 1000 gives
				// 0.3. mathCtx keeps quotients like 1/3 from throwing. A zero valorLiquidoBaixa
				// would still throw ArithmeticException.
				BigDecimal proporcao = impostoCalculadoPorDentro.getValorLiquido().divide(BigDecimal.valueOf(valorLiquidoBaixa), mathCtx);
				vo.setProperty("PROPORCAO", proporcao);
			}

			// A null or zero VLRBAIXA is rejected for every entry, including the original.
			if (BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue() == 0.0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E01712", new MGEModelException("O valor da baixa deve ser informado para todos os títulos!"));
			}
			// Título original
			if (vo.getNUFIN() != null) {
				// Removing through the iterator keeps the loop valid. If several entries carry
				// NUFIN, all of them are removed and the last one is taken as the original.
				baixaPorTipoTituloOriginalVO = vo;
				ite.remove();
			}

			if (baixaPorTipoTituloOriginalVO != null) {
				FinanceiroUtils.validaRestricaoTipoTitulo(usuarioLogado, baixaPorTipoTituloOriginalVO.asBigDecimal("CODTIPTIT"), vo.asBigDecimal("CODTIPTIT"));
			}
		}

		if (baixaPorTipoTituloOriginalVO == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01713", new IllegalStateException("Informações sobre o tipo de título orignal não encontradas!"));
		}

		BigDecimal numeroAcertoFrete = null;
        Collection acertos = null;
        if (valorPendencia == 0 && valorCredito == 0){
            //Recuperar acertos de frete existentes
            acertos = getAcertosPorNuFin(dwfFacade,tituloEmBaixaVO.asBigDecimal("NUFIN"));
            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
        }
		DynamicVO pendenciaVO = null;

		Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa = new ArrayList<>();

		// Partial settlement. The original's own VLRBAIXA is applied before incluirPendencia so
		// the pending title covers only what this part leaves open.
		if (valorPendencia > 0) {
			JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
			// Recuperar acertos de frete existentes
			acertos = getAcertosPorNuFin(dwfFacade,tituloEmBaixaVO.asBigDecimal("NUFIN"));
			numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
			// Para gerar a pendencia corretamente
			tituloEmBaixaVO.setVLRBAIXA(baixaPorTipoTituloOriginalVO.getVLRBAIXA());
			pendenciaVO = incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);

			financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(numeroPendencia, valorPendencia, false));
		}

		// Read before any change to VLRDESDOB. The TCBINT split at the end needs the value from
		// before the settlement.
		double vlrDesdobOriginalTitBaixa = tituloEmBaixaVO.asDouble("VLRDESDOB");
		if (baixaPorTipoTituloOriginalVO.containsProperty("PROPORCAO") && baixaPorTipoTituloOriginalVO.getProperty("PROPORCAO") != null) {
			tituloEmBaixaVO.setAceptTransientProperties(true);
			tituloEmBaixaVO.setProperty("PROPORCAO", baixaPorTipoTituloOriginalVO.asBigDecimalOrZero("PROPORCAO"));
		}

		aplicaInformacoesTipoTitulo(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

		if (baixaPorTipoTituloOriginalVO.getCODBCO_CMC7() != null) {
			aplicaInformacoesDeCmc7(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);
		} else {
			limparInformacoesDeCmc7(tituloEmBaixaVO);
		}

		//Atualiza o valor do cheque
		tituloEmBaixaVO.setVLRCHEQUE(tituloEmBaixaVO.getVLRBAIXA());

		// A date set on the entry overrides the general settlement date.
		Timestamp dtBaixa = baixaPorTipoTituloOriginalVO.getDHBAIXA() == null ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloOriginalVO.getDHBAIXA();

		tituloEmBaixaVO.setDHBAIXA(dtBaixa);
		boolean tituloOriginalBaixado = false;

		//Movimentação bancaria do título original.
		if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(baixaPorTipoTituloOriginalVO)) {

			BigDecimal valorLcto = tituloEmBaixaVO.getVLRBAIXA();
			// Change given back never reaches the bank, for example 120 paid with 20 change posts
			// 100.
			if (valorTroco > 0) {
				// Ajuste para inclusão do valor correto no Movimento Bancario
				valorLcto = valorLcto.subtract(BigDecimal.valueOf(valorTroco));
			}

			MovimentoBancarioVO movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorLcto, nossoNumero2NumeroDocumento(tituloEmBaixaVO.getNOSSONUM()),
					                                                   dadosBaixa.getDataBaixa(), dtBaixa);
			tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
		}

		boolean proporcionalizar = Boolean.TRUE;

		// Quando existe crédito a compensar.
		if (valorCredito != 0) {

			carregarPreferenciasCredCompensar();

			//Baixa Normal (Não parcial) a proporção da baixa maximo será 1 com o valor da baixa conforme a informada no baixa está em baixaPorTipoTituloOriginalVO
			if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() >= valorCalculadoBaixa){
				proporcionalizar = Boolean.FALSE;
			}

			// Baixa parcial onde nessa baixa já foi ultrapassado o valor com crédito a compensar.
			if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() > valorCalculadoBaixa) {
				/*
				 * A diferença gera um novo título como crédito baixado e uma despesa pendente referente ao próprio
				 * título.
				 */
				if(numeroAcertoFrete == null){
					numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
				}

				BigDecimal vlrCheque = tituloEmBaixaVO.getVLRBAIXA();
				BigDecimal vlrDiferenca = tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(valorCalculadoBaixa));

				// Atualizar o valor da baixa para que seja distribuído o valor entre os desdobramentos
				tituloEmBaixaVO.setVLRBAIXA(BigDecimal.valueOf(valorCalculadoBaixa));
				CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
				creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
				creditoBaixadoParam.finVOVariosTitulos = tituloEmBaixaVO;
				creditoBaixadoParam.vlrDesdob = vlrDiferenca;
				creditoBaixadoParam.vlrCheque = vlrCheque;
				creditoBaixadoParam.ehVariosTipTitulos = Boolean.TRUE;
				creditoBaixadoParam.nuBco  = tituloEmBaixaVO.getNUBCO();
				creditoBaixadoParam.dhBaixa = tituloEmBaixaVO.getDHBAIXA();
				creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

				DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
				despesaPendenteParam.nuAcerto = numeroAcertoFrete;
				despesaPendenteParam.vlrDesdob =vlrDiferenca;
				despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
				despesaPendenteParam.ehVariosTipTitulos = Boolean.TRUE;

				FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
				registraAcertoFrete(creditoVO, numeroAcertoFrete, "X");

				FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
				registraAcertoFrete(despesaPendenteVO, numeroAcertoFrete, "X");

				tituloOriginalBaixado = Boolean.TRUE;
			} else if(numeroAcertoFrete == null) {
				//Recuperar acertos de frete existentes
	            acertos = getAcertosPorNuFin(dwfFacade,tituloEmBaixaVO.asBigDecimal("NUFIN"));
	            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
			}
		} else {
			if (validaRestricaoTipoTitulo){
				validarTipoTituloCartao(tituloEmBaixaVO);
				validarTipoTituloCheque(tituloEmBaixaVO);
			}
			// Without a credit, change is deducted and rounded to two places, for example 150.00 -
			// 30.50 = 119.50.
			tituloEmBaixaVO.setVLRBAIXA(BigDecimalUtil.getRounded(tituloEmBaixaVO.getVLRBAIXA().doubleValue() - valorTroco, 2));
		}

		// EMVPIX is read before the type data is applied and kept only while the title is still
		// Pix. The value read here is reused for each new title.
		String emvpix = tituloEmBaixaVO.asString("EMVPIX");
		if (!isPix(tituloEmBaixaVO)) {
			tituloEmBaixaVO.setProperty("EMVPIX", null);
		} else {
			tituloEmBaixaVO.setProperty("EMVPIX", emvpix);
		}

		// Snapshot taken after the type, CMC7, date and bank data were set, but before the split
		// and VLRDESDOB. Every new title starts from this state.
		dadosOriginais.tituloBase = (FinanceiroVO) tituloEmBaixaVO.buildClone();

		double vlrTotalOutrosImpostos = 0;
		if (proporcionalizar) {
			// Proporcionaliza os Outros Impostos de acordo com a proporção corrigida.
			ratearOutrosValores(tituloEmBaixaVO);

			vlrTotalOutrosImpostos = incluirAlterarOutrosImpostos(tituloEmBaixaVO, false);

			// A proportion other than 1 means a partial settlement. When a difference was
			// adjusted, other taxes are not recalculated later in the session.
			if ((getProporcaoBaixa(tituloEmBaixaVO) != 1) && tituloEmBaixaVO.containsProperty("HOUVE_AJUSTE_DIFERENCA")) {
				if ("S".equals(tituloEmBaixaVO.asString("HOUVE_AJUSTE_DIFERENCA"))) {
					JapeSessionContext.putProperty("calcular.outros.impostos", "false");
					JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
				}
			}
		}

		tituloEmBaixaVO.setVLRDESDOB(calculaValorDesdobramento(tituloEmBaixaVO, tituloEmBaixaVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostos));

		BigDecimal acumuladoBaixa = tituloEmBaixaVO.getVLRBAIXA();
        aplicarInformacoesCartao(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

		// The original's part must remain a positive amount after the split.
		if(tituloEmBaixaVO.getVLRDESDOB().doubleValue() <= 0){
			throw SKError.registry(TSLevel.ERROR, "CORE_E01714", new MGEModelException("O valor do desdobramento original não pode ser zero ou negativo!"));
		}

		// Ajusta os juros e a multa embutidos nos títulos gerados a partir da baixa.
		if(ajusteJuroMultaEmbut.isAjustar()) {
			if (pendenciaVO != null) {
				if (paramPropJuroMultaEmbBaixaParcial) {
					ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
					ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
				} else {
					ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
				}
				ajusteJuroMultaEmbut.desconsiderarPendenciaValoresTotais(pendenciaVO);

				// When new titles follow, the original is adjusted proportionally once more after
				// the pending title has been split off.
				if (!lstVariosTipTitulos.isEmpty()) {
					 ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
				}
				atualizarFinanceiro(pendenciaVO);
				ajusteJuroMultaEmbut.addFinanceirosAjustados(pendenciaVO);
			} else {
				ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
			}
			ajusteJuroMultaEmbut.addFinanceirosAjustados(tituloEmBaixaVO);
		}

		//Atualiza as informações que vieram com parâmetro
		configurarCamposBaixa(tituloEmBaixaVO);

		if(paramUsaRecebimentoComCartao && tituloEmBaixaVO.asBoolean("RECEBCARTAO") && tituloEmBaixaVO.containsProperty("DADOS_RECEBIMENTO")){
			gravarTEF(tituloEmBaixaVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento) tituloEmBaixaVO.getProperty("DADOS_RECEBIMENTO"));
		}

		// The original is written before the new titles are created.
		tituloEmBaixa.setValueObject(tituloEmBaixaVO);

		if (tituloOriginalBaixado){
			registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");
		} else if (CollectionUtils.isEmpty(acertos) && !lstVariosTipTitulos.isEmpty()){
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete);
        }
		//Executa listeners (momento 1)
		executeListener(1, tituloEmBaixaVO);

		// A credit can still come from the new titles only if the original neither overpaid nor
		// matched the calculated value exactly.
		boolean podeGerarCreditoACompensar = !tituloOriginalBaixado && acumuladoBaixa.doubleValue() != valorCalculadoBaixa;
		BigDecimal vlrAcumulado = BigDecimal.ZERO;

		Iterator ite1 = lstVariosTipTitulos.iterator();
		while (ite1.hasNext()) {

			FinanceiroVO baixaPorTipoTituloVO = (FinanceiroVO) ite1.next();

			FinanceiroVO novoTituloVO = (FinanceiroVO) dadosOriginais.tituloBase.buildClone();
			// With no NUFIN, primary key or references, createEntity inserts a new record instead
			// of touching the original.
			novoTituloVO.setNUFIN(null);
			((DynamicVO) novoTituloVO).setPrimaryKey(null);
			((DynamicVO) novoTituloVO).clearReferences();

			//Executa listeners para inclusão
			executeListener(0, novoTituloVO);

			aplicaInformacoesTipoTitulo(novoTituloVO, baixaPorTipoTituloVO);

			if (isPix(novoTituloVO)) {
				novoTituloVO.setProperty("EMVPIX", emvpix);
			} else {
				novoTituloVO.setProperty("EMVPIX", null);
			}

			if (isPix(novoTituloVO)) {
				novoTituloVO.setProperty("EMVPIX", emvpix);
			} else {
				novoTituloVO.setProperty("EMVPIX", null);
			}

			if (baixaPorTipoTituloVO.getCODBCO_CMC7() != null) {
				aplicaInformacoesDeCmc7(novoTituloVO, baixaPorTipoTituloVO);
			} else {
				limparInformacoesDeCmc7(novoTituloVO);
			}

			// Copia os rateios do título em baixa para o novo título
			if (rateioVeiculoTituloEmBaixa != null) {

				// A vehicle split takes precedence. Clearing the other split means no later title
				// in this loop gets it either.
				rateioTituloEmBaixa = null;
				novoTituloVO.setRateioVeiculo(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioVeiculoTituloEmBaixa));
			} else if (rateioTituloEmBaixa != null) {
				novoTituloVO.setRateioRecDesp(ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioTituloEmBaixa));
			}

			if (proporcionalizar) {
				// The last title is flagged so it can absorb rounding.
				ratearOutrosValores(novoTituloVO, !ite1.hasNext());
			} else {
				ratearOutrosValores(novoTituloVO, 0.0);
			}

			novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), 0.0));

			aplicarInformacoesCartao(novoTituloVO, baixaPorTipoTituloVO);

			novoTituloVO.setVLRCHEQUE(novoTituloVO.getVLRBAIXA());

			BigDecimal valorBaixa = novoTituloVO.getVLRBAIXA();
			BigDecimal topBaixa = novoTituloVO.getCODTIPOPERBAIXA();
			Timestamp dhTopBaixa = novoTituloVO.getDHTIPOPERBAIXA();
			Timestamp dataBaixa = baixaPorTipoTituloVO.getDHBAIXA() == null ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloVO.getDHBAIXA();

			//Movimentação bancaria do título gerados a partir do varios tipos de titulo.
			if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(novoTituloVO)) {
				MovimentoBancarioVO movBancoVO = incluirMovimentoBancario(novoTituloVO, valorBaixa, nossoNumero2NumeroDocumento(novoTituloVO.getNOSSONUM()),
                                                                           dadosBaixa.getDataBaixa(), dataBaixa);
				novoTituloVO.setNUBCO(movBancoVO.getNUBCO());
			}

            boolean gerouCreditoCompensar = Boolean.FALSE;
            boolean gerouAdiantamento = Boolean.FALSE;
			BigDecimal numeroAcertoFreteACompensar = numeroAcertoFrete;
            if (valorCredito != 0){
                // Once the calculated value has been reached, each further title becomes an
                // advance, with a pending expense under its own new acerto of type "A".
                if (! podeGerarCreditoACompensar) {
                    gerouAdiantamento = Boolean.TRUE;
                    //se ja estourou o valor total da baixa utilizado para baixar grava despesa pendente de adiantamento
                    numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);
                    DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                    despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                    despesaPendenteParam.vlrDesdob = valorBaixa;
                    despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                    despesaPendenteParam.ehVariosTipTitulos = Boolean.TRUE;
                    FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                    registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "A");
                } else if (acumuladoBaixa.add(valorBaixa).doubleValue() > valorCalculadoBaixa) {
                    /*
                     * A diferença gera um crédito e uma despesa pendente
                     */
                    gerouCreditoCompensar = Boolean.TRUE;
                    BigDecimal vlrDiferenca = (acumuladoBaixa.add(valorBaixa)).subtract(BigDecimal.valueOf(valorCalculadoBaixa));

        			//Sempre sera um novo acerto pois apenas esse momento é gerado novos tipos de titulos a partir do valor de diferença.
        			numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);

                    CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
                    creditoBaixadoParam.nuAcerto = numeroAcertoFreteACompensar;
                    creditoBaixadoParam.finVOVariosTitulos = novoTituloVO;
                    creditoBaixadoParam.vlrDesdob = vlrDiferenca;
                    creditoBaixadoParam.vlrCheque =novoTituloVO.getVLRBAIXA();
                    creditoBaixadoParam.ehVariosTipTitulos = Boolean.TRUE;
                    creditoBaixadoParam.nuBco  = novoTituloVO.getNUBCO();
                    creditoBaixadoParam.dhBaixa = dataBaixa;
                    creditoBaixadoParam.nossoNum = novoTituloVO.getNOSSONUM();

                    DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                    despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                    despesaPendenteParam.vlrDesdob = vlrDiferenca;
                    despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                    despesaPendenteParam.ehVariosTipTitulos = Boolean.TRUE;

                    FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
                    registraAcertoFrete(creditoVO, numeroAcertoFreteACompensar, "X");

                    FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                    registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "X");

                    valorBaixa = BigDecimal.valueOf(valorCalculadoBaixa).subtract(acumuladoBaixa);

                    podeGerarCreditoACompensar = Boolean.FALSE;

                } else if ((podeGerarCreditoACompensar) && (acumuladoBaixa.add(valorBaixa).doubleValue() == valorCalculadoBaixa)) {
                    podeGerarCreditoACompensar = Boolean.FALSE;
                }
            }

			acumuladoBaixa = acumuladoBaixa.add(valorBaixa);
			// Settlement fields are cleared so the title is created open. They are restored right
			// after creation from the values saved above.
			novoTituloVO.setVLRBAIXA(null);
            novoTituloVO.setCODTIPOPERBAIXA(null);
            novoTituloVO.setDHTIPOPERBAIXA(null);
            novoTituloVO.setDHBAIXA(null);

			novoTituloVO.setCODUSU(usuarioLogado);

			// The transient cheque date does not survive createEntity, so it is kept aside and set
			// again on the wrapped result.
			Object dtCheque = null;
			if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque() && novoTituloVO.containsProperty("DTCHEQUE_CMC7")) {
				dtCheque = novoTituloVO.getProperty("DTCHEQUE_CMC7");
			}

			PersistentLocalEntity novoTitulo = dwfFacade.createEntity("Financeiro", novoTituloVO);
			novoTituloVO = (FinanceiroVO)((DynamicVO) novoTitulo.getValueObject()).wrapInterface(FinanceiroVO.class);

			if (dtCheque != null) {
				novoTituloVO.setAceptTransientProperties(true);
				novoTituloVO.setProperty("DTCHEQUE_CMC7", dtCheque);
			}

			// NUFIN exists only after createEntity.
			lstTitulosEmBaixa.add(novoTituloVO.getNUFIN());

            novoTituloVO.setDHBAIXA(dataBaixa);
            novoTituloVO.setCODTIPOPERBAIXA(topBaixa);
            novoTituloVO.setDHTIPOPERBAIXA(dhTopBaixa);
            novoTituloVO.setVLRBAIXA(valorBaixa);

			copiaLiberacoesEvento24(novoTituloVO);

			double vlrTotalOutrosImpostosTit = 0;
			if (proporcionalizar) {

				// The last title takes the remainder so the parts sum exactly to the original
				// amount. For example, with 1000 in total, 400 on the original and 350 on earlier
				// titles, it gets 250. vlrAcumulado counts only titles before the last one.
				if (!ite1.hasNext()){
					//Ultima modificao do desdobramento para não estourar os 100% ou ficar com 99,99%
					BigDecimal vlrDesdobUltimoTitulo = BigDecimal.valueOf(dadosBaixa.getValoresBaixa().getVlrDesdob()).subtract(tituloEmBaixaVO.getVLRDESDOB()).subtract(vlrAcumulado);
					novoTituloVO.setVLRDESDOB(vlrDesdobUltimoTitulo);
				}

				if (baixaPorTipoTituloOriginalVO.containsProperty("PROPORCAO") && baixaPorTipoTituloVO.getProperty("PROPORCAO") != null) {
					novoTituloVO.setAceptTransientProperties(true);
					novoTituloVO.setProperty("PROPORCAO", baixaPorTipoTituloOriginalVO.asBigDecimalOrZero("PROPORCAO"));
				}

				vlrTotalOutrosImpostosTit = incluirAlterarOutrosImpostos(novoTituloVO, !ite1.hasNext());
				// Acumulando os valores do desdobramento dos títulos
				if(ite1.hasNext()){
                    vlrAcumulado = vlrAcumulado.add(novoTituloVO.getVLRDESDOB());
				}
			}

			novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostosTit));

			calculaInssIrpf(novoTituloVO);

			if(ajusteJuroMultaEmbut.isAjustar()) {
				ajusteJuroMultaEmbut.ajustarProporcional(novoTituloVO);
				ajusteJuroMultaEmbut.addFinanceirosAjustados(novoTituloVO);
			}

			configurarCamposBaixa(novoTituloVO);

			if(paramUsaRecebimentoComCartao && novoTituloVO.asBoolean("RECEBCARTAO") && baixaPorTipoTituloVO.containsProperty("DADOS_RECEBIMENTO")){
				gravarTEF(novoTituloVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento) baixaPorTipoTituloVO.getProperty("DADOS_RECEBIMENTO"));
			}

			novoTitulo.setValueObject(novoTituloVO);

			// Registrar o desdobramento para compor o valor da divisão do TCBINT
			financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(novoTituloVO.asBigDecimal("NUFIN"), novoTituloVO.asDouble("VLRDESDOB"), Boolean.TRUE));

			// The acerto type follows what this title produced: "A" for an advance, "X" for a
			// credit, otherwise the default type.
			if (gerouAdiantamento) {
				registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "A");
			} else if (gerouCreditoCompensar) {
				registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "X");
			} else {
				registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar);
			}
			//Executa listeners (momento 1)
			executeListener(1, novoTituloVO);
		}

		// Rounding left over from interest and fine spread across all titles is placed on the
		// original, which is then saved again.
		if (ajusteJuroMultaEmbut.isAjustar() && ajusteJuroMultaEmbut.ajustarDiferencaArredondamento(tituloEmBaixaVO)) {
			atualizarFinanceiro(tituloEmBaixaVO);
		}

		// Divide o TCBINT entre os títulos da baixa
		CalculoValorPresente.divideTCBINT(dadosBaixa.getDataBaixa(), tituloEmBaixaVO, financeirosBaixa, vlrDesdobOriginalTitBaixa);
	}

}
