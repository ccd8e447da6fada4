/*
 * Builds the PIS/COFINS check grids for a company and a single month, one grid layout per
 * dashboard name. gerarConferenciaPisCofins loads a SQL file named after the dashboard and, for
 * two of the names, patches the company code into the text. processaDashboard then validates the
 * filter, binds the named parameters, runs the query and hands the ResultSet to the row builder
 * chosen by the same name. Each builder turns every row into a positional Object[], so the order
 * of values in those arrays is what callers read. Every method is static and no state is shared
 * between calls.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class ConferenciaPisCofinsHelper {
	/**
	 * Error code used to register every filter validation failure with SKError before the
	 * exception is rethrown.
	 */
	private static final String CODIGO_ERRO = "CORE_E07075";
	/**
	 * Dashboard names; nomeDash is compared against these to choose the SQL file, the parameter
	 * set and the row layout.
	 */
	private static final String DESPESAS_FINANCEIRAS = "DespesasFinanceiras";
	private static final String RECEITAS_FINANCEIRAS = "ReceitasFinanceiras";
	private static final String DEPRECIACOES = "Depreciacoes";
	private static final String IMOBILIZADOS = "Imobilizados";
	private static final String ARQUIVO_SQL_PREFIXO = "conferenciaPisCofins_que";
	private static final String EXTENCAO_ARQUIVO_SQL = ".sql";
	private static final String ENTRADAS = "Entradas";
	private static final String ENTRADAS_CENTRAL_COMPRAS = "EntradasCentralDeCompras";
	private static final String ENTRADAS_MOV_FINANCEIRA = "EntradasMovFinanceira";
	private static final String SAIDAS = "Saidas";

	/**
	 * Only static methods are used, so no instances are created.
	 */
	private ConferenciaPisCofinsHelper() {
	}

	/**
	 * Entry point: load the query, patch it where needed, then validate, execute and map the rows
	 * in processaDashboard.
	 */
	public static Collection<Object[]> gerarConferenciaPisCofins(JdbcWrapper jdbc, BigDecimal codEmp,
			Timestamp dtIni, Timestamp dtFim, String nomeDash) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		String nomeArquivoQuery = montarNomeArquivoQuery(nomeDash);

		sql.loadSql(ConferenciaPisCofinsHelper.class, nomeArquivoQuery);
		if (DEPRECIACOES.equals(nomeDash) || IMOBILIZADOS.equals(nomeDash)) {
			StringUtils.replaceString("/*CODEMP*/", codEmp.toString(), sql.getSqlBuf(), true);
		}
		return processaDashboard(sql, codEmp, dtIni, dtFim, nomeDash);

	}

	/**
	 * Concatenates prefix, dashboard name and extension; for example "Saidas" gives
	 * "conferenciaPisCofins_queSaidas.sql". An unexpected name simply points loadSql at a file
	 * name that may not exist.
	 */
	private static String montarNomeArquivoQuery(String nomeDash) {
		StringBuilder nomeArquivoQuery = new StringBuilder();
		nomeArquivoQuery.append(ARQUIVO_SQL_PREFIXO);
		nomeArquivoQuery.append(nomeDash);
		nomeArquivoQuery.append(EXTENCAO_ARQUIVO_SQL);
		return nomeArquivoQuery.toString();
	}

	/**
	 * Runs the null checks before the date checks, because validarDatas dereferences both dates. A
	 * nomeDash that matches no branch below returns an empty collection.
	 */
	private static Collection<Object[]> processaDashboard(NativeSql sql, BigDecimal codEmp, Timestamp dtIni,
			Timestamp dtFim, String nomeDash) throws Exception {
		verificarCamposObrigatorios(codEmp, dtIni, dtFim);
		validarDatas(dtIni, dtFim);
		Collection<Object[]> retorno = new ArrayList<>();
		ResultSet sqlResult = null;
		try {
			aplicarParametrosNaQuery(sql, codEmp, dtIni, dtFim, nomeDash);

			sqlResult = sql.executeQuery();

			// The two entry variants and Saidas share one row layout. Depreciacoes, Imobilizados
			// and the two financial names each have their own layout.
			if (!ENTRADAS_CENTRAL_COMPRAS.equals(nomeDash) && !ENTRADAS_MOV_FINANCEIRA.equals(nomeDash)
					&& !SAIDAS.equals(nomeDash)) {

				if (DEPRECIACOES.equals(nomeDash)) {
					retorno = montarGradeDashboardDepreciacoes(sqlResult);
				} else if (IMOBILIZADOS.equals(nomeDash)) {
					retorno = montarGradeDashboardImobilizados(sqlResult);
				} else if (DESPESAS_FINANCEIRAS.equals(nomeDash) || RECEITAS_FINANCEIRAS.equals(nomeDash)) {
					retorno = montarGradeDashboardFinanceiro(sqlResult);
				}

			} else {
				retorno = montarGradeDashboardEntradasSaidas(sqlResult);
			}

		} finally {

			// Closes the ResultSet and releases the statement whether the query or the row mapping
			// fails.
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}
		return retorno;
	}

	/**
	 * Both dates must fall in the same year-month, and the start must not be after the end. For
	 * example, the 5th and the 20th of one month pass. The 28th of one month and the 2nd of the
	 * next fail on the period check before the order check is reached.
	 */
	private static void validarDatas(Timestamp dtInicio, Timestamp dtFim) throws IllegalArgumentException {
		BigDecimal mesAnoDtInicio = TimeUtils.getYearMonth(dtInicio);
		BigDecimal mesAnoDtFim = TimeUtils.getYearMonth(dtFim);
		if (!mesAnoDtInicio.equals(mesAnoDtFim)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, CODIGO_ERRO,
					new IllegalArgumentException(
							"O intervalo entre data inicio e data fim devem pertencer ao mesmo período."));

		}
		if (dtInicio.after(dtFim)) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, CODIGO_ERRO,
					new IllegalArgumentException("A data final deve ser maior que a data inicial."));

		}

	}

	/**
	 * Rejects the filter when the company or either date is null. All three values are required by
	 * every dashboard.
	 */
	private static void verificarCamposObrigatorios(BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim)
			throws IllegalArgumentException {
		if (codEmp == null || dtIni == null || dtFim == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, CODIGO_ERRO,
					new IllegalArgumentException(
							"Campos obrigatórios não informados. Favor informar todos os campos do filtro."));
		}

	}

	/**
	 * P_CODEMP is bound for every dashboard. The period is bound as P_DTINI/P_DTFIN except for
	 * Imobilizados, which receives a single DTREF instead.
	 */
	private static void aplicarParametrosNaQuery(NativeSql sql, BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim,
			String nomeDash) {

		sql.setNamedParameter("P_CODEMP", codEmp);

		if (!IMOBILIZADOS.equals(nomeDash)) {
			sql.setNamedParameter("P_DTINI", dtIni);
			sql.setNamedParameter("P_DTFIN", dtFim);
		} else {
			// DTREF is the month start that TimeUtils.getMonthStart derives from dtIni. dtFim is
			// not used here because validarDatas has already forced it into the same month.
			sql.setNamedParameter("DTREF", new Timestamp(TimeUtils.getMonthStart(dtIni.getTime())));
		}

	}

	/**
	 * Row layout for Entradas, Saidas and their variants. Dates come back as java.sql.Date. CST
	 * and CODTRIB are converted to zero-padded strings, while the other codes stay as BigDecimal.
	 */
	private static Collection<Object[]> montarGradeDashboardEntradasSaidas(ResultSet sqlResult) throws SQLException {
		Collection<Object[]> retorno = new ArrayList<>();
		while (sqlResult.next()) {
		
			retorno.add(new Object[] {
					sqlResult.getString("ENTSAI"), 
					sqlResult.getString("TIPO"),
					sqlResult.getDate("DTENTSAI"),
					sqlResult.getDate("DTNEG"),
					sqlResult.getDate("REFERENCIA"),
					sqlResult.getBigDecimal("CODEMP"),
					sqlResult.getBigDecimal("CODEMPMATRIZ"),
					sqlResult.getString("DESCRICAO_ORIGEM"), 
					sqlResult.getString("DESCRICAO"),
					sqlResult.getBigDecimal("CODPARC"), 
					sqlResult.getBigDecimal("CODTIPOPER"),
					sqlResult.getString("DESCROPER"), 
					sqlResult.getBigDecimal("CODCFO"),
					sqlResult.getBigDecimal("NUFIN"), 
					sqlResult.getBigDecimal("NUNOTA"),
					sqlResult.getBigDecimal("NUMNOTA"), 
					sqlResult.getString("SERIENOTA"),
					sqlResult.getBigDecimal("CODPROD"), 
					sqlResult.getString("DESCPROD"), 
					sqlResult.getString("NCMPROD"),
					sqlResult.getBigDecimal("SEQUENCIA"),
					sqlResult.getString("NATBCCRED"), 
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CST")),
					sqlResult.getBigDecimal("CONTABIL"), 
					sqlResult.getString("TIPO_INCIDENCIA"),
					sqlResult.getString("BASE"), 
					sqlResult.getBigDecimal("ALIQPIS"),
					sqlResult.getBigDecimal("VLRPIS"),
					sqlResult.getBigDecimal("ALIQCOFINS"),
					sqlResult.getBigDecimal("VLRCOFINS"), 
					sqlResult.getBigDecimal("BASERED"),
					sqlResult.getBigDecimal("VLRICMSPARADIFAL"), 
					sqlResult.getBigDecimal("VLRISS"),
					sqlResult.getBigDecimal("VLRIPI"),
					sqlResult.getBigDecimal("VLRICMS"),
					sqlResult.getBigDecimal("VLRSUBST"), 
					sqlResult.getBigDecimal("VLRSTFCPINTANT"),
					sqlResult.getBigDecimal("VLRICMSFCP"),
					sqlResult.getBigDecimal("VLRICMSFCPINT"),
					sqlResult.getBigDecimal("VLRSTFCPINT"),
					sqlResult.getBigDecimal("VLRICMSDIFALDEST"),
					sqlResult.getBigDecimal("ICMSRETENCAO"),
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CODTRIB")),
					sqlResult.getBigDecimal("CODNAT"), 
					sqlResult.getBigDecimal("CODCENCUS"), 
					sqlResult.getBigDecimal("CODPROJ") });
		}
		return retorno;
	}

	/**
	 * Financial layout: the same leading columns as the entry/exit grid, but without the product,
	 * incidence and ICMS/IPI value columns. CST and CODTRIB are padded here as well.
	 */
	private static Collection<Object[]> montarGradeDashboardFinanceiro(ResultSet sqlResult) throws SQLException {
		Collection<Object[]> retorno = new ArrayList<>();
		while (sqlResult.next()) {
			
			retorno.add(new Object[] {
					sqlResult.getString("ENTSAI"), 
					sqlResult.getString("TIPO"),
					sqlResult.getDate("DTENTSAI"), 
					sqlResult.getDate("DTNEG"),
					sqlResult.getDate("REFERENCIA"), 
					sqlResult.getBigDecimal("CODEMP"), 
					sqlResult.getBigDecimal("CODEMPMATRIZ"),
					sqlResult.getBigDecimal("CODPARC"),
					sqlResult.getBigDecimal("CODTIPOPER"), 
					sqlResult.getString("DESCROPER"),
					sqlResult.getBigDecimal("NUFIN"), 
					sqlResult.getBigDecimal("NUNOTA"), 
					sqlResult.getBigDecimal("NUMNOTA"),
					sqlResult.getString("SERIENOTA"),
					sqlResult.getString("NATBCCRED"), 
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CST")),
					sqlResult.getBigDecimal("CONTABIL"),
					sqlResult.getString("BASE"), 
					sqlResult.getBigDecimal("ALIQPIS"),
					sqlResult.getBigDecimal("VLRPIS"),
					sqlResult.getBigDecimal("ALIQCOFINS"),
					sqlResult.getBigDecimal("VLRCOFINS"), 
					sqlResult.getBigDecimal("VLRISS"),
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CODTRIB")),
					sqlResult.getBigDecimal("CODNAT"), 
					sqlResult.getBigDecimal("CODCENCUS")});
		}
		return retorno;
	}

	/**
	 * Depreciation layout, with CSTCOFINS placed before CSTPIS. Imobilizados uses the opposite
	 * order, so each consumer must follow its own grid's positions.
	 */
	private static Collection<Object[]> montarGradeDashboardDepreciacoes(ResultSet sqlResult) throws SQLException {
		Collection<Object[]> retorno = new ArrayList<>();
		while (sqlResult.next()) {

			retorno.add(new Object[] {
					sqlResult.getString("DESCRABREV"), 
					sqlResult.getString("TIPO"),
					sqlResult.getBigDecimal("CODPROD"), 
					sqlResult.getString("CODBEM"),
					sqlResult.getBigDecimal("IDENTIMOB"), 
					sqlResult.getString("ORIGPROD"),
					sqlResult.getString("UTILIMOB"), 
					sqlResult.getString("GRUPOPIS"),
					sqlResult.getString("GRUPOCOFINS"), 
					sqlResult.getBigDecimal("CODEMP"),
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CSTCOFINS")),
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CSTPIS")),
					sqlResult.getBigDecimal("ALIQPIS"), 
					sqlResult.getBigDecimal("ALIQCOFINS"),
					sqlResult.getBigDecimal("VLRDEP"), 
					sqlResult.getBigDecimal("BASECRED"),
					sqlResult.getBigDecimal("VLRPIS"),
					sqlResult.getBigDecimal("VLRCOFINS")});
		}
		return retorno;
	}

	/**
	 * Fixed-asset layout. DTAQUISICAO is read with getTimestamp rather than getDate, so any time
	 * of day is kept.
	 */
	private static Collection<Object[]> montarGradeDashboardImobilizados(ResultSet sqlResult) throws SQLException {
		Collection<Object[]> retorno = new ArrayList<>();
		while (sqlResult.next()) {
			
			retorno.add(new Object[] {
					sqlResult.getString("TIPO"), 
					sqlResult.getBigDecimal("CODPROD"),
					sqlResult.getString("CODBEM"),
					sqlResult.getBigDecimal("IDENTIMOB"),
					sqlResult.getString("ORIGPROD"),
					sqlResult.getString("UTILIMOB"),
					sqlResult.getTimestamp("DTAQUISICAO"),
					sqlResult.getBigDecimal("IND_NR_PARC"),
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CSTPIS")),
					sqlResult.getBigDecimal("ALIQPIS"),
					adicionaZeroEsquerda(sqlResult.getBigDecimal("CSTCOFINS")),
					sqlResult.getBigDecimal("ALIQCOFINS"),
					sqlResult.getBigDecimal("VLRAQUISICAO"),
					sqlResult.getBigDecimal("VL_BC_PISCOFINS"),
					sqlResult.getBigDecimal("VLREXCBASECRED"), 
					sqlResult.getBigDecimal("VLRPIS"),
					sqlResult.getBigDecimal("VLRCOFINS")});
		}
		return retorno;
	}

	/**
	 * Pads a code to at least two digits after truncating it with intValue: 1 becomes "01", 50
	 * stays "50", 123 stays "123", and 1.9 becomes "01". Null is returned as null.
	 */
	private static String adicionaZeroEsquerda(BigDecimal valor) {

		return valor == null ? null : String.format("%02d", valor.intValue());

	}

}
