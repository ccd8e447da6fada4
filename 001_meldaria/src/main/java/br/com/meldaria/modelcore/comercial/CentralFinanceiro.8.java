package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro {

	private DynamicVO cabVO = null;
	private DynamicVO oldCabVO = null;
	private DynamicVO tpvVO = null;
	private EntityFacade dwfEntityFacade = null;

	// Indica se é recalculada a data de vencimento dos títulos vencidos na data do faturamento do pedido de venda
	private boolean paramRecalcularDtVencParcelasVencidas = false;

	private static class VencimentoAPrazoParam {
		Timestamp dtBaseVct = null;
		Timestamp dataInicialCalcPrazo = null;
		Timestamp dataInicialCalcPrazoAjustado = null;
		Timestamp dtNeg = null;
		int desdobramento = 0;
		int diaFixo = 0;
		int mesAnterior = 0;
		int ano = 0;
		boolean vctNegoc = false;

		BigDecimal codParc = null;

		DynamicVO finVO = null;
		DynamicVO parcVO = null;
		DynamicVO ppgVO = null;
	}

	private void calcularVencimentoAPrazo(VencimentoAPrazoParam param) throws Exception {
		NavegadorLinearVencimento nav = NavegadorLinearVencimento.getInstance();

		if (nav != null) {
			// With a registered navigator, desdobramento 0 takes the current due date and later
			// ones advance by the installment's PRAZO. The fixed-day rules below are skipped.
			Timestamp dt = (param.desdobramento == 0 ? nav.getVencimentoAtual() : nav.proximoVencimento(param.ppgVO.asInt("PRAZO")));
			param.finVO.setProperty("DTPRAZO", dt);
			// VENCNAOUTIL 0 adjusts a non-working due date through vctSegunda. Value 2 postpones
			// it, and any other non-zero value passes postergar false. DTPRAZO keeps the date
			// before this adjustment.
			int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");

			if (vencNaoUtil == 0) {
				dt = ComercialUtils.vctSegunda(dt, cabVO, param.codParc);
			} else {
				boolean postergar =  (vencNaoUtil == 2);
				dt = ComercialUtils.vencimentoDiaUtil(dt, cabVO, param.codParc, postergar);
			}

			param.finVO.setProperty("DTVENC", dt);
		} else {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(param.dtBaseVct.getTime());
			cal.add(Calendar.DAY_OF_MONTH, param.ppgVO.asInt("PRAZO"));

			Timestamp dataFixaVencimento = null;
			// This session property is parsed as dd/MM/yyyy. When present, it supplies the fixed
			// day of month. For desdobramento 1 with FIXAVENC "S", the calendar also jumps to that
			// date, and the counting start becomes that date minus PRAZO with the time cleared.
			// For example, 15/04 with PRAZO 30 gives 16/03.
			String strDataFixaVencimento = StringUtils.getEmptyAsNull((String)JapeSession.getProperty("br.com.meldaria.mgefin.fixa.vencimento"));
			if(strDataFixaVencimento != null) {
				SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy");
				dataFixaVencimento = new Timestamp(dtf.parse(strDataFixaVencimento).getTime());

				if(param.desdobramento==1 && "S".equals(tpvVO.asString("FIXAVENC"))) {
					cal.setTimeInMillis(dataFixaVencimento.getTime());
					param.diaFixo = cal.get(Calendar.DAY_OF_MONTH);

					Calendar calBase = new GregorianCalendar();
					calBase.setTimeInMillis(dataFixaVencimento.getTime());
					calBase.add(Calendar.DAY_OF_MONTH, param.ppgVO.asInt("PRAZO") * -1);
					param.dataInicialCalcPrazo = new Timestamp(TimeUtils.clearTime(calBase.getTimeInMillis()));
				}
			} else {
				param.diaFixo = cal.get(Calendar.DAY_OF_MONTH);
			}
			// Trata fixação dos dias
			if (param.ppgVO.asInt("PRAZO") > 0 && "S".equals(tpvVO.asString("FIXAVENC"))) {
				// mesAnterior 0 means the previous installment fell in January. A date landing in
				// March is then pulled back to the last day of February by subtracting its own day
				// of month. For example, 05/03 minus 5 days gives 28/02, or 29/02 in a leap year.
				if (param.mesAnterior == 0 && cal.get(Calendar.MONTH) == Calendar.MARCH) {
					cal.add(Calendar.DAY_OF_MONTH, -1 * cal.get(Calendar.DAY_OF_MONTH));
				} else {
					// When this installment lands in the same month as the previous one, it moves
					// to the last day of the following month so two installments never share a
					// month. mesAnterior starts at -1, so the first installment never matches.
					if(param.mesAnterior == cal.get(Calendar.MONTH)) {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
						cal.add(Calendar.DAY_OF_MONTH, 1);
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					}
					int mesAux = cal.get(Calendar.MONTH);
					param.ano = cal.get(Calendar.YEAR);
					// Calendar months are zero-based, so mesAux 1 is February. A fixed day above
					// 28 in February, or a fixed day of 31 in any month, falls back to the month's
					// last day instead of letting Calendar roll into the next month. For example,
					// diaFixo 30 in February 2023 gives 28/02.
					if ((mesAux != 1 || param.diaFixo <= 28) && param.diaFixo != 31) {
						cal.set(Calendar.DAY_OF_MONTH, param.diaFixo);
						cal.set(Calendar.MONTH, mesAux);
						cal.set(Calendar.YEAR, param.ano);
					} else {
						cal.setTimeInMillis(TimeUtils.getMonthEnd(cal.getTimeInMillis()));
					}
				}
				param.mesAnterior = cal.get(Calendar.MONTH);
			}

			// DTFIX is used only while DTVENC is still empty. Both callers clear DTVENC before
			// calling.
			if (param.finVO.getProperty("DTVENC") == null && (param.ppgVO.getProperty("DTFIX") != null)) {
				param.finVO.setProperty("DTVENC", param.ppgVO.getProperty("DTFIX"));
			} else if (param.ppgVO.asInt("PRAZO") > 0) {
				if (MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.regra.vencimento.dias.fixos")) {
					ComercialUtils.ajustaDiaPagamentoParceiro(param.parcVO, cal);
				}

				param.finVO.setProperty("DTPRAZO", new Timestamp(cal.getTimeInMillis()));

				int vencNaoUtil = param.ppgVO.asInt("VENCNAOUTIL");
				if (vencNaoUtil == 0) {
					cal.setTimeInMillis(ComercialUtils.vctSegunda(new Timestamp(cal.getTimeInMillis()),cabVO, param.codParc).getTime());
				} else {
					boolean postergar =  (vencNaoUtil == 2);
					cal.setTimeInMillis(ComercialUtils.vencimentoDiaUtil(new Timestamp(cal.getTimeInMillis()),cabVO, param.codParc, postergar).getTime());
				}
			}

			// This fallback covers installments whose DTVENC is still unset, such as PRAZO 0
			// without DTFIX. The first installment takes DTNEG when the base date equals DTNEG;
			// otherwise the calendar date is used with the time cleared.
			if (param.finVO.getProperty("DTVENC") == null) {
				if (param.desdobramento == 0 && param.vctNegoc) {
					param.finVO.setProperty("DTVENC", param.dtNeg);
				} else {
					param.finVO.setProperty("DTVENC", new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis())));
				}
			}
		}
	}

	/**
	 * Due dates are recomputed only when at least one title of the note falls due before
	 * dtBaseVencto, compared by date without time. The navigator is registered before that check
	 * either way.
	 */
	public void recalcularVencimento(Timestamp dtBaseVencto) throws Exception {

		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		// Recupera os financeiros
		Collection<PersistentLocalEntity> financeirosEntities = getFinanceirosNota(cabVO);

		boolean recalcularVencimento = false;
		for (PersistentLocalEntity finEntity : financeirosEntities) {
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
			Timestamp dtVenc = TimeUtils.clearTime(finVO.asTimestamp("DTVENC"));
			Timestamp dtBase = TimeUtils.clearTime(dtBaseVencto);
			if (dtVenc.before(dtBase)) {
				recalcularVencimento = true;
				break;
			}
		}

		if (!recalcularVencimento) {
			return;
		}

		// Recupera as parcelas
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		// Titles and installments are paired by position, with installments ordered by PRAZO, so
		// both counts must match.
		if (parcelasPagamentos.size() != financeirosEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02800", new Exception("Não é possível recalcular o vencimento dos financeiros. A quantidade de títulos da nota é diferente da quantidade de parcelas do Tipo de Negociação."));
		}

		Iterator<PersistentLocalEntity> itFin = financeirosEntities.iterator();
		Iterator<DynamicVO> itPpg = parcelasPagamentos.iterator();

		Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
		VencimentoAPrazoParam param = null;
		// Sub-type "1" sets every due date straight to the base date, so param stays null and is
		// only read in the other branch.
		if (!"1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
			param = new VencimentoAPrazoParam();
			param.dtNeg = dtNeg;
			param.dtBaseVct = dtBaseVencto;
			param.dataInicialCalcPrazo = param.dtBaseVct;
			param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
			param.vctNegoc = dtNeg.getTime() == dtBaseVencto.getTime();
			param.parcVO = cabVO.asDymamicVO("Parceiro");
			param.codParc = cabVO.asBigDecimal("CODPARC");
			// The same param object is reused across the loop, so mesAnterior, diaFixo and ano
			// carry from one installment to the next.
			param.mesAnterior = -1;
			param.diaFixo = 0;
			param.ano = 0;
			param.desdobramento = 0;
		}

		while (itFin.hasNext() && itPpg.hasNext()) {
			PersistentLocalEntity finEntity = itFin.next();
			DynamicVO ppgVO = itPpg.next();
			DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

			finVO.setProperty("DTVENC", null); // Zerar a DTVENC para que calcularVencimentoAPrazo() utilize a data base
			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				try {
					// A DESDOBRAMENTO that is not numeric keeps the previous installment's value.
					param.desdobramento = Integer.valueOf(finVO.asString("DESDOBRAMENTO"));
				} catch (Exception ignored) {
				}

				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}

			finEntity.setValueObject((EntityVO) finVO);
		}
	}

	/**
	 * Copies due dates from the order's titles onto the invoice's titles by position. It returns
	 * without change when either side has no titles, and throws CORE_E02801 when the counts
	 * differ.
	 */
	public void fixarVencimentoConformePedido() throws Exception {
		// Recupera os financeiros
		Collection<PersistentLocalEntity> finOrigEntities = getFinanceirosNota(oldCabVO);

		if (finOrigEntities.isEmpty()) {
			return;
		}

		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		if (finDestEntities.isEmpty()) {
			return;
		}

		if (finOrigEntities.size() != finDestEntities.size()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02801", new Exception("Não foi possível fixar as parcelas para o faturamento do documento " +
							oldCabVO.asBigDecimal("NUNOTA") + ", pois o tipo de negociação possui \"Vencimento Pré-Fixado no Pedido\" " +
							"e a quantidade de parcelas dos documentos (Origem -> Destino) é diferente."));
		}

		Iterator<PersistentLocalEntity> itOrig = finOrigEntities.iterator();
		Iterator<PersistentLocalEntity> itDest = finDestEntities.iterator();

		// Coleção de financeiros para serem recalculados caso paramRecalcularDtVencParcelasVencidas esteja ativo.
		// O recálculo somente será efetuado se a data de vencimento do financeiro for anterior a data do faturamento.
		Collection<PersistentLocalEntity> finVencidosEntities = new ArrayList<PersistentLocalEntity>();

		// Mantém o menor desdobramento do destino.
		int menorDesdobramento = 999999999;

		while (itOrig.hasNext() && itDest.hasNext()) {
			PersistentLocalEntity finOrigEntity = itOrig.next();
			PersistentLocalEntity finDestEntity = itDest.next();
			DynamicVO finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
			DynamicVO finDestVO = (DynamicVO) finDestEntity.getValueObject();

			try {
				int desdobramentoCorrente = Integer.valueOf(finDestVO.asString("DESDOBRAMENTO"));
				if (desdobramentoCorrente < menorDesdobramento) {
					menorDesdobramento = desdobramentoCorrente;
				}
			} catch (Exception ignored) {
			}

			// DTVENC is only written when the dates differ, so unchanged titles are not updated.
			if (finDestVO.asTimestamp("DTVENC").compareTo(finOrigVO.asTimestamp("DTVENC")) != 0) {
				finDestVO.setProperty("DTVENC", finOrigVO.getProperty("DTVENC"));
				finDestEntity.setValueObject((EntityVO) finDestVO);
			}

			if (paramRecalcularDtVencParcelasVencidas) {
				// Verifica se o vencimento é menor que a data de faturamento.
				Timestamp dtVenc = TimeUtils.clearTime(finDestVO.asTimestamp("DTVENC"));
				// When DTFATUR is empty, today's date is the cutoff.
				Timestamp dtFatur = cabVO.asTimestamp("DTFATUR") != null ? TimeUtils.clearTime(cabVO.asTimestamp("DTFATUR")) : TimeUtils.clearTime(TimeUtils.getNow());
				if (dtVenc.before(dtFatur)) {
					finVencidosEntities.add(finDestEntity);
				}
			}
		}

		recalcularVencimento(finVencidosEntities, (menorDesdobramento == 999999999 ? 0 : menorDesdobramento));
	}

	/**
	 * The overdue titles are merged into one, which receives a single new due date from the
	 * lowest-PRAZO installment. Then all titles sharing a due date are merged and the
	 * desdobramentos are renumbered.
	 */
	private void recalcularVencimento(Collection<PersistentLocalEntity> finVencidosEntities, int desdobInicial) throws Exception {
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		if (paramRecalcularDtVencParcelasVencidas && !finVencidosEntities.isEmpty()) {
			DynamicVO finVO = null;
			if (finVencidosEntities.size() > 1) {
				finVO = agruparFinanceiros(finVencidosEntities);
			} else {
				PersistentLocalEntity finEntity = finVencidosEntities.iterator().next();
				finVO = (DynamicVO) finEntity.getValueObject();
			}

			Timestamp dtBaseVencto = ComercialUtils.dataBaseVencimento(cabVO);

			finVO.setProperty("DTVENC", null); // Zerar a DTVENC para que calcularVencimentoAPrazo() utilize a data base

			if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) {
				finVO.setProperty("DTVENC", dtBaseVencto);
			} else {
				// Recupera as parcelas
				FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
				finder.setOrderBy("this.PRAZO");
				Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				DynamicVO ppgVO = parcelasPagamentos.iterator().next();

				VencimentoAPrazoParam param = new VencimentoAPrazoParam();
				Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
				param.dtBaseVct = dtBaseVencto;
				param.dtNeg = dtNeg;
				param.vctNegoc = dtNeg.getTime() == dtBaseVencto.getTime();
				param.parcVO = cabVO.asDymamicVO("Parceiro");
				param.dataInicialCalcPrazo = param.dtBaseVct;
				param.dtBaseVct = ComercialUtils.dataInicialParaCalcularPrazo(tpvVO, param.parcVO, param.dataInicialCalcPrazo);
				param.mesAnterior = -1;
				param.diaFixo = 0;
				param.ano = 0;
				param.desdobramento = 0;
				param.codParc = cabVO.asBigDecimal("CODPARC");
				param.ppgVO = ppgVO;
				param.finVO = finVO;
				calcularVencimentoAPrazo(param);
			}

			PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
			finEntity.setValueObject((EntityVO) finVO);

			// Reagrupa os financeiros pelo novo vencimento e depois renumera os desdobramentos.
			agruparFinanceirosPorVencimento();
			ajustarDesdobramento(desdobInicial);
		}
	}

	/**
	 * Expects at least one entity. The first one receives the values of the others, which are then
	 * removed. Its typed taxes are removed and its INSS, IRF and ISS values are reset before
	 * summing, so the boleta fee and taxes are regenerated on the totals.
	 */
	private DynamicVO agruparFinanceiros(Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
		Iterator<PersistentLocalEntity> it = financeirosEntities.iterator();
		PersistentLocalEntity finReceptorEntity = it.next();
		DynamicVO finReceptorVO = (DynamicVO) finReceptorEntity.getValueObject();
		removerImpostosDigitados(finReceptorVO.asBigDecimal("NUFIN"));
		finReceptorVO.setProperty("BASEINSS", null);
		finReceptorVO.setProperty("BASEIRF", null);
		finReceptorVO.setProperty("VLRINSS", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRIRF", BigDecimal.ZERO);
		finReceptorVO.setProperty("VLRISS", BigDecimal.ZERO);

		PersistentLocalEntity finDoadorEntity = null;
		DynamicVO finDoadorVO = null;
		String[] camposFinanceiro = buildCamposFinanceiro();
		while (it.hasNext()) {
			finDoadorEntity = it.next();
			finDoadorVO = (DynamicVO) finDoadorEntity.getValueObject();
			somarValor(finReceptorVO, finDoadorVO, camposFinanceiro);
			finDoadorEntity.remove();
		}

		calcularTaxaBoleta(finReceptorVO,finReceptorVO.asInt("RECDESP"));
		gerarImpostosNoFinanceiro(finReceptorVO);

		finReceptorEntity.setValueObject((EntityVO) finReceptorVO);

		return finReceptorVO;
	}

	private void agruparFinanceirosPorVencimento() throws Exception {
		// Recupera os financeiros
		Collection<PersistentLocalEntity> finEntities = getFinanceirosNota(cabVO);

		// Map de títulos, a chave é a data de vencimento e o valor é uma lista de financeirosEntities
		Map<BigDecimal, ArrayList> financeirosPorVencimento = new HashMap<BigDecimal, ArrayList>();
		for (PersistentLocalEntity finCorrenteEntity : finEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();
			Timestamp dtVencCorrente = TimeUtils.clearTime(finCorrenteVO.asTimestamp("DTVENC"));
			// The key is the due date in milliseconds after clearing the time, so titles due the
			// same day group together whatever their time.
			BigDecimal chave = BigDecimal.valueOf(dtVencCorrente.getTime());
			ArrayList financeiros = null;
			if (financeirosPorVencimento.containsKey(chave)) {
				financeiros = financeirosPorVencimento.get(chave);
			} else {
				financeiros = new ArrayList<PersistentLocalEntity>();
				financeirosPorVencimento.put(chave, financeiros);
			}
			financeiros.add(finCorrenteEntity);
		}

		// Agrupa os financeiros que possuem a mesma data de vencimento.
		Iterator<Map.Entry<BigDecimal, ArrayList>> it = financeirosPorVencimento.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<BigDecimal, ArrayList> entry = it.next();
			ArrayList financeiros = entry.getValue();
			// Each group of two or more titles is merged into its first entity.
			if (financeiros.size() > 1) {
				agruparFinanceiros(financeiros);
			}
		}
	}

	/**
	 * Numbers the titles consecutively in the order getFinanceirosNota returns them. For example,
	 * desdobInicial 2 with three titles gives 2, 3 and 4.
	 */
	private void ajustarDesdobramento(int desdobInicial) throws Exception {
		// Recupera os financeiros
		Collection<PersistentLocalEntity> finDestEntities = getFinanceirosNota(cabVO);

		for (PersistentLocalEntity finCorrenteEntity : finDestEntities) {
			DynamicVO finCorrenteVO = (DynamicVO) finCorrenteEntity.getValueObject();
			finCorrenteVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			finCorrenteEntity.setValueObject((EntityVO) finCorrenteVO);
		}
	}

}
