/*
 * Builds a partner ledger grid for a company, account, partner and date range, plus the company
 * and partner captions used as report titles. The public entry point validates the dates, runs the
 * main movement query and walks its rows. Each time the account code changes it runs a second
 * query for that account's prior balance, and one running balance is carried across all rows.
 * Every query is loaded from a SQL resource next to this class and bound by named parameters. The
 * entry point closes the passed JdbcWrapper session when it finishes; the caption methods leave
 * the session open.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class RazaoParceiroHelper {
	private static String CODCTACTB = "CODCTACTB";
	private static String P_CODEMP = "P_CODEMP";
	private static String P_CODPARC = "P_CODPARC";

	private RazaoParceiroHelper() {
		super();
	}

	/**
	 * Returns one Object[] per movement row, in query order. The finally block releases the
	 * statement, closes the caller's session and closes the result set, even when validation or
	 * the query throws.
	 */
	public static Collection<Object[]> gerarRazaoParceiro(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codConta,
			BigDecimal codParc, Timestamp dtIni, Timestamp dtFim) throws Exception {
		Collection<Object[]> retorno = new ArrayList<>();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			// Runs before any SQL is loaded, so an inverted range fails without touching the
			// database.
			validarDatas(dtIni, dtFim);

			// Adiciona Parametros
			aplicaParametrosQuery(sql, codEmp, codConta, codParc, dtIni, dtFim);
			rs = sql.executeQuery();

			// Adiciona linhas na lista de retorno
			retorno = montarGradeSemAgrupamento(rs, jdbc, codParc, codEmp, dtIni);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JdbcUtils.closeResultSet(rs);
		}

		return retorno;
	}

	private static void aplicaParametrosQuery(NativeSql sql, BigDecimal codEmp, BigDecimal codConta, BigDecimal codParc,
			Timestamp dtIni, Timestamp dtFim) throws Exception {
		sql.loadSql(RazaoParceiroHelper.class, "queRazaoParceiro.sql");
		sql.setNamedParameter("PERIODO.INI", dtIni);
		sql.setNamedParameter("PERIODO.FIN", dtFim);
		sql.setNamedParameter(P_CODPARC, codParc);
		sql.setNamedParameter("P_CODCTACTB", codConta);
		sql.setNamedParameter(P_CODEMP, codEmp);
	}

	/**
	 * Both dates must be non-null. Equal dates pass; only a start strictly after the end is
	 * rejected.
	 */
	private static void validarDatas(Timestamp dtIni, Timestamp dtFim) throws Exception {
		if (dtIni.after(dtFim)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "",
					new Exception("A Data inicial no pode ser maior que a Data final."));
		}
	}

	/**
	 * Returns SALDOINICIAL from the first row the query yields for the account before dtIni, or
	 * zero when there is no row. It shares the caller's connection and does not close the session.
	 */
	private static BigDecimal getSaldoAnteriorPorCta(JdbcWrapper jdbc, BigDecimal codParc, BigDecimal codEmp,
			Timestamp dtIni, BigDecimal codCta) throws Exception {
		BigDecimal retorno = BigDecimal.ZERO;
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			sql.loadSql(RazaoParceiroHelper.class, "queRazaoParceiro_SaldoInicial.sql");
			sql.setNamedParameter(P_CODPARC, codParc);
			sql.setNamedParameter(P_CODEMP, codEmp);
			sql.setNamedParameter("PERIODO.INI", dtIni);
			sql.setNamedParameter("P_CODCTACTB", codCta);

			rs = sql.executeQuery();

			if (rs.next()) {
				retorno = rs.getBigDecimal("SALDOINICIAL");
			}

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return retorno;
	}

	/**
	 * Retorna info da empresa, utilizado para o titulo do relatorio
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @return String
	 * @throws Exception
	 */
	public static String getInfoEmpresa(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		StringBuilder infoEmpresa = new StringBuilder();

		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(RazaoParceiroHelper.class, "queRazaoParceiroCab_Empresa.sql");
			sql.setNamedParameter(P_CODEMP, codEmp);

			rs = sql.executeQuery();

			// With no matching company the result is an empty string, not null.
			if (rs.next()) {
				infoEmpresa.append(rs.getString("RAZAOSOCIAL")).append(" (")
						.append(StringUtils.formataCgcCpf(rs.getString("CNPJEMP"))).append(")");
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return infoEmpresa.toString();
	}

	/**
	 * Retorna info do parceiro, utilizado para o titulo do relatorio
	 * 
	 * @param jdbc
	 * @param codParc
	 * @return String
	 * @throws Exception
	 */
	public static String getInfoParceiro(JdbcWrapper jdbc, BigDecimal codParc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		StringBuilder infoParceiro = new StringBuilder();

		try {
			sql = new NativeSql(jdbc);
			sql.loadSql(RazaoParceiroHelper.class, "queRazaoParceiroCab_Parceiro.sql");
			sql.setNamedParameter(P_CODPARC, codParc);

			rs = sql.executeQuery();
			if (rs.next()) {
				infoParceiro.append(rs.getString("NOMEPARC")).append(" (")
						.append(StringUtils.formataCgcCpf(rs.getString("CPFCNPJPARC"))).append(")");
			}

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return infoParceiro.toString();
	}

	/**
	 * Turns movement rows into 26-column grid rows whose last four columns are prior balance,
	 * debit, credit and running balance. The running balance is never reset between accounts.
	 */
	private static Collection<Object[]> montarGradeSemAgrupamento(ResultSet result, JdbcWrapper jdbc, BigDecimal codParc,
			BigDecimal codEmp, Timestamp dtIni) throws Exception {
		Collection<Object[]> retorno = new ArrayList<>();
		BigDecimal saldo = BigDecimal.ZERO;
		// Starts at zero, so a first row whose account code is zero is taken as a continuation and
		// gets no prior-balance lookup.
		BigDecimal codCtaAux = BigDecimal.ZERO;
		BigDecimal saldoAntCtaCtb = BigDecimal.ZERO;

		while (result.next()) {
			// Se (CODCTACTB da linha anterior) for diferente do (CODCTACTB atual), busca
			// SALDO INICIAL da linha atual e adiciona na propria linha
			if (codCtaAux.compareTo(result.getBigDecimal(CODCTACTB)) != 0) {
				codCtaAux = result.getBigDecimal(CODCTACTB);
				saldoAntCtaCtb = getSaldoAnteriorPorCta(jdbc, codParc, codEmp, dtIni,
						result.getBigDecimal("CODCTACTB"));
				saldo = saldo.add(saldoAntCtaCtb); // Saldo anterior
			} else {
				saldoAntCtaCtb = null; // Saldo anterior so entra na primeira linha da conta
			}

			// Debit and credit are both added as stored. Example: prior balance 50, debit 100 and
			// credit 0 give 150. The next row of the same account, with debit 0 and credit 20,
			// gives 170 and a null prior-balance column.
			saldo = saldo.add(result.getBigDecimal("DEBITO")).add(result.getBigDecimal("CREDITO")); // Saldo atual

			retorno.add(new Object[] { result.getTimestamp("DTMOV"), result.getTimestamp("REFERENCIA"),
					result.getBigDecimal("CODPARC"), result.getString("NOMPARCEIRO"), result.getString("ORIGEM"),
					result.getBigDecimal("CODEMP"), result.getString("RAZAOSOCIAL"), result.getBigDecimal("CODEMPORIG"),
					result.getString("RAZAOSOCIAL_EMPORIG"), result.getBigDecimal(CODCTACTB),
					result.getString("CTACTB"), result.getString("CODCONPAR"), result.getString("DESCRCTA"),
					result.getBigDecimal("NUMLANC"), result.getBigDecimal("NUMDOC"), result.getBigDecimal("SEQUENCIA"),
					result.getBigDecimal("NUMLOTE"), result.getString("HISTORICO"), result.getBigDecimal("CODCENCUS"),
					result.getString("DESCRCENCUS"), result.getBigDecimal("CODPROJ"), result.getString("DESCRPROJ"),
					saldoAntCtaCtb, result.getBigDecimal("DEBITO"), result.getBigDecimal("CREDITO"), saldo });
		}

		return retorno;
	}
}
