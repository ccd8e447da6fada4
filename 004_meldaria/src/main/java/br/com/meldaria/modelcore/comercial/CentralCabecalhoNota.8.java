package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CentralCabecalhoNota {
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);
	private DynamicVO cabVO;
	private DynamicVO topVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean paramArredondaDesconto2CasasDecimais;
	private boolean paramDistribuiJuros;
	private boolean ignorarKit;
	private boolean paramDistribuirDescontoAutomaticoSemImpostos;
	private boolean paramDistribuirDescontoAutomaticoComImpostosEmbutidos;

	private boolean paramBaseIPISemDescontoSaidas;
	private boolean paramBaseIPISemDescontoEntradas;
	private boolean paramDistribuirDescontoEmbutidoDescontoItem;

	/**
	 * Distribui proporcionalmente ao valor total dos itens o desconto informado no cabeçalho da nota.
	 *
	 * @throws Exception Erros relacionados com manipulação da nota.
	 */
	private void distribuirDescontoAutomaticoComImpostosEmbutidos(BigDecimal descontoPeDeNota) throws Exception {
		// A null or zero discount ends the method without touching any item.
		if (BigDecimalUtil.getValueOrZero(descontoPeDeNota).doubleValue() == 0) {
			return;
		}
		// Runs only when embedded-tax distribution is on and neither interest distribution nor the
		// distribution without taxes is enabled.
		if (paramDistribuiJuros || !paramDistribuirDescontoAutomaticoComImpostosEmbutidos || paramDistribuirDescontoAutomaticoSemImpostos) {
			return;
		}
		FinderWrapper finder = getFinderItemNota(true);
		// Largest items come first. itensNota keeps this order, so phase two hands leftover
		// discount to the biggest items first.
		finder.setOrderBy("this.VLRTOT DESC");
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
		if (itens == null || itens.isEmpty()) {
			return;
		}
		String nomeProcesso = "'Distribuição de desconto automática com impostos embutidos'";
		boolean ehCompraComIPISemDesconto = paramBaseIPISemDescontoEntradas && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"));
		boolean ehVendaComIPISemDesconto = paramBaseIPISemDescontoSaidas && ComercialUtils.ehVenda(cabVO.asString("TIPMOV"));
		/*
		 * - Total: Soma de tudo que esta embutido no valor [VLRTOTAL_COM_IMPOSTO]
		 * -Máximo Desconto Total: Soma dos máximos permitidos dos itens [VALOR_MAXIMO_DESCONTO]
		 */
		BigDecimal vlrTotalItensComImposto = BigDecimal.ZERO;
		BigDecimal valorMaximoDeDesconto = BigDecimal.ZERO;
		BigDecimal totalMaximoDeDesconto = BigDecimal.ZERO;
		BigDecimal totalDescSemImpostosDosItens = BigDecimal.ZERO;
		/*
		 * Utilizar LinkedHashMap, para manter a ordem
		 */
		Map<PersistentLocalEntity, DynamicVO> itensNota = new LinkedHashMap<>();
		// Somar VlrTOT e Impostos Embutidos do item.
		for (Iterator<?> ite = itens.iterator(); ite.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			/*
			 * Ignorar Itens que do tipo [Uso e Consumo] [USOPROD = S]
			 * Ignorar Itens que não possuem valor:
			 */
			if ("S".equals(itemVO.asString("USOPROD")) || itemVO.asBigDecimalOrZero("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
				continue;// Não mexer
			}
			BigDecimal vlrIPI_Calculado = itemVO.asBigDecimalOrZero("VLRIPI");
			BigDecimal vlrSUBST_Calculado = itemVO.asBigDecimalOrZero("VLRSUBST");
			/*
			 * Recalcular Impostos Embutidos (IPI e ST) caso exista desconto no item. Fazer rateio em proporção com o desconto do item.
			 */
			if (itemVO.asBigDecimalOrZero("VLRDESC").compareTo(BigDecimal.ZERO) > 0) {
				// Valor Liquido= VLR - DESC
				BigDecimal valorLiquido = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
				BigDecimal indice_PeloDesconto = BigDecimal.ZERO;
				if (vlrIPI_Calculado.compareTo(BigDecimal.ZERO) > 0) {
					// Scales the tax from the net value up to the gross VLRTOT so it matches the
					// undiscounted base. For example, with VLRTOT 100, VLRDESC 20 and VLRIPI 8,
					// the index is 0.1 and the IPI becomes 10.
					indice_PeloDesconto = vlrIPI_Calculado.divide(valorLiquido, mathCtx);
					vlrIPI_Calculado = itemVO.asBigDecimalOrZero("VLRTOT").multiply(indice_PeloDesconto, mathCtx);
				}
				if (vlrSUBST_Calculado.compareTo(BigDecimal.ZERO) > 0) {
					indice_PeloDesconto = vlrSUBST_Calculado.divide(valorLiquido, mathCtx);
					vlrSUBST_Calculado = itemVO.asBigDecimalOrZero("VLRTOT").multiply(indice_PeloDesconto, mathCtx);
				}
			}
			// ----- Novos campos criados em item para fazer os cálculos ----------
			itemVO.setAceptTransientProperties(true);
			// Transient properties must be enabled before these helper fields are set. The base
			// subtracts the item's own discount only when that flag is on.
			itemVO.setProperty("VLRTOTAL_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOT")
					.subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO));
			itemVO.setProperty("SOMA_IMPOSTOS", BigDecimal.ZERO);
			itemVO.setProperty("VALOR_MAXIMO_DESCONTO", BigDecimal.ZERO);
			// Se tem substituição Tributária?
			if (!"N".equals(topVO.asString("SOMASUBST")) && vlrSUBST_Calculado.compareTo(BigDecimal.ZERO) > 0) {
				// ST is added to the base unless the TOP sets SOMASUBST to N.
				itemVO.setProperty("VLRTOTAL_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").add(vlrSUBST_Calculado));
				itemVO.setProperty("SOMA_IMPOSTOS", itemVO.asBigDecimalOrZero("SOMA_IMPOSTOS").add(vlrSUBST_Calculado));
			}
			// Se tem IPI?
			if (!"N".equals(topVO.asString("SOMARIPI")) && vlrIPI_Calculado.compareTo(BigDecimal.ZERO) > 0 && !ehVendaComIPISemDesconto && !ehCompraComIPISemDesconto) {
				// IPI is added only when the TOP sums it and the IPI base is not kept without
				// discount for this purchase or sale.
				itemVO.setProperty("VLRTOTAL_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").add(vlrIPI_Calculado));
				itemVO.setProperty("SOMA_IMPOSTOS", itemVO.asBigDecimalOrZero("SOMA_IMPOSTOS").add(vlrIPI_Calculado));
			}
			if (itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}// Não rateia o desconto para os itens com valores zerados
			InfoItemNota infoItemNota = new InfoItemNota(itemVO);
			/*
			 * Definir o limite de desconto para o item.
			 */
			BigDecimal percDescMax = getDescMaxProd(prodVO);
			// The limit is the percentage of the item's discountable value, rounded to 2 places or
			// to the product's DECVLR. For example, 200 at 10% gives 20, which is then raised by
			// the overcharged value and lowered by the undercharged value.
			valorMaximoDeDesconto = BigDecimalUtil.getRounded(infoItemNota.getValorParaDesconto().multiply(percDescMax).divide(BIGD_100, mathCtx), paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));
			valorMaximoDeDesconto = valorMaximoDeDesconto.add(infoItemNota.getValorCobradoAMais()).subtract(infoItemNota.getValorCobradoAMenos());
			// Accumulated before the positive check, so items with a zero or negative limit still
			// count toward the ceiling tested after phase one.
			totalMaximoDeDesconto = totalMaximoDeDesconto.add(valorMaximoDeDesconto);
			/*
			 * Só participam do rateio os itens que admitem desconto; o limite do item fica guardado em VALOR_MAXIMO_DESCONTO.
			 */
			if (valorMaximoDeDesconto.compareTo(BigDecimal.ZERO) > 0) {
				// Only items that admit some discount enter the map and the total used as the
				// divisor.
				itemVO.setProperty("VALOR_MAXIMO_DESCONTO", valorMaximoDeDesconto);
				itensNota.put(itemEntity, itemVO);// guardar item para depois rateio
				vlrTotalItensComImposto = vlrTotalItensComImposto.add(itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO"));
			}
		}
		if (vlrTotalItensComImposto.doubleValue() == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06567",
					new Exception(nomeProcesso + "\nNão temos produtos que permitam o rateio do desconto.\n" + "\nDesconto a Distribuir: " + BigDecimalUtil.getRounded(descontoPeDeNota, 2) + "\n"
							+ "\nTotal máximo de desconto permitido para todos os itens: " + BigDecimalUtil.getRounded(valorMaximoDeDesconto, 2)));
		}
		// -----------------------------------------------------------
		// Se informado desconto que é maior que valor de Produtos + impostos.
		// -----------------------------------------------------------
		if (descontoPeDeNota.compareTo(vlrTotalItensComImposto) > 0.0) {
			// Rejects a discount larger than the total, with taxes, of the items that can take
			// part.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06568", new Exception(String.format("A %s não pode ser usada porque o valor do desconto é maior que a soma do valor de (Produtos e Impostos).", nomeProcesso)));
		}
		// Saber qual item possui maior valor para ratear o possivel resto que sobra do desconto.
		DynamicVO itemVOMaiorValor = null;
		// utilizaremos o maior item que não tem impostos embutidos.
		DynamicVO itemVOMaiorValorSemIpiSemST = null;
		// A single rate applied to every item's total with taxes. For example, a discount of 30
		// over 300 gives 0.1, so an item worth 110 takes 11.
		BigDecimal percDescNotaCalc = descontoPeDeNota.divide(vlrTotalItensComImposto, mathCtx);// Calcular um percentual de desconto
		BigDecimal vlrDescDistribuido = BigDecimal.ZERO;
		// Calcula a distribuição simples.-----------------------
		for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
			DynamicVO itemVO = (DynamicVO) entry.getValue();
			itemVO.setProperty("VLRDESC_COM_IMPOSTO", itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").multiply(percDescNotaCalc, mathCtx));
			vlrDescDistribuido = vlrDescDistribuido.add(itemVO.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO"));
			if (itemVOMaiorValor == null || itemVO.asBigDecimalOrZero("VLRTOT").compareTo(itemVOMaiorValor.asBigDecimalOrZero("VLRTOT")) > 0) {
				itemVOMaiorValor = itemVO;
			}
			// Checks the stored VLRIPI and VLRSUBST, not the recalculated values or the TOP flags,
			// so an item with a tax that is not summed still counts as taxed here.
			if (itemVO.asBigDecimalOrZero("VLRIPI").compareTo(BigDecimal.ZERO) != 0 || itemVO.asBigDecimalOrZero("VLRSUBST").compareTo(BigDecimal.ZERO) != 0) {
				continue;
			} // Não possui IPI e ST
			if (itemVOMaiorValorSemIpiSemST == null) {
				itemVOMaiorValorSemIpiSemST = itemVO;
				continue;
			}
			if (itemVO.asBigDecimalOrZero("VLRTOT").compareTo(itemVOMaiorValorSemIpiSemST.asBigDecimalOrZero("VLRTOT")) > 0) {
				itemVOMaiorValorSemIpiSemST = itemVO;
			}
		}
		// Verificar se distribuiu todo o desconto ou se sobrou para eu distribuir.
		if (vlrDescDistribuido.compareTo(descontoPeDeNota) != 0) { // Diferença de arredondamento no rateio.
			BigDecimal valorDiferenca = descontoPeDeNota.subtract(vlrDescDistribuido);
			// Colocar o valor no item de maior valor, para que possa sanar a diferença do rateio.
			if (itemVOMaiorValorSemIpiSemST != null) {
				itemVOMaiorValorSemIpiSemST.setProperty("VLRDESC_COM_IMPOSTO", itemVOMaiorValorSemIpiSemST.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO").add(valorDiferenca));
			} else if (itemVOMaiorValor != null) {
				itemVOMaiorValor.setProperty("VLRDESC_COM_IMPOSTO", itemVOMaiorValor.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO").add(valorDiferenca));
			}
		}
		BigDecimal vlrTotalLiqComImpostos = BigDecimal.ZERO;// Valor com imposto - desconto pra cada item
		BigDecimal vlrTotSemImpostos = BigDecimal.ZERO;// Valor s/ imposto pra cada item
		BigDecimal vlrDescSemImpostos = BigDecimal.ZERO;// desconto s/ imposto pra cada item
		BigDecimal vlrDescTemp = BigDecimal.ZERO;// var auxiliar para manipular descontos
		BigDecimal descRepRed = BigDecimal.ZERO;
		BigDecimal saldoDeDesconto = BigDecimal.ZERO;// Saldo total do desconto que ficou em item não comporta o descontou --> FALTA
		BigDecimal percDosImpostosSobreProduto = BigDecimal.ZERO;
		BigDecimal percDeDescontoSobreProduto = BigDecimal.ZERO;
		BigDecimal valorTotalNovosImpostos = BigDecimal.ZERO;
		/*
		 * Distribuição --- Calcula desconto (SEM IMPOSTOS) para cada item. Primeira fase: lança em cada item o desconto que ele comporta.
		 * Segunda fase: completar o desconto com o saldo que restou.
		 */
		for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
			PersistentLocalEntity itemEntity = entry.getKey();
			DynamicVO itemVO = (DynamicVO) entry.getValue();
			// Converts the with-tax discount back to a base without taxes by keeping the same net
			// ratio. For example, base 100 plus taxes 10 gives a total of 110. A share of 11
			// leaves 99, a ratio of 0.9, so the value without taxes is 90 and the discount without
			// taxes is 10.
			vlrTotalLiqComImpostos = itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO").subtract(itemVO.asBigDecimalOrZero("VLRDESC_COM_IMPOSTO"));
			vlrTotSemImpostos =
					vlrTotalLiqComImpostos.divide(itemVO.asBigDecimalOrZero("VLRTOTAL_COM_IMPOSTO"), mathCtx)
							.multiply(itemVO.asBigDecimalOrZero("VLRTOT")
									.subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO), mathCtx);
			vlrDescSemImpostos = itemVO.asBigDecimalOrZero("VLRTOT").subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO).subtract(vlrTotSemImpostos);
			totalDescSemImpostosDosItens = totalDescSemImpostosDosItens.add(vlrDescSemImpostos);
			/*
			 * Verificar limite de saldo para desconto.
			 * IF (Limite OK)
			 * {
			 * Lançar desconto no item.
			 * } else {
			 * Lançar no item o maximo permitido pelo item. e aculular a diferença
			 * }
			 */
			if (itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").compareTo(vlrDescSemImpostos.add(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO)) < 0) {
				// When the computed discount (plus the existing VLRDESC if that flag is on)
				// exceeds the item's limit, VLRDESC is replaced by the limit truncated to 2
				// places. The shortfall goes to saldoDeDesconto, and the zeroed limit keeps phase
				// two away from this item.
				vlrDescTemp = BigDecimalUtil.truncate(itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO"), 2);
				BigDecimal vlrDescAtual = itemVO.asBigDecimalOrZero("VLRDESC");
				itemVO.setProperty("VLRDESC", vlrDescTemp);
				if (itemVO.asBigDecimalOrZero("VLRDESC").subtract(paramDistribuirDescontoEmbutidoDescontoItem ? vlrDescAtual : BigDecimal.ZERO).compareTo(vlrDescSemImpostos) < 0) {
					saldoDeDesconto = saldoDeDesconto.add(vlrDescSemImpostos.subtract(vlrDescTemp));
				}
				itemVO.setProperty("VALOR_MAXIMO_DESCONTO", BigDecimal.ZERO);// Zerar para essesconto não ser usado após
				continue;// Ir para o próximo item
			}
			/*
			 * Nota: Arredondar o desconto em 2 casas decimais.
			 */
			vlrDescTemp = BigDecimalUtil.getRounded(vlrDescSemImpostos, 2);
			// Rounding to 2 places leaves a remainder in saldoDeDesconto, and the item's remaining
			// limit shrinks by the amount applied.
			itemVO.setProperty("VLRDESC", (paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO).add(vlrDescTemp));
			saldoDeDesconto = saldoDeDesconto.add(vlrDescSemImpostos.subtract(vlrDescTemp)); // Diferença do arredondamento, para distribuir depois
			itemVO.setProperty("VALOR_MAXIMO_DESCONTO", itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").subtract(vlrDescTemp));
		}
		/*
		 * FIM PRIMEIRA PARTE do processo!!!! Verificar se ainda sobrou algo pra distribuir. caso sobre fazer a distribuição mais uma fase 2.
		 */
		if (totalDescSemImpostosDosItens.doubleValue() == 0 || totalDescSemImpostosDosItens.doubleValue() > totalMaximoDeDesconto.doubleValue()) {
			// Fails when phase one produced no discount, or when the discount without taxes
			// exceeds the sum of all item limits.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06569", new Exception(nomeProcesso + "\nNão temos produtos que permitam o rateio do desconto.\n" + "\nDesconto a distribuir sem os impostos: "
					+ BigDecimalUtil.getRounded(totalDescSemImpostosDosItens, 2) + "\n" + "\nTotal máximo de desconto permitido para todos os itens: " + BigDecimalUtil.getRounded(totalMaximoDeDesconto, 2)));
		}
		// Se essa value de saldoDeDesconto.abs() >= 0,01 então houve sobra, falta do desconto e necessita ser rateado sobre os itens onde VALOR_MAXIMO_DESCONTO > 0.
		if (saldoDeDesconto.abs().doubleValue() >= 0.01) {
			// Stops as soon as the balance falls below 0.01 in absolute value, so later items keep
			// their discount unchanged.
			for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); saldoDeDesconto.abs().doubleValue() >= 0.01 && ite.hasNext();) {
				Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
				PersistentLocalEntity itemEntity = entry.getKey();
				DynamicVO itemVO = (DynamicVO) entry.getValue();
				if (itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").compareTo(BigDecimal.ZERO) <= 0) {
					continue; // Item não pode ter mais desconto
				}
				// A negative balance from rounding up never satisfies this test, so it falls
				// through and adds a negative rounded amount, which lowers the discount of the
				// first item with a remaining limit.
				if (itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").compareTo(saldoDeDesconto) < 0) {
					vlrDescTemp = BigDecimalUtil.truncate(itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO"), 2);
					itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(vlrDescTemp));
					saldoDeDesconto = saldoDeDesconto.subtract(vlrDescTemp);
					itemVO.setProperty("VALOR_MAXIMO_DESCONTO", BigDecimal.ZERO);// Zerar para essesconto não ser usado após
					continue;// Ir para o próximo item
				}
				vlrDescTemp = BigDecimalUtil.getRounded(saldoDeDesconto, 2);
				itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(vlrDescTemp));
				saldoDeDesconto = saldoDeDesconto.subtract(vlrDescTemp);
				itemVO.setProperty("VALOR_MAXIMO_DESCONTO", itemVO.asBigDecimalOrZero("VALOR_MAXIMO_DESCONTO").subtract(vlrDescTemp));
			}
			// Every item was visited and a balance of at least 0.01 remains, so the distribution
			// is refused.
			if (saldoDeDesconto.abs().doubleValue() >= 0.01) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06570", new Exception(
						String.format("A %s não pode ser usada porque já passou por todos os itens e ainda sobrou %s para ser distribuído.", nomeProcesso, BigDecimalUtil.getRounded(saldoDeDesconto, 2))));
			}
		}
		/*
		 * Recalcular o percentual de desconto de cada item e gravar os itens.
		 */
		for (Iterator<Map.Entry<PersistentLocalEntity, DynamicVO>> ite = itensNota.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<PersistentLocalEntity, DynamicVO> entry = ite.next();
			PersistentLocalEntity itemEntity = entry.getKey();
			DynamicVO itemVO = (DynamicVO) entry.getValue();
			// Items with a zero VLRTOT were skipped when the map was filled, so the divisions
			// below always have a nonzero VLRTOT.
			if (itemVO.asDouble("VLRTOT") == 0) {
				itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				// ----------- Voltando com os impostos -------------------
				// Soma dos impostos / valor do item = indice de impostos do item.
				percDosImpostosSobreProduto = itemVO.asBigDecimalOrZero("SOMA_IMPOSTOS")
						.divide(itemVO.asBigDecimalOrZero("VLRTOT").subtract(paramDistribuirDescontoEmbutidoDescontoItem ? itemVO.asBigDecimalOrZero("VLRDESC") : BigDecimal.ZERO), mathCtx);
				// Valor Liquido do item x indice de impostos do item.
				valorTotalNovosImpostos =
						itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"))
								.multiply(percDosImpostosSobreProduto, mathCtx);
				// Utilizar o percentual para Recalcular [itemVO.asBigDecimalOrZero("VLRDESC")] do item
				percDeDescontoSobreProduto =
						itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx);
				// PERCDESC is VLRDESC over VLRTOT as a percentage with 8 places. For example, 10
				// over 100 gives 10.00000000.
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(percDeDescontoSobreProduto.multiply(BIGD_100), 8));
			}
			// Writes the changed VO back to its entity. Only items in the map are written, so
			// skipped items keep their values.
			itemEntity.setValueObject((EntityVO) itemVO);
			/*
			 * Rateio do desconto no Kit de Produtos - Manter itens componentes do kit alinhado com itens principal do kit.
			 */
			if (!ignorarKit) {
				ratearKit(itemVO);
			}
		}
		/*
		 * O desconto do cabeçalho já foi distribuído nos itens, então é zerado para não ser calculado de novo no processo de impostos.
		 */
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		// The discount now lives on the items, and this flag is set to S on the header.
		cabVO.setProperty("DISDESAUTIMPEMB", "S");
		/*
		 * Com o kit ignorado no rateio, alinhar os componentes dos kits com o item principal.
		 */
		if (ignorarKit) {
			atualizarDescontoKit();
		}
	}
	
}
