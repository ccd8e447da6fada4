/*
 * Produces the grids of an accounting reconciliation dashboard. One grid is a document-level
 * routine list. A first level pairs each bank account balance with its accounting balance. Two
 * drill-down levels list bank movements or accounting entries, with a running balance seeded from
 * a caller-supplied prior value. Company filters arrive as a comma-separated string, are parsed
 * into numbers and spliced into the loaded SQL by replacing comment placeholders, so an empty
 * filter leaves the query unfiltered by company. Every method except the routine list closes the
 * caller's JdbcWrapper session in its finally block.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.DateUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class RotinaConciliacaoContabilHelper {

	/**
	 * codEmp and both dates are required. An empty codEmp string passes the null check and simply
	 * drops the company filter.
	 */
	public static Collection<Object[]> gerarDashRotinaConciliacaoContabil(JdbcWrapper jdbc, String codEmp,
			Timestamp dtInicio, Timestamp dtFim) throws Exception {
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = null;
		ResultSet sqlResult = null;

		try {
			if (codEmp == null || dtInicio == null || dtFim == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07294", new Exception(
						"Favor preencher todos os campos obrigatrios: Empresa, Data inicial e Data final"));
			}

			if (dtInicio.after(dtFim)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07295",
						new Exception("A Data inicial no pode ser maior que a Data final"));
			}

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.loadSql(RotinaConciliacaoContabilHelper.class, "queRotinaConciliacaoContabil.sql");
			Collection<BigDecimal> filtroEmpresas = buildFiltroEmpresas(codEmp);
			// Example: codEmp "'1','3'" becomes [1, 3], and each of the three placeholders is
			// replaced by AND plus an IN clause on the CAB, FIN or CTA alias.
			if (CollectionUtils.isNotEmpty(filtroEmpresas)) {
				StringUtils.replaceString("/*${TGFCAB_COD_EMP}*/",
						" AND " + SQLUtils.buildINClauseByValues("CAB.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
				StringUtils.replaceString("/*${TGFFIN_COD_EMP}*/",
						" AND " + SQLUtils.buildINClauseByValues("FIN.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
				StringUtils.replaceString("/*${TSICTA_COD_EMP}*/",
						" AND " + SQLUtils.buildINClauseByValues("CTA.CODEMP", filtroEmpresas), sql.getSqlBuf(), true);
			}
			sql.setNamedParameter("DTINICIO", dtInicio);
			sql.setNamedParameter("DTFIM", dtFim);

			sqlResult = sql.executeQuery();

			// Each row becomes an 18-column array, with FGCOLOR passed through unchanged as the
			// last column.
			while (sqlResult.next()) {
				retorno.add(new Object[] { sqlResult.getBigDecimal("EMPRESA"), sqlResult.getString("ORIGEM"),
						sqlResult.getString("STATUSNFE"), sqlResult.getBigDecimal("NRUNICO"),
						sqlResult.getBigDecimal("NRNOTA"), sqlResult.getDate("DTNEG"), sqlResult.getDate("DTENTSAI"),
						sqlResult.getDate("DTFATUR"), sqlResult.getDate("DHBAIXA"),
						sqlResult.getBigDecimal("CODTIPOPER"), sqlResult.getString("OPERACAO"),
						sqlResult.getBigDecimal("CODTIPOPERBAIXA"), sqlResult.getString("DESCROPERBAIXA"),
						sqlResult.getBigDecimal("NUBCO"), sqlResult.getBigDecimal("NUCOMPENS"),
						sqlResult.getBigDecimal("NURENEG"), sqlResult.getBigDecimal("NUMDUPL"),
						sqlResult.getString("FGCOLOR") });
			}

		} finally {
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}

		return retorno;
	}

	/**
	 * Splits on commas and strips single quotes from each token before parsing, so "'5'" and "5"
	 * give the same number. A non-numeric token makes the BigDecimal constructor throw. Empty
	 * input yields an empty, mutable list.
	 */
	private static Collection<BigDecimal> buildFiltroEmpresas(String filtroEmpresas) throws Exception {
		if (StringUtils.isEmpty(filtroEmpresas)) {
			return new ArrayList<>();
		} else {

			Collection<BigDecimal> empresas = StringUtils.buildTokens(filtroEmpresas, ",",
					new StringUtils.TokenBuilder() {
						public Object buildToken(String token) {
							token = token.replace("'", "");
							return new BigDecimal(StringUtils.getEmptyAsNull(token));
						}
					});

			return empresas;
		}
	}

	/**
	 * Returns one row per bank account with its bank balance, accounting balance, their difference
	 * and a prior balance. validaDatas also caps the period at 31 days.
	 */
	public static Collection<Object[]> gerarConciliacaoContabilNv1(JdbcWrapper jdbc, String codEmp, Timestamp dtInicio,
			Timestamp dtFim) throws Exception {
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql queBancario = null; // Query mais externa - tabelas banco
		NativeSql queBuscaSaldoInicial = null; // Query para obter o saldo inicial
		ResultSet rs = null;
		ResultSet rsSaldoInicial = null;
		// Copied before dtFim is moved forward below, so REF binds the end date as given.
		Timestamp ref = new Timestamp(dtFim.getTime());
		// Keeps its value across rows. When the prior-balance query returns nothing for an
		// account, that row repeats the previous account's value.
		BigDecimal saldoAnterior = new BigDecimal(0);

		try {
			validaDatas(codEmp, dtInicio, dtFim);

			// Carrega a query do Saldo Inicial
			queBuscaSaldoInicial = new NativeSql(jdbc);
			queBuscaSaldoInicial.loadSql(RotinaConciliacaoContabilHelper.class, "queBuscaSaldoInicial.sql");

			// Adiciona Parametros Query Geral
			queBancario = new NativeSql(jdbc);
			queBancario.loadSql(RotinaConciliacaoContabilHelper.class, "queConciliacaoContabil.sql");
			Collection<BigDecimal> filtroEmpresas = buildFiltroEmpresas(codEmp);
			if (CollectionUtils.isNotEmpty(filtroEmpresas)) {
				// Unlike the routine-list query, this IN clause is inserted without a leading AND,
				// so the placeholder must sit where a bare condition fits.
				StringUtils.replaceString("/*${TSICTA_COD_EMP}*/",
						SQLUtils.buildINClauseByValues("CTA.CODEMP", filtroEmpresas), queBancario.getSqlBuf(), true);
				// A zero in the filter also admits accounts whose CODEMP is null.
				if (filtroEmpresas.contains(new BigDecimal(0))) {
					StringUtils.replaceString("/*${TSICTA_OR_COD_EMP}*/", "OR CTA.CODEMP IS NULL",
							queBancario.getSqlBuf(), true);
				}
			}
			// Changes the caller's dtFim object in place. DTFIM binds the shifted value, while REF
			// keeps the original.
			dtFim.setTime(TimeUtils.add(dtFim.getTime(), 1, 5)); // Para fazer o rastreio do Saldo e exibir os
																	// lancamentos
			queBancario.setNamedParameter("REF", ref);
			queBancario.setNamedParameter("DTINICIO", dtInicio);
			queBancario.setNamedParameter("DTFIM", dtFim);

			rs = queBancario.executeQuery();

			// Adiciona linhas na lista de retorno
			while (rs.next()) {
				// The difference is bank minus accounting: 1200 against 1000 gives 200.
				BigDecimal diferenca = rs.getBigDecimal("SALDO_CONT_BANC")
						.subtract(rs.getBigDecimal("SALDO_CONTABIO"));

				// Faz o calculo do saldo anterior
				queBuscaSaldoInicial.setNamedParameter("CONTA", rs.getBigDecimal("CODCTABCOINT"));
				rsSaldoInicial = queBuscaSaldoInicial.executeQuery();
				if (rsSaldoInicial.next()) {
					// The prior balance is the bank-side starting value plus the row's
					// SALDO_ANTERIOR_MBC.
					saldoAnterior = rsSaldoInicial.getBigDecimal("SALDOBCO").add(rs.getBigDecimal("SALDO_ANTERIOR_MBC"));
				}

				retorno.add(new Object[] { rs.getBigDecimal("CODEMP"), rs.getDate("REFERENCIA"),
						rs.getString("COD_CONT_BANC"), rs.getString("DESC_CONT_BANC"),
						rs.getBigDecimal("SALDO_CONT_BANC"), rs.getBigDecimal("COD_CONT_CONT"),
						rs.getString("DESCRCTA"), rs.getBigDecimal("SALDO_CONTABIO"), diferenca, saldoAnterior,
						rs.getBigDecimal("SALDO_ANTERIOR_CONTABIO"), rs.getBigDecimal("CODCTABCOINT") });
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queBancario);
			NativeSql.releaseResources(queBuscaSaldoInicial);
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeResultSet(rsSaldoInicial);
		}
		return retorno;
	}

	/**
	 * Lists bank movements of one account with a running balance seeded from valAnterior. Any
	 * exception, including a non-numeric valAnterior, is printed, and the rows gathered so far are
	 * returned instead of the exception.
	 */
	public static Collection<Object[]> gerarConciliacaoContabilNv2Bancario(JdbcWrapper jdbc, String codConta,
			Timestamp dtInicio, Timestamp dtFim, String valAnterior) {
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql queMovimentacaoBancaria = new NativeSql(jdbc);
		ResultSet rs = null;
		// Works on a copy, so the caller's dtFim stays unchanged while DTFIM binds the shifted
		// value.
		Timestamp dtFinal = new Timestamp(dtFim.getTime());

		try {
			BigDecimal saldo = new BigDecimal(valAnterior); // Saldo anterior
			queMovimentacaoBancaria.loadSql(RotinaConciliacaoContabilHelper.class,
					"queMovimentacaoBancaria.sql");
			dtFinal.setTime(TimeUtils.add(dtFinal.getTime(), 1, 5)); // Para fazer o rastreio do Saldo e exibir os
																		// lancamentos
			queMovimentacaoBancaria.setNamedParameter("DTINICIO", dtInicio);
			queMovimentacaoBancaria.setNamedParameter("DTFIM", dtFinal);
			queMovimentacaoBancaria.setNamedParameter("COD_CONT_BANC", codConta);

			rs = queMovimentacaoBancaria.executeQuery();

			while (rs.next()) {
				// Example: valAnterior "1000" with movements -200 and 50 yields running balances
				// 800 and 850.
				saldo = saldo.add(rs.getBigDecimal("VLRLANC")); // Saldo atual

				retorno.add(new Object[] { rs.getString("ORIGMOV"), rs.getDate("DTLANC"), rs.getBigDecimal("NUMDOC"),
						rs.getBigDecimal("VLRLANC"), rs.getString("HISTORICO"), rs.getString("CONCILIADO"),
						rs.getString("RECDESP"), rs.getBigDecimal("CODCTABCOINT"), rs.getBigDecimal("NUBCO"), saldo });
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queMovimentacaoBancaria);
			JdbcUtils.closeResultSet(rs);
		}

		return retorno;
	}

	/**
	 * Lists accounting entries for one bank account, accounting account and company, adding debit
	 * minus credit to valAnterior on each row. The end date is bound as given, without the shift
	 * used for bank movements.
	 */
	public static Collection<Object[]> gerarConciliacaoContabilNv2Contabil(JdbcWrapper jdbc, String codContaBancaria,
			String codEmp, String codContaContabil, Timestamp dtInicio, Timestamp dtFim, String valAnterior) {
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql queMovimentacaoContabil = new NativeSql(jdbc);
		ResultSet rs = null;
		// Parsed outside the try, so a non-numeric valAnterior throws NumberFormatException to the
		// caller, while failures inside the try are only printed.
		BigDecimal saldo = new BigDecimal(valAnterior); // Saldo anterior

		try {
			queMovimentacaoContabil.loadSql(RotinaConciliacaoContabilHelper.class, "queMovimentacaoContabil.sql");
			queMovimentacaoContabil.setNamedParameter("DTINICIO", dtInicio);
			queMovimentacaoContabil.setNamedParameter("DTFIM", dtFim);
			queMovimentacaoContabil.setNamedParameter("COD_CONT_BANC", codContaBancaria);
			queMovimentacaoContabil.setNamedParameter("COD_CONT_CONT", codContaContabil);
			queMovimentacaoContabil.setNamedParameter("CODEMP", codEmp);
			rs = queMovimentacaoContabil.executeQuery();

			while (rs.next()) {
				// Example: starting at 500, a row with debit 100 and credit 30 gives 570.
				saldo = saldo.add(rs.getBigDecimal("DEBITO").subtract(rs.getBigDecimal("CREDITO"))); // Saldo atual

				retorno.add(new Object[] { rs.getDate("DTMOV"), rs.getBigDecimal("NUMLOTE"), rs.getString("TIPLANC"),
						rs.getBigDecimal("NUMDOC"), rs.getBigDecimal("DEBITO"), rs.getBigDecimal("CREDITO"),
						rs.getString("COMPLHIST"), saldo });
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(queMovimentacaoContabil);
			JdbcUtils.closeResultSet(rs);
		}

		return retorno;
	}

	/**
	 * Checks run in order: missing field, then inverted range, then a span over 31 days as counted
	 * by DateUtils.diffDatesDays. Only the inverted-range error is registered without an error
	 * code.
	 */
	private static void validaDatas(String codEmp, Timestamp dtInicio, Timestamp dtFim) throws Exception {
		if (codEmp == null || dtInicio == null || dtFim == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07294", new Exception(
					"Favor preencher todos os campos obrigatrios: Empresa, Data inicial e Data final."));
		}

		if (dtInicio.after(dtFim)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "",
					new Exception("A Data inicial n\u00e3o pode ser maior que a Data final."));
		}

		if (DateUtils.diffDatesDays(dtInicio, dtFim) > 31) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07295",
					new Exception("Periodo m\u00e1ximo de 31 dias."));
		}
	}

}
