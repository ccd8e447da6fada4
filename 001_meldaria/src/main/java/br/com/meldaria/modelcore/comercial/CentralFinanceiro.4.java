package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro
{
	private DynamicVO cabVO = null;
	private DynamicVO topVO = null;
	private DynamicVO tpvVO = null;
	private EntityFacade dwfEntityFacade = null;
	private Map financeirosExcluidos;

	private Boolean paramUsaDescontoEspecialParceiro = null;

	public void excluiFinanceiro(BigDecimal nuNota, boolean armazenarFinanceirosExcluidos) throws Exception {
		StringBuffer where = new StringBuffer();

		// A settled provision on a partly invoiced order blocks the delete, unless partial item
		// changes are allowed.
		if (ComercialUtils.temBaixaProvisao(nuNota)
				&& ItemFaturadoHelper.pedidoParcFaturado(nuNota)
						&& !ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02787", new IllegalStateException(
							"Financeiro não pode ser modificado. Já tem provisão baixada."));
		}

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");

		// When partial-invoice item changes are allowed, rows with NUFIN of zero or below are also
		// deleted.
		if (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			where.append("AND this.NUFIN > 0 ");
		}

		where.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota });

		// Rows must be read before removeByCriteria deletes them. financeirosExcluidos must
		// already be set when this flag is true.
		if (armazenarFinanceirosExcluidos) {
			Collection<DynamicVO> financeiros = dwfEntityFacade.findByDynamicFinderAsVO(financeiroFinder);
			for (DynamicVO financeiroVO : financeiros) {
				if (financeiroVO.asInt("NUFIN") > 0) {
					// Key is NUNOTA_|SEQUENCIA|, with null read as zero. Example: note 150 with
					// sequence -2 gives "150_2".
					financeirosExcluidos.put(
							financeiroVO.asBigDecimal("NUNOTA") + "_"
									+ BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("SEQUENCIA")).abs(),
							financeiroVO);
				}
			}
		}

		dwfEntityFacade.removeByCriteria(financeiroFinder);
	}

	public void gerarFinanceiroComPPG(Timestamp datVencto, String provisao, int recDesp) throws Exception {
		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02788", new IllegalStateException("TOP não foi informada."));
		} else if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02789", new IllegalStateException("Tipo de negociação não foi informado."));
		} else if (cabVO.asDouble("VLRNOTA") == 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02790", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		}
		// This is a substring test on "P-V", so TIPMOV "P" or "V" passes.
		if (tpvVO.asInt("NROPARCELAS") != 0 && "P-V".indexOf(topVO.asString("TIPMOV")) == -1) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02791",
					new IllegalStateException("Erro na geração do financeiro para a nota "
							+ this.cabVO.getProperty("NUNOTA") + ".\nO Sistema não está preparado para gerar "
							+ "financeiro para o tipo de negociação\nque possui o campo número de parcelas diferente "
							+ "de zero\ne tipo de movimente (TIPMOV) diferente de 'P' ou 'V'."));
		}
		Timestamp dtDoc = ComercialUtils.dataBaseVencimento(cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade,
				cabVO.asBigDecimal("CODTIPVENDA"), dtDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dtDoc);
		// The registered navigator is released by destroy at the end of this method.
		if (c != null) { NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO")); }
		double vlrBase = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);

		// The delete runs before the zero-base return below, so a note made only of third-party
		// items ends with no financeiro. Removed rows are kept in financeirosExcluidos.
		excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"), true);

		if (vlrBase <= 0) { return; }

		if (datVencto == null) { datVencto = ComercialUtils.dataBaseVencimento(cabVO); }

		// SUBTIPOVENDA "1" takes the single-payment path. Any other value splits into parcels.
		if ("1".equals(this.tpvVO.asString("SUBTIPOVENDA"))) {
			gerarFinanceiroAVista(datVencto, provisao, recDesp, AuthenticationInfo.getCurrent().getUserID());
		} else {
			gerarFinanceiroAPrazo(datVencto, cabVO.asTimestamp("DTNEG"), recDesp, provisao,
					AuthenticationInfo.getCurrent().getUserID());
		}

		// Rounding uses the same base as vlrBase: note value minus third-party items.
		arredondamentoFinanceiro(null, cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO), cabVO.asDouble("VLRVENDOR"));
		recalcularImpostosNoFinanceiro(false);

		// The Boolean is unboxed here, so it must be set before this point is reached.
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0.0D && paramUsaDescontoEspecialParceiro) {
			refazerFinanceirosDescontoEspecialParceiro();
		}

		NavegadorLinearVencimento.destroy();
	}

	/**
	 * Copies due dates onto the 'T' rows, pairing the two lists by position in DTVENC order.
	 * Either list empty means nothing to do, and differing counts are an error.
	 */
	private void refazerFinanceirosDescontoEspecialParceiro() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finder = new FinderWrapper("Financeiro",
				"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'T')",
				new Object[] { cabVO.getProperty("NUNOTA") });
		finder.setOrderBy("DTVENC");
		Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finder);
		if (financeirosNota.isEmpty()) { return; }

		// Reusing the finder keeps the DTVENC ordering for the second list.
		finder.setWhere("this.NUNOTA = ? AND this.DESDOBDUPL = 'T'");
		Collection<PersistentLocalEntity> financeirosEspeciais = dwfEntityFacade.findByDynamicFinder(finder);
		if (financeirosEspeciais.isEmpty()) { return; }

		if (financeirosEspeciais.size() != financeirosNota.size()) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02792", new IllegalStateException(
							"Não foi possível refazer os financeiros com descontos especiais.\n"
									+ "A quantidade de parcelas foi alterada desde o faturamento."));
		}

		Iterator<PersistentLocalEntity> iteFinanceirosNota = financeirosNota.iterator();
		Iterator<PersistentLocalEntity> iteFinanceirosEspeciais = financeirosEspeciais.iterator();
		while (iteFinanceirosNota.hasNext()) {
			DynamicVO finNotaVO = (DynamicVO) iteFinanceirosNota.next().getValueObject();
			PersistentLocalEntity finEspecialEntity = iteFinanceirosEspeciais.next();
			DynamicVO finEspecialVO = (DynamicVO) finEspecialEntity.getValueObject();
			finEspecialVO.setProperty("DTVENC", finNotaVO.getProperty("DTVENC"));
			finEspecialEntity.setValueObject((EntityVO) finEspecialVO);
		}
	}

	public void recalculaValorFinanceiro(double vlrEntrada, int nroParcelas, String provisao, int recDesp) throws Exception {
		// The entry may not exceed the note value. Interest is added after the entry is
		// subtracted.
		if (this.cabVO.asDouble("VLRNOTA") < vlrEntrada)
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02793",
					new IllegalStateException("O valor da entrada não pode ser maior que o valor total da nota. "
							+ "Verifique o valor da entrada em 'Outras opções->Tipos de Negociação'."));
		double vlrAParcelar = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO) - vlrEntrada + this.cabVO.asDouble("VLRJURO");
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0", new Object[] { this.cabVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinder(finder);
		Iterator<PersistentLocalEntity> iteParcPag = parcelasPagamentos.iterator();

		// With an entry, the first row found is treated as the entry and the rest as parcels.
		if (vlrEntrada > 0.0D && iteParcPag.hasNext()) {
			PersistentLocalEntity ppgEntity = iteParcPag.next();
			DynamicVO ppgVO = (DynamicVO) ppgEntity.getValueObject();
			if (ppgVO.asDouble("VLRDESDOB") != vlrEntrada) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
		}

		int parcela = 1;
		while (iteParcPag.hasNext()) {
			PersistentLocalEntity ppgEntity = iteParcPag.next();
			DynamicVO ppgVO = (DynamicVO) ppgEntity.getValueObject();
			// The parcel numbered nroParcelas takes the remainder, as in 100.00 over 3: 33.33,
			// 33.33, 33.34.
			if (parcela == nroParcelas) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar -= vlrParcela;
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
			parcela++;
		}

		recalcularImpostosNoFinanceiro(false);
	}

	public void gerarFinanceiroSemPPG(Timestamp dtPrimeiraParcela, double vlrEntrada, int nroParcelas,
			String provisao, int recDesp) throws Exception {
		if (this.cabVO.asInt("CODTIPOPER") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02794", new IllegalStateException("TOP não foi informada."));
		} else if (this.cabVO.asInt("CODTIPVENDA") == 0) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02795", new IllegalStateException("Tipo de negociação não foi informado."));
		} else if (this.cabVO.asDouble("VLRNOTA") == 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02796", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		} else if (this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO) <= 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02797", new IllegalStateException(
							"Valor da nota menos itens com/de terceiros não pode menor ou igual a zero p/gerar financeiro."));
		} else if (this.cabVO.asDouble("VLRVENDOR") > 0.0D) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
					"CORE_E02798", new IllegalStateException("Não preparado p/ trabalhar com Vendor."));
		}
		NavegadorLinearVencimento nav = null;
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(this.cabVO);
		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(this.dwfEntityFacade,
				this.cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);
		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			nav = NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}
		if (dtPrimeiraParcela == null) {
			// With no first date and no navigator, this returns before the delete below, so the
			// existing financeiro rows stay untouched.
			if (nav == null) { return; }
		} else {
			// Time is cleared so the date can match agora through equals in the monthly-term
			// check.
			dtPrimeiraParcela = new Timestamp(TimeUtils.clearTime(dtPrimeiraParcela.getTime()));
		}
		// Truncation applies only when there is more than one parcel.
		boolean truncarValorParcela = nroParcelas > 1 && isTruncarParcelas();
		double vlrAParcelar = this.cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(this.cabVO)
				- vlrEntrada + this.cabVO.asDouble("VLRJURO");
		double vlrParcela;
		// Truncating keeps the leftover at zero or above. Rounding can overshoot: 200.00 / 3
		// rounds to 66.67, leaving 66.66 for the last parcel.
		if (truncarValorParcela) {
			// O valor das parcelas subsequentes é arredondado para baixo.
			vlrParcela = BigDecimalUtil.truncate(BigDecimalUtil.valueOf(vlrAParcelar)
					.divide(BigDecimalUtil.valueOf(nroParcelas), BigDecimalUtil.MATH_CTX), 2).doubleValue();
		} else {
			vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);
		}

		StringBuffer whereDelFin = new StringBuffer();
		whereDelFin.append(" this.NUNOTA <> 0 AND");
		whereDelFin.append(" this.NUFIN > 0 AND");
		whereDelFin.append(" this.NUNOTA = ?");
		// Only rows with a positive NUFIN are deleted, so other rows of the note remain.
		this.dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", whereDelFin.toString(), new Object[] { this.cabVO.asBigDecimal("NUNOTA") }));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { this.cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		Iterator<DynamicVO> iteParcPag = parcelasPagamentos.iterator();
		DynamicVO ppgVO = null;
		if (vlrEntrada > 0.0D && iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
			DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			// The entry reads the navigator's current due date without advancing it. Only the
			// parcel loop calls proximoVencimento.
			finVO.setProperty("DTVENC", (nav == null) ? this.cabVO.getProperty("DTNEG") : nav.getVencimentoAtual());
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(1));
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}

		// All generated parcels use the last ParcelaPagamento row in PRAZO, TIPOEMP, CODEMP,
		// TIPOPAR, CODPARC order.
		while (iteParcPag.hasNext()) { ppgVO = iteParcPag.next(); }
		BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, this.cabVO);

		// gerando parcelas
		Timestamp agora = new Timestamp(TimeUtils.getToday());
		BigDecimal tipoPrazo = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.prazo.gerar.financeiro");
		boolean arredondarPrimeiraParcela = nroParcelas > 1 && isArredondarPrimeiraParcela();
		BigDecimal nuFinPrimeiraParcela = null;
		for (int i = 1; i <= nroParcelas; i++) {
			DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			Timestamp dtVenc = null;
			if (nav != null) {
				dtVenc = nav.proximoVencimento();
			} else {
				dtVenc = dtPrimeiraParcela;
				// With tipoPrazo 1 and a first date of today, every parcel moves one more month,
				// so the first falls due a month out. Otherwise the first parcel keeps
				// dtPrimeiraParcela.
				if (tipoPrazo.intValue() == 1 && agora.equals(dtPrimeiraParcela)) {
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.add(Calendar.MONTH, i);
					dtVenc = new Timestamp(cal.getTimeInMillis());
				} else if (i > 1) {
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.add(Calendar.MONTH, i - 1);
					dtVenc = new Timestamp(cal.getTimeInMillis());
				}
			}
			dtVenc = ComercialUtils.vctSegunda(dtVenc, this.cabVO, codParc);
			finVO.setProperty("DTVENC", dtVenc);
			// When an entry exists it holds desdobramento 1, so parcels are numbered from 2.
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(vlrEntrada == 0.0D ? i : (i + 1)));
			// Without first-parcel rounding, the last parcel takes whatever is left. Example:
			// 100.00 in 3 gives 33.33, 33.33, 33.34.
			if (!arredondarPrimeiraParcela && i == nroParcelas) {
				// Valor da última parcela é o resto do valor total.
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
			vlrAParcelar -= vlrParcela;
			}
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
			if (i == 1) {
				nuFinPrimeiraParcela = finVO.asBigDecimal("NUFIN");
			}
		}

		// Rounding mode: every parcel got vlrParcela in the loop, so vlrAParcelar now holds only
		// the residue, which goes onto the first parcel. Example: 100.00 in 3 truncated parcels
		// gives 33.33 each, residue 0.01, so the first becomes 33.34.
		if (arredondarPrimeiraParcela) {
			PersistentLocalEntity financeiroEntity = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
					new Object[] { nuFinPrimeiraParcela });
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar + vlrParcela));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}

		recalcularImpostosNoFinanceiro(false);
	}
}
