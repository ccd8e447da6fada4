package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

public class CentralFinanceiro {
	/*
	 * Variaves
	 */
	private Collection mensagens; // Mensagens
	private Collection solicitacoesLiberacao;
	private DynamicVO cabVO; // Nota
	private DynamicVO tpvVO; // Tipo de Negociação
	private EntityFacade dwfEntityFacade;
	/**
	 * Keyed by NUNOTA_|SEQUENCIA|; filled by excluiFinanceiro when asked to keep removed rows.
	 */
	private Map financeirosExcluidos;

	private Boolean paramGerarImpostosNoFinanceiro; // Parametro que habilita a geração dos impostos retidos ao gerar o
													// financeiro de uma nota
	private Boolean paramConsideraImpRetidoNota;
	private Boolean paramUsaDescontoEspecialParceiro;
	/**
	 * When true, retained taxes go only to rows whose partner is the note's partner.
	 */
	private boolean paramReterImpostosParceiroNota;

	/**
	 * When true, the tabela progressiva INSS/IRPF calculation is skipped.
	 */
	private boolean isConfirmacaoCentral;

	public Timestamp dataBaseVencimento() throws Exception {
		return ComercialUtils.dataBaseVencimento(cabVO);
	}

	public void excluiFinanceiro(final BigDecimal nuNota) throws Exception {
		excluiFinanceiro(nuNota, false);
	}

	@SuppressWarnings("unchecked")
	public void excluiFinanceiro(final BigDecimal nuNota, boolean armazenarFinanceirosExcluidos) throws Exception {

		StringBuffer where = new StringBuffer();
		// Checked before anything is removed, so a refused call leaves the financeiro untouched.
		if (ComercialUtils.temBaixaProvisao(nuNota) && ItemFaturadoHelper.pedidoParcFaturado(nuNota)
				&& !ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			throw new IllegalStateException("Financeiro não pode ser modificado. Já tem provisão baixada.");
		}

		where.append("this.NUNOTA = ? ");
		where.append("AND this.NUNOTA <> 0 ");

		// Only when partial-item change is not allowed are rows restricted to NUFIN > 0; otherwise
		// rows with NUFIN <= 0 are removed as well.
		if (!ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
			where.append("AND this.NUFIN > 0 ");
		}

		// Não exclui financeiros com os desdobramentos de duplicata M, V, F, K e T
		where.append("AND (this.DESDOBDUPL is null or this.DESDOBDUPL NOT IN('M','V','F','K','T')) ");

		// This local facade hides the field; this method always uses the DWF facade from the
		// factory.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		FinderWrapper financeiroFinder = new FinderWrapper("Financeiro", where.toString(), new Object[] { nuNota });
		// Rows are read before the removal below, because afterwards they are gone. Key is NUNOTA
		// + "_" + |SEQUENCIA|, with null sequence as 0: nota 100, sequência -2 gives "100_2"; a
		// later row with the same key overwrites. financeirosExcluidos must be non-null when the
		// flag is true.
		if (armazenarFinanceirosExcluidos) {
			Collection<DynamicVO> financeiros = (Collection<DynamicVO>) dwfEntityFacade
					.findByDynamicFinderAsVO(financeiroFinder);

			for (DynamicVO financeiroVO : financeiros) {

				if (financeiroVO.asInt("NUFIN") > 0) {
					financeirosExcluidos.put(financeiroVO.asBigDecimal("NUNOTA") 
							+ "_" + BigDecimalUtil.getValueOrZero(financeiroVO.asBigDecimal("SEQUENCIA")).abs(), financeiroVO);
				}

			}

		}

		dwfEntityFacade.removeByCriteria(financeiroFinder);
	}

	@SuppressWarnings("unchecked")
	public void gerarFinanceiroComPPG(Timestamp datVencto, final String provisao, final int recDesp) throws Exception {
		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw new IllegalStateException("TOP não foi informada.");
		}
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw new IllegalStateException("Tipo de negociação não foi informado.");
		}
		if (cabVO.asDouble("VLRNOTA") == 0) {
			throw new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro.");
		}
		// Only tipos de negociação with zero NROPARCELAS are supported; installments come from
		// ParcelaPagamento.
		if (tpvVO.asInt("NROPARCELAS") != 0) {
			throw new IllegalStateException(new StringBuilder().append("Erro na geração do financeiro para a nota ")
					.append(cabVO.getProperty("NUNOTA"))
					.append(".\nO Sistema não está preparado para gerar financeiro para o tipo de negociação\n")
					.append("que possui o campo número de parcelas diferente de zero.").toString());
		}

		final double vlrBase = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO);

		// Removal happens before the base check, so a note whose value is all third-party items
		// ends with no financeiro at all.
		excluiFinanceiro(cabVO.asBigDecimal("NUNOTA"), true);

		if (vlrBase <= 0)
			return;

		if (datVencto == null) {
			datVencto = ComercialUtils.dataBaseVencimento(cabVO);
		}

		if ("1".equals(tpvVO.asString("SUBTIPOVENDA"))) { // É A VISTA
			gerarFinanceiroAVista(datVencto, provisao, recDesp, AuthenticationInfo.getCurrent().getUserID());
		} else {
			gerarFinanceiroAPrazo(datVencto, cabVO.asTimestamp("DTNEG"), recDesp, provisao,
					AuthenticationInfo.getCurrent().getUserID());
		}
		arredondamentoFinanceiro(null, cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO),
				cabVO.asDouble("VLRVENDOR"));

		// Runs after rounding so the taxes are split over the final VLRDESDOB values.
		recalcularImpostosNoFinanceiro(false);

		// Condição para refazer os financeiros referentes ao desconto especial do parceiro
		if ("V".equals(cabVO.asString("TIPMOV")) && cabVO.asDouble("VLROUTROS") != 0.0 && paramUsaDescontoEspecialParceiro) {
			refazerFinanceirosDescontoEspecialParceiro();
		}
	}

	@SuppressWarnings("unchecked")
	private void refazerFinanceirosDescontoEspecialParceiro() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Obtendo vencimentos das parcelas do financeiro da nota
		FinderWrapper finder = new FinderWrapper("Financeiro",
				"this.NUNOTA = ? AND (this.DESDOBDUPL IS NULL OR this.DESDOBDUPL <> 'T')",
				new Object[] { cabVO.getProperty("NUNOTA") });
		// Sorting by DTVENC fixes the pairing order used below.
		finder.setOrderBy("DTVENC");
		Collection<PersistentLocalEntity> financeirosNota = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosNota.isEmpty()) {
			return;
		}

		// Obtendo os financeiros especiais da nota de acordo com o desconto especial
		finder.setWhere("this.NUNOTA = ? AND this.DESDOBDUPL = 'T'");
		// The finder is reused, so special rows share the DTVENC order and NUNOTA parameter;
		// below, the i-th special row takes the i-th regular row's due date.
		Collection<PersistentLocalEntity> financeirosEspeciais = dwfEntityFacade.findByDynamicFinder(finder);

		if (financeirosEspeciais.isEmpty()) {
			return; // Não há desconto especial, o valor orginal será mantido
		}

		// Se a quantidade de financeiros preliminares e especiais forem diferentes,
		// as parcelas foram alteradas desde o faturamento.
		if (financeirosEspeciais.size() != financeirosNota.size()) {
			// Pairing is by position, so both lists must have the same size.
			throw new IllegalStateException(
					"Não foi possível refazer os financeiros com descontos especiais.\nA quantidade de parcelas foi alterada desde o faturamento.");

		}

		Iterator<PersistentLocalEntity> iteFinanceirosNota = financeirosNota.iterator();
		Iterator<PersistentLocalEntity> iteFinanceirosEspeciais = financeirosEspeciais.iterator();

		while (iteFinanceirosNota.hasNext()) {
			DynamicVO finNotaVO = (DynamicVO) iteFinanceirosNota.next().getValueObject();
			PersistentLocalEntity finEspecialEntity = iteFinanceirosEspeciais.next();
			DynamicVO finEspecialVO = (DynamicVO) finEspecialEntity.getValueObject();

			finEspecialVO.setProperty("DTVENC", finNotaVO.getProperty("DTVENC")); // Ajustando o vencimento, vamos
																					// manter original
			finEspecialEntity.setValueObject((EntityVO) finEspecialVO);
		}
	}

	@SuppressWarnings("unchecked")
	public void recalculaValorFinanceiro(double vlrEntrada, int nroParcelas, String provisao, int recDesp)
			throws Exception {

		// An entry equal to the note value is allowed.
		if (cabVO.asDouble("VLRNOTA") < vlrEntrada) {
			throw new IllegalStateException(
					"O valor da entrada não pode ser maior que o valor total da nota. Verifique o valor da entrada em 'Outras opções->Tipos de Negociação'.");
		}

		// Example: VLRNOTA 1000, no third-party items, entrada 0, juros 0, 3 parcelas: 333.33,
		// 333.33, and the last gets 333.34.
		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada
				+ cabVO.asDouble("VLRJURO");
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		// No order is set; the first row returned is taken as the entry when vlrEntrada > 0.
		FinderWrapper finder = new FinderWrapper("Financeiro", "this.NUNOTA = ? AND this.NUFIN > 0",
				new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection<PersistentLocalEntity> parcelasPagamentos = dwfEntityFacade.findByDynamicFinder(finder);
		Iterator<PersistentLocalEntity> iteParcPag = parcelasPagamentos.iterator();
		PersistentLocalEntity ppgEntity;
		DynamicVO ppgVO;

		// Vamos ajustar o valor da entrada, qualquer que seja ele.
		if (vlrEntrada > 0 && iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();

			if (ppgVO.asDouble("VLRDESDOB") != vlrEntrada) {
				ppgVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada)); // Entrada
			}
			ppgEntity.setValueObject((EntityVO) ppgVO);
		}

		int parcela = 1;
		while (iteParcPag.hasNext()) {
			ppgEntity = iteParcPag.next();
			ppgVO = (DynamicVO) ppgEntity.getValueObject();

			// Se for a última parcela, joga o valor restante.
			if (parcela == nroParcelas) {
				// The last installment takes the remainder, absorbing the rounding difference.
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

	/**
	 * Permite movimentação das parcelas por parte do operador, coloca a soma das
	 * parcelas previamente na última parcela.
	 */
	@SuppressWarnings("unchecked")
	public void gerarFinanceiroSemPPG(Timestamp dtPrimeiraParcela, double vlrEntrada, int nroParcelas,
			final String provisao, final int recDesp) throws Exception {

		// Without a first date nothing is checked or removed.
		if (dtPrimeiraParcela == null) {
			return;
		}
		if (cabVO.asInt("CODTIPOPER") == 0) {
			throw new IllegalStateException("TOP não foi informada.");
		}
		if (cabVO.asInt("CODTIPVENDA") == 0) {
			throw new IllegalStateException("Tipo de negociação não foi informado.");
		}
		if (cabVO.asDouble("VLRNOTA") == 0) {
			throw new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro.");
		}
		if (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0) {
			throw new IllegalStateException(
					"Valor da nota menos itens com/de terceiros não pode menor ou igual a zero p/gerar financeiro.");
		}
		if (cabVO.asDouble("VLRVENDOR") > 0) {
			throw new IllegalStateException("Não preparado p/ trabalhar com Vendor.");
		}

		// Retira as horas do vencimento.
		dtPrimeiraParcela = new Timestamp(TimeUtils.clearTime(dtPrimeiraParcela.getTime()));

		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada
				+ cabVO.asDouble("VLRJURO");
		double vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);

		// Unlike excluiFinanceiro, this removes every NUFIN > 0 row of the note, with no
		// desdobramento filter and no provision check.
		StringBuffer whereDelFin = new StringBuffer();
		whereDelFin.append(" this.NUNOTA <> 0 AND");
		whereDelFin.append(" this.NUFIN > 0 AND");
		whereDelFin.append(" this.NUNOTA = ?");
		dwfEntityFacade
				.removeByCriteria(new FinderWrapper("Financeiro", whereDelFin.toString(), new Object[] { cabVO.asBigDecimal("NUNOTA") }));

		// Obtendo parcelas adicionados do plano de negociacoes
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[] { cabVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finder);

		Iterator<DynamicVO> iteParcPag = parcelasPagamentos.iterator();
		DynamicVO ppgVO = null, finVO;
		// The entry uses the first ParcelaPagamento row in PRAZO order; with a single row, that
		// row is also used for the installments.
		if (vlrEntrada > 0 && iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
			finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);

			finVO.setProperty("DTVENC", cabVO.getProperty("DTNEG")); // Data da Entrada
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(1)); // Parcela
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada)); // Entrada

			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);

			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}

		// Setan o último PPG como padrao.
		while (iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
		} // Pegando se existir somente o ultimo ppg

		// At least one ParcelaPagamento row must exist for CODTIPVENDA, since ppgVO is
		// dereferenced here.
		BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);
		final Timestamp agora = new Timestamp(TimeUtils.getToday());

		BigDecimal tipoPrazo = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.prazo.gerar.financeiro");

		int i;
		for (i = 1; i <= nroParcelas; i++) {
			finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);

			// Seta vencimentos das parcelas.
			Timestamp dtVenc = dtPrimeiraParcela;

			// With parameter 1 and a first date equal to today, every installment moves one month
			// further: day D of month M gives M+1, M+2, M+3 instead of M, M+1, M+2.
			if (tipoPrazo.intValue() == 1 && agora.equals(dtPrimeiraParcela)) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtVenc.getTime());
				// Each date is offset from dtPrimeiraParcela, not from the previous one, so
				// Calendar's end-of-month clamping does not accumulate: a 31st gives the last day
				// of a short month, then the 31st again.
				cal.add(Calendar.MONTH, i);
				dtVenc = new Timestamp(cal.getTimeInMillis());
			} else if (i > 1) {
				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtVenc.getTime());
				cal.add(Calendar.MONTH, i - 1);
				dtVenc = new Timestamp(cal.getTimeInMillis());
			}

			dtVenc = ComercialUtils.vctSegunda(dtVenc, cabVO, codParc);

			finVO.setProperty("DTVENC", dtVenc);
			// With an entry, the entry is desdobramento 1 and installments start at 2.
			finVO.setProperty("DESDOBRAMENTO", String.valueOf((vlrEntrada == 0 ? i : i + 1)));

			// Last installment takes the remainder, as in recalculaValorFinanceiro.
			if (i == nroParcelas) {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			} else {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar = vlrAParcelar - vlrParcela;
			}

			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
		}

		recalcularImpostosNoFinanceiro(false);
	}

	public void gerarImpostosNoFinanceiro(DynamicVO finVO) throws Exception {

		boolean origEstoqueCalcTabProgressiva = false;
		if (cabVO != null) {
			CalculoInssIrpf calcPelaTabProgressiva = new CalculoInssIrpf(cabVO);
			origEstoqueCalcTabProgressiva = calcPelaTabProgressiva.isOrigEstoqueAplicTabProgressiva();
			// Verifica se a origem de estoque aplica os impostos retidos pela tabela
			// progressiva e se o financeiro não está sendo atualizado por uma rotina de
			// confirmação da central.
			if (origEstoqueCalcTabProgressiva && !isConfirmacaoCentral) {
				calcPelaTabProgressiva.calculaINSS(finVO, origEstoqueCalcTabProgressiva);
				calcPelaTabProgressiva.calculaIRPF(finVO, origEstoqueCalcTabProgressiva);
			}
		}

		if ((paramGerarImpostosNoFinanceiro) && (podeGerarImposto(cabVO, finVO))) {
			boolean temFunrural = (Boolean) MGECoreParameter.getParameter("com.tem.funrural");
			// Se a origem de estoque já aplicou a tabela progressiva, os campos de
			// INSS e IRRF não são sobrescritos.
			if (!origEstoqueCalcTabProgressiva) {
				// Outside TIPMOV O, C and E, or without Funrural, INSS is always retained;
				// otherwise the note's IRFRETIDO flag is copied.
				if (("O,C,E".indexOf(cabVO.asString("TIPMOV")) == -1) || (!temFunrural)) {
					finVO.setProperty("INSSRETIDO", "S");
				} else {
					finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
				}
				finVO.setProperty("IRFRETIDO", "S");
			}
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));

			// IRF always counts; INSS and ISS only when marked retained.
			double impostos = ("S".equals(finVO.asString("INSSRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0D)
					+ ("S".equals(finVO.asString("ISSRETIDO")) ? cabVO.asDouble("VLRISS") : 0.0D)
					+ cabVO.asDouble("VLRIRF");

			double percentual = 0.0D;
			// With no taxes the share stays 0 and the tax fields are written as zero.
			if (impostos != 0.0D) {
				// Share of this row in the note base. Example: VLRDESDOB 250, VLRNOTA 1000, no
				// third-party items, parameter off: 0.25, so VLRISS 40 gives 10.00. With the
				// parameter on and 100 in taxes, 250 / 1100.
				percentual = finVO.asDouble("VLRDESDOB")
						/ (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO)
								+ (paramConsideraImpRetidoNota.booleanValue() ? impostos : 0.0D));
			}

			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRISS") * percentual, 2));

			// Se a origem de estoque já aplicou a tabela progressiva, os valores de
			// INSS e IRRF não são sobrescritos; os demais impostos continuam calculados.
			if (!origEstoqueCalcTabProgressiva) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRINSS") * percentual, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") * percentual, 2));
			}
		}
	}

	private boolean podeGerarImposto(DynamicVO cabVO, DynamicVO finVO) {
		boolean ehParceiroDaNota = (cabVO.asBigDecimalOrZero("CODPARC")
				.compareTo(finVO.asBigDecimalOrZero("CODPARC")) == 0);

		// This reduces to "param on and partner differs": with the parameter off, taxes are always
		// allowed; with it on, only rows whose CODPARC equals the note's, null counting as zero.
		if ((paramReterImpostosParceiroNota) && ((!paramReterImpostosParceiroNota) || (!ehParceiroDaNota))) {

			return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	public FinanceiroInfo getCamposSomenteLeitura(BigDecimal seq, BigDecimal codTipTit) throws Exception {
		FinanceiroInfo info = new FinanceiroInfo();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?",
				new Object[] { tpvVO.asBigDecimal("CODTIPVENDA") });
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		String tipoPar = null;
		String digVenda = null;
		int i;

		// Sequência diferente de 0
		if (BigDecimalUtil.getValueOrZero(seq).intValue() != 0) {
			boolean temSeq = false;

			Iterator<?> ite = ppgs.iterator();
			while (ite.hasNext()) {
				DynamicVO ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				// Sign of seq is ignored. If no row matches, tipoPar is from the last row, or null
				// when there are none.
				if (ppgVO.asInt("SEQUENCIA") == seq.abs().intValue()) {
					// Encontrou a seguencia
					temSeq = true;
					break;
				}
			}
			if (!temSeq) {
				info.desliga(tipoPar);
			} else {
				info.liga(digVenda, tipoPar);
			}
		}
		// Sequencia de financeiro = 0
		else {
			// In this branch seq is zero, so TIPOPAR and DIGVENDA come from the first
			// ParcelaPagamento row.
			i = BigDecimalUtil.getValueOrZero(seq).intValue();
			DynamicVO ppgVO = null;

			Iterator<?> ite = ppgs.iterator();

			if (ite.hasNext()) {
				// Primeiro Registro
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");

				if (ppgVO.asInt("PRAZO") == 0) {
					// Primeiro Prazo = 0
					i = 0;
				} else {
					i = 1;
				}
			}
			// Percorre os registros até a sequência
			for (; (ite.hasNext()) && (i < BigDecimalUtil.getValueOrZero(seq).intValue()); ++i) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
			}
			if (ppgs.isEmpty()) { // Se não existe PPG
				info.desliga(tipoPar);
			} else {
				// A null DIGVENDA is passed as an empty string.
				info.liga(StringUtils.getNullAsEmpty(digVenda), tipoPar);
			}
		}

		// Fixos
		info.desdobramentoReadOnly = true;
		info.codEmpReadOnly = true;
		info.nuFinReadOnly = true;
		info.nuBcoReadOnly = true;
		info.nuDevReadOnly = true;

		info.vlrINSSReadOnly = true;
		info.vlrISSReadOnly = true;
		info.vlrIRFReadOnly = true;
		info.textoCentral = true;

		return info;
	}

	public Collection getMensagens() {
		return mensagens;
	}

	public Collection getSolicitacoesLiberacao() {
		return solicitacoesLiberacao;
	}

	public double getValorFormula(String formula) throws Exception {
		return avaliaFormula(formula, -1);
	}

}
