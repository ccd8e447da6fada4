/*
 * Checks a sales note header, before insert and update, against a credit limit taken from the
 * partner's average monthly trading, when the note's operation type has VALIDAMEDIANEGOC set. One
 * query sums this month's qualifying notes, including the current one. The same query then sums
 * the previous N months, counting only months with a positive total. The limit is that average
 * raised by a percentage parameter. Going over it either throws or opens an approval request;
 * otherwise any stale request for this note is deleted.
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

public class LimiteCreditoPorMedia extends RegraAdapter
{
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception
	{
		validar(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		validar(ctx);
	}

	private void validar(ContextoRegra ctx) throws Exception
	{
		// Complement notes being confirmed skip the check entirely, including the request cleanup
		// at the end.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (confirmando && ehNotaComplemento)
		{
			return;
		}
		
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		
		// During confirmation, notes whose operation type matches the fiscal-coupon parameter are
		// exempt; a parameter of zero exempts nothing because of the non-zero test.
		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)) {
				return;
			}
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

		// Fills in the header's related records so that TipoOperacao can be read below.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

		// Stays true unless the limit is exceeded, so every path that passes the check deletes
		// earlier approval requests for this note.
		boolean apagarSolicitacaoEvento = true;

		if (tipoOperacaoVO.asBoolean("VALIDAMEDIANEGOC"))
		{
			double total = 0.0;
			double limite = 0.0;
			double totalMesesAnteriores = 0.0;
			int qtdMeses = 0;
			
			int qtdMesesMediaNegociacao = (BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.meses.validacao.negoc"))).intValue();
			double percAumMediaNegociacao = (BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.perc.aumento.media.negoc"))).doubleValue();
			
			// A month count of zero turns the check off, and returns before the cleanup step.
			if (qtdMesesMediaNegociacao == 0)
			{
				return;
			}
			if (cabVO.asInt("CODPARC") == 0)
			{
				throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04779", new IllegalArgumentException("Não existe Limite para o parceiro zero.")));
			}

			// The current-month window comes from the system clock, not from the note's DTNEG.
			Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis()));
			Timestamp dtFim = new Timestamp(TimeUtils.getMonthEnd(dtIni.getTime()));

			StringBuffer queBuscaValorMensal = new StringBuffer();
			queBuscaValorMensal.append("SELECT CAST(DATEPART(YEAR, DTNEG) AS VARCHAR(4)) AS ANO ");
			queBuscaValorMensal.append(", CAST(DATEPART(MONTH, DTNEG) AS VARCHAR(2)) AS MES ");
			// {vlrTotal} is a placeholder filled below per dialect; returns (TIPMOV D) count
			// negative, so they lower the month's total.
			queBuscaValorMensal.append(", {vlrTotal} AS VALORTOTAL /*alterado no fonte para devolucoes*/ ");
			queBuscaValorMensal.append("FROM TGFCAB ");
			queBuscaValorMensal.append("WHERE CODPARC = ? ");
			queBuscaValorMensal.append("AND DTNEG >= ? ");
			queBuscaValorMensal.append("AND DTNEG <= ? ");
			// The NUNOTA clause brings in the note being saved even if its status would not
			// qualify on its own.
			queBuscaValorMensal.append("AND ((NUNOTA = ?) OR ");
			queBuscaValorMensal.append("     (TIPMOV = 'P' AND STATUSNOTA = 'L' AND PENDENTE = 'S') OR ");
			queBuscaValorMensal.append("     (TIPMOV = 'V' AND STATUSNOTA = 'L') OR ");
			queBuscaValorMensal.append("     (TIPMOV = 'D' AND STATUSNOTA = 'L')) ");
			queBuscaValorMensal.append("GROUP BY CAST(DATEPART(YEAR, DTNEG) AS VARCHAR(4)) ");
			queBuscaValorMensal.append(", CAST(DATEPART(MONTH, DTNEG) AS VARCHAR(2)) ");

			// Dialect zero gets the TO_CHAR/DECODE forms; every other dialect keeps DATEPART and
			// uses CASE.
			if (dwfEntityFacade.getDSDescriptor().getDialect() == 0)
			{
				StringUtils.replaceString("DATEPART(YEAR, DTNEG)", "TO_CHAR(DTNEG, 'YYYY')", queBuscaValorMensal, true);
				StringUtils.replaceString("DATEPART(MONTH, DTNEG)", "TO_CHAR(DTNEG, 'MM')", queBuscaValorMensal, true);
				StringUtils.replaceString("{vlrTotal}", "SUM(VLRNOTA * DECODE(TGFCAB.TIPMOV,'D',-1,1))", queBuscaValorMensal, false);
			}
			else
			{
				StringUtils.replaceString("{vlrTotal}", "SUM(VLRNOTA * CASE WHEN TGFCAB.TIPMOV = 'D' THEN -1 ELSE 1 END)", queBuscaValorMensal, false);
			}

			JdbcWrapper jdbcWrapper = null;
			try
			{
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbcWrapper);
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				sql.addParameter(dtIni);
				sql.addParameter(dtFim);
				sql.addParameter(cabVO.asBigDecimal("NUNOTA"));

				ResultSet rset = sql.executeQuery(queBuscaValorMensal);

				// The window covers a single month, so at most one group is expected and only the
				// first row is read.
				if (rset.next())
				{
					total = rset.getDouble("VALORTOTAL");
				}

				Calendar cal = new GregorianCalendar();
				cal.setTimeInMillis(dtIni.getTime());
				// Calendar field 5 is DATE: the new end is the last day before the current month
				// starts.
				cal.add(5, -1);
				dtFim = new Timestamp(cal.getTimeInMillis());

				cal.setTimeInMillis(dtIni.getTime());
				// Calendar field 2 is MONTH: with N=3 in May, the window runs from February 1 to
				// the end of April.
				cal.add(2, -1 * qtdMesesMediaNegociacao);
				dtIni = new Timestamp(cal.getTimeInMillis());

				totalMesesAnteriores = 0.0;
				qtdMeses = 0;

				NativeSql.releaseResources(sql);
				sql.cleanParameters();
				sql.addParameter(cabVO.asBigDecimal("CODPARC"));
				sql.addParameter(dtIni);
				sql.addParameter(dtFim);
				// Zero replaces the note number, so the current note is not pulled into the
				// history by number.
				sql.addParameter(BigDecimalUtil.ZERO_VALUE);

				rset = sql.executeQuery(queBuscaValorMensal);
				while (rset.next())
				{
					totalMesesAnteriores += rset.getDouble("VALORTOTAL");
					if (rset.getDouble("VALORTOTAL") > 0.0)
					{
						// Months whose net total is zero or negative still add to the sum but are
						// not counted, so they do not dilute the average.
						qtdMeses++;
					}
				}
			}
			finally
			{
				JdbcWrapper.closeSession(jdbcWrapper);
			}

			if ((totalMesesAnteriores > 0.0) && (qtdMeses > 0))
			{
				// Example: totals 1000, 2000 and -200 give a sum of 2800 over 2 months, so 1400;
				// at 10% the limit is 1540.00.
				limite = BigDecimalUtil.getRoundedDouble(totalMesesAnteriores / qtdMeses * (1.0 + percAumMediaNegociacao / 100.0), 2);
			}
			else
			{
				// A partner with no positive history gets a limit of zero, so any positive total
				// exceeds it.
				limite = 0.0;
			}

			String mensagem = null;
			if (total > limite)
			{
				boolean usaLiberacaoLimite = ((Boolean)MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
				apagarSolicitacaoEvento = false;

				DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(new Locale("pt", "BR"));
				df.applyLocalizedPattern("###.##0,00");

				// The message formats the numbers with the pt-BR locale, for example 1.540,00.
				mensagem = "Limite Crédito pela Média de Negociações: " + df.format(limite) + "\nTotal do mês mais esta nota: " + df.format(total) + '.';

				// Without the approval parameter, exceeding the limit aborts the save.
				if (!usaLiberacaoLimite)
				{
					throw ((IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E04780", new IllegalStateException(mensagem)));
				}
				
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				// A requester stored in the optional AD_REQUISIT column replaces the logged-in
				// user as the requester.
				if(DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
				{
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
				}
				

				// The request records the limit and the actual total so the approval flow can
				// compare them.
				LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 26,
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

				// The note is flagged and a message added only while approval is pending; a
				// request that is already settled adds nothing.
				if (liberacao.isPendente())
				{
					ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
					ctx.getBarramentoRegra().addMensagem(mensagem + " Há liberação pendente.");
				}
			}
		}

		if (apagarSolicitacaoEvento)
		{
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(26, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
		}
	}
}
