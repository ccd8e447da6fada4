/*
 * Checks a note header against a partner credit limit derived from its recent monthly average,
 * before insert or update. The check is bypassed when the sell-more service, the negotiation type
 * and the operation type all enable it. It is also bypassed when confirming complement notes, when
 * confirming fiscal-printer notes, and for operation types without VALIDAMEDIANEGOC. One SQL text,
 * adapted to the database dialect, is run twice on the same NativeSql: once for the current month
 * including this note, and once for the preceding months. If the month total exceeds the raised
 * average, the save either throws or submits an event 26 release request. Otherwise any event 26
 * request for the note is deleted.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LimiteCreditoPorMedia extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validar(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validar(ctx);
	}

	private void validar(ContextoRegra ctx) throws Exception {
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		// If all three flags hold, nothing is validated and no request is deleted.
		if (!MGECoreParameter.getParameterAsBoolean("fin.habilitar.servico.venda.mais") || !cabVO.asBoolean("TipoNegociacao.EXVENDAMAIS") || !cabVO.asBoolean("TipoOperacao.USAVENDAMAIS")) {
			boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
			boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

			if (confirmando && ehNotaComplemento)
				return;

			// A zero CODTIPOPER never matches, so an unset fiscal-printer parameter skips nothing.
			if (confirmando) {
				int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
				if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
					return;
				}
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			// The VO is always populated from the DAO so that the TipoOperacao relation can be
			// read.
			dao.populateDeattachedValueObject(cabVO, null, true);

			DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
			boolean apagarSolicitacaoEvento = true;
			// If the operation type is not flagged, apagarSolicitacaoEvento stays true and any
			// event 26 request is removed.
			if (tipoOperacaoVO.asBoolean("VALIDAMEDIANEGOC")) {
				double total = 0D;
				double limite = 0D;
				double totalMesesAnteriores = 0D;
				int qtdMeses = 0;

				int qtdMesesMediaNegociacao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.meses.validacao.negoc")).intValue();
				double percAumMediaNegociacao = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.perc.aumento.media.negoc")).doubleValue();

				// A zero month count disables the check and returns before the deletion at the
				// end, so an existing event 26 request is kept.
				if (qtdMesesMediaNegociacao == 0)
					return;

				if (cabVO.asInt("CODPARC") == 0) {
					throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04779", new IllegalArgumentException("Não existe Limite para o parceiro zero."));
				} else {
					// The first window is the current calendar month, from its start to its end,
					// taken from the system clock.
					Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis()));
					Timestamp dtFim = new Timestamp(TimeUtils.getMonthEnd(dtIni.getTime()));
					// Sums VLRNOTA per year and month for the partner within the window, with D
					// notes counted negative. It matches the given NUNOTA, pending released P
					// orders, and released V sales or D returns.
					StringBuffer queBuscaValorMensal = new StringBuffer();

					queBuscaValorMensal.append("SELECT CAST(DATEPART(YEAR, DTNEG) AS VARCHAR(4)) AS ANO ");
					queBuscaValorMensal.append(", CAST(DATEPART(MONTH, DTNEG) AS VARCHAR(2)) AS MES ");
					queBuscaValorMensal.append(", {vlrTotal} AS VALORTOTAL /*alterado no fonte para devolucoes*/ ");
					queBuscaValorMensal.append("FROM TGFCAB ");
					queBuscaValorMensal.append("WHERE CODPARC = ? ");
					queBuscaValorMensal.append("AND DTNEG >= ? ");
					queBuscaValorMensal.append("AND DTNEG <= ? ");
					queBuscaValorMensal.append("AND ((NUNOTA = ?) OR ");
					queBuscaValorMensal.append("     (TIPMOV = 'P' AND STATUSNOTA = 'L' AND PENDENTE = 'S') OR ");
					queBuscaValorMensal.append("     (TIPMOV = 'V' AND STATUSNOTA = 'L') OR ");
					queBuscaValorMensal.append("     (TIPMOV = 'D' AND STATUSNOTA = 'L')) ");
					queBuscaValorMensal.append("GROUP BY CAST(DATEPART(YEAR, DTNEG) AS VARCHAR(4)) ");
					queBuscaValorMensal.append(", CAST(DATEPART(MONTH, DTNEG) AS VARCHAR(2)) ");

					// dialeto 0: sintaxe Oracle
					if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
						StringUtils.replaceString("DATEPART(YEAR, DTNEG)", "TO_CHAR(DTNEG, 'YYYY')", queBuscaValorMensal, true);
						StringUtils.replaceString("DATEPART(MONTH, DTNEG)", "TO_CHAR(DTNEG, 'MM')", queBuscaValorMensal, true);
						StringUtils.replaceString("{vlrTotal}", "SUM(VLRNOTA * DECODE(TGFCAB.TIPMOV,'D',-1,1))", queBuscaValorMensal, false);
					} else {
						StringUtils.replaceString("{vlrTotal}", "SUM(VLRNOTA * CASE WHEN TGFCAB.TIPMOV = 'D' THEN -1 ELSE 1 END)", queBuscaValorMensal, false);
					}

					JdbcWrapper jdbcWrapper = null;
					try {
						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						NativeSql sql = new NativeSql(jdbcWrapper);
						sql.addParameter(cabVO.asBigDecimal("CODPARC"));
						sql.addParameter(dtIni);
						sql.addParameter(dtFim);
						sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
						ResultSet rset = sql.executeQuery(queBuscaValorMensal);
						// A one-month window yields at most one group, and the total includes this
						// note through the NUNOTA clause even before it is released.
						if (rset.next()) {
							total = rset.getDouble("VALORTOTAL");
						}
						// The history window ends one day before the current month's start and
						// begins qtdMesesMediaNegociacao months earlier. For example, in May with
						// 3 months it runs from February 1 to the last day of April.
						Calendar cal = new GregorianCalendar();
						cal.setTimeInMillis(dtIni.getTime());
						cal.add(Calendar.DATE, -1);
						dtFim = new Timestamp(cal.getTimeInMillis());
						cal.setTimeInMillis(dtIni.getTime());
						cal.add(Calendar.MONTH, -1 * qtdMesesMediaNegociacao);
						dtIni = new Timestamp(cal.getTimeInMillis());
						totalMesesAnteriores = 0D;
						qtdMeses = 0;

						// Releasing the first result and clearing parameters lets the same
						// NativeSql run the query again with the new window.
						NativeSql.releaseResources(sql);
						sql.cleanParameters();
						sql.addParameter(cabVO.asBigDecimal("CODPARC"));
						sql.addParameter(dtIni);
						sql.addParameter(dtFim);
						// Zero in place of NUNOTA keeps the current note out of the NUNOTA clause
						// in the history query.
						sql.addParameter(BigDecimalUtil.ZERO_VALUE);
						rset = sql.executeQuery(queBuscaValorMensal);

						// Every month's total is added, including negative ones from returns, but
						// only months above zero count toward the divisor.
						while (rset.next()) {
							totalMesesAnteriores += rset.getDouble("VALORTOTAL");
							if (rset.getDouble("VALORTOTAL") > 0) {
								qtdMeses++;
							}
						}

					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}

					// The limit is the average of the counted months raised by the percentage. For
					// example, 30000.00 over 3 months with 10 percent gives 11000.00.
					if ((totalMesesAnteriores > 0) && (qtdMeses > 0)) {
						limite = BigDecimalUtil.getRoundedDouble(((totalMesesAnteriores / qtdMeses) * (1 + (percAumMediaNegociacao / 100))), 2);
					} else {
						// With no positive history, the limit is zero, so any positive month total
						// exceeds it.
						limite = 0D;
					}

					String mensagem = null;
					if (total > limite) {
						boolean usaLiberacaoLimite = (Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite");
						apagarSolicitacaoEvento = false;
						DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(new Locale("pt", "BR"));
						// The pt-BR localized pattern prints 11000 as 11.000,00 in the message.
						df.applyLocalizedPattern("###.##0,00");
						mensagem = "Limite Crédito pela Média de Negociações: " + df.format(limite) + "\n" + "Total do mês mais esta nota: " + df.format(total) + ".";
						if (!usaLiberacaoLimite) {
							throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04780", new IllegalStateException(mensagem));
						} else {
							// The requester is the logged-in user, or AD_REQUISIT when that column
							// exists on TGFCAB and is filled.
							BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
							if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							// The event 26 request carries the limit and the month total for the
							// approver.
							LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), 
								 													"TGFCAB", 
								 													26, 
								 													BigDecimalUtil.ZERO_VALUE, 
								 													"", 
																					BigDecimalUtil.valueOf(limite), 
				                                                                    BigDecimalUtil.ZERO_VALUE, 
				                                                                    BigDecimalUtil.valueOf(total), 
				                                                                    BigDecimalUtil.ZERO_VALUE, 
				                                                                    codRequisit);
							liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
							liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
							LiberacaoAlcadaHelper.processarLiberacao(liberacao);
							// Only a still-pending request is attached to the rule bus with a
							// warning.
							if (liberacao.isPendente()) {
								ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
								ctx.getBarramentoRegra().addMensagem(mensagem + " Há liberação pendente.");
							}
						}
					}
				}
			}
			// This is reached true when the total is within the limit or the operation type is not
			// flagged, clearing a stale event 26 request.
			if (apagarSolicitacaoEvento) {
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(26, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			}
		}
	}
}
