/*
 * Checks, before a note header is inserted or updated, that the partner's net total for the
 * current month, including this note, does not exceed the average of its earlier monthly totals
 * raised by a configured percentage. validar loads the header and runs one grouped query twice,
 * over two date windows. It then derives the limit and either throws, files an approval request
 * for event 26 through LiberacaoAlcadaHelper, or deletes any open request for that event.
 * Confirming a complement note, or confirming under the operation type set as the fiscal-printer
 * one, skips the check entirely.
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

	public LimiteCreditoPorMedia() {
		super();
	}

	public void beforeInsert(ContextoRegra ctx) throws Exception {
		this.validar(ctx);
	}

	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		this.validar(ctx);
	}

	private void validar(ContextoRegra ctx) throws Exception {
		// Both flags are JAPE session properties that default to false when absent.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		if (confirmando && ehNotaComplemento)
			return;

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		if (confirmando) {
			int topImpressoraFiscal = BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal"))
					.intValue();
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
				return;
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Fills cabVO with its referenced records so the TipoOperacao lookup below has data to
		// read.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		boolean apagarSolicitacaoEvento = true;
		// With average validation off for the operation type, any earlier event-26 request for
		// this note is deleted before returning.
		if (!tipoOperacaoVO.asBoolean("VALIDAMEDIANEGOC")) {
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(26, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
			return;
		}
		
		double total = 0D, limite = 0D, totalMesesAnteriores = 0D;
		int qtdMeses = 0;

		int qtdMesesMediaNegociacao = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.meses.validacao.negoc")).intValue();
		double percAumMediaNegociacao = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.perc.aumento.media.negoc")).doubleValue();
		// A zero month count, including a missing parameter through getValueOrZero, disables the
		// check without deleting earlier requests.
		if (qtdMesesMediaNegociacao == 0)
			return;

		if (cabVO.asInt("CODPARC") == 0)
			throw new IllegalArgumentException("Não existe Limite para o parceiro zero.");

		// The first window spans the current calendar month, from its start to its end.
		Timestamp dtIni = new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis()));
		Timestamp dtFim = new Timestamp(TimeUtils.getMonthEnd(dtIni.getTime()));

		StringBuffer queBuscaValorMensal = new StringBuffer();
		queBuscaValorMensal.append("SELECT CAST(DATEPART(YEAR, DTNEG) AS VARCHAR(4)) AS ANO ");
		queBuscaValorMensal.append(", CAST(DATEPART(MONTH, DTNEG) AS VARCHAR(2)) AS MES ");
		// {vlrTotal} is replaced below per dialect; notes with TIPMOV 'D' enter the sum negated,
		// so returns lower the month's total.
		queBuscaValorMensal.append(", {vlrTotal} AS VALORTOTAL /*alterado no fonte para devolucoes*/ ");
		queBuscaValorMensal.append("FROM TGFCAB ");
		queBuscaValorMensal.append("WHERE CODPARC = ? ");
		queBuscaValorMensal.append("AND DTNEG >= ? ");
		queBuscaValorMensal.append("AND DTNEG <= ? ");
		// NUNOTA = ? pulls in the note being saved whatever its status; the second run binds zero
		// here, so only notes in the listed type and status combinations count toward the history.
		queBuscaValorMensal.append("AND ((NUNOTA = ?) OR ");
		queBuscaValorMensal.append("     (TIPMOV = 'P' AND STATUSNOTA = 'L' AND PENDENTE = 'S') OR ");
		queBuscaValorMensal.append("     (TIPMOV = 'V' AND STATUSNOTA = 'L') OR ");
		queBuscaValorMensal.append("     (TIPMOV = 'D' AND STATUSNOTA = 'L')) ");
		queBuscaValorMensal.append("GROUP BY CAST(DATEPART(YEAR, DTNEG) AS VARCHAR(4)) ");
		queBuscaValorMensal.append(", CAST(DATEPART(MONTH, DTNEG) AS VARCHAR(2)) ");

		// Dialect 0 gets TO_CHAR and DECODE in place of DATEPART and CASE; the replacements edit
		// the buffer in place.
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
			StringUtils.replaceString("DATEPART(YEAR, DTNEG)", "TO_CHAR(DTNEG, 'YYYY')", queBuscaValorMensal, true);
			StringUtils.replaceString("DATEPART(MONTH, DTNEG)", "TO_CHAR(DTNEG, 'MM')", queBuscaValorMensal, true);
			StringUtils.replaceString("{vlrTotal}", "SUM(VLRNOTA * DECODE(TGFCAB.TIPMOV,'D',-1,1))", queBuscaValorMensal,
					false);
		} else {
			StringUtils.replaceString("{vlrTotal}",
					"SUM(VLRNOTA * CASE WHEN TGFCAB.TIPMOV = 'D' THEN -1 ELSE 1 END)", queBuscaValorMensal, false);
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
			// The window holds one month, so the grouping yields at most one row; with none, total
			// stays zero.
			if (rset.next())
				total = rset.getDouble("VALORTOTAL");

			Calendar cal = new GregorianCalendar();

			// The second window ends one day before the current month starts and begins
			// qtdMesesMediaNegociacao months earlier; for 3 it covers the three whole months
			// before this one.
			cal.setTimeInMillis(dtIni.getTime());
			cal.add(Calendar.DAY_OF_MONTH, -1);
			dtFim = new Timestamp(cal.getTimeInMillis());

			cal.setTimeInMillis(dtIni.getTime());
			cal.add(Calendar.MONTH, -1 * qtdMesesMediaNegociacao);
			dtIni = new Timestamp(cal.getTimeInMillis());

			totalMesesAnteriores = 0D;
			qtdMeses = 0;

			// Results and parameters of the first run are released before the same NativeSql is
			// bound again.
			NativeSql.releaseResources(sql);
			sql.cleanParameters();

			sql.addParameter(cabVO.asBigDecimal("CODPARC"));
			sql.addParameter(dtIni);
			sql.addParameter(dtFim);
			sql.addParameter(BigDecimalUtil.ZERO_VALUE);

			rset = sql.executeQuery(queBuscaValorMensal);
			// Every month row adds to the sum, but only months with a positive net total count as
			// months: totals of 1000, -200 and 2000 give a sum of 2800 over 2 months.
			while (rset.next()) {
				totalMesesAnteriores += rset.getDouble("VALORTOTAL");
				if (rset.getDouble("VALORTOTAL") > 0D)
					qtdMeses++;
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		// Example: a sum of 3000 over 2 months with a 10 percent increase gives 1500 x 1.1 =
		// 1650.00. With no positive history the limit is zero, so any positive month total exceeds
		// it.
		if (totalMesesAnteriores > 0D && qtdMeses > 0) {
			limite = (totalMesesAnteriores / qtdMeses) * (1D + (percAumMediaNegociacao / 100D));
			limite = BigDecimalUtil.getRoundedDouble(limite, 2);
		} else
			limite = 0D;

		String mensagem = null;

		if (total > limite) {
			boolean usaLiberacaoLimite = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
			apagarSolicitacaoEvento = false;
			// The pt-BR localized pattern prints 1650 as 1.650,00.
			DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
			df.applyLocalizedPattern("###.##0,00");

			mensagem = new StringBuilder().append("Limite Crédito pela Média de Negociações: ").append(df.format(limite)).append("\n")
					.append("Total do mês mais esta nota: ").append(df.format(total)).append(".").toString();

			// Without the release-limit parameter, the save is refused outright with the message.
			if (!usaLiberacaoLimite)
				throw new IllegalStateException(mensagem);

			// The requester defaults to the logged user and is replaced by AD_REQUISIT when that
			// column exists on TGFCAB and is filled on the note.
			BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
					&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
				codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}

			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 26,
					BigDecimalUtil.ZERO_VALUE, "", BigDecimalUtil.valueOf(limite), BigDecimalUtil.ZERO_VALUE,
					BigDecimalUtil.valueOf(total), BigDecimalUtil.ZERO_VALUE, codRequisit);

			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

			// Only a request still pending after processing is added to the rule bus, together
			// with the message; either way, the flag cleared above keeps the request from being
			// deleted at the end.
			LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			if (liberacao.isPendente()) {
				ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
				ctx.getBarramentoRegra().addMensagem(new StringBuilder().append(mensagem).append(" Há liberação pendente.").toString());
			}

		}

		// Reached only when the total is within the limit, clearing any earlier event-26 request
		// for the note.
		if (apagarSolicitacaoEvento)
			LiberacaoAlcadaHelper.apagaSolicitacoEvento(26, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
	}
}
