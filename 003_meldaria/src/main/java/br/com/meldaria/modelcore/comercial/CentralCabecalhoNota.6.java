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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;

public class CentralCabecalhoNota {
	private static final MathContext mathCtx;
	private static final BigDecimal BIGD_100;
	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private ImpostosHelpper impostosHelpper = null;

	private boolean ignorarKit = false;
	private boolean paramAceitarRateioUnico = false;
	private boolean paramRateioPorVeiculo = false;
	
	static {
		// 64 significant digits for intermediate divisions. Final scale rounding is done
		// separately.
		mathCtx = new MathContext(64, RoundingMode.HALF_UP);
		BIGD_100 = BigDecimalUtil.valueOf(100L);
	}

	/**
	 * The note value without packaging (only for TIPIPIEMB "I"), freight (only for TIPFRETE "S"),
	 * insurance and VLRDESTAQUE.
	 */
	private BigDecimal getVlrNota(DynamicVO cabVO) {
		BigDecimal vlrEmbalagem = BigDecimal.ZERO;
		if ("I".equals(cabVO.asString("TIPIPIEMB"))) {
			vlrEmbalagem = cabVO.asBigDecimalOrZero("VLREMB");
		}

		BigDecimal vlrFrete = BigDecimal.ZERO;
		if ("S".equals(cabVO.asString("TIPFRETE"))) {
			vlrFrete = cabVO.asBigDecimalOrZero("VLRFRETE");
		}

		return cabVO.asBigDecimalOrZero("VLRNOTA").subtract(vlrEmbalagem).subtract(vlrFrete)
				.subtract(cabVO.asBigDecimalOrZero("VLRSEG")).subtract(cabVO.asBigDecimalOrZero("VLRDESTAQUE"));
	}

	private void distribuirJuroDesconto(BigDecimal descTot) throws Exception {
		// Nothing is done without interest or discount. A null descTot counts as zero in this test
		// only.
		if (cabVO.asDouble("VLRJURO") == 0.0D && BigDecimalUtil.getValueOrZero(descTot).doubleValue() == 0.0D) {
			return;
		}
		Collection<?> itens = this.dwfEntityFacade
				.findByDynamicFinder(new FinderWrapper("ItemNota",
						"this.NUNOTA = ? AND this.USOPROD <> 'S' AND this.USOPROD <> 'D' AND (this.CODPROMO IS NULL OR this.CODPROMO = 0)",
						new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		BigDecimal valorTotalItem = BigDecimal.ZERO;
		BigDecimal valorTotalNota = BigDecimal.ZERO;
		BigDecimal sequencia = BigDecimal.ZERO;
		BigDecimal quantidade = BigDecimal.ZERO;
		int decimaisValor = 0;

		for (Object element : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) element;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			// Any item-level discount aborts the whole distribution.
			if (itemVO.asDouble("VLRDESC") != 0.0D) {
				throw new IllegalStateException(
						"Distribuição de Juros/Desconto é imcomptível com Desconto por item.");
			}

			// The strict > keeps the first of equal totals. This item absorbs the rounding
			// difference later.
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
		// Coefficient = 1 + (VLRJURO - descTot) / item total. For example, total 200, interest 10
		// and discount 30 give 0.9. If the total is zero the division throws, and the coefficient
		// 1 leaves prices unchanged.
		try {
			coeficiente = BigDecimal.ONE
					.add(cabVO.asBigDecimalOrZero("VLRJURO").subtract(descTot).divide(valorTotalNota, mathCtx));
		} catch (Exception e) {
			coeficiente = BigDecimal.ONE;
		}

		BigDecimal curTotalNovo = BigDecimal.ZERO;
		for (Object element : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) element;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");

			// The unit price is rounded to the product's DECVLR, then the total is rebuilt from it
			// at 2 places. For example, VLRTOT 100, qty 3 and coefficient 0.95 give unit 31.67 and
			// total 95.01.
			itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asBigDecimal("VLRTOT").multiply(coeficiente)
					.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), prodVO.asInt("DECVLR")));

			itemVO.setProperty("VLRTOT", BigDecimalUtil
					.getRounded(itemVO.asBigDecimal("VLRUNIT").multiply(itemVO.asBigDecimal("QTDNEG")), 2));
			itemEntity.setValueObject((EntityVO) itemVO);

			curTotalNovo = curTotalNovo.add(itemVO.asBigDecimal("VLRTOT"));
			// This keeps the largest item's new total for the final adjustment.
			if (itemVO.asInt("SEQUENCIA") == sequencia.intValue()) {
				valorTotalItem = itemVO.asBigDecimal("VLRTOT");
			}
		}

		// Target total = original item sum + interest - discount. The rounding gap is pushed into
		// the largest item, found by SEQUENCIA.
		valorTotalNota = valorTotalNota.add(cabVO.asBigDecimal("VLRJURO").subtract(descTot));
		if (BigDecimalUtil.getRoundedDouble(curTotalNovo.doubleValue(), 2) != BigDecimalUtil
				.getRoundedDouble(valorTotalNota.doubleValue(), 2)
				&& sequencia.intValue() > 0) {
			BigDecimal dif = BigDecimalUtil.getRounded(valorTotalNota, 2)
					.subtract(BigDecimalUtil.getRounded(curTotalNovo, 2));
			BigDecimal novoVlrTot = valorTotalItem.add(dif);
			// The total is recomputed from the rounded unit price, so a small gap can remain when
			// DECVLR is low.
			BigDecimal novoVlrUnit = BigDecimalUtil.getRounded(novoVlrTot.divide(quantidade, mathCtx), decimaisValor);
			novoVlrTot = BigDecimalUtil.getRounded(novoVlrUnit.multiply(quantidade), 2);

			PersistentLocalEntity itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { cabVO.asBigDecimal("NUNOTA"), sequencia });
			DynamicVO maiorItemVO = (DynamicVO) itemEntity.getValueObject();

			maiorItemVO.setProperty("VLRTOT", novoVlrTot);
			maiorItemVO.setProperty("VLRUNIT", novoVlrUnit);
			itemEntity.setValueObject((EntityVO) maiorItemVO);
		}
		// VLRJURODIST must be copied before VLRJURO is zeroed. Zeroing the header values keeps
		// them from being applied a second time.
		cabVO.setProperty("VLRJURODIST", cabVO.asBigDecimal("VLRJURO"));
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));
		
		// Kit prices are spread to components only when all four parameters match.
		boolean ratearPrecoKitAosComponentes =
				MGECoreParameter.getParameterAsInt("com.edita.mp.ligada") == 1 &&
				MGECoreParameter.getParameterAsBoolean("com.explode.componentes.aba.mp") &&
				!MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.no.pa") &&
				!MGECoreParameter.getParameterAsBoolean("com.soma.preco.mp.extras"); 
		//se tem editar componentes ligado e xplodindo componentes ao inserir componentes
		if (ratearPrecoKitAosComponentes) {
			StringBuffer whereItensKit = new StringBuffer();
			//obter itens que possuem kit
			whereItensKit.append(" this.NUNOTA = ? ");
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND this.SEQUENCIA = VAR.SEQUENCIAORIG AND VAR.NUNOTA = VAR.NUNOTAORIG AND VAR.SEQUENCIAORIG <> 0) ");
			whereItensKit.append(" AND EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = this.CODPROD AND PRO.USOPROD = 'D') ");

			Collection<DynamicVO> itensNotaKit = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", whereItensKit.toString(),
						new Object[] { cabVO.asBigDecimal("NUNOTA")  }));

			for (DynamicVO itemKitVO : itensNotaKit) {
				SuporteKitHelper suporteKit = new SuporteKitHelper(itemKitVO);
				suporteKit.ratearKit();
			}
		}
	}
	
	private void distribuirNFE() throws Exception {
		if (this.cabVO.asDouble("VLRDESCTOT") == 0.0) {
			return;
		}

		BigDecimal maiorValor = BigDecimal.ZERO;
		BigDecimal total = BigDecimal.ZERO;
		BigDecimal maiorSeq = BigDecimal.ZERO;

		BigDecimal vlrTot = null;
		BigDecimal max = null;

		Collection<?> itens = this.dwfEntityFacade
				.findByDynamicFinder(getFinderItemNota());

		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0.0D) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil
						.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			// Algebraically this is VLRTOT minus VLRDESC, whichever base was chosen above: the
			// room left for more discount on the item, floored at zero below.
			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT"))
					.add(itemVO.asBigDecimalOrZero("VLRDESC")));
			if (max.doubleValue() < 0.0D) {
				max = BigDecimal.ZERO;
			}
			total = total.add(max);
			if (max.doubleValue() > maiorValor.doubleValue()) {
				maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
				maiorValor = max;
			}
		}
		// This fails when the room is too small for the header discount, and reports the available
		// room.
		if (total.doubleValue() == 0.0D || total.doubleValue() < this.cabVO.asDouble("VLRDESCTOT")) {
			throw new IllegalStateException(
					new StringBuilder().append("Não temos produtos que permitam o rateio do desconto.\nDesconto Disponível: ")
							.append(BigDecimalUtil.getRounded(total, 2)).toString());
		}

		// Each item gets VLRDESCTOT / total of room times its own room. For example, 30 over rooms
		// of 100 and 200 gives 10 and 20.
		BigDecimal coeficiente = this.cabVO.asBigDecimal("VLRDESCTOT").divide(total, mathCtx);
		BigDecimal totalNovo = BigDecimal.ZERO;
		BigDecimal descRepRed = BigDecimal.ZERO;
		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			if (itemVO.asDouble("VLRCUS") == 0.0D) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil
						.getRounded(itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);
			}
			max = vlrTot.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT"))
					.add(itemVO.asBigDecimalOrZero("VLRDESC")));
			if (max.doubleValue() < 0.0D) {
				max = BigDecimal.ZERO;
			}
			if (max.doubleValue() > 0.0D) {
				BigDecimal desc = BigDecimalUtil.getRounded(max.multiply(coeficiente), 2);
				// The VLRREPRED share is added to VLRDESC but not to totalNovo, so the remainder
				// below counts only the plain share.
				descRepRed = BigDecimalUtil.getRounded(desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx)
						.multiply(itemVO.asBigDecimalOrZero("VLRREPRED")), 2);
				itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed));
				if (itemVO.asDouble("VLRTOT") == 0.0D) {
					itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
				} else {
					itemVO.setProperty("PERCDESC", BigDecimalUtil
							.getRounded(itemVO.asBigDecimalOrZero("VLRDESC")
									.divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));
				}
				totalNovo = totalNovo.add(desc);
				itemEntity.setValueObject((EntityVO) itemVO);
				if (!ignorarKit) {
					ratearKit(itemVO);
				}
			}
		}
		// This is the remainder after rounding each share. For example, 10 over three equal rooms
		// gives 3.33 each, leaving 0.01 for the item with the largest room.
		total = this.cabVO.asBigDecimal("VLRDESCTOT").subtract(totalNovo);
		
		if (BigDecimalUtil.getRounded(total, 2).doubleValue() != 0.0D && maiorSeq.intValue() > 0) {
			PersistentLocalEntity itemEntity = this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
					new Object[] { this.cabVO.asBigDecimal("NUNOTA"), maiorSeq });

			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(total));
			itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC")
					.divide(itemVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100), 2));

			itemEntity.setValueObject((EntityVO) itemVO);
			if (!ignorarKit) {
				ratearKit(itemVO);
			}
		}
		
		// When kits are ignored per item, component percentages are updated once here instead.
		if (ignorarKit) {
			//atualizar os percentuais de desconto do(s) componente(s) do(s) kit(s) que tiveram desconto rateado
			atualizarDescontoKit();
		}
		
		// The header discount is zeroed once it lives in the items, so it is not discounted twice.
		this.cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		this.cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		this.cabVO.setProperty("VLRINDENIZDIST", this.cabVO.asBigDecimal("VLRINDENIZ"));
	}

	private boolean distribuirRateioNoDestino(String origemRat, NativeSql queRateio, Collection<BigDecimal> destinos, boolean ehRenegociacao)
			throws Exception {
		
		boolean rateou = false;
		double totalFaturado = 0.0D;
		int qtdRat = 0;

		ResultSet rset = queRateio.executeQuery();
		while (rset.next()) {
			totalFaturado += rset.getDouble("VALOR");
			qtdRat++;
		}

		// Rows are only spread when there are at least two, or exactly one and single rateio is
		// accepted. Otherwise nothing is inserted and false is returned.
		if ((qtdRat > 1) || ((qtdRat == 1) && (paramAceitarRateioUnico))) {
			BigDecimal codNat = null;
			BigDecimal codCenCus =  null;
			BigDecimal codProj =  null;
			BigDecimal codParc =  null;
			BigDecimal codSite =  null;
			BigDecimal codVeiculo = null;
			BigDecimal afericao = null;
			String tipoAfericao = null;
			double somaValor = 0.0D;
			double totalPercentual = 0.0D;

			boolean primeiraIteracao = true;
			
			// The query runs a second time. The first pass only summed VALOR and counted rows.
			rset = queRateio.executeQuery();
			// Only consecutive rows with the same nature, cost centre, project, partner and site
			// are merged into one group, so the query must return equal keys next to each other.
			// Each group is inserted when the next different key appears.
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

						// The session flag takes the renegotiation value only when the measurement
						// is empty.
						if (BigDecimalUtil.isEmpty(afericao))
							JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
					}
					primeiraIteracao = false;
					continue;
				} else if (paramRateioPorVeiculo &&
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODVEICULO")).compareTo(BigDecimalUtil.getValueOrZero(codVeiculo)) == 0 &&
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODNAT")).compareTo(BigDecimalUtil.getValueOrZero(codNat)) == 0 &&
						(rset.getLong("CODCENCUS") == BigDecimalUtil.getValueOrZero(codCenCus).intValue()) && 
						(rset.getInt("CODPROJ") == BigDecimalUtil.getValueOrZero(codProj).intValue()) && 
						 (rset.getInt("CODPARC") == BigDecimalUtil.getValueOrZero(codParc).intValue()) &&
						 (rset.getInt("CODSITE") == BigDecimalUtil.getValueOrZero(codSite).intValue())) {

					// The same key with a different non-empty measurement type cannot be merged,
					// so the whole distribution stops.
					if (StringUtils.getEmptyAsNull(rset.getString("TIPOAFERICAO")) != null && !rset.getString("TIPOAFERICAO").equals(tipoAfericao)) {
						throw new Exception("Verifique os rateios dos títulos de origem. \n" +
									"Existe dois rateios iguais com tipo de aferição diferente, não sendo possível distribuir os rateios nos títulos de destino de forma correta.");
					}
					
					somaValor += rset.getDouble("VALOR");
					continue;

				} else if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODNAT")).compareTo(BigDecimalUtil.getValueOrZero(codNat)) == 0 &&
						(rset.getLong("CODCENCUS") == BigDecimalUtil.getValueOrZero(codCenCus).intValue()) &&
						(rset.getInt("CODPROJ") == BigDecimalUtil.getValueOrZero(codProj).intValue()) && 
						(rset.getInt("CODPARC") == BigDecimalUtil.getValueOrZero(codParc).intValue()) &&
						(rset.getInt("CODSITE") == BigDecimalUtil.getValueOrZero(codSite).intValue())) {				
					somaValor += rset.getDouble("VALOR");
					continue;
				}

				BigDecimal percentual = BigDecimal.ZERO;
				if (totalFaturado > 0.0D) {
					// When the billed total is not positive, every share stays zero and the last
					// group gets 100.
					percentual = BigDecimalUtil.getRounded(somaValor / totalFaturado * 100.0D, 6);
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
					
					if (BigDecimalUtil.isEmpty(afericao))
						JapeSession.putProperty("nao.valida.afericao.nula.renegociacao", ehRenegociacao);
				}
			}

			// The last group gets 100 minus the sum of the earlier rounded shares, so the total is
			// exactly 100. For example, three equal groups give 33.333333, 33.333333 and
			// 33.333334.
			BigDecimal percentualRateio = BigDecimalUtil.getRounded(100.0D - totalPercentual, 6);
			inserirRateio(codNat, codCenCus, codProj, codParc, codSite, percentualRateio, origemRat, destinos, codVeiculo, afericao, tipoAfericao);
			rateou = true;
		}
		return rateou;
	}

	/**
	 * The helper is created once but reloaded with the current header on every call.
	 */
	private ImpostosHelpper getImpostosHelpper() throws Exception {
		if (impostosHelpper == null) {
			impostosHelpper = new ImpostosHelpper();
		}
		impostosHelpper.carregarNota(cabVO);
		return impostosHelpper;
	}
}
