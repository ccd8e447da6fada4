package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class CentralItemNota
{
	
	private static class ParamsReinicializacaoProduto
	{
		private DynamicVO itemNotaVO;
		private BigDecimal nuNota;
		private boolean calculaICMS;
		private boolean recalculaDesconto;
		private String campoAlterado;
		
		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado)
		{
			super();
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
		}
		
		public ParamsReinicializacaoProduto()
		{}
	}

	/**
	 * 64 digits keep intermediate divisions from failing on non-terminating quotients; final
	 * rounding is done separately.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	
	private DynamicVO prodVO;
	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean ehCompra;
	private boolean paramArredondaVlrDesc;
	
	/**
	 * True for CALCICMS "A", "C" or "G", or when the product lacks the IPI flag for the
	 * operation's direction.
	 */
	private boolean ipiReadOnly(DynamicVO produtoVO) throws Exception
	{
		String topCALCICMS = topVO.asString("CALCICMS");
		return (  "A".equals(topCALCICMS) 
				|| "C".equals(topCALCICMS) 
				|| "G".equals(topCALCICMS) 
				|| (ehCompra && !produtoVO.asBoolean("TEMIPICOMPRA")) 
				|| (!ehCompra && !produtoVO.asBoolean("TEMIPIVENDA")));						
	}

	private void limpaICMS(DynamicVO itemVO)
	{
		limpaICMS(itemVO, false);
	}

	private void limpaICMS(DynamicVO itemVO, boolean limparTributacao)
	{
		// With CALCICMS "B" the item's taxes are left untouched.
		if (!"B".equals(topVO.asString("CALCICMS")))
		{
			// BASEICMS, and CODTRIB when requested, are cleared only if some base or ST value is
			// nonzero; the other fields are always zeroed.
			if ((itemVO.asDouble("BASEICMS") != 0d) || (itemVO.asDouble("BASESUBSTIT") != 0d) || (itemVO.asDouble("VLRSTEXTRANOTA") != 0d))
			{
				itemVO.setProperty("BASEICMS", null);
				if (limparTributacao)
				{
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

	public void limpaImpostos(DynamicVO itemVO) throws Exception
	{
		if (!"B".equals(topVO.asString("CALCICMS")))
		{
			limpaICMS(itemVO, true);

			// The product is taken from the MP parent first, then the positioned product, then the
			// item's own Produto.
			DynamicVO produtoVO = getProdutoPaiMP();
			if (produtoVO == null)
			{
				produtoVO = prodVO;
			}
			
			//Sem produto definido, usa o produto do proprio item:
			if (produtoVO == null)
            {
			    produtoVO = itemVO.asDymamicVO("Produto");                
            }
			
			boolean ipiReadyOnly = ipiReadOnly(produtoVO); 

            //Com CALCICMS = "C", limpa a base de IPI e forca o seu recalculo
            if ("C".equals(topVO.asString("CALCICMS")))
            {
                itemVO.setProperty("BASEIPI", null);
                getImpostosHelpper().setForcarRecalculo(true);
            }
			else if (ipiReadyOnly)
			{
				itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
			}
			else
			{
				itemVO.setProperty("BASEIPI", null);
				getImpostosHelpper().setForcarRecalculo(true);
			}
            
			itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
			itemVO.setProperty("VLRIPI", BigDecimal.ZERO);

			// Only "D" clears the ISS fields.
			if ("D".equals(topVO.asString("CALCICMS")))
			{
				itemVO.setProperty("BASEISS", null);
				itemVO.setProperty("ALIQISS", null);
				itemVO.setProperty("VLRISS", null);
			}
		}
	}

	private void posicionaProduto(BigDecimal codProd) throws Exception
	{
		// Reset first so a null code leaves no product from an earlier call.
		prodVO = null;
		if (codProd != null)
		{
			prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		}
	}

	private void recalculaValorDesconto(DynamicVO itemVO) throws Exception
	{
		recalculaValorDesconto(itemVO, false);
	}

	private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception
	{
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		// A zero percentage or quantity always leaves VLRDESC at zero.
		if ((itemVO.asDouble("PERCDESC") != 0d) && (itemVO.asDouble("QTDNEG") != 0d))
		{
			BigDecimal vlrTotParaDesc = getValorTotalParaDesconto(itemVO);
			if (ehCompra)
			{
				// Purchases round to the global price decimals and always use the stored PERCDESC.
				curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimal("PERCDESC")).divide(BIGD_100, mathCtx),
						ComercialUtils.getDecimaisPrecoGlobal());
			}
			else
			{
				BigDecimal percDesc = itemVO.asBigDecimal("PERCDESC");
				// In sales only, the full-precision percentage left by the promotional calculation
				// replaces the rounded PERCDESC.
				if (itemVO.containsProperty("__PERCDESC_MAX_PRECISAO")) 
				{
					percDesc = itemVO.asBigDecimal("__PERCDESC_MAX_PRECISAO");
				}
				curVlrDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(percDesc).divide(BIGD_100, mathCtx), 2);
				if(paramArredondaVlrDesc){
					// The discount is rounded per unit and then multiplied back, so it is always a
					// whole multiple of a unit discount. Example: 10.00 over quantity 3 with 2
					// places gives 3.33 x 3 = 9.99.
					curVlrDesc = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDesc.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimal("QTDNEG")), 2);
				}
			}
		}
		itemVO.setProperty("VLRDESC", curVlrDesc);
	}
	
	private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception
	{
		BigDecimal vlrTotal = getValorTotalParaDesconto(itemVO);
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		BigDecimal percDesc = BigDecimal.ZERO;

		// Calcula o desconto que for possível aplicar através do desconto TGFDES.
		curVlrDesc = BigDecimalUtil.getRounded(vlrTotal.multiply(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")).divide(BIGD_100, mathCtx), 2);
		BigDecimal vlrTotParaDesc = vlrTotal.subtract(curVlrDesc);

		BigDecimal curVlrDescDigitado = BigDecimal.ZERO;
		// When the percentage is being edited or no typed value exists, the value comes from the
		// percentage; otherwise the percentage is derived from the typed value.
		if (alterandoPercentual || (itemVO.getProperty("VLRDESCDIGITADO") == null))
		{
			curVlrDescDigitado = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(itemVO.asBigDecimalOrZero("PERCDESCDIGITADO")).divide(BIGD_100, mathCtx), 2);

			itemVO.setProperty("VLRDESCDIGITADO", curVlrDescDigitado);
		}
		else
		{

			// A zero base would make the division below fail, so the typed discount is reset
			// instead.
			if (vlrTotParaDesc.doubleValue() == 0d)
			{
				itemVO.setProperty("PERCDESCDIGITADO", BigDecimal.ZERO);
				itemVO.setProperty("VLRDESCDIGITADO", BigDecimal.ZERO);
				curVlrDescDigitado = BigDecimal.ZERO;
			}
			else
			{
				curVlrDescDigitado = itemVO.asBigDecimalOrZero("VLRDESCDIGITADO");
				itemVO.setProperty("PERCDESCDIGITADO", BigDecimalUtil.getRounded(curVlrDescDigitado.divide(vlrTotParaDesc, mathCtx).multiply(BIGD_100), 2));
			}
		}

		if (BigDecimalUtil.getValueOrZero(curVlrDescDigitado).doubleValue() != 0d)
		{
			// Skipped on zero quantity, which would otherwise be a divisor.
			if(paramArredondaVlrDesc && (itemVO.asInt("QTDNEG") != 0)){
				curVlrDescDigitado = BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(curVlrDescDigitado.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), getCasasDecimais(volumeAlternativo)).multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			
			// Turns the base into the total discount, TGFDES plus typed. Example: total 200,
			// PERCDESCTGFDES 10 gives 20, base 180, typed 5% gives 9, so 200 - (180 - 9) = 29 and
			// PERCDESC = 14.50.
			vlrTotParaDesc = vlrTotal.subtract(vlrTotParaDesc.subtract(curVlrDescDigitado));
			percDesc = BigDecimalUtil.getRounded(vlrTotParaDesc.multiply(BIGD_100).divide(vlrTotal, mathCtx), 2);
		
			//Verifica se ha perda de precisao no calculo do percentual de desconto, guardando tambem o percentual com precisao maxima
			//para que o calculo do valor do desconto possa usar o valor real, sem perdas.
			BigDecimal percDescPrecisaoMaxima = vlrTotParaDesc.multiply(BIGD_100, mathCtx).divide(vlrTotal, mathCtx);

			boolean temPerdaDePrecisao = percDescPrecisaoMaxima.compareTo(percDesc) != 0;
			if (temPerdaDePrecisao) 
			{
				// Enabled before writing the double-underscore field below.
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
			}
		}
		else
		{
			// With no typed discount, the item carries only the TGFDES percentage.
			percDesc = itemVO.asBigDecimalOrZero("PERCDESCTGFDES");
		}

		itemVO.setProperty("PERCDESC", percDesc);
	}
	
	// Valor Desconto Bonificacao Arredondado a duas casas decimais
	private void recalculaValorDescontoBonificacao(DynamicVO itemVO) throws Exception
	{
		// The bonus base is cost times quantity, so a zero in either gives a zero discount.
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("PERCDESCBONIF") != 0d) && (vlrTot.doubleValue() != 0d))
		{
			itemVO.setProperty("VLRDESCBONIF", BigDecimalUtil.getRounded(vlrTot.multiply(itemVO.asBigDecimalOrZero("PERCDESCBONIF")).divide(BIGD_100, mathCtx), 2));				
		}
		else
		{
			itemVO.setProperty("VLRDESCBONIF", BigDecimal.ZERO);
		}
	}
	
	// Percentual Desconto Bonificacao Arredondada a duas casas decimais
	private void recalculaPercDescontoBonificado(DynamicVO itemVO) throws Exception
	{
		BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
		
		if ((itemVO.asDouble("VLRDESCBONIF") != 0d) && (vlrTot.doubleValue() != 0d))
		{
			itemVO.setProperty("PERCDESCBONIF", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESCBONIF").divide(vlrTot, mathCtx).multiply(BIGD_100, mathCtx), 2));
		}
		else
		{
			itemVO.setProperty("PERCDESCBONIF", BigDecimal.ZERO);
		}
	}
	
	private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS) throws Exception 
    {
	    reinicializaVlrUnit(itemNotaVO, nuNota, calculaICMS, false);
    }
	
	private void reinicializaVlrUnit(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto) throws Exception
    {
	    // campoAlterado stays null on this path.
	    ParamsReinicializacaoProduto params = new ParamsReinicializacaoProduto();
	    params.itemNotaVO = itemNotaVO;
	    params.nuNota = nuNota;
	    params.calculaICMS = calculaICMS;
	    params.recalculaDesconto = recalculaDesconto;
	    
	    reinicializaVlrUnit(params);		
	}	
	
}
