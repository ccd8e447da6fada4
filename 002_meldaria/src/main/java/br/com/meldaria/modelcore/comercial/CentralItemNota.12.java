package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collection;

public class CentralItemNota {

	/**
	 * Intermediate divisions use 64 digits so that non-terminating quotients do not throw; the
	 * final scale is set afterwards by getRounded.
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
	private EntityFacade dwfEntityFacade;
	private boolean calcPrecoICMS;
	private boolean descFOB;
	private boolean ehCompra;
	private boolean ehCupomFiscal;
	private boolean ehTransf;
	private boolean ehComplemento;
	private boolean ehVenda;
	private boolean paramArredondaVlrDesc;
	private boolean paramCalcPrecoICMS;
	private boolean paramPodeAlterarSemFin;
	private boolean paramPodeAlterarVlrLiq;
	private boolean paramUsaDescontoBonificacao;
	private boolean paramUsaDescontoFOB;
	private boolean paramControlaCustoPorControle;
	private boolean usaDescontoBonificacao;
	private boolean paramUsaTabelaCompraPorCR;
	private boolean usaTabelaPorFornecedorCR;
	private boolean usaTabelaPorTOP;
	private boolean utilizaControleCustoParaPreco;
	private boolean paramCalcVlrDescPurchaseWithTwoDecimals;
	private String mascarapercdesc;
	
	/**
	 * This must run per header before the other methods, which read topVO, cabVO and the flags set
	 * here. mensagens and liberacoesSolicitadas must already exist.
	 */
	private void inicializaVariaveis(DynamicVO vo) throws Exception {
		ehCFOForaEstado = null;
		cabVO = vo;
		topVO = cabVO.asDymamicVO("TipoOperacao");
		tpvVO = cabVO.asDymamicVO("TipoNegociacao");
		parcVO = cabVO.asDymamicVO("Parceiro");
		ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
		ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;
		ehTransf = "T".equals(topVO.asString("TIPMOV"));
		ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || topVO.asBoolean("CUPOMFISCAL")
				|| "A".equals(topVO.asString("BASENUMERACAO")) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao"));
		// This narrows the stored parameter in place, so it stays true only while each header
		// processed has TIPMOV P.
		this.paramPodeAlterarSemFin = "P".equals(cabVO.asString("TIPMOV")) && this.paramPodeAlterarSemFin;
		ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));
		calcPrecoICMS = paramCalcPrecoICMS && paramPodeAlterarVlrLiq && ehVenda;
		descFOB = paramUsaDescontoFOB && ehVenda;
		usaDescontoBonificacao = paramUsaDescontoBonificacao && ehVenda;

		mensagens.clear();
		liberacoesSolicitadas.clear();
		
		usaTabelaPorFornecedorCR = ((ehCompra) && (paramUsaTabelaCompraPorCR) && "S".equals(parcVO.asString("USATABCRFORN")) && "S".equals(topVO.asString("VALTBCOMPCR")));
		usaTabelaPorTOP = PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"));
		// USARPRECOCUSTO is checked for emptiness before it is searched in the code list.
		utilizaControleCustoParaPreco = paramControlaCustoPorControle && StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO")) != null && "R-L-E-S-G-M-Z-V".indexOf(topVO.asString("USARPRECOCUSTO")) > -1;
	}
	
	/**
	 * IPI is read-only for CALCICMS A, C or G, or when the product lacks the IPI flag for the
	 * movement direction.
	 */
	private boolean ipiReadOnly(DynamicVO produtoVO) throws Exception {
		String topCALCICMS = topVO.asString("CALCICMS");
		return "A".equals(topCALCICMS) || "C".equals(topCALCICMS) || "G".equals(topCALCICMS)
				|| (ehCompra && !produtoVO.asBoolean("TEMIPICOMPRA")) || (!ehCompra && !produtoVO.asBoolean("TEMIPIVENDA"));
	}

	private void limpaICMS(DynamicVO itemVO) {
		limpaICMS(itemVO, false);
	}
	
	private void limpaICMS(DynamicVO itemVO, boolean limparTributacao) {
		// Under CALCICMS B nothing is cleared.
		if (!"B".equals(topVO.asString("CALCICMS"))) {
			// BASEICMS, and optionally CODTRIB, is nulled only when some base held a value; the
			// other fields are always zeroed.
			if ((itemVO.asDouble("BASEICMS") != 0) || (itemVO.asDouble("BASESUBSTIT") != 0) || (itemVO.asDouble("VLRSTEXTRANOTA") != 0)) {
				itemVO.setProperty("BASEICMS", null);
				if (limparTributacao) {
					itemVO.setProperty("CODTRIB", null);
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
			limpaICMS(itemVO,true);
			// The product is taken from getProdutoPaiMP, then the positioned product, then the
			// item's own Produto.
			DynamicVO produtoVO = getProdutoPaiMP();
			if (produtoVO == null) {
				produtoVO = prodVO;
			}
            if(produtoVO == null){
                produtoVO = itemVO.asDymamicVO("Produto");
            }
			boolean ipiReadyOnly = ipiReadOnly(produtoVO);
			// For C, BASEIPI is nulled and recalculation forced even though ipiReadOnly is true. A
			// read-only IPI elsewhere gets a fixed zero base.
			if ("C".equals(topVO.asString("CALCICMS"))) {
				itemVO.setProperty("BASEIPI", null);
				this.getImpostosHelpper().setForcarRecalculo(true);
			} else {
				if (ipiReadyOnly) {
					itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
				} else {
					itemVO.setProperty("BASEIPI", null);
					this.getImpostosHelpper().setForcarRecalculo(true);
				}
			}
			itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
			itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			// ISS fields are nulled only under CALCICMS D.
			if ("D".equals(topVO.asString("CALCICMS"))) {
				itemVO.setProperty("BASEISS", null);
				itemVO.setProperty("ALIQISS", null);
				itemVO.setProperty("VLRISS", null);
			}
		}
	}

	private void posicionaProduto(BigDecimal codProd) throws Exception {
		// The product is reset first so that a null code leaves no product from an earlier call.
		prodVO = null;
		if (codProd != null) {
			prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		}
	}

	private void recalculaValorDesconto(DynamicVO itemVO) throws Exception {
		recalculaValorDesconto(itemVO, false);
	}
	
	private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception {

		BigDecimal curVlrDesc = BigDecimal.ZERO;
		// A non-zero PERCDESC takes precedence, and VLRDESC is derived from it. For example,
		// 150.00 at 10% gives 15.00.
		if ((itemVO.asDouble("PERCDESC") != 0) && (itemVO.asDouble("QTDNEG") != 0)) {
			BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);
			BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
			boolean isExplosaoLoteWMS = (Boolean) JapeSessionContext.getProperty("br.com.mgewms.processa.explosao.lote.recebimento",Boolean.FALSE);
			
				// The exact percent stored by recalculaValorDescontoPromocional replaces the
				// rounded PERCDESC, except during WMS lot-receipt explosion.
				if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO") && isExplosaoLoteWMS == false) {
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				}

			if (ehCompra) {
                // Purchases round the discount to 2 decimals or to the global price decimals,
                // depending on the parameter; other movements always use 2.
                int decimalsVlrDescPurchase = paramCalcVlrDescPurchaseWithTwoDecimals ? 2 : ComercialUtils.getDecimaisPrecoGlobal();
                curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BIGD_100, mathCtx), decimalsVlrDescPurchase);
			} else {
				curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BIGD_100, mathCtx), 2);
								
				if (paramArredondaVlrDesc) {
					// Makes the total discount a multiple of a rounded unit discount. For example,
					// 10.00 over QTDNEG 3 at 2 decimals gives 3.33 per unit, so VLRDESC becomes
					// 9.99.
					curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
				
				// A mask formats the percent and parses it back through a double; with no mask the
				// percent is rounded to 2 decimals.
				if(StringUtils.getEmptyAsNull(mascarapercdesc) != null) {
					DecimalFormat dfFormat = new DecimalFormat(mascarapercdesc);
					String valorPerDesc = dfFormat.format(percDesc);
					itemVO.setProperty("PERCDESC",BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
				}else{
					itemVO.setProperty("PERCDESC",BigDecimalUtil.getRounded(percDesc, 2));
				}
			}
		} else if (isCalcularPercentualDescontoItemComBaseValorDesconto(itemVO)) {
			curVlrDesc = itemVO.asBigDecimal("VLRDESC");
			BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);

			BigDecimal percDesc = (curVlrDesc.divide(vlrTotParaDesc, mathCtx)).multiply(BIGD_100);

			if (paramArredondaVlrDesc) {
				curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
			}

			if(StringUtils.getEmptyAsNull(mascarapercdesc) != null) {
				DecimalFormat dfFormat = new DecimalFormat(mascarapercdesc);
				String valorPerDesc = dfFormat.format(percDesc);
				itemVO.setProperty("PERCDESC",BigDecimal.valueOf(dfFormat.parse(valorPerDesc).doubleValue()));
			}else{
				itemVO.setProperty("PERCDESC",BigDecimalUtil.getRounded(percDesc, 2));
			}
		}

		// VLRDESC is always written; it is zero when neither branch applies.
		itemVO.setProperty("VLRDESC", curVlrDesc);

	}
	
	/***
	 * Verificar se as condicoes abaixo sao verdadeiras: 
	 * 
	 * 1. Se o item nao estiver marcado com CALCULAVALORESCENTRAL = "S". 
	 * 2. Se o percentual de desconto do item for igual a zero. 
	 * 3. Se o desconto possuir algum valor, ou seja, valor de desconto maior que zero. 
	 * 4. Se a quantidade do item for maior que zero. 
	 * 5. Se o valor total do item para calcular o desconto for maior que zero. 
	 * 
	 * @param itemVO Item de nota.
	 * @return true se todas as condicoes acima atenderem, false se uma delas for negada.
	 * @throws Exception
	 */
	private boolean isCalcularPercentualDescontoItemComBaseValorDesconto(final DynamicVO itemVO) throws Exception {
		// A null base counts as zero, which makes the last condition false.
		BigDecimal valorTotalDesconto = BigDecimalUtil.getValueOrZero(getValorTotalParaDesconto(itemVO));
		// @formatter:off

		return ((!itemVO.containsProperty("CALCULAVALORESCENTRAL") || !"S".equals(itemVO.getProperty("CALCULAVALORESCENTRAL"))) 
				&& itemVO.asDouble("PERCDESC") == 0
				&& itemVO.asDouble("VLRDESC") > 0
				&& itemVO.asDouble("QTDNEG") > 0
				&& valorTotalDesconto.doubleValue() > 0);

		// @formatter:on
	}
	
	private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
		BigDecimal vlrTotal = getValorTotalParaDesconto(itemVO);
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		BigDecimal percDesc = BigDecimal.ZERO;
		curVlrDesc = BigDecimalUtil.getRounded(vlrTotal.multiply(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")).divide(BIGD_100, mathCtx), 2);
		BigDecimal vlrTotParaDesc = vlrTotal.subtract(curVlrDesc);
		BigDecimal curVlrDescDigitado = BigDecimal.ZERO;
		// This parameter decides whether the typed discount writes PERCDESC/VLRDESC or
		// PERCDESCDIGITADO/VLRDESCDIGITADO.
		boolean prevPercent = MGECoreParameter.getParameterAsBoolean("com.prevalece.precentual.desconto.recalculo");
		if (prevPercent) {
			// A typed value takes precedence unless the caller is changing the percent.
			if (!alterandoPercentual && itemVO.getProperty("VLRDESCDIGITADO") != null) {
				// A zero remainder after the promotional discount would make the percent division
				// fail, so the discount is cleared instead.
				if (vlrTotParaDesc.doubleValue() == 0) {
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
					itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
					curVlrDescDigitado = BigDecimal.ZERO;
				} else {
					curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
					if (itemVO.containsProperty("__ATUALIZANDO_QTDNEG")) {
						// While the quantity is being updated, VLRDESCDIGITADO is treated as a
						// per-unit amount.
						curVlrDescDigitado = curVlrDescDigitado.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));
					}
					itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(curVlrDescDigitado.divide(vlrTotParaDesc, mathCtx).multiply(BIGD_100), 2));
				}
			}else {
				curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100, mathCtx), 2);
				itemVO.setProperty("VLRDESC", curVlrDescDigitado);
			}
		} else {
			if (!alterandoPercentual && itemVO.getProperty("VLRDESCDIGITADO") != null) {
				if (vlrTotParaDesc.doubleValue() == 0) {
					itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
					itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
					curVlrDescDigitado = BigDecimal.ZERO;
				} else {
					curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
					if (itemVO.containsProperty("__ATUALIZANDO_QTDNEG")) {
						curVlrDescDigitado = curVlrDescDigitado.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));
					}
					itemVO.setProperty("PERCDESCDIGITADO", BigDecimalUtil.getRounded(curVlrDescDigitado.divide(vlrTotParaDesc, mathCtx).multiply(BIGD_100), 2));
				}
			} else {
				curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100, mathCtx), 2);
				itemVO.setProperty("VLRDESCDIGITADO", curVlrDescDigitado);
			}
		}
		// With no typed discount, PERCDESC falls back to the promotional percent alone.
		if (BigDecimalUtil.getValueOrZero(curVlrDescDigitado).doubleValue() != 0.0) {
			if (paramArredondaVlrDesc && itemVO.asDouble("QTDNEG") != 0) {
				curVlrDescDigitado = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDescDigitado.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			// The promotional and typed discounts are folded into one overall amount. For example,
			// total 200.00 with PERCDESCTGFDES 10 gives 20.00 and leaves 180.00; a typed 5% gives
			// 9.00, so this is 200 - (180 - 9) = 29.00, and line 278 yields PERCDESC 14.50.
			vlrTotParaDesc = vlrTotal.subtract(vlrTotParaDesc.subtract(curVlrDescDigitado));
			percDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(BIGD_100).divide(vlrTotal, mathCtx),2);
			
			// The two-decimal PERCDESC can lose precision, as 10 of 30 gives 33.33 against 33.333…
			// When it differs, the exact percent is kept as a transient property, and
			// recalculaValorDesconto reads it back at line 159.
			BigDecimal percDescPrecisaoMaxima = vlrTotParaDesc.multiply(BIGD_100, mathCtx).divide(vlrTotal, mathCtx);
			boolean temPerdaDePrecisao = percDescPrecisaoMaxima.compareTo(percDesc) != 0;
			if (temPerdaDePrecisao) {
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
			}
		} else {
			percDesc = itemVO.asBigDecimalOrZero("PERCDESCTGFDES");
		}
		itemVO.setProperty("PERCDESC", percDesc);
	}

	/**
	 * Recalcula o valor do desconto aplicando o perc. de desconto sobre o valor de custo.<br>
	 * <br>
	 * Critérios para cálculo do desconto de bonificação:<br>
	 * O cálculo do desconto é o total do item (VLRCUS * QTDNEG) multiplicado pelo perc. de desconto.
	 * 
	 * @param itemVO Item de nota.
	 * @throws Exception .
	 */
	private void recalculaValorDescontoBonificacao(DynamicVO itemVO) throws Exception {
		// The bonus discount base is cost times quantity, not the sale price.
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		// A zero percent or zero base yields zero, which avoids dividing by a zero total in the
		// reverse calculation.
		if ((itemVO.asDouble("PERCDESCBONIF") == 0) || (vlrTot.doubleValue() == 0)) {
			itemVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
		} else {
			itemVO.setProperty("VLRDESCBONIF", BigDecimalUtil.getRounded(vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESCBONIF")).divide(BIGD_100, mathCtx), 2));
		}
	}

	/**
	 * Recalcula o percentual de desconto com base no VLRDESCBONIF (valor de desconto de bonificação). <br>
	 * Critérios para cálculo:<br>
	 * O percentual é o valor do desconto dividido pelo total do item (VLRCUS * QTDNEG) multiplicado por 100.
	 * 
	 * @param itemVO Item de nota.
	 * @throws Exception .
	 */
	private void recalculaPercDescontoBonificado(DynamicVO itemVO) throws Exception {
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("VLRDESCBONIF") == 0) || (vlrTot.doubleValue() == 0)) {
			itemVO.setProperty("PERCDESCBONIF", BigDecimal.ZERO);
		} else {
			itemVO.setProperty("PERCDESCBONIF", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCBONIF").divide(vlrTot, mathCtx).multiply(BIGD_100, mathCtx), 2));
		}
	}

	/**
	 * Reinicializa o valor unitário do item sem recalcular o desconto.
	 * @param itemNotaVO
	 * @param nuNota
	 * @param calculaICMS
	 * @throws Exception
	 */
	private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS) throws Exception {
		reinicializaVlrUnit(itemNotaVO, nuNota, calculaICMS, false);
	}
	
	private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto) throws Exception {
		ParamsReinicializacaoProduto params = new ParamsReinicializacaoProduto();
		
		params.itemNotaVO = itemNotaVO;
		params.nuNota = nuNota;
		params.calculaICMS = calculaICMS;
		params.recalculaDesconto = recalculaDesconto;
		
        reinicializaVlrUnit(params);
	}
}
