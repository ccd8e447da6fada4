/*
 * Checks, before a note header is saved, whether confirming it would push the partner's debt over
 * the credit limit of any title-type group. The check runs only while a confirmation is in
 * progress, and only when the validation-mode parameter and the note's movement type call for it.
 * getLimiteCreditoPorGrupo sums this note's financial rows and the partner's open receivables for
 * each group, and keeps only the groups whose total is above the limit. If any group is over,
 * validarLimiteCreditoPorGrupoTipoTitulo builds a message and a release request. In every other
 * case it deletes the release requests already recorded for the note.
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.ejb.FinderException;

/**
 * 
 * Valida limite de credito por grupo de tipo de titulo. 
 *
 */
public class LimiteCreditoPorGrupoTipoTitulo extends RegraAdapter {
	/**
	 * Values of the "com.validacao.limite.credito" parameter: 0 turns the check off; 2 and 4 also
	 * count provisional titles; 2 counts only the month of DTNEG; 3 skips operations that do not
	 * update finance. Any other nonzero value counts only non-provisional titles over the full
	 * date range.
	 */
	private static final int LIMITE_CRED_NAO_VALIDA = 0;
	private static final int LIMITE_CRED_VALIDA_A_RECEBER_PROVISAO_MENSAL = 2;
	private static final int LIMITE_CRED_VALIDA_A_RECEBER_TOP = 3;
	private static final int LIMITE_CRED_VALIDA_A_RECEBER_PROV = 4;
	
	/**
	 * Entry point of the rule; all the work is done in validarLimiteCreditoPorGrupoTipoTitulo.
	 */
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception { 
		validarLimiteCreditoPorGrupoTipoTitulo(ctx);
	}
	
	
	/* Just a test */
	public static void main(String args[]) {
		// GregorianCalendar months are zero-based, so this date is 30 December 2100 and the prints
		// show 30, 11 and 2100.
		GregorianCalendar dataInicial = new GregorianCalendar(2100, 11, 30);
		Timestamp t = new Timestamp(dataInicial.getTimeInMillis());

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(dataInicial.getTimeInMillis());
		cal.setTimeInMillis(t.getTime());
		System.out.println(cal.get(GregorianCalendar.DAY_OF_MONTH));
		System.out.println(cal.get(GregorianCalendar.MONTH));
		System.out.println(cal.get(GregorianCalendar.YEAR));
	}

	/**
	 * Returns the head-office partner when "com.limite.credito.por.matriz" is on and CODPARCMATRIZ
	 * is filled, otherwise the partner given. A head-office code with no matching partner raises
	 * IllegalArgumentException.
	 */
	private DynamicVO buscaParceiroValidacao(DynamicVO parcVO) throws Exception {
		boolean limiteCredPorMatriz = (Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz");
		
		DynamicVO parceiroVO;

		BigDecimal codParcMatriz = parcVO.asBigDecimal("CODPARCMATRIZ");

		if (limiteCredPorMatriz && codParcMatriz != null) {
			try {
				parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { codParcMatriz });
			} catch (FinderException e) {
				throw new IllegalArgumentException( "Parceiro " + parcVO.getProperty("CODPARCMATRIZ") + " não encontrado.");
			}
		} else {
			parceiroVO = parcVO;
		}
		return parceiroVO;
	}
	
	/**
	 * Runs two queries and returns one entry per group over its limit, or an empty collection. The
	 * connection opened here is closed in the finally block even when a query fails.
	 */
	private Collection<LimiteCreditoPorGrupo> getLimiteCreditoPorGrupo(DynamicVO parceiroVO, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception{
		int validaLimiteCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.validacao.limite.credito")).intValue();
		
		JdbcWrapper jdbc = null;
		Collection<LimiteCreditoPorGrupo> result = new ArrayList<LimiteCreditoPorGrupo>();
		
		try{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
			df.applyLocalizedPattern("###.##0,00");

			StringBuffer bufSql = new StringBuffer();

			// Sums this note's financial rows per group, skipping RECDESP -1 rows. The join with
			// TGFLCP keeps only groups that have a limit row for the partner, so groups without a
			// limit are never checked.
			bufSql.append("SELECT LCP.GRUPOLIMCRED, LCP.LIMCRED, SUM(FIN.VLRDESDOB + FIN.VLRVENDOR) AS DEBITO");
			bufSql.append(" FROM TGFFIN FIN");
			bufSql.append(" , TGFTIT TIT");
			bufSql.append(" , TGFLCP LCP");
			bufSql.append(" WHERE FIN.NUNOTA = :NUNOTA");
			bufSql.append(" AND FIN.RECDESP <> -1");
			bufSql.append(" AND FIN.CODTIPTIT = TIT.CODTIPTIT");
			bufSql.append(" AND TIT.GRUPOLIMCRED = LCP.GRUPOLIMCRED");
			bufSql.append(" AND LCP.CODPARC = :CODPARC");
			bufSql.append(" GROUP BY LCP.GRUPOLIMCRED, LCP.LIMCRED");
			
			NativeSql queTotaisPorGrupo = new NativeSql(jdbc);
			queTotaisPorGrupo.appendSql(bufSql.toString());
			queTotaisPorGrupo.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			queTotaisPorGrupo.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
			
			ResultSet rsTotaisPorGrupo = queTotaisPorGrupo.executeQuery();

			// The first next() already moves to the first row, so the do-while below starts from
			// that row instead of skipping it.
			if (rsTotaisPorGrupo.next()) {
				bufSql = new StringBuffer();
				bufSql.append("SELECT SUM(FIN.VLRDESDOB + FIN.VLRVENDOR) AS DEBITO");
				bufSql.append(" FROM TGFFIN FIN");
				// Open receivables of other notes: not settled, or settled after today, for the
				// partner or any partner whose CODPARCMATRIZ is this partner, in the same group
				// and date range.
				bufSql.append(" WHERE (FIN.DHBAIXA IS NULL OR FIN.DHBAIXA > :DTBAIXA)");
				bufSql.append(" AND FIN.RECDESP = 1");
				bufSql.append(" AND (FIN.NUNOTA <> :NUNOTA OR FIN.NUNOTA IS NULL)");
				bufSql.append(" AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL)");
				bufSql.append(" AND FIN.CODPARC IN (SELECT CODPARC FROM TGFPAR WHERE (CODPARC = :CODPARC OR CODPARCMATRIZ = :CODPARC))");
				bufSql.append(" AND FIN.CODTIPTIT IN (SELECT CODTIPTIT FROM TGFTIT WHERE GRUPOLIMCRED = :GRUPOLIMCRED)");
				bufSql.append(" AND FIN.DTNEG BETWEEN :DTINI AND :DTFIN");
				bufSql.append(" AND FIN.PROVISAO IN (:PROVISAO, 'N')");

				NativeSql queTotaisEmAberto = new NativeSql(jdbc);

				// The statement is run once per group, and only CODPARC and GRUPOLIMCRED change
				// between runs.
				queTotaisEmAberto.setReuseStatements(true);
				queTotaisEmAberto.appendSql(bufSql.toString());
				queTotaisEmAberto.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
				queTotaisEmAberto.setNamedParameter("DTBAIXA", new Timestamp(TimeUtils.getToday()));
				
				// Modes 2 and 4 bind 'S', so the IN clause accepts both provisional and
				// non-provisional titles. Other modes accept only 'N'.
				if (validaLimiteCredito == LIMITE_CRED_VALIDA_A_RECEBER_PROVISAO_MENSAL || validaLimiteCredito == LIMITE_CRED_VALIDA_A_RECEBER_PROV) {
					queTotaisEmAberto.setNamedParameter("PROVISAO", "S");
				} else {
					queTotaisEmAberto.setNamedParameter("PROVISAO", "N");
				}
				
	
				if (validaLimiteCredito == LIMITE_CRED_VALIDA_A_RECEBER_PROVISAO_MENSAL) {
					queTotaisEmAberto.setNamedParameter("DTINI", new Timestamp(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG").getTime())));
					queTotaisEmAberto.setNamedParameter("DTFIN", new Timestamp(TimeUtils.getMonthEnd(cabVO.asTimestamp("DTNEG").getTime())));
				} else {
					// Months are zero-based here too, so the range runs from 1 February 2000 to 30
					// December 2100.
					GregorianCalendar dataInicial = new GregorianCalendar(2000, 01, 01);// Gera uma data muito menor que os dados na TGFFIN
					GregorianCalendar dataFinal = new GregorianCalendar(2100, 11, 30);// Gera uma data muito posterior aos dados na TGFFIN
					queTotaisEmAberto.setNamedParameter("DTINI", new Timestamp(dataInicial.getTimeInMillis()));
					queTotaisEmAberto.setNamedParameter("DTFIN", new Timestamp(dataFinal.getTimeInMillis()));
				}
	
				do {
					queTotaisEmAberto.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
					queTotaisEmAberto.setNamedParameter("GRUPOLIMCRED", rsTotaisPorGrupo.getString("GRUPOLIMCRED"));
					ResultSet rsTotaisEmAberto = queTotaisEmAberto.executeQuery();
					if (rsTotaisEmAberto.next()) {
						// Example: open 800 plus this note 300 against a limit of 1000 gives an
						// excess of 100, and the group is reported with a total of 1100. A total
						// equal to the limit gives 0 and is not reported.
						double vlrExcedente = rsTotaisEmAberto.getDouble("DEBITO") + rsTotaisPorGrupo.getDouble("DEBITO") - rsTotaisPorGrupo.getDouble("LIMCRED");
						if (vlrExcedente > 0) {
							LimiteCreditoPorGrupo limiteCreditoPorGrupo = new LimiteCreditoPorGrupo();
							limiteCreditoPorGrupo.grupo = rsTotaisPorGrupo.getString("GRUPOLIMCRED");
							limiteCreditoPorGrupo.vlrLimite = rsTotaisPorGrupo.getDouble("LIMCRED");
							limiteCreditoPorGrupo.vlrTotal = rsTotaisEmAberto.getDouble("DEBITO") + rsTotaisPorGrupo.getDouble("DEBITO")	;
							// LIMCRED plus the excess works out to the same amount as vlrTotal.
							// This copy is the one shown in the message.
							limiteCreditoPorGrupo.vlrTotalMsg = rsTotaisPorGrupo.getDouble("LIMCRED") + vlrExcedente;
							result.add(limiteCreditoPorGrupo);
						}
					}
				} while (rsTotaisPorGrupo.next());
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return result;
		
	}
	
	private void validarLimiteCreditoPorGrupoTipoTitulo(ContextoRegra ctx) throws Exception {

		// Only confirmations are validated. Any other update returns at once and leaves existing
		// release requests untouched.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		
		if(!confirmando) return;
		
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		
		if(confirmando){						
		    // Notes using the fiscal-coupon TOP are skipped. The zero test keeps a note with
		    // CODTIPOPER 0 from matching when the parameter is unset.
		    int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();		    
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal){
				return;
			}			
		}		

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

		int validaLimiteCredito = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.validacao.limite.credito")).intValue();
		
		// Only movement types V, P and L are validated. All other cases fall to the else branches
		// that clear earlier requests.
		if (validaLimiteCredito != LIMITE_CRED_NAO_VALIDA && "V,P,L".indexOf(cabVO.asString("TIPMOV")) != -1) {
			// In mode 3, a TOP whose ATUALFIN is 0 skips the check and clears earlier requests.
			if (!(validaLimiteCredito == LIMITE_CRED_VALIDA_A_RECEBER_TOP && tipoOperacaoVO.asInt("ATUALFIN") == 0)) {
				
				DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
				
				parceiroVO = buscaParceiroValidacao(parceiroVO);
				
				Collection<LimiteCreditoPorGrupo> limiteCreditoPorGrupo = getLimiteCreditoPorGrupo(parceiroVO, cabVO, dwfEntityFacade);
				if(!limiteCreditoPorGrupo.isEmpty()){
					
					StringBuffer msg = new StringBuffer();

					// The pt-BR pattern prints 1234.5 as "1.234,50".
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
					df.applyLocalizedPattern("###.##0,00");
					
					
					double vlrLim = 0;
					double vlrTot = 0;
					for(LimiteCreditoPorGrupo item : limiteCreditoPorGrupo){
						// Each item adds, for example, "Grupo: A Lim.: 1.000,00 Total: 1.100,00 "
						// to the message.
						msg.append("Grupo: " + item.grupo);
						msg.append(" Lim.: " + df.format(item.vlrLimite));
						msg.append(" Total: " + df.format(item.vlrTotalMsg) + " ");
						vlrLim += item.vlrLimite;
						vlrTot += item.vlrTotal;
					}
					
					// The sums of limits and totals across the reported groups are rounded to two
					// decimals before they go into the request.
					vlrLim = BigDecimalUtil.getRoundedDouble(vlrLim, 2);
					vlrTot = BigDecimalUtil.getRoundedDouble(vlrTot, 2);
					
					BigDecimal chave = cabVO.asBigDecimal("NUNOTA");
					BigDecimal sequencia = BigDecimal.ZERO;
					String tabela = "TGFCAB";
					BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
					// The requester is the logged user, unless the header has an AD_REQUISIT
					// column with a nonempty value.
					if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
						codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
					}

					// The request is keyed by NUNOTA on TGFCAB with sequence 0, using the same
					// event and table that the else branches pass to apagaSolicitacoEvento.
					LiberacaoSolicitada liberacao = new LiberacaoSolicitada(chave, tabela, 42, sequencia, msg.toString(), BigDecimal.valueOf(vlrLim), BigDecimalUtil.ZERO_VALUE,
							BigDecimal.valueOf(vlrTot), BigDecimalUtil.ZERO_VALUE,
							codRequisit);
					
					liberacao.setVlrAtual(BigDecimal.valueOf(vlrTot));
					liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
					liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
					// Only a request that is still pending after processing is added to the rule
					// bus, together with the message.
					LiberacaoAlcadaHelper.processarLiberacao(liberacao);
					if (liberacao.isPendente()) {
						ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
						ctx.getBarramentoRegra().addMensagem(msg.toString() + " Há liberação pendente");
					}
				} else
					/*
					 * Limpa solicitação de liberação para todos os usuários
					 * solicitados anteriormente
					 */
					LiberacaoAlcadaHelper.apagaSolicitacoEvento(42, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			} else
				/* Limpa solicitação de liberação para todos os usuários solicitados anteriormente */
				LiberacaoAlcadaHelper.apagaSolicitacoEvento(42, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		} else
			/* Limpa solicitação de liberação para todos os usuários solicitados anteriormente */
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(42, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
	}
	
	/**
	 * Holds, for one group over its limit, the group code, its limit, the computed total and the
	 * total shown in the message.
	 */
	private class LimiteCreditoPorGrupo {
		private String grupo;
		private double vlrLimite = 0;
		private double vlrTotal = 0;;
		private double vlrTotalMsg = 0;
	}
}
