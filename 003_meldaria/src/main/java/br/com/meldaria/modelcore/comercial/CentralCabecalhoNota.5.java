package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CentralCabecalhoNota {

	/**
	 * Every division here passes this 64-digit HALF_UP context, so quotients such as the
	 * coefficients never throw for non-terminating expansions.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	private DynamicVO cabVO;

	private PersistentLocalEntity cabEntity; // PersistentLocalEntity da nota atual

	private DynamicVO topVO;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean paramArredondaDesconto2CasasDecimais;

	private boolean ignorarKit;

	/**
	 * Cancels the note. WMS stock is reversed, the cancellation is recorded, and related CTe,
	 * freight and cupom-fiscal financials are undone before the header entity is removed.
	 */
	private void concluirCancelamento(DynamicVO cabVO, CancelamentoNotaCtx cancelCtx) throws Exception {
		JdbcWrapper jdbc = null;

		barraCancelamentoSeOrigemRemessa(cancelCtx);

		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		barraCancelamentoSeVinculadaMDFe(cabVO.asBigDecimal("NUNOTA"), jdbc);

		try {
			ComercialUtils.ligaProvisaoFinBatch(jdbc);

			// This reads a JVM system property, not a database parameter.
			if (Boolean.getBoolean("wms.habilita.retorno.cancelamento")) {
				// This per-thread map starts empty for each WMS step and is always removed in the
				// finally block.
				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());
				WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				wmsHelper.cancelarSeparacaoWms(cabVO.asBigDecimal("NUNOTA"));
			}

			if ((cancelCtx.geraRecebimentoWMS) && (WmsHelper.temOcorrenciaEstoqueWMS(cabVO.asBigDecimal("NUNOTA"), jdbc))) {

				// A dock is mandatory only when WMS receiving was requested and the note has WMS
				// stock occurrences.
				if (cancelCtx.docaRecebimentoWMS == null) {
                    throw new Exception("Doca de Entrada não informada!");
                }


				WmsHelper wmsHelper = new WmsHelper(cancelCtx.codUsuLogado);
				WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);

				WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

				MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

				wmsHelper.ajustaEstoqueNotaDevolucaoWMS(cabVO.asBigDecimal("NUNOTA"), cancelCtx.dtRecebimentoWMS, cancelCtx.docaRecebimentoWMS);
			}

			// Grava a nota como cancelada
			gravarNotaCancelada(cancelCtx);

			// Estorna o financeiro quando a nota é de cupom fiscal
			if (ComercialUtils.ehCupomFiscal(cabVO.asBigDecimal("NUNOTA")))
            {
                ComercialUtils.estornaFinanceiro(cabVO.asBigDecimal("NUNOTA"), cancelCtx.codUsuLogado, dwfEntityFacade);
            }

			ComercialUtils.removeRelacionamentosCTe(cabVO, dwfEntityFacade);

			if (("L".equals(cabVO.getProperty("STATUSNOTA"))) && (cabVO.getProperty("NUNOTAPEDFRET") != null))
            {
                ComercialUtils.excluirFaturamentoFrete(cabVO, dwfEntityFacade);
            }


			// This local shadows the cabEntity field. The header is looked up again, so the
			// removal works on the stored row.
			PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { cabVO.asBigDecimal("NUNOTA") });

			// The logged user is written into the VO handed to the entity right before remove, so
			// the removal carries that user.
			cabVO.setProperty("CODUSU", cancelCtx.getCodUsuLogado());
			cabEntity.setValueObject((EntityVO) cabVO);
			cabEntity.remove();
		} finally {
			// This runs on failure as well. Removing the thread-local keeps a pooled thread from
			// carrying stale WMS data into the next request.
			ComercialUtils.processaProvisaoFinBatch(jdbc);

			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();

			WmsHelper.CacheCenter.unregistry();

			jdbc.closeSession();
		}
	}

	private void removeLigacoesRemessa(DynamicVO cabVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		dwfEntityFacade.removeByCriteria(finder);
	}

	public static boolean ehPacoteRemessa(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		return ehPacoteRemessa(cabVO);
	}

	public static boolean ehPacoteRemessa(DynamicVO cabVO) throws Exception {
		if (cabVO.asInt("NUREM") > 0) {
            return true;
        }
        return false;
	}

	/**
	 * Loads one header VO for each note number returned by getNotasRemessa.
	 */
	private Collection<DynamicVO> getNotasRemessaVO(BigDecimal nuNota) throws Exception {
		Collection<DynamicVO> notas = new ArrayList<>();
		for (BigDecimal nunota : getNotasRemessa(nuNota)) {
			notas.add((DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nunota }));
		}
		return notas;
	}

	/**
	 * The result holds nuNota itself when it exists, plus every note linked to it through NUREM in
	 * either direction, directly or transitively.
	 */
	public Collection<BigDecimal> getNotasRemessa(BigDecimal nuNota) throws Exception {
		Collection<BigDecimal> nuNotas = new ArrayList<>();

		getNotasGeradasRemessa(nuNota, nuNotas);

		return nuNotas;
	}

	/**
	 * Walks NUREM links both ways: the note, the note it points to, and the notes pointing to it.
	 * It recurses on each new number.
	 */
	private void getNotasGeradasRemessa(BigDecimal nuNota, Collection<BigDecimal> notas) throws Exception {
		JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT NUNOTA ");
		sql.appendSql(" FROM TGFCAB");
		sql.appendSql(" WHERE NUNOTA = :NUNOTA ");
		sql.appendSql("   OR NUNOTA IN (SELECT NUREM FROM TGFCAB WHERE NUNOTA = :NUNOTA) ");
		sql.appendSql("   OR NUREM = :NUNOTA ");
		sql.setNamedParameter("NUNOTA", nuNota);
		ResultSet rset = null;
		try {
			for (rset = sql.executeQuery(); rset.next();) {
				BigDecimal nota = rset.getBigDecimal(1);
				// This membership check is what ends the recursion. Without it, A→B→A links would
				// loop forever.
				if (!notas.contains(nota))
			    {
					notas.add(nota);
					getNotasGeradasRemessa(rset.getBigDecimal(1), notas);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void atualizarNuRemCanceladas(Map<BigDecimal, BigDecimal> nuRemByNota) throws Exception {
		for (Map.Entry<BigDecimal, BigDecimal> entry : nuRemByNota.entrySet()) {
			BigDecimal nuNota = entry.getKey();
			BigDecimal nuRem = entry.getValue();
			atualizarNuRemNotaCancelada(nuNota, nuRem);
		}
	}

	/**
	 * Writes nuRem back onto the cancelled-note rows for nuNota. If no rows match, nothing
	 * changes.
	 */
	private void atualizarNuRemNotaCancelada(BigDecimal nuNota, BigDecimal nuRem) throws Exception {
		Collection<PersistentLocalEntity> notas = this.dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNota }));

		for (PersistentLocalEntity cabEntity : notas) {
			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			cabVO.setProperty("NUREM", nuRem);
			cabEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * Clears NUREM on every note that has one and deletes its CompraVendavariosPedido links. The
	 * returned map, note → previous NUREM, is the only record left for restoring it later.
	 */
	private Map<BigDecimal, BigDecimal> limparNuRem(Collection<DynamicVO> notas)
			throws Exception, PersistenceException {
		Map<BigDecimal, BigDecimal> nuRemByNota = new HashMap<>();

		for (DynamicVO cabVO : notas) {
			if (cabVO.asBigDecimal("NUREM") != null) {
				nuRemByNota.put(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("NUREM"));

				PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
						cabVO.asBigDecimal("NUNOTA"));
				// The VO reloaded from the entity replaces the loop VO, so the write starts from
				// the stored state.
				cabVO = (DynamicVO) cabEntity.getValueObject();
				cabVO.setProperty("NUREM", null);
				cabEntity.setValueObject((EntityVO) cabVO);

				removeLigacoesRemessa(cabVO);
			}
		}

		return nuRemByNota;
	}

	/**
	 * Spreads a header discount over the items in proportion to each item's maximum allowed
	 * discount. A rounding residual is then pushed onto one item.
	 */
	private void distribuirAutomatico(BigDecimal descTot) throws Exception {
		// A null or zero discount leaves items and header untouched.
		if (BigDecimalUtil.getValueOrZero(descTot).doubleValue() == 0.0){
            return;
        }

		BigDecimal maiorValor = BigDecimal.ZERO; // maior desconto ainda disponível num item
		BigDecimal total = BigDecimal.ZERO; // soma dos descontos máximos dos itens
		BigDecimal totalIpi = BigDecimal.ZERO; // parcela de IPI sobre o desconto disponível
		BigDecimal totalSt = BigDecimal.ZERO; // parcela de ST sobre o desconto disponível
		BigDecimal maiorSeq = BigDecimal.ZERO; // sequência do item com o maior desconto disponível
		BigDecimal cobradoAMais = null; // valor cobrado acima do custo
		BigDecimal vlrTot = null;
		BigDecimal max = null;

		Collection<?> itens = this.dwfEntityFacade.findByDynamicFinder(getFinderItemNota());
		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");

			cobradoAMais = BigDecimal.ZERO;
			if (itemVO.asDouble("VLRCUS") == 0.0) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);

				if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
                {
                    cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
                }
			}

			// For example, cost 10 × qty 5 gives vlrTot 50. With DESCMAX 10%, max is 5.00. When
			// VLRCUS is 0, VLRTOT is used instead.
			max = BigDecimalUtil.getRounded(
					vlrTot.multiply(prodVO.asBigDecimalOrZero("DESCMAX")).divide(BIGD_100, mathCtx),
					this.paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));

			// The total takes the full max plus any surcharge over cost, before max is reduced to
			// what remains available.
			total = total.add(max).add(cobradoAMais);
			// Continuing the example with VLRTOT 60 and VLRDESC 0: max = 5 − (50 − 60) − 0 = 15.
			max = max.subtract(vlrTot.subtract(itemVO.asBigDecimalOrZero("VLRTOT")))
					.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));

			if ((max.doubleValue() > 0.0) && (itemVO.asDouble("VLRTOT") > 0.0)) {
				if ((!"N".equals(this.topVO.asString("SOMASUBST"))) && (itemVO.asDouble("VLRSUBST") > 0.0)) {
                    totalSt = totalSt.add(BigDecimalUtil.getRounded(
							max.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2));
                }

				if ((!"N".equals(this.topVO.asString("SOMARIPI"))) && (itemVO.asDouble("VLRIPI") > 0.0)) {
                    totalIpi = totalIpi.add(BigDecimalUtil.getRounded(
							max.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2));
                }
			}

			// The item with the largest remaining discount, among those allowing one, later
			// absorbs the rounding residual.
			if ((prodVO.asDouble("DESCMAX") > 0.0) && (max.doubleValue() > maiorValor.doubleValue())) {
				maiorSeq = itemVO.asBigDecimalOrZero("SEQUENCIA");
				maiorValor = max;
			}
		}

		// If the allowed total cannot cover the requested discount, nothing is written.
		if ((total.doubleValue() == 0.0) || ((total.doubleValue() < descTot.doubleValue()))) {
			throw new IllegalStateException(
					"Não temos produtos que permitam o rateio do desconto.\n" + "Desconto Disponível: "
							+ BigDecimalUtil.getRounded(descTot, 2));
		}

		// Coeficientes calculados antes do rateio dos itens
		BigDecimal coeficiente = descTot.divide(total.add(totalSt).add(totalIpi), mathCtx);
		BigDecimal coeficienteSemIpiSt = descTot.divide(total, mathCtx);
		// Ratio that scales the residual. For example, descTot 30, total 100, ST 10, IPI 10 gives
		// 0.25 / 0.30 ≈ 0.8333.
		BigDecimal indiceIpiStCoeficiente = coeficiente.divide(coeficienteSemIpiSt, mathCtx);

		// Calculando os totais para atualizar VLRDESC e PERCDESC nos ITENS
		BigDecimal totalNovo = BigDecimal.ZERO;
		BigDecimal totalItensSemDesconto = BigDecimal.ZERO;
		BigDecimal descRepRed = BigDecimal.ZERO;
		BigDecimal descSt = BigDecimal.ZERO;
		BigDecimal descIpi = BigDecimal.ZERO;
		boolean temStOuIpi = false;
		for (Object item : itens) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) item;
			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			BigDecimal desc;
			// Items with no allowed discount only count toward the note total.
			if (prodVO.asDouble("DESCMAX") <= 0.0) {

				totalItensSemDesconto = totalItensSemDesconto.add(itemVO.asBigDecimal("VLRTOT"))
						.subtract(itemVO.asBigDecimal("VLRDESC"))
						.add("N".equals(this.topVO.asString("SOMASUBST")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRSUBST"))
						.add("N".equals(this.topVO.asString("SOMARIPI")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRIPI"));
				continue;
			}

			cobradoAMais = BigDecimal.ZERO;
			descSt = BigDecimal.ZERO;
			descIpi = BigDecimal.ZERO;
			if (itemVO.asDouble("VLRCUS") == 0.0) {
				vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
			} else {
				vlrTot = BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRCUS").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2);

				if (itemVO.asDouble("VLRTOT") > vlrTot.doubleValue())
                {
                    cobradoAMais = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").subtract(vlrTot), 2);
                }
			}

			// Unlike the first pass, this max is not reduced by the discount already applied.
			max = cobradoAMais.add(BigDecimalUtil.getRounded(vlrTot
					.multiply(prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx)),
					this.paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR")));
			// For example, max 15 × coeficiente 0.25 gives desc 3.75.
			desc = BigDecimalUtil.getRounded(max.multiply(coeficiente),
					this.paramArredondaDesconto2CasasDecimais ? 2 : prodVO.asInt("DECVLR"));

			if ((!"N".equals(this.topVO.asString("SOMASUBST"))) && (itemVO.asDouble("VLRSUBST") > 0.0) && (itemVO.asDouble("VLRTOT") > 0.0)) {
				descSt = BigDecimalUtil.getRounded(desc.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRSUBST"), 2);
				temStOuIpi = true;
			}

			if ((!"N".equals(this.topVO.asString("SOMARIPI"))) && (itemVO.asDouble("VLRIPI") > 0.0) && (itemVO.asDouble("VLRTOT") > 0.0)) {
				descIpi = BigDecimalUtil.getRounded(desc.doubleValue() / itemVO.asDouble("VLRTOT") * itemVO.asDouble("VLRIPI"), 2);
				temStOuIpi = true;
			}

			// The ST/IPI shares above use desc before this cap.
			if (desc.doubleValue() > max.doubleValue())
            {
                desc = max;
            }

			if (itemVO.asDouble("VLRTOT") == 0.0) {
				descRepRed = BigDecimal.ZERO;
			} else {
				descRepRed = BigDecimalUtil.getRounded(
						desc.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx)
								.multiply(itemVO.asBigDecimalOrZero("VLRREPRED")),
						2);
			}

			// The new discount adds to the existing one. The ST/IPI shares are netted out because
			// they reduce the taxes included in the total.
			itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC").add(desc).add(descRepRed)
					.subtract(descIpi).subtract(descSt));

			if (itemVO.asDouble("VLRTOT") == 0.0) {
				itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
			} else {
				itemVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(
						itemVO.asBigDecimalOrZero("VLRDESC")
								.divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(BIGD_100),
						2));
			}

			totalNovo = totalNovo.add(itemVO.asBigDecimal("VLRTOT"))
					.subtract(itemVO.asBigDecimal("VLRDESC"))
					.add("N".equals(this.topVO.asString("SOMASUBST")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRSUBST"))
					.add("N".equals(this.topVO.asString("SOMARIPI")) ? BigDecimal.ZERO : itemVO.asBigDecimalOrZero("VLRIPI"))
					.subtract(descSt).subtract(descIpi).subtract(descRepRed);

			itemEntity.setValueObject((EntityVO) itemVO);
            if (!this.ignorarKit)
            {
                ratearKit(itemVO);
            }
		}

		// diferença entre o total dos itens após o rateio e o valor da nota
		total = BigDecimalUtil.getRounded(
				totalNovo.add(totalItensSemDesconto).subtract(getVlrNota(cabVO)), 2);

		// The whole discount now lives on the items, so header-level discount and interest are
		// cleared.
		cabVO.setProperty("VLRDESCTOT", BigDecimal.ZERO);
		cabVO.setProperty("PERCDESC", BigDecimal.ZERO);
		cabVO.setProperty("VLRJURO", BigDecimal.ZERO);

		cabVO.setProperty("VLRINDENIZDIST", cabVO.asBigDecimal("VLRINDENIZ"));

		// Número de passadas de ajuste da diferença restante
		int maxTentativasMelhora = 1;
		// Only one adjustment pass runs.
		for (int i = 0; i < maxTentativasMelhora; i++) {
			// Havendo ST ou IPI, recalcula o ICMS e usa como diferença a variação do VLRNOTA
			if ((temStOuIpi) && (cabVO.asBigDecimalOrZero("VLRNOTA").compareTo(getVlrNota(cabVO)) != 0)) {
				BigDecimal vlrNotaAtual = cabVO.asBigDecimalOrZero("VLRNOTA");

				cabEntity.setValueObject((EntityVO) cabVO);

				ImpostosHelpper helper = new ImpostosHelpper();
				helper.referenciarNota(cabVO, cabEntity);
				helper.setForcarRecalculo(true);
				helper.recalculoICMS(cabVO.asBigDecimal("NUNOTA"));

				// Se o valor da nota mudou com o recálculo, a diferença passa a ser essa variação
				if (vlrNotaAtual.compareTo(cabVO.asBigDecimalOrZero("VLRNOTA")) != 0) {
					total =
							BigDecimalUtil.getRounded(vlrNotaAtual.subtract(cabVO.asBigDecimalOrZero("VLRNOTA")), 2);
				}
			}


			// The residual goes to a single item, scaled to exclude the ST/IPI portion. Without a
			// candidate item (maiorSeq 0), the residual stays.
			if ((BigDecimalUtil.getRounded(total, 2).doubleValue() != 0.0) && (maiorSeq.intValue() > 0)) {
				PersistentLocalEntity itemEntity =
						this.dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
								new Object[] {
										cabVO.asBigDecimalOrZero("NUNOTA"),
										maiorSeq });
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

				itemVO.setProperty("VLRDESC", itemVO.asBigDecimalOrZero("VLRDESC")
						.add(BigDecimalUtil.getRounded(total.multiply(indiceIpiStCoeficiente), 2)));
				itemVO.setProperty("PERCDESC",
						BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRDESC").divide(itemVO.asBigDecimalOrZero("VLRTOT"), mathCtx).multiply(BIGD_100),
								2));


				itemEntity.setValueObject((EntityVO) itemVO);
                // The kit is re-split only after the last adjustment, so it sees the final item
                // discount.
                if ((!this.ignorarKit) && (i == maxTentativasMelhora - 1))
                {
                    ratearKit(itemVO);
                }
			}
		}
		// When per-item kit splitting was skipped, kit discounts are updated once here.
		if (this.ignorarKit)
        {
            atualizarDescontoKit();
        }
	}
}
