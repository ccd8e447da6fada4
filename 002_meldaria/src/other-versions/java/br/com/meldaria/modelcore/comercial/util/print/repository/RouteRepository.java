package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Repositório para consultar tabelas de roteamento de impressão
 */
public class RouteRepository {

	/**
	 * Zero turns off company routes, because the query only matches 'E' rows when CODEMP is not 0.
	 */
	static final BigDecimal DEFAULT_COD_EMP = BigDecimal.ZERO;

	/**
	 * Traduz o nome de uma impressora de entrada para seu nome de saída.<br>
	 * Se não houver tradução, será devolvido o mesmo nome
	 * 
	 * @param localPrinterName
	 *            Nome de uma impressora local
	 * @param userId
	 *            Código do usuário que tentará usar a impressora local informada
	 * @param codEmp
	 *            Código da empresa da nota
	 * @return Nome roteado para a impressora
	 */
	public String findRoutedName(String localPrinterName, BigDecimal userId, BigDecimal codEmp) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		// An empty TSIRIM returns the local name without building the routing query. If
		// hasRoutedNames throws, the catch below logs it and also returns the local name, so
		// lookup failures fall back to the unrouted name.
		try {
			// verifica se a tabela TSIRIM possui registros
			if (!hasRoutedNames())
				return localPrinterName;

			if (StringUtils.isEmpty(codEmp)) codEmp = DEFAULT_COD_EMP;

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// CALCULA TRANSLATION SQL
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			// User routes rank 1, group routes 2 and company routes 3, and only the first row is
			// read. Example: with a 'U' route to A and a 'G' route to B, A is returned. Rows of
			// the same rank have no defined order between them.
			sql.appendSql("    (CASE WHEN RIM.TIPOCODIGO = 'U' THEN 1 WHEN RIM.TIPOCODIGO = 'G' THEN 2 ELSE 3 END) AS ORDEM, ");
			sql.appendSql("    RIM.NOMESAIDA ");
			// The join to TSIUSU supplies the user's group. An unknown CODUSU yields no rows, and
			// the local name is returned unchanged.
			sql.appendSql("FROM TSIRIM RIM, TSIUSU USU ");
			sql.appendSql("WHERE ");
			sql.appendSql("    USU.CODUSU = :CODUSU ");
			sql.appendSql("    AND UPPER(RIM.NOMEENTRADA) = UPPER(:NOMEENTRADA) ");
			sql.appendSql("    AND ( ");
			sql.appendSql("        (RIM.TIPOCODIGO = 'U' AND RIM.CODIGO = :CODUSU) ");
			sql.appendSql("        OR ");
			sql.appendSql("        (RIM.TIPOCODIGO = 'G' AND RIM.CODIGO = USU.CODGRUPO) ");
			sql.appendSql("        OR ");
			sql.appendSql("        (RIM.TIPOCODIGO = 'E' AND RIM.CODIGO = :CODEMP AND :CODEMP <> 0 ) ");
			sql.appendSql("    ) ");
			sql.appendSql("ORDER BY 1 ");
			sql.setNamedParameter("CODUSU", userId);
			sql.setNamedParameter("NOMEENTRADA", localPrinterName);
			sql.setNamedParameter("CODEMP", codEmp);

			// executa o SQL
			rs = sql.executeQuery();

			if (rs.next() != true)
				return localPrinterName;

			return rs.getString("NOMESAIDA");
		} catch (Exception e) {
			PrintServiceLogger.getInstance().log("Não foi possível completar a pesquisa por um roteamento", e);
			return localPrinterName;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se existem nomes de impressoras roteados
	 */
	public boolean hasRoutedNames() {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// CALCULA TRANSLATION SQL
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) AS COUNT FROM TSIRIM");

			// executa o SQL
			rs = sql.executeQuery();

			return rs.next() && (rs.getLong(1) > 0);
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00888", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
