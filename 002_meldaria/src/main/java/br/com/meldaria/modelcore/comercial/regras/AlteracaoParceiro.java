/*
 * Business rule tied to the note header's persistence lifecycle that reacts when CODPARC changes.
 * The before-insert and before-update hooks call validarAlteracoes only when CODPARC is among the
 * modifying fields; the update path first sets the session property "e.alteracao.parceiro".
 * validarAlteracoes blocks partner changes on updates whose TOP moves third-party stock and
 * refreshes NUFOP and ISSRETIDO. On updates it also re-derives item prices, taxes, CFO and
 * benefits, then recomputes header discounts. After every insert or update, PIS/COFINS is
 * recalculated whatever field changed.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class AlteracaoParceiro extends RegraAdapter {
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC")) {
			validarAlteracoes(ctx, true);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC")) {
			JapeSession.putProperty("e.alteracao.parceiro", true);

			validarAlteracoes(ctx, false);
		}
	}

	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception {
		calcularPisCofinsDeson(ctx);
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception {
		calcularPisCofinsDeson(ctx);
	}

	/**
	 * Binds the helper to the header VO and its entity before the calculation runs.
	 */
	private void calcularPisCofinsDeson(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		impostosHelper.referenciarNota(cabVO, ctx.getPrePersistEntityState().getEntity());

		/* Passado o Deson como false e o Pis Cofins como true, usando assim o valor da nota do campo */
		impostosHelper.calcularPisCofinsDeson(cabVO, false, true);
	}

	/**
	 * Null-aware inequality: two nulls are equal, exactly one null counts as different, otherwise
	 * equals decides. E.g. (null, 5) gives true and (5, 5) gives false.
	 */
	private boolean isDifferent(Object o1, Object o2) {
		if (o1 == null) {
			if (o2 == null) {
				return false;
			}
		} else if (o2 != null) {
			return !o1.equals(o2);
		}
		return true;
	}

	/**
	 * inserindo is true only from beforeInsert; in that case the block that rebuilds items and
	 * taxes and the event-44 check are skipped.
	 */
	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		DynamicVO oldCabVO = ctx.getPrePersistEntityState().getOldVO();
		DynamicVO oldParceiroVO = null;

		ImpostosHelpper impostosHelper = new ImpostosHelpper();
		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		// Obtem o parceiro da nota anterior (modo de atualização)
		if (oldCabVO != null) {
			oldParceiroVO = oldCabVO.asDymamicVO("Parceiro");
		}

		BigDecimal oldCodParc = null;
		if (oldParceiroVO != null) {
			oldCodParc = oldParceiroVO.asBigDecimal("CODPARC");
		}

		// Rejects the update when the TOP's ATUALESTTERC is anything other than "N", including
		// null, and the partner code differs from the old one; a missing old partner also counts
		// as different.
		if ((!inserindo) && (!"N".equals(topVO.asString("ATUALESTTERC")))
				&& (isDifferent(parceiroVO.asBigDecimal("CODPARC"), oldCodParc))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05148",
					new IllegalStateException("Parceiro não pode ser alterado em TOP que atualizam estoque de Terceiros."));
		}

		// Everything below, including ISSRETIDO and the credit/debit notice, is skipped when the
		// partner code is zero.
		if (cabVO.asInt("CODPARC") == 0) {
			return; // Sem parceiro nao faz sentido recalcular valores
		}

		// NUFOP is re-derived only when a previous partner exists and its code differs numerically
		// (compareTo, so 1 and 1.0 match); a null result keeps the current NUFOP.
		if ((oldParceiroVO != null)
				&& (oldParceiroVO.asBigDecimal("CODPARC").compareTo(cabVO.asBigDecimal("CODPARC")) != 0)) {
			BigDecimal nuFinalidadeOp = CACHelper.getFinalidadeOperacao(cabVO.asBigDecimal("CODPARC"), topVO);
			cabVO.setProperty("NUFOP", nuFinalidadeOp != null ? nuFinalidadeOp : cabVO.asBigDecimal("NUFOP"));
		}

		/*
		 * No controle de O.S, deve ser buscado o estado da combo "Reteve ISS" no cadastro do CONTRATO, para armazenar na
		 * O.S
		 */

		boolean buscaIssRetidoContrato = (Boolean) MGECoreParameter.getParameter("os.busca.issretido.contrato");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// While a note duplication is in progress (session property present), ISSRETIDO is kept as
		// it came instead of being re-derived.
		boolean ehDuplicacaoNota = JapeSession.getProperty("Cabecalho.nunota.duplicando") != null;
		
		if (!ehDuplicacaoNota) {
			// With the parameter on and a contract linked, RETEMISS from the Contrato record wins;
			// otherwise the retention comes from notaRetemIss on the header.
			if ((buscaIssRetidoContrato) && (cabVO.asInt("NUMCONTRATO") != 0)) {

				// Buscar isseretido contrato
				DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato",
						new Object[] { cabVO.asBigDecimal("NUMCONTRATO") });
				cabVO.setProperty("ISSRETIDO", conVO.asString("RETEMISS"));
			} else {
				cabVO.setProperty("ISSRETIDO", ImpostosHelpper.notaRetemIss(cabVO));
			}
		}

		if (!inserindo) {
			// Loads the note into the helper, which the later IRF, CFO and ICMS calls on the same
			// helper then work from.
			impostosHelper.carregarNota(cabVO);
			// VLRIRF is replaced by the helper's freight IRF only when TIPFRETE is "S" and the new
			// partner has RETEMINSS "S".
			if ("S".equals(cabVO.asString("TIPFRETE")) && ("S".equals(parceiroVO.asString("RETEMINSS")))) {
				BigDecimal vlrIRFFrete = impostosHelper.getVlrIRFFrete();

				cabVO.setProperty("VLRIRF", vlrIRFFrete);
			}

			impostosHelper.atualizaCFO(nuNota);

			// Substring tests on the hyphenated lists: a TIPMOV of "C" gives ehCompra, "V" gives
			// ehVenda.
			boolean ehCompra = "O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1;
			boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;

			int tipTabPreco = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();

			// Items are re-initialized for the new partner when the price-table type is 2
			// (non-purchases only), 3, 4 or 9, or for a sale with dynamic pricing. E.g. a purchase
			// with type 2 gives false, a purchase with type 3 gives true.
			boolean reinicializaParceiro = ((!ehCompra) && (tipTabPreco == 2)) || (tipTabPreco == 3)
					|| tipTabPreco == 4 || tipTabPreco == 9
					|| (ehVenda) && (CalculoPrecoDinamico.isCalcularPrecoDinamico(cabVO));

			boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));
			// ISS is recomputed on purchases whose old partner was a Simples supplier with a
			// positive ALIQISSRETSIMPLES and whose old note retained ISS.
			boolean recalcularISS = (ehCompra) && ("S".equals(oldParceiroVO.asString("SIMPLES")))
					&& ("S".equals(oldParceiroVO.asString("FORNECEDOR")))
					&& (oldParceiroVO.asDouble("ALIQISSRETSIMPLES") > 0.0D)
					&& ("S".equals(ImpostosHelpper.notaRetemIss(oldCabVO)));

			String calcIcms = topVO.asString("CALCICMS");
			if ((reinicializaParceiro) || (recalcularISS)) {
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(
						new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));

				boolean recalcularImpostos = false;
				// Each item is changed in its VO and written back with setValueObject so the
				// changes reach the entity.
				for (PersistentLocalEntity itemNotaEntity : itensNota) {
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
					if (reinicializaParceiro) {
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));

						// Cupom fiscal follow-up notes keep their item values; only inicializaNota
						// runs for them.
						if (!isCupomFiscal) {
							centralItemNota.recalcularValores("CODPARC", null, itemNotaVO, nuNota);

							int tipTabPrecos = ((BigDecimal) MGECoreParameter
									.getParameter("os.tipo.tabela.preco")).intValue();
							// With type-2 price tables and a currency TOP, the currency fields are
							// recomputed from VLRMOEDA and current values are kept in transient
							// *_OLD properties, which needs setAceptTransientProperties(true)
							// first.
							if ((tipTabPrecos == 2) && ("S".equals(topVO.asString("OPERCOMMOEDA")))) {
								CACHelper.DecimaisGerais decimais = CACHelper.DecimaisGerais.build(cabVO, itemNotaVO);
								BigDecimal vlrCotacaoMoeda = cabVO.asBigDecimal("VLRMOEDA");
								CACHelper.recalcularValoresMoeda(cabVO, itemNotaVO, "VLRUNITMOE", vlrCotacaoMoeda,
										decimais);
								CACHelper.recalcularValoresMoeda(cabVO, itemNotaVO, "VLRDESCMOE", vlrCotacaoMoeda,
										decimais);
								CACHelper.recalcularValoresMoeda(cabVO, itemNotaVO, "QTDNEG", vlrCotacaoMoeda,
										decimais);

								itemNotaVO.setAceptTransientProperties(true);
								itemNotaVO.setProperty("VLRUNIT_OLD", itemNotaVO.asBigDecimalOrZero("VLRUNIT"));
								itemNotaVO.setProperty("VLRDESC_OLD", itemNotaVO.asBigDecimalOrZero("VLRDESC"));
								itemNotaVO.setProperty("VLRTOT_OLD", itemNotaVO.asBigDecimalOrZero("VLRTOT"));

								itemNotaVO.setProperty("VLRUNITMOE_OLD", itemNotaVO.asBigDecimalOrZero("VLRUNITMOE"));
								itemNotaVO.setProperty("VLRDESCMOE_OLD", itemNotaVO.asBigDecimalOrZero("VLRDESCMOE"));
								itemNotaVO.setProperty("VLRTOTMOE_OLD", itemNotaVO.asBigDecimalOrZero("VLRTOTMOE"));
							}
						}
					}

					// Clears BASEISS, VLRISS and ALIQISS only on items with USOPROD "S".
					if ((recalcularISS) && ("S".equals(itemNotaVO.asString("USOPROD")))) {
						itemNotaVO.setProperty("BASEISS", null);
						itemNotaVO.setProperty("VLRISS", null);
						itemNotaVO.setProperty("ALIQISS", null);
					}

					// A single item lacking BASEIPI, or a re-initialized purchase whose partner's
					// TEMIPI flag changed, is enough to force full tax recalculation for the note.
					if ((itemNotaVO.asBigDecimal("BASEIPI") == null)
							|| ((reinicializaParceiro) && (ehCompra) && (isDifferent(oldParceiroVO
									.asString("TEMIPI"), parceiroVO.asString("TEMIPI"))))) {
						recalcularImpostos = true;
					}

					// For sales whose TOP CALCICMS is not G, B or A, CODTRIB is cleared on every
					// item.
					if ((ehVenda) && (!"G".equals(calcIcms)) && (!"B".equals(calcIcms)) && (!"A".equals(calcIcms))) {


						itemNotaVO.setProperty("CODTRIB", null);
					}

					itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				}

				if (recalcularImpostos) {
					impostosHelper.setForcarRecalculo(true);
				}

				// ICMS runs once after the loop, skipping kit items, so it sees every item update
				// made above.
				impostosHelper.setIgnorarCalculoItensKit(true);
				impostosHelper.calculaICMS(true);
			} else {
				// Sem reinicializar os itens, apenas recalcula o ICMS da nota
				if ("L".equals(cabVO.asString("STATUSNOTA")) || (!"G".equals(topVO.asString("CALCICMS")))) {
					if ((!isCupomFiscal) && (!"B".equals(topVO.asString("CALCICMS")))) {
						impostosHelper.setForcarRecalculo(true);
					}
					impostosHelper.recalculoICMS(cabVO, oldCabVO);
				}
			}

			// Items are fetched again so benefit data is filled from the header as it stands after
			// the tax steps.
			Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { cabVO.asBigDecimal("NUNOTA") }));
			if (!itens.isEmpty()) {
				Iterator<?> iterator = itens.iterator();
				while (iterator.hasNext()) {
					PersistentLocalEntity itemEntity = (PersistentLocalEntity) iterator.next();
					DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

					CACHelper.preencheBeneficioItem(dwfEntityFacade, itemVO, cabVO);
					itemEntity.setValueObject((EntityVO) itemVO);
				}
			}

			// Header flex discount/surcharge is recalculated last, after item values are settled.
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
		}

		// Any credit/debit notice from returns compensation is added as a message on the rule bus,
		// on insert and update alike.
		String avisoCreditoDebito = CompensacaoDevolucaoHelper.getAvisoCreditoDebito(cabVO);
		if (avisoCreditoDebito != null) {
			ctx.getBarramentoRegra().addMensagem(avisoCreditoDebito);
		}

		// Release event 44 is checked only on updates.
		if (!inserindo) {
			LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
		}
	}
}
