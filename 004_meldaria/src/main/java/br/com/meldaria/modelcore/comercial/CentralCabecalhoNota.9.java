package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;

/**
 * Works on one note. cabVO and cabEntity hold the header and topVO supplies SOMASUBST and
 * SOMARIPI. These and the param flags must be set before distributing.
 */
public class CentralCabecalhoNota {

	/**
	 * 64 digits with HALF_UP lets divisions such as 1/3 round instead of throwing
	 * ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private DynamicVO cabVO;
	private PersistentLocalEntity cabEntity;
	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramArredondaDesconto2CasasDecimais;
	private boolean ignorarKit;
	private boolean paramManterJurosNota;
	private boolean paramDistribuirDescontoAutomaticoSemImpostos;
	private boolean paramBaseIPISemDescontoSaidas;
	private boolean paramBaseIPISemDescontoEntradas;

	private boolean paramPropDescDesoImp;

	//region Automatico
	/**
     * Distribui o desconto total automaticamente entre todos os itens.
     * 
     * @param descTot
     * @throws Exception
     */
    private void distribuirAutomatico(BigDecimal descTot) throws Exception
    {
    	//Chama o método sobrecarregado que executa a distribuição automática
        distribuirAutomatico(descTot, false);
    }
    
    /**
     * Distribui o desconto total automaticamente entre todos os itens.
     * 
     * @param descTot
     * @throws Exception
     */
    private void distribuirAutomatico(BigDecimal descTot, boolean secondTry) throws Exception
    {   // Se o desconto total for zero não faz nada
    	// A null discount counts as zero, and then nothing is changed.
    	if (BigDecimalUtil.getValueOrZero(descTot).doubleValue() == 0)
    		return;

    	//Variavel totais utilizadas na distribuição de rateio
        BigDecimal maiorValor = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalIpi = BigDecimal.ZERO;
        BigDecimal totalSt = BigDecimal.ZERO;
        BigDecimal maiorSeq = BigDecimal.ZERO;
        BigDecimal cobradoAMais = null;
        BigDecimal vlrTot = null;
        BigDecimal max = null;
        BigDecimal totalDescPreExistente = BigDecimal.ZERO;
        //Identifica se a base do IPI não considera o desconto na compra ou na venda
        
        boolean ehCompraComIPISemDesconto = paramBaseIPISemDescontoEntradas && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));
        boolean ehVendaComIPISemDesconto = paramBaseIPISemDescontoSaidas && ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
        
        // Fetched once and reused by both loops, so both loops see the same items.
        Collection<?> itens = dwfEntityFacade.findByDynamicFinder(getFinderItemNota(true));
        //Itens são os itens da nota
        for (Object item : itens) // Loop para procurar o produto mais alto e calcular o total da nota para o rateio
        {
            PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
            
            DynamicVO prodVO = itemVO.asDymamicVO("Produto");
            
            totalDescPreExistente = totalDescPreExistente.add(itemVO.asBigDecimalOrZero("VLRDESC"));

            // Items with USOPROD "S" or zero VLRTOT are left out. The second loop must use the
            // same filter, since coeficiente is computed over this set.
            if (!"S".equals(itemVO.asString("USOPROD")) && itemVO.asBigDecimalOrZero("VLRTOT").compareTo(BigDecimal.ZERO) != 0)
            {
                cobradoAMais = BigDecimal.ZERO;
                
                if (itemVO.asDouble("VLRCUS") == 0)
                    vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
                else
                {
                    vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
                    
                    if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
                        cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
                }
                
                BigDecimal descMax = getDescMaxProd(prodVO);

                max = BigDecimalUtil.getRounded((vlrTot.multiply(descMax)).divide(BIGD_100, mathCtx), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));
                
                total = total.add(max).add(cobradoAMais);
                
                //Volta para o preço antigo deduzindo o desconto já aplicado
                max = max.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT"))).subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
                
                // The ST and IPI shares enlarge the divisor of coeficiente, so less discount lands
                // on the product value. Only items with positive headroom and positive VLRTOT
                // count.
                if (!paramDistribuirDescontoAutomaticoSemImpostos && max.doubleValue() > 0 && itemVO.asDouble("VLRTOT") > 0)
                {
               	 	// Adiciona no total do ST
                    if (!"N".equals(topVO.asString("SOMASUBST")) && itemVO.asDouble("VLRSUBST") > 0)
                    	totalSt = totalSt.add(BigDecimalUtil.getRounded(max.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2));

                    // Adiciona no total do ipi
                    if (!"N".equals(topVO.asString("SOMARIPI")) && itemVO.asDouble("VLRIPI") > 0 && !ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto)
                    	totalIpi = totalIpi.add(BigDecimalUtil.getRounded(max.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2));
                }
                
                // The strict comparison keeps the first item on ties. Only items with a discount
                // limit and positive headroom can be chosen.
                if (descMax.doubleValue() > 0 && max.doubleValue() > maiorValor.doubleValue())
                {
                    maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
                    maiorValor = max;
                }
            }
        }
        
        // Se total for zero, não tem produtos que permitem rateio de desconto
        if (total.doubleValue() == 0 || total.doubleValue() < descTot.add(totalDescPreExistente).doubleValue())
        	throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02346", new IllegalStateException("N\u00e3o temos produtos que permitam o rateio do desconto.\n\nDesconto a Distribuir: "+ BigDecimalUtil.getRounded(descTot, 2) + "\nDesconto nos Itens: "+ BigDecimalUtil.getRounded(totalDescPreExistente, 2) +"\n\nDesconto Total M\u00e1ximo: "+ BigDecimalUtil.getRounded(total, 2)+  "\nDesconto Itens + A Distribuir: "+ BigDecimalUtil.getRounded(descTot.add(totalDescPreExistente), 2)));
       
        // Coeficiente indica em que porcentagem o item pode receber o desconto total
        BigDecimal descTotSaldo = descTot;
        // The two coefficients differ only by ST and IPI in the divisor, so indiceIpiStCoeficiente
        // equals total / (total + totalSt + totalIpi). With total 100 and ST plus IPI 25 it is
        // 0.8. The throw above guarantees that total is not zero here.
        BigDecimal coeficiente = descTot.divide(total.add(totalSt).add(totalIpi), mathCtx);
        BigDecimal coeficienteSemIpiSt = descTot.divide(total, mathCtx);

        BigDecimal indiceIpiStCoeficiente = coeficiente.divide(coeficienteSemIpiSt, mathCtx);

        BigDecimal totalNovo = BigDecimal.ZERO;
        BigDecimal totalDesc = BigDecimal.ZERO;
        BigDecimal totalItensSemDesconto = BigDecimal.ZERO;
        
        BigDecimal descRepRed = BigDecimal.ZERO;
        BigDecimal descSt = BigDecimal.ZERO;
        BigDecimal descIpi = BigDecimal.ZERO;
        
        boolean temStOuIpi = false;
        
        for (Object item : itens) // Se o item puder receber desconto, atualiza o desconto
        {
            PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
            
            DynamicVO prodVO = itemVO.asDymamicVO("Produto");

            if (!"S".equals(itemVO.asString("USOPROD")) && itemVO.asBigDecimalOrZero("VLRTOT").compareTo(BigDecimal.ZERO) != 0)
            {
            	// Caso achar um item que não pode receber o desconto, soma o total e ignorar o item;
                // nesse caso, o rateio será feito para os demais itens
                BigDecimal descMax = getDescMaxProd(prodVO);

                if (descMax.doubleValue() <= 0)
                {
                	// Acumula o total dos itens que não recebem desconto
                    totalItensSemDesconto = totalItensSemDesconto.add(itemVO.asBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimal("VLRDESC"))
                                    .add(!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMASUBST")) ? itemVO.asBigDecimalOrZero("VLRSUBST")
                                                    : BigDecimal.ZERO)
                                    .add(!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI")
                                                    : BigDecimal.ZERO);
                }
                else{
                	// Os descontos de impostos são calculados por item
                	descRepRed = BigDecimal.ZERO;
                	descSt = BigDecimal.ZERO;
                	descIpi = BigDecimal.ZERO;

                	// Faz o mesmo cálculo se fez anteriormente, na verdade poderia ter sido gravado para evitar o recalculo
	                cobradoAMais = BigDecimal.ZERO;
	                
	                if (itemVO.asDouble("VLRCUS") == 0)
	                    vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
	                else
	                {
	                	vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
	                    
	                	if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
	                        cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
	                }
	                
	                // Must give the same ceiling as in the first loop, otherwise coeficiente no
	                // longer fits these items.
	                max = cobradoAMais.add(BigDecimalUtil.getRounded((vlrTot.multiply(descMax.divide(BIGD_100, mathCtx))), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR")));
	                
	                // Aplica o coeficiente (razão entre total máximo de desconto possível e total máximo a distribuir) ao desconto a ser distribuido
	                BigDecimal desc = BigDecimalUtil.getRounded(max.multiply(coeficiente), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));
	                // Coeficiente aplicado no primeiro loop para distribuição devido possíveis descontos ja aplicados não esteja totalmente errado.
	                if (secondTry)
	                {
	                	// Se for o segundo loop faz desconto com o valor da sobra de desconto do primeiro
	                	if (descTotSaldo.doubleValue() > 0 && max.subtract(itemVO.asBigDecimalOrZero("VLRDESC")).doubleValue() > 0)
	                	{
		                	// The second pass is greedy. Items in finder order take their full
		                	// headroom (max minus current VLRDESC) until the leftover runs out,
		                	// and later items get nothing.
		                	if (max.subtract(itemVO.asBigDecimalOrZero("VLRDESC")).compareTo(descTotSaldo) > 0) // se o desconto a ser distribuido a um item for maior que a sobra do desconto ignora o resto
		                	{
		                        desc = descTotSaldo;
		                        descTotSaldo = BigDecimal.ZERO;
		                    }
		                    else
		                    {
		                        desc = max.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
		                        descTotSaldo = descTotSaldo.subtract(desc); // Subtrai o desconto aplicado do total de descontos
		                    }
	                	}
	                	else
	                        desc = BigDecimal.ZERO;

	                }
	                else if (desc.doubleValue() > max.subtract(itemVO.asBigDecimalOrZero("VLRDESC")).doubleValue()) 
	                    desc = max.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
                    
	                // VLRTOT is nonzero here because of the outer filter, so the division is
	                // defined.
	                if (!paramPropDescDesoImp)
                        descRepRed = BigDecimalUtil.getRounded((desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx)).multiply(itemVO.asBigDecimalOrZero("VLRREPRED")), 2);
	                // Faz o recálculo do ST e do IPI para saber quanto seria subtraido do desconto a distribuir. ICMS será calculado à parte.
                    if (!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMASUBST")) && itemVO.asDouble("VLRSUBST") > 0 && itemVO.asDouble("VLRTOT") > 0)
                	{
	                	// Calcula o desconto do ST
	                    descSt = BigDecimalUtil.getRounded(desc.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2);
	                    temStOuIpi = true;
	                }
                    if (!paramDistribuirDescontoAutomaticoSemImpostos && !"N".equals(topVO.asString("SOMARIPI")) && itemVO.asDouble("VLRIPI") > 0 && itemVO.asDouble("VLRTOT") > 0 && !ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto)
                	{
	                	// Calcula o desconto do IPI
	                	descIpi = BigDecimalUtil.getRounded(desc.doubleValue()/itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2);
	                    temStOuIpi = true;
	                }

	                // Atualiza o valor do desconto e o percentual de desconto
                    itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed).subtract(descIpi).subtract(descSt));
                    
                    totalDesc = totalDesc.add(itemVO.asBigDecimal("VLRDESC"));
                    
                    if (itemVO.asDouble("VLRTOT") == 0)
                    	itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
                	else
                		itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT").add(!ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRIPI")), mathCtx).multiply(BIGD_100), 2));

	                //Faz o cálculo do total novo e atualiza o valor do item. Esse total será a soma do desconto já distribuído
                    if (paramDistribuirDescontoAutomaticoSemImpostos)
                        totalNovo = totalNovo.add(desc);
                    else
                        totalNovo = totalNovo.add(itemVO.asBigDecimal("VLRTOT"))
                                        .subtract(itemVO.asBigDecimal("VLRDESC"))
                                        .add(!"N".equals(topVO.asString("SOMASUBST")) ? itemVO.asBigDecimalOrZero("VLRSUBST") : BigDecimal.ZERO)
                                        .add(!"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI") : BigDecimal.ZERO)
                                        .subtract(descSt)
                                        .subtract(descIpi)
                                        .add(descRepRed).subtract(itemVO.asBigDecimal("VLRREPRED"));
                    
                    itemEntity.setValueObject((EntityVO) itemVO);
                    
                    if (!ignorarKit) {                   	
                        ratearKit(itemVO);
                    }
                }
            }
            else
            {
                totalItensSemDesconto = totalItensSemDesconto.add(itemVO.asBigDecimal("VLRTOT")).subtract(itemVO.asBigDecimal("VLRDESC"));
            }
        }
        
        //descTot + totalDescPreExistente = TotalDesconto de todos os produtos já com desconto + Novo desconto máximo a distribuir
        // totalDesc calculo acima com o desconto já a ser distribuido aplicado
        if (paramDistribuirDescontoAutomaticoSemImpostos)
            total = descTot.subtract(totalNovo);
        else
            total = descTot.add(totalDescPreExistente).subtract(totalDesc);
        
        // The discount now lives in the items, so the header value and percentage are cleared.
        // Interest is cleared unless paramManterJurosNota is set.
        cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
        cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
        
        if (!paramManterJurosNota) {
            cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
        }
        cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
        
        // faz a segunda passada para tentar distribuir 100% do desconto
        if (!secondTry && total.doubleValue() > 0.01)
        {
        	distribuirAutomatico(total, true);
        }
        else
        {
	        int maxTentativasMelhora = 1;
	        
	        // The loop runs exactly once. ratearKit is held back to the last iteration, so raising
	        // the count would still rate the kit only once.
	        for (int i= 0; i < maxTentativasMelhora; i++) {
	        	
	        	if (temStOuIpi) {

					// The values differ only when VLREMB, VLRFRETE, VLRSEG, VLRDESTAQUE or VLRJURO
					// count in getVlrNota. Only then, and only if some item had ST or IPI, are the
					// taxes recalculated.
					if (cabVO.asBigDecimalOrZero("VLRNOTA").compareTo(getVlrNota(cabVO)) != 0) {
			            // Recalcula o imposto de acordo com o produto que foi ignorado para tentar melhorar a distribuição
			        	BigDecimal vlrNotaAtual = cabVO.asBigDecimalOrZero("VLRNOTA");
			        	
			            // The header, with its discount fields already zeroed, is pushed to the
			            // entity before the helper reads it.
			            cabEntity.setValueObject((EntityVO) cabVO);
			            ImpostosHelpper helper = new ImpostosHelpper();
			            helper.referenciarNota(cabVO, cabEntity);
			            helper.setForcarRecalculo(true);
			            helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));
		
			            if (vlrNotaAtual.compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) != 0) {
			                // The leftover is replaced by the change in VLRNOTA caused by the
			                // recalculation. For example, 1000.00 dropping to 998.50 gives 1.50.
			                total = BigDecimalUtil.getRounded(vlrNotaAtual.subtract(cabVO.asBigDecimalOrZero("VLRNOTA")), 2);
			            }
		        	}
	
				}
				
				// Seta o último desconto (relacionado a sobra de desconto gerando por valores não distribuidos anteriormente) no item que deu maior desconto
		        // Para isso precisa fazer um recalculo nos impostos, devido as alterações nas regras tributarias
		        // Depois calcular o desconto do item que esta recebendo esse desconto total
		        if (BigDecimalUtil.getRounded(total, 2).doubleValue() != 0 && maiorSeq.intValue() > 0)
		        {
		            PersistentLocalEntity itemEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{ cabVO.asBigDecimalOrZero("NUNOTA"), maiorSeq });

		            DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
		            
		            itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(BigDecimalUtil.getRounded(total.multiply(indiceIpiStCoeficiente), 2)));
		            itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
		
		            itemEntity.setValueObject((EntityVO) itemVO);

		            if (!ignorarKit && i == maxTentativasMelhora-1)
	                    ratearKit(itemVO);
		        }
	        }
        }
        // This runs at the end of every call, so when a second pass happens it runs in both the
        // inner and the outer call.
        if (ignorarKit)
            atualizarDescontoKit();
    }
    
    /**
     * VLRNOTA minus VLREMB when TIPIPIEMB is "I", VLRFRETE when TIPFRETE is "S", VLRSEG,
     * VLRDESTAQUE and, when paramManterJurosNota is set, VLRJURO.
     */
    private BigDecimal getVlrNota(DynamicVO cabVO)
	{
		BigDecimal vlrNota = BigDecimal.ZERO;

		BigDecimal vlrEmbalagem = BigDecimal.ZERO;

		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			vlrEmbalagem = cabVO.asBigDecimalOrZero("VLREMB");
		}
		
		BigDecimal vlrFrete = BigDecimal.ZERO;
		
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
		}
		
		vlrNota = cabVO.asBigDecimalOrZero("VLRNOTA").subtract(vlrEmbalagem)
				.subtract(vlrFrete)
				.subtract(cabVO.asBigDecimalOrZero("VLRSEG"))
				.subtract(cabVO.asBigDecimalOrZero("VLRDESTAQUE"));
		
		if (paramManterJurosNota)
		{
			vlrNota = vlrNota.subtract(cabVO.asBigDecimalOrZero("VLRJURO"));
		}
		
		return vlrNota;
	}
	//endregion
}
