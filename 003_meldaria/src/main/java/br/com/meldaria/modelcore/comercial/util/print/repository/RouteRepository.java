package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServiceLogger;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * O Repository que é responsável por gerenciar informações de roteamento do banco de dados.
 */
public class RouteRepository {

	/**
	 * Zero is the fallback company code, and the route query ignores company routes when the code
	 * is zero.
	 */
	static final BigDecimal DEFAULT_COD_EMP = BigDecimal.ZERO;

	/**
	 * Obtém o nome de saída de um nome de entrada analisando a tabela de rotas.
	 * 
	 * @param localPrinterName
	 *            The local printer name (nome de entrada).
	 * @param userId
	 *            A identificação do usuário.
	 * @param codEmp
	 *            Altera o contexto da saída.
	 * @return O nome de saída, se houver; caso contrário, o nome de entrada.
	 */
	public String findRoutedName(final String localPrinterName, final BigDecimal userId, BigDecimal codEmp) {
		ResultSet rs = null;
		NativeSql sql = null;
		JdbcWrapper jdbc = null;

		try {
			// An empty route table skips the query. If this check itself fails, the exception is
			// caught below and the input name is returned unchanged.
			if (!hasRoutedNames()) {
				return localPrinterName;
			}

			if(StringUtils.isEmpty(codEmp)){
				codEmp = DEFAULT_COD_EMP;
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			// This ranking lets ORDER BY 1 put user routes first, then group routes, then company
			// routes, and only the first row is read. If a user route and a group route exist for
			// the same input name, the user route wins.
			sql.appendSql("    (CASE WHEN RIM.TIPOCODIGO = 'U' THEN 1 WHEN RIM.TIPOCODIGO = 'G' THEN 2 ELSE 3 END) AS ORDEM, ");
			sql.appendSql("    RIM.NOMESAIDA ");
			sql.appendSql("FROM TSIRIM RIM, TSIUSU USU ");
			sql.appendSql("WHERE ");
			// The join on TSIUSU means a user code with no row there gets no route at all, not
			// even a company route.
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

			rs = sql.executeQuery();

			if (rs.next()) {
				return rs.getString("NOMESAIDA");
			}

			return localPrinterName;
		} catch (final Exception e) {
			PrintServiceLogger.getInstance().log("Não foi possível completar a pesquisa por um roteamento", e);
			return localPrinterName;
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se existe alguma linha na tabela de roteamento.
	 * 
	 * @return Se possui alguma linha na tabela de roteamento.
	 */
	public boolean hasRoutedNames() {
		ResultSet rs = null;
		NativeSql sql = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) AS COUNT FROM TSIRIM");

			rs = sql.executeQuery();

			return rs.next() && (rs.getLong(1) > 0);

		} catch (final Exception e) {
			throw new IllegalStateException(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
