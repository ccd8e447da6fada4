/*
 * Runs read-only ICMS rule queries for a dashboard. Each method loads a named SQL file stored
 * beside this class and binds its parameters. It copies each result row into an Object[] whose
 * values follow the column order read in its loop. Some queries need the product column that
 * matches a restriction type, and buscarProdutoDeAcordoComTipoRestricao supplies it as SQL text.
 * Every method logs any exception instead of throwing and returns whatever rows it read, and it
 * releases the result set and statement in a finally block.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class ConsultaRegrasIcmsHelper {

	/**
	 * Logged by every query method here when it fails.
	 */
	private static final String MENSAGEM_ERRO = "Não foi possível extrair os dados";

	/**
	 * Counts rules per restriction type; each row becomes {label, type code, count}. A failure
	 * ends the loop, so the caller gets the rows read so far, or an empty collection, but never
	 * null.
	 */
	public static Collection<Object[]> gerarDashConsultaRegrasIcms(JdbcWrapper jdbc) {
		Collection<Object[]> regrasIcms = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.loadSql(ConsultaRegrasIcmsHelper.class, "queConsultaRegrasIcms_qtdRegrasPorTipo.sql");

			sqlResult = sql.executeQuery();
			while (sqlResult.next()) {
				regrasIcms.add(new Object[] { sqlResult.getString("LBL_TIPO_RESTRICAO"),
						sqlResult.getString("TIPO_RESTRICAO"),
						sqlResult.getInt("QTD_REGRAS") });
			}

		} catch (Exception e) {
			// Logged, not rethrown, so callers cannot tell a failed query from one that found no
			// rules.
			Log.error(MENSAGEM_ERRO, new Object[] { e });
		} finally {
			// The finally block runs on both paths, and the result set is closed before the
			// NativeSql that produced it is released.
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}

		return regrasIcms;
	}

	/**
	 * Lists the rules of one restriction type as {type, restriction code, rule count, product
	 * count}.
	 */
	public static Collection<Object[]> obterRegrasPorTipoDeRestricao(JdbcWrapper jdbc, String tipoRestricao) {
		Collection<Object[]> regras = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.loadSql(ConsultaRegrasIcmsHelper.class, "queConsultaRegrasIcms_porTipoRestricao.sql");
			sql.setNamedParameter("TIPORESTRICAO", tipoRestricao);
			// The SQL holds a marker comment named COLUNA_TGFPRO, which is swapped for the product
			// column of this type; for example, "F" puts substring(PRO.NCM, 1, 4) into the query.
			// An unknown type throws here, lands in the catch, and yields an empty collection.
			sql.replaceSQLComment("COLUNA_TGFPRO", buscarProdutoDeAcordoComTipoRestricao(tipoRestricao));

			sqlResult = sql.executeQuery();
			while (sqlResult.next()) {
				regras.add(new Object[] { sqlResult.getString("TIPO_RESTRICAO"),
						sqlResult.getInt("COD_RESTRICAO"),
						sqlResult.getInt("QTD_REGRAS"),
						sqlResult.getInt("QTD_PROD") });
			}

		} catch (Exception e) {
			Log.error(MENSAGEM_ERRO, new Object[] { e });
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}

		return regras;
	}

	/**
	 * Lists products tied to one restriction code, with the type choosing which product column is
	 * compared, as in obterRegrasPorTipoDeRestricao. Each row holds ten values in the order read
	 * below.
	 */
	public static Collection<Object[]> obterProdutoPorCodRestricao(JdbcWrapper jdbc, Object codRestricao, String tipoRestricao) {
		Collection<Object[]> produtos = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.loadSql(ConsultaRegrasIcmsHelper.class, "queConsultaRegrasIcms_produtoPorCodRestricao.sql");
			sql.replaceSQLComment("COLUNA_TGFPRO", buscarProdutoDeAcordoComTipoRestricao(tipoRestricao));
			sql.setNamedParameter("CODRESTRICAO", codRestricao);
			sqlResult = sql.executeQuery();
			while (sqlResult.next()) {
				produtos.add(new Object[] { sqlResult.getString("ATIVO"),
						sqlResult.getInt("CODPROD"),
						sqlResult.getString("DESCRPROD"),
						sqlResult.getString("NCM"),
						sqlResult.getInt("GRUPOICMS"),
						sqlResult.getInt("GRUPOICMS2"),
						sqlResult.getInt("CODESPECST"),
						sqlResult.getInt("CODGRUPOPROD"),
						sqlResult.getString("ORIGPROD"),
						sqlResult.getString("TEMICMS") });
			}

		} catch (Exception e) {
			Log.error(MENSAGEM_ERRO, new Object[] { e });
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}

		return produtos;
	}

	/**
	 * Reads the detail rows of the rules for one code and type. No column is substituted here, so
	 * the type only reaches the query as a bound parameter.
	 */
	public static Collection<Object[]> obterDetalhesRestricao(JdbcWrapper jdbc, Object codRestricao, String tipoRestricao) {

		Collection<Object[]> restricoes = new ArrayList<Object[]>();
		NativeSql sql = null;
		ResultSet sqlResult = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.loadSql(ConsultaRegrasIcmsHelper.class, "queConsultaRegrasIcms_detalhesRegras.sql");
			sql.setNamedParameter("CODRESTRICAO", codRestricao);
			sql.setNamedParameter("TIPORESTRICAO", tipoRestricao);
			sqlResult = sql.executeQuery();
			while (sqlResult.next()) {
				// Rates such as ALIQUOTA and REDBASE are read as BigDecimal to keep them exact.
				// Codes use getInt, which under JDBC returns 0 for SQL NULL.
				restricoes.add(new Object[] { sqlResult.getBigDecimal("IDALIQ"),
						sqlResult.getString("UFORIG"),
						sqlResult.getString("UFDEST"),
						sqlResult.getString("TIPRESTRICAO"),
						sqlResult.getInt("CODRESTRICAO"),
						sqlResult.getString("TIPRESTRICAO2"),
						sqlResult.getInt("CODRESTRICAO2"),
						sqlResult.getString("CODTRIB"),
						sqlResult.getBigDecimal("ALIQUOTA"),
						sqlResult.getBigDecimal("REDBASE"),
						sqlResult.getBigDecimal("PERCICMSFCPINT"),
						sqlResult.getBigDecimal("MARGLUCRO"),
						sqlResult.getBigDecimal("ALIQICMSESPST") });

			}

		} catch (Exception e) {
			Log.error(MENSAGEM_ERRO, new Object[] { e });
		} finally {
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
		}

		return restricoes;

	}

	/**
	 * 
	 * Retorna o campo que indica a quel tabela de produto está vinculado tipo de
	 * restrição informado
	 * 
	 * @param tipoRestricao
	 * @return O campo a ser consultado na tabela TGFPRO (PRO)
	 * @throws Exception Caso o tipo de restricao não seja encontrado
	 */
	private static String buscarProdutoDeAcordoComTipoRestricao(String tipoRestricao) throws Exception {
		// A switch on a String throws NullPointerException for a null tipoRestricao before any
		// case is tested. B and F compare NCM prefixes: for an NCM of "84713012", B uses "84" and
		// F uses "8471".
		switch (tipoRestricao) {
		case "I":
			return "PRO.GRUPOICMS";
		case "K":
			return "PRO.GRUPOICMS2";
		case "H":
			return "PRO.NCM";
		case "G":
			return "PRO.CODGRUPOPROD";
		case "B":
			return "substring(PRO.NCM, 1, 2)";
		case "F":
			return "substring(PRO.NCM, 1, 4)";
		case "P":
			return "PRO.CODPROD";
		default:
			// Registered under an error code before being thrown; every caller in this class
			// catches it and logs it.
			throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E07978", new Exception("Tipo de Restrição inválida"));
		}

	}
}
