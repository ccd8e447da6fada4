package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class CentralFinanceiro {

	private Collection mensagens;

	private Collection solicitacoesLiberacao;

	private DynamicVO cabVO;

	private DynamicVO tpvVO;

	private EntityFacade dwfEntityFacade;

	private Boolean paramGerarImpostosNoFinanceiro;    //Gera Informações sobre Impostos no Financeiro

	private Boolean paramConsideraImpRetidoNota;

	private boolean paramReterImpostosParceiroNota;

	private boolean isConfirmacaoCentral; //Indica que a confirmação está vindo da Central de Notas

	/**
	 * Rejects a header without TOP or negotiation type, with zero value, with third-party items
	 * covering the whole value, or with a vendor value. Then it replaces all of the note's
	 * Financeiro rows with one entry row plus nroParcelas balance rows.
	 */
	public void gerarFinanceiroSemPPG(Timestamp dtPrimeiraParcela, double vlrEntrada, int nroParcelas, String provisao, int recDesp) throws Exception {
		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtPrimeiraParcela1: " + dtPrimeiraParcela);
		if (cabVO.asInt("CODTIPOPER")==0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02794", new IllegalStateException("TOP não foi informada."));
		if (cabVO.asInt("CODTIPVENDA")==0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02795", new IllegalStateException("Tipo de negociação não foi informado."));
		if (cabVO.asDouble("VLRNOTA")==0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02796", new IllegalStateException("Valor da nota não pode ser zero para gerar financeiro."));
		if ((cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO))<=0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02797", new IllegalStateException("Valor da nota menos itens com/de terceiros não pode menor ou igual a zero p/gerar financeiro."));
		if (cabVO.asDouble("VLRVENDOR")>0) throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02798", new IllegalStateException("Não preparado p/ trabalhar com Vendor."));

		NavegadorLinearVencimento nav = null;
		Timestamp dataDoc = ComercialUtils.dataBaseVencimento(cabVO);

		DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), dataDoc);

		GregorianCalendar c = ComercialUtils.buildCalendarFromBaseVO(baseVO, dataDoc);
		if (c != null) {
			nav = NavegadorLinearVencimento.registry(c, baseVO.asInt("DIABASEVENCIMENTO"));
		}

		// With no first-installment date and no due-date navigator this returns before the delete
		// below, so the note's existing Financeiro rows stay untouched.
		if (dtPrimeiraParcela == null) {
			// Sem data da primeira parcela, os vencimentos dependem da data base do tipo de negociação
			if (nav == null) {
				return;
			}
		} else {
			// The time is cleared so the date can equal `agora` in the tipoPrazo check inside the
			// loop.
			dtPrimeiraParcela = new Timestamp(TimeUtils.clearTime(dtPrimeiraParcela.getTime()));
		}
		ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
		ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtPrimeiraParcela2: " + dtPrimeiraParcela);

		// Truncation only applies with more than one installment. Either way the cent lost or
		// gained goes to one installment. For 200 in 3, truncating gives 66.66 and rounding gives
		// 66.67.
		boolean truncarValorParcela = nroParcelas > 1 && isTruncarParcelas();
		// This is the amount spread over the balance installments. For example, a note of 1000
		// with 0 in third-party items, 100 of entry and 0 of interest gives 900.
		double vlrAParcelar = cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) - vlrEntrada + cabVO.asDouble("VLRJURO");
		double vlrParcela;
		if (truncarValorParcela) {
			vlrParcela = BigDecimalUtil.truncate(BigDecimalUtil.valueOf(vlrAParcelar).divide(BigDecimalUtil.valueOf(nroParcelas), BigDecimalUtil.MATH_CTX), 2).doubleValue();
		} else {
			vlrParcela = BigDecimalUtil.getRoundedDouble(vlrAParcelar / nroParcelas, 2);
		}

		// Earlier rows of this note are deleted first, so running this again recreates the
		// installments instead of duplicating them.
		StringBuffer whereDelFin = new StringBuffer();
		whereDelFin.append(" this.NUNOTA <> 0 AND");
		whereDelFin.append(" this.NUFIN > 0 AND");
		whereDelFin.append(" this.NUNOTA = ?");
		dwfEntityFacade.removeByCriteria(new FinderWrapper("Financeiro", whereDelFin.toString(), new Object[]{cabVO.asBigDecimal("NUNOTA")}));

		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		//Gera parcela de entrada se houver
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{cabVO.asBigDecimal("CODTIPVENDA")});
		// Ordering by PRAZO puts the shortest term first, and that row is the one used for the
		// entry.
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<DynamicVO> parcelasPagamentos = dwfEntityFacade.findByDynamicFinderAsVO(finder);

		Iterator<DynamicVO> iteParcPag = parcelasPagamentos.iterator();
		DynamicVO ppgVO = null;
		// An entry row is created only for a positive entry value with at least one plan row. It
		// always takes DESDOBRAMENTO 1.
		if ((vlrEntrada > 0) && iteParcPag.hasNext()) {
			ppgVO = iteParcPag.next();
			DynamicVO finVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			int recDespPPG = definirRecDespParaParcela(ppgVO, recDesp).intValue();
			popularFinanceiroVO(finVO, ppgVO, recDespPPG, provisao, codUsuLogado);
			finVO.setProperty("DTVENC", nav == null ? cabVO.getProperty("DTNEG") : nav.getVencimentoAtual());
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(1));
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrEntrada));
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.finVO1: " + finVO.asTimestamp("DTVENC"));
		}

		//Gera parcelas de saldo
		while (iteParcPag.hasNext()) {
			//pega o último para repetir nas parcelas restantes
			ppgVO = iteParcPag.next();
		}
		BigDecimal codParc = ComercialUtils.getCodParc(ppgVO.asString("TIPOPAR"), ppgVO, cabVO);
		Timestamp agora = new Timestamp(TimeUtils.getToday());
		BigDecimal tipoPrazo = (BigDecimal) MGECoreParameter.getParameter("fin.tipo.prazo.gerar.financeiro");
		boolean arredondarPrimeiraParcela = nroParcelas > 1 && isArredondarPrimeiraParcela();
		BigDecimal nuFinPrimeiraParcela = null;
		for (int i=1; i <= nroParcelas; i++) {
			DynamicVO finVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
			popularFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);


			Timestamp dtVenc = null;
			if (nav !=null) {
				dtVenc = nav.proximoVencimento();
			} else {
				dtVenc = dtPrimeiraParcela;
				// With tipoPrazo 1 and a first date of today, i months are added, so installment 1
				// falls due a month later. Otherwise i-1 months are added, so installment 1 keeps
				// the given date. Calendar.add clamps a day 31 to the end of a shorter month.
				if (tipoPrazo.intValue()==1 && agora.equals(dtPrimeiraParcela)) {//Comportamento que gera parcela no mês corrente mas com vencimento no próximo mês
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.add(Calendar.MONTH, i);
					dtVenc = new Timestamp(cal.getTimeInMillis());
					ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
					ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtVenc1: " + dtVenc);
				} else if (i > 1) { //Comportamento que gera parcela com vcto uma vez ao mês
					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(dtVenc.getTime());
					cal.add(Calendar.MONTH, i - 1);
					dtVenc = new Timestamp(cal.getTimeInMillis());
					ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
					ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtVenc2: " + dtVenc);
				}
			}

			dtVenc = ComercialUtils.vctSegunda(dtVenc, cabVO, codParc);
			ProcessLoggerHelper.selectSubID("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", getLoggerSubID(cabVO));
			ProcessLoggerHelper.log("br.com.meldaria.modelcore.comercial.CentralFaturamento.LOGGER_DATA_VENCIMENTO_FATURAMENTO", "CentralFinanceiro.geraFinanceiroSemPPG.dtVenc3: " + dtVenc);
			finVO.setProperty("DTVENC", dtVenc);

			// When there is an entry, balance rows start at 2 because the entry took 1.
			finVO.setProperty("DESDOBRAMENTO", String.valueOf(vlrEntrada == 0 ? i : i + 1));

			// Every row but the last gets vlrParcela and the remainder goes to the last. With
			// first-installment rounding, every row gets vlrParcela and the remainder goes to the
			// first. For 100 in 3 truncated, that is 33.33, 33.33, 33.34, or 33.34 first.
			if (arredondarPrimeiraParcela || i != nroParcelas) {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrParcela));
				vlrAParcelar -= vlrParcela;
			} else {
				finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar));
			}
			ajustarFinanceiroVO(finVO, ppgVO, recDesp, provisao, codUsuLogado);
			dwfEntityFacade.createEntity("Financeiro", (EntityVO) finVO);
			if (i == 1) {
				// NUFIN is read after createEntity so the first row can be reloaded by key once
				// the loop ends.
				nuFinPrimeiraParcela = finVO.asBigDecimal("NUFIN");
			}
		}
		if (arredondarPrimeiraParcela) {
			PersistentLocalEntity financeiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[]{nuFinPrimeiraParcela});
			DynamicVO finVO = (DynamicVO) financeiroEntity.getValueObject();
			finVO.setProperty("VLRDESDOB", BigDecimal.valueOf(vlrAParcelar + vlrParcela));
			financeiroEntity.setValueObject((EntityVO) finVO);
		}
		// Taxes are recalculated only after every row, including the adjusted first one, holds its
		// final VLRDESDOB.
		recalcularImpostosNoFinanceiro(false);
	}

	/**
	 * Método que aplica os devidos cálculos de impostos ao financeiro
	 * @param finVO  financeiro que você deseja gravar informações de imposto (ISS/INSS/IRF)
	 * @throws Exception
	 */
	public void gerarImpostosNoFinanceiro(DynamicVO finVO) throws Exception {
		boolean origEstoqueCalcTabProgressiva = false;
		if (cabVO != null) {
			CalculoInssIrpf calcPelaTabProgressiva = new CalculoInssIrpf(cabVO);
			origEstoqueCalcTabProgressiva = calcPelaTabProgressiva.isOrigEstoqueAplicTabProgressiva();

			// Origem estoque com tabela progressiva: calcula INSS/IRPF no próprio financeiro,
			// exceto quando a confirmação vem da Central de Notas
			if (origEstoqueCalcTabProgressiva && !isConfirmacaoCentral) {
				calcPelaTabProgressiva.calculaINSS(finVO, origEstoqueCalcTabProgressiva);
				calcPelaTabProgressiva.calculaIRPF(finVO, origEstoqueCalcTabProgressiva);
			}
		}

		if (paramGerarImpostosNoFinanceiro && podeGerarImposto(cabVO, finVO)) {
			boolean temFunrural = (Boolean) MGECoreParameter.getParameter("com.tem.funrural");
			if (!origEstoqueCalcTabProgressiva) {
				// TIPMOV O, C or E with Funrural copies the header's IRF retention flag into INSS
				// retention.
				if (("O,C,E".indexOf(cabVO.asString("TIPMOV")) != -1) && temFunrural) {
					//nota de entrada com Funrural: a retenção do INSS segue a retenção de IRF do cabeçalho
					finVO.setProperty("INSSRETIDO", cabVO.asString("IRFRETIDO"));
				} else {
					finVO.setProperty("INSSRETIDO", "S");
				}
				finVO.setProperty("IRFRETIDO", "S");
			}
			finVO.setProperty("ISSRETIDO", cabVO.asString("ISSRETIDO"));
			// INSS and ISS count only when retained, and IRF always counts.
			double impostos = ("S".equals(finVO.asString("INSSRETIDO")) ? cabVO.asDouble("VLRINSS") : 0.0) + ("S".equals(finVO.asString("ISSRETIDO")) ? cabVO.asDouble("VLRISS") : 0.0) + cabVO.asDouble("VLRIRF");
			double percentual = 0.0; 
			if (impostos != 0) {
				// The installment's share of the note net of third-party items, with the taxes
				// added when paramConsideraImpRetidoNota is set. For an installment of 250 on a
				// note of 1000, the share is 0.25, so a header VLRISS of 50 gives 12.50. With no
				// taxes the share stays 0 and the tax values are set to zero.
				percentual = finVO.asDouble("VLRDESDOB") / (cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) + (paramConsideraImpRetidoNota.booleanValue() ? impostos : 0.0));
			}
			finVO.setProperty("VLRISS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRISS") * percentual, 2));
			if (!origEstoqueCalcTabProgressiva) {
				finVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(cabVO.asDouble("VLRINSS") * percentual, 2));
				finVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(cabVO.asDouble("VLRIRF") * percentual, 2));
			}
		}
	}

	/**
	 * This is always true unless taxes are retained only for the note's partner. In that case
	 * CODPARC must match, and a null counts as zero.
	 */
	private boolean podeGerarImposto(DynamicVO cabVO, DynamicVO finVO) {
		boolean ehParceiroDaNota = cabVO.asBigDecimalOrZero("CODPARC").compareTo(finVO.asBigDecimalOrZero("CODPARC")) == 0;
		return !paramReterImpostosParceiroNota || (paramReterImpostosParceiroNota && ehParceiroDaNota);
	}

	public FinanceiroInfo getCamposSomenteLeitura(BigDecimal seq, BigDecimal codTipTit) throws Exception {
		FinanceiroInfo info = new FinanceiroInfo();
		FinderWrapper finder = new FinderWrapper("ParcelaPagamento", "this.CODTIPVENDA = ?", new Object[]{tpvVO.asBigDecimal("CODTIPVENDA")});
		finder.setOrderBy("this.PRAZO, this.TIPOEMP, this.CODEMP, this.TIPOPAR, this.CODPARC");
		Collection<?> ppgs = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		String tipoPar = null;
		String digVenda = null;
		// A nonzero seq is matched by absolute value, so a negative one selects the same row. With
		// no match, TIPOPAR is taken from the last row scanned, or is null for an empty plan.
		if (BigDecimalUtil.getValueOrZero(seq).intValue() != 0) {
			boolean temSeq = false;
			for (Iterator<?> ite = ppgs.iterator(); ite.hasNext();) {
				DynamicVO ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				if ((ppgVO.asInt("SEQUENCIA") == seq.abs().intValue())) {
					temSeq = true;
					break;
				}
			}
			if (!temSeq) {
				info.desliga(tipoPar);
			} else {
				info.liga(digVenda, tipoPar);
			}
		} else // Se digitou Sequencia Zero
		{
			//Levanta valores da primeira parcela de pgto
			int i = BigDecimalUtil.getValueOrZero(seq).intValue();
			DynamicVO ppgVO = null;
			Iterator<?> ite = ppgs.iterator();
			if (ite.hasNext()) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
				if (ppgVO.asInt("PRAZO") == 0) {
					i = 0;//Tem entrada
				} else {
					i = 1;//Parcela de saldo
				}
			}
			//Itera ate ultima sequencia ou até a sequencia informada
			for (; (ite.hasNext()) && (i < BigDecimalUtil.getValueOrZero(seq).intValue()); i++) {
				ppgVO = (DynamicVO) ite.next();
				tipoPar = ppgVO.asString("TIPOPAR");
				digVenda = ppgVO.asString("DIGVENDA");
			}
			if (ppgs.isEmpty()) {
				info.desliga(tipoPar);
			} else {
				info.liga(StringUtils.getNullAsEmpty(digVenda), tipoPar);
			}
		}

		//Indica itens do financeiro em modo somente leitura
		info.desdobramentoReadOnly = true;
		info.provisaoReadOnly = true;
		info.codEmpReadOnly = true;
		info.nuFinReadOnly = true;
		info.dtNegReadOnly = true;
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

	/**
	 * Replaces the instance header, so later calls use this cabVO.
	 */
	public double getValorFormula(DynamicVO cabVO, String formula) throws Exception {
		this.cabVO = cabVO;
		return avaliaFormula(formula, -1);
	}

}
