package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class CentralCabecalhoNota {

	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private DynamicVO cabVO;

	private ImpostosHelpper impostosHelpper;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private boolean ignorarKit;

	private boolean paramAceitarRateioUnico;

	private boolean paramRateioPorVeiculo;
	
	/**
	 * Spreads header interest minus the discount argument over the eligible items in proportion to
	 * VLRTOT. Rounding leftovers go to the item with the largest total. Returns at once when both
	 * amounts are zero.
	 */
	private void distribuirJuroDesconto(BigDecimal AD_VLRDESCMAXNOTA) throws Exception {
		if ((cabVO.asDouble("VLRJURO") == 0) && (BigDecimalUtil.getValueOrZero(AD_VLRDESCMAXNOTA).doubleValue() == 0)) return;
		
		Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0 AND this.USOPROD <> 'S' AND this.USOPROD <> 'D' AND (this.CODPROMO IS NULL OR this.CODPROMO = 0)", new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		BigDecimal valorTotalItem = BigDecimal.ZERO;
		BigDecimal valorTotalNota = BigDecimal.ZERO;

		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal quantidade = BigDecimal.ZERO;
		int decimaisValor = 0;

		for (Iterator itItem = itens.iterator(); itItem.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRDESC") != 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02347", new IllegalStateException("Distribuição de Juros/Desconto é incompatível com Desconto por item."));
			}

			// Strict comparison keeps the first item on ties; its sequence, quantity and decimals
			// feed the rounding correction below.
			if (itemVO.asDouble("VLRTOT") > valorTotalItem.doubleValue()) {
				DynamicVO prodVO = itemVO.asDymamicVO("Produto");

				sequencia = itemVO.asBigDecimal("SEQUENCIA");
				quantidade = itemVO.asBigDecimal("QTDNEG");
				valorTotalItem = itemVO.asBigDecimal("VLRTOT");
				decimaisValor = prodVO.asInt("DECVLR");
			}

			valorTotalNota = valorTotalNota.add(itemVO.asBigDecimal("VLRTOT"));
		}

		BigDecimal coeficiente = null;

		try {
			// Example: VLRJURO 10, discount 0, item totals summing to 200 give 1.05, so an item of
			// 100 becomes 105. With no eligible items the total is zero, the division throws, and
			// the coefficient falls back to 1.
			coeficiente = BigDecimal.ONE.add(cabVO.asBigDecimalOrZero("VLRJURO").subtract(AD_VLRDESCMAXNOTA).divide(valorTotalNota, mathCtx));
		} catch (Exception e) {
			coeficiente = BigDecimal.ONE;
		}

		BigDecimal curTotalNovo = BigDecimal.ZERO;

		for (Iterator itItem = itens.iterator(); itItem.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");

			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRTOT").multiply(coeficiente).divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), prodVO.asInt("DECVLR")));
			// The total is rebuilt from the rounded unit price, so the items' sum can drift from
			// the target by a few cents.
			itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("QTDNEG")), 2));
			itemEntity.setValueObject((EntityVO) itemVO);

			curTotalNovo = curTotalNovo.add(itemVO.asBigDecimal("VLRTOT"));

			// Keeps the largest item's rounded new total, because the difference is applied to
			// that value and not the original one.
			if (itemVO.asInt("SEQUENCIA") == sequencia.intValue()) {
				valorTotalItem = itemVO.asBigDecimal("VLRTOT");
			}
		}

		// Target note total is the original sum plus interest minus discount.
		valorTotalNota = valorTotalNota.add(cabVO.asBigDecimal("VLRJURO").subtract(AD_VLRDESCMAXNOTA));

		if ((BigDecimalUtil.getRoundedDouble(curTotalNovo.doubleValue(), 2) != BigDecimalUtil.getRoundedDouble(valorTotalNota.doubleValue(), 2)) && (sequencia.intValue() > 0)) {
			BigDecimal dif = BigDecimalUtil.getRounded(valorTotalNota, 2).subtract(BigDecimalUtil.getRounded(curTotalNovo, 2));
			BigDecimal novoVlrTot = valorTotalItem.add(dif);
			// The difference is turned into a unit price and multiplied back. When the quantity
			// does not divide it evenly, a small remainder can stay.
			BigDecimal novoVlrUnit = BigDecimalUtil.getRounded(novoVlrTot.divide(quantidade, mathCtx), decimaisValor);
			novoVlrTot = BigDecimalUtil.getRounded(novoVlrUnit.multiply(quantidade), 2);

			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), sequencia });
			DynamicVO maiorItemVO = (DynamicVO) itemEntity.getValueObject();
			maiorItemVO.setProperty("VLRTOT", novoVlrTot);
			maiorItemVO.setProperty("VLRUNIT", novoVlrUnit);

			itemEntity.setValueObject((EntityVO) maiorItemVO);
		}

		// Interest moves to VLRJURODIST and the header amounts are zeroed, so a later call with a
		// zero discount argument returns at the first check.
		cabVO.setProperty("VLRJURODIST", cabVO.asBigDecimal("VLRJURO"));
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
		
		// Kit prices are spread to components only under this exact combination of four
		// parameters.
		boolean ratearPrecoKitAosComponentes = MGECoreParameter.getParameterAsInt("com.edita.mp.ligada") == 1 && MGECoreParameter.getParameterAsBoolean("com.explode.componentes.aba.mp") && !MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.no.pa") && !MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.extras"); 
		if (ratearPrecoKitAosComponentes) {
			StringBuffer whereItensKit = new StringBuffer();
			
			whereItensKit.append(" this.NUNOTA = ? ");
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND this.SEQUENCIA = VAR.SEQUENCIAORIG AND VAR.NUNOTA = VAR.NUNOTAORIG AND VAR.SEQUENCIAORIG <> 0) ");
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.USOPROD = 'D') ");
			
			Collection<DynamicVO> itensNotaKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", whereItensKit.toString(), new Object[] {cabVO.asBigDecimal("NUNOTA")}));
			for (DynamicVO itemKitVO : itensNotaKit) {
				SuporteKitHelper suporteKit = new SuporteKitHelper(itemKitVO);
				suporteKit.ratearKit();
			}
		}
	}

	/**
	 * Spreads header VLRDESCTOT over items by each item's headroom. The header discount is cleared
	 * at the end, so a repeat call returns at once.
	 */
	private void distribuirNFE() throws Exception {
		if (cabVO.asDouble("VLRDESCTOT") == 0) {
			return;
		}

		BigDecimal maiorValor = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal maiorSeq = BigDecimal.ZERO;

		BigDecimal vlrTot = null;
		BigDecimal max = null;

		Collection itens = dwfEntityFacade.findByDynamicFinder(getFinderItemNota(false));
		Iterator itItem = itens.iterator();

		while (itItem.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0)
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			else {
				vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}

			// Both branches reduce to VLRTOT minus VLRDESC. Example: VLRTOT 100, VLRDESC 10 gives
			// 90, whatever VLRCUS is.
			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).add(itemVO.asBigDecimalOrZero("VLRDESC")));

			if (max.doubleValue() < 0) {
				max = BigDecimal.ZERO;
			}

			total = total.add(max);

			if (max.doubleValue() > maiorValor.doubleValue()) {
				maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
				maiorValor = max;
			}

		}

		// Fails when the items' combined headroom cannot absorb the requested discount.
		if ((total.doubleValue() == 0) || (total.doubleValue() < cabVO.asDouble("VLRDESCTOT"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02348", new IllegalStateException("Não temos produtos que permitam o rateio do desconto.\nDesconto Disponível: " + BigDecimalUtil.getRounded(total, 2)));
		}

		// Never above 1 after the check above. Example: discount 30 over headroom 300 gives 0.1,
		// so an item with 90 of headroom receives 9.00.
		BigDecimal coeficiente = cabVO.asBigDecimal("VLRDESCTOT").divide(total, mathCtx);

		BigDecimal totalNovo = BigDecimal.ZERO;

		BigDecimal descRepRed = BigDecimal.ZERO;

		itItem = itens.iterator();

		while (itItem.hasNext()) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) itItem.next();
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0)
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			else {
				vlrTot = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}

			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).add(itemVO.asBigDecimalOrZero("VLRDESC")));

			if (max.doubleValue() < 0) {
				max = BigDecimal.ZERO;
			}

			if (max.doubleValue() <= 0)
				continue;
			BigDecimal desc = BigDecimalUtil.getRounded(max.multiply(coeficiente), 2);

			// Adds the same share of VLRREPRED. Example: 9 of discount on VLRTOT 100 with
			// VLRREPRED 20 adds 1.80.
			descRepRed = BigDecimalUtil.getRounded(desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(itemVO.asBigDecimalOrZero("VLRREPRED")), 2);

			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed));

			if (itemVO.asDouble("VLRTOT") == 0) {
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
			}

			// Only the header share is summed, so the remainder below covers rounding of
			// VLRDESCTOT alone.
			totalNovo = totalNovo.add(desc);

			itemEntity.setValueObject((EntityVO) itemVO);
			if (!ignorarKit) {
			    ratearKit(itemVO);
			}
		}

		total = cabVO.asBigDecimal("VLRDESCTOT").subtract(totalNovo);

		// The rounding remainder goes to the item with the most headroom, the first one on ties.
		if ((BigDecimalUtil.getRounded(total, 2).doubleValue() != 0) && (maiorSeq.intValue() > 0)) {
			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), maiorSeq });
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(total));

			itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
			itemEntity.setValueObject((EntityVO) itemVO);
            if (!ignorarKit) {
                ratearKit(itemVO);
            }

		}

		// With kits ignored per item, kit discounts are updated once after all items.
		if (ignorarKit) {
		    atualizarDescontoKit();
		}

		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
	}

	/**
	 * Reads the query twice. The first pass totals VALOR and counts rows. The second pass merges
	 * consecutive rows with the same key and inserts one rateio per group. Rows must come grouped
	 * by key, because only adjacent equal rows merge. Returns true only when rateios were
	 * inserted.
	 */
	private boolean distribuirRateioNoDestino(String origemRat, NativeSql queRateio, Collection<BigDecimal> destinos, boolean ehRenegociacao) throws Exception {
		boolean rateou = false;

		double totalFaturado = 0;
		int qtdRat = 0;

		ResultSet rset = queRateio.executeQuery();
		while (rset.next()) {
			totalFaturado += rset.getDouble("VALOR");
			qtdRat++;
		}

		// A single row is distributed only when the parameter allows it.
		if ((qtdRat > 1) || ((qtdRat == 1) && (paramAceitarRateioUnico))) {
			BigDecimal codNat = null;
			BigDecimal codCenCus = null;
			BigDecimal codProj = null;
			BigDecimal codParc = null;
			BigDecimal codSite = null;
			BigDecimal codVeiculo = null;
			BigDecimal afericao = null;
			String tipoAfericao = null;
			double somaValor = 0;
			double totalPercentual = 0;
			boolean primeiraIteracao = true;

			rset = queRateio.executeQuery();
			while (rset.next()) {
				if (primeiraIteracao) {
					codNat = rset.getBigDecimal("CODNAT");
					codCenCus = rset.getBigDecimal("CODCENCUS");
					codProj = rset.getBigDecimal("CODPROJ");
					codParc = rset.getBigDecimal("CODPARC");
					codSite = rset.getBigDecimal("CODSITE");
					somaValor = rset.getDouble("VALOR");
					
					if (paramRateioPorVeiculo) {
						codVeiculo = rset.getBigDecimal("CODVEICULO");
						afericao = rset.getBigDecimal("AFERICAO");
						tipoAfericao = rset.getString("TIPOAFERICAO");
						
					 	if (BigDecimalUtil.isEmpty(afericao)) {
					 		JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
					 	}
					 }
					primeiraIteracao = false;
					continue;
				}

				if (rateioIgual(codNat, codCenCus, codProj, codParc, codSite, codVeiculo, rset)) {
					// The same key with a different non-blank measurement type cannot be merged,
					// so processing stops.
					if (paramRateioPorVeiculo && (StringUtils.getEmptyAsNull(rset.getString("TIPOAFERICAO")) != null && !rset.getString("TIPOAFERICAO").equals(tipoAfericao))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02349", new Exception("Verifique os rateios dos títulos de origem. \nExiste dois rateios iguais com tipo de aferição diferente, não sendo possível distribuir os rateios nos títulos de destino de forma correta."));
					}
					somaValor += rset.getDouble("VALOR");
					continue;
				}

				BigDecimal percentual = BigDecimal.ZERO;

				if (totalFaturado > 0) {
					// Rounded to 6 decimals. With a zero total every group but the last gets 0.
					percentual = BigDecimalUtil.getRounded((somaValor / totalFaturado) * 100, 6);
				}

				totalPercentual += percentual.doubleValue();
				inserirRateio(codNat, codCenCus, codProj, codParc, codSite, percentual, origemRat, destinos, codVeiculo, afericao, tipoAfericao);
				codNat = rset.getBigDecimal("CODNAT");
				codCenCus = rset.getBigDecimal("CODCENCUS");
				codProj = rset.getBigDecimal("CODPROJ");
				codParc = rset.getBigDecimal("CODPARC");
				codSite = rset.getBigDecimal("CODSITE");
				somaValor = rset.getDouble("VALOR");
				
				if (paramRateioPorVeiculo) {
					codVeiculo = rset.getBigDecimal("CODVEICULO");
					afericao = rset.getBigDecimal("AFERICAO");
					tipoAfericao = rset.getString("TIPOAFERICAO");
					
					if (BigDecimalUtil.isEmpty(afericao)) {
						JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
					}
				}
			}
			
			// The last group takes whatever is left, so percentages add to exactly 100. Example:
			// three equal values give 33.333333, 33.333333 and 33.333334.
			BigDecimal percentualRateio = BigDecimalUtil.getRounded(100 - totalPercentual, 6);

			inserirRateio(codNat, codCenCus, codProj, codParc, codSite, percentualRateio, origemRat, destinos, codVeiculo, afericao, tipoAfericao);
			rateou = true;
		}

		return rateou;
	}

	/**
	 * The vehicle is compared only when rateio by vehicle is enabled.
	 */
	private boolean rateioIgual(BigDecimal codNat, BigDecimal codCencus, BigDecimal codProj, BigDecimal codParc, BigDecimal codSite, BigDecimal codVeiculo, ResultSet rs) throws Exception {
		return igual(rs.getBigDecimal("CODNAT"), codNat) && igual(rs.getBigDecimal("CODCENCUS"), codCencus) && igual(rs.getBigDecimal("CODPROJ"), codProj) && igual(rs.getBigDecimal("CODPARC"), codParc) && igual(rs.getBigDecimal("CODSITE"), codSite) && (!paramRateioPorVeiculo || igual(rs.getBigDecimal("CODVEICULO"), codVeiculo));
	}

	/**
	 * Null counts as zero, and scale is ignored, so 1.0 equals 1.00.
	 */
	private boolean igual(BigDecimal cod1, BigDecimal cod2) {
		return BigDecimalUtil.getValueOrZero(cod1).compareTo(BigDecimalUtil.getValueOrZero(cod2)) == 0;
	}

	/**
	 * Creates the helper once but reloads the current header into it on every call.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}

		impostosHelpper.carregarNota(cabVO);

		return impostosHelpper;
	}

}
