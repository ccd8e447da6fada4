/*
 * Reads tax totals for a note whose key is taken from the NUNOTA entry of a caller-supplied
 * variables map. Each method opens a JDBC session from the facade, builds a native query with
 * named parameters, reads only the first row and closes the session in a finally block. impostos
 * returns the result as formatted text. valorImposto returns the raw column value. The two methods
 * expect different types for NUNOTA: impostos casts it to String, and valorImposto casts it to
 * BigDecimal.
 */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class ModelInstanceFunctions {

	/**
	 * Holds the caller's map by reference, as assigned in setVariables, so later changes the
	 * caller makes are seen here; lookups use the uppercase key.
	 */
	private Map<String, Object> variables;

	public ModelInstanceFunctions(Map<String, Object> variables) {
		this.setVariables(variables);
	}

	/**
	 * Leaves variables null, so setVariables must be called before either query method, or the
	 * containsKey call fails.
	 */
	public ModelInstanceFunctions() {
	}

	/**
	 * @param variables the variables to set
	 */
	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	public Object impostos(int codImp, int seq, String campo) throws Exception {
		StringBuffer sSQL = new StringBuffer("");
		Object result = null;
		// An empty campo selects the tax-name query; any other value selects the summed-values
		// query.
		boolean nomeImposto = campo.equals("");
		JdbcWrapper jdbcWrapper = null;
		try {
			// The session is obtained inside try, so the finally block closes it even when the
			// query fails; the null check at 418 covers a failure before assignment.
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			if (nomeImposto) {
				sSQL.append(" SELECT NOMEIMP");
				sSQL.append("");
				sSQL.append(" WHERE CODIMP = :CODIMP");
			} else {
				// ALIQUOTA is the rate as a percentage, e.g. VALOR 18 and BASE 100 give 18.
				sSQL.append(" SELECT SUM(N.VALOR) AS VALOR, SUM(N.BASE) AS BASE, SUM(N.VALOR) / SUM(N.BASE) * 100 AS ALIQUOTA");
				sSQL.append("");
				sSQL.append(" WHERE N.NUNOTA = :NUNOTA");
				sSQL.append(" AND N.CODIMP = :CODIMP");
				// Passing seq 0 makes the first condition true and disables the sequence filter,
				// so all sequences of that tax on the note are summed.
				sSQL.append(" AND (:SEQUENCIA = 0 OR N.SEQUENCIA = :SEQUENCIA)");
			}
			BigDecimal nunota = BigDecimalUtil.ZERO_VALUE;
			String varName = "nunota".toUpperCase();
			if (!this.variables.containsKey(varName)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01931", new IllegalStateException("A variavel \"" + varName + "\" n\u00e3o est\u00e1 dispon\u00edvel."));
			}
			// The map value must be a String here; it is trimmed before conversion.
			nunota = BigDecimalUtil.valueOf(((String) this.variables.get(varName)).trim());
			NativeSql sql = new NativeSql(jdbcWrapper);
			if (nomeImposto) {
				sql.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
			} else {
				sql.setNamedParameter("NUNOTA", nunota);
				sql.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
				sql.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(seq));
			}
			ResultSet rset = sql.executeQuery(sSQL.toString());
			// With no row, result stays null and the method returns an empty string.
			if (rset.next())
				if (nomeImposto) {
					result = (rset.getObject("NOMEIMP") == null) ? "" : rset.getObject("NOMEIMP");
				} else if (campo.equals("")) {
					result = StringUtils.formatNumeric("###,###,##0.00", (rset.getObject("BASE") == null) ? BigDecimalUtil.ZERO_VALUE : rset.getObject("BASE"));
				} else if (campo.equals("")) {
					result = StringUtils.formatNumeric("#0.00", (rset.getObject("ALIQUOTA") == null) ? BigDecimalUtil.ZERO_VALUE : rset.getObject("ALIQUOTA")) + "%";
				} else if (campo.equals("")) {
					result = StringUtils.formatNumeric("#####,##0.00", (rset.getObject("VALOR") == null) ? BigDecimalUtil.ZERO_VALUE : rset.getObject("VALOR"));
				}
		} finally {
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
		return (result == null) ? "" : result;
	}

	public Object valorImposto(int codImp, String campo) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			NativeSql queTGFIMN = new NativeSql(jdbcWrapper);
			queTGFIMN.appendSql("SELECT SUM(N.VALOR) AS VALOR, ");
			queTGFIMN.appendSql("   SUM(N.BASE) AS BASE, ");
			// Rows with zero base count as 1 in the divisor, so the divisor is never zero when
			// rows exist; e.g. VALOR 18 and BASE 100 give 18.
			queTGFIMN.appendSql("   SUM(N.VALOR) / SUM(CASE WHEN N.BASE = 0 THEN 1 ELSE N.BASE END) * 100 AS ALIQUOTA ");
			queTGFIMN.appendSql("");
			queTGFIMN.appendSql("WHERE N.NUNOTA = :NUNOTA ");
			queTGFIMN.appendSql("AND N.CODIMP = :CODIMP ");

			BigDecimal nunota = BigDecimalUtil.ZERO_VALUE;
			String varName = "NUNOTA";
			if (!this.variables.containsKey(varName)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01932", new IllegalStateException("A variavel \"" + varName + "\" n\u00e3o est\u00e1 dispon\u00edvel."));
			}
			// Unlike impostos, the value must already be a BigDecimal.
			nunota = (BigDecimal) this.variables.get(varName);
			queTGFIMN.setNamedParameter("NUNOTA", nunota);
			queTGFIMN.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
			ResultSet rset = queTGFIMN.executeQuery();
			// Returned unchanged when the query yields no row.
			Object result = "0";
			if (rset.next()) {
				if (campo.equals("")) {
					result = (rset.getObject("BASE") == null) ? BigDecimalUtil.ZERO_VALUE : rset.getObject("BASE");
				} else if (campo.equals("")) {
					result = (rset.getObject("ALIQUOTA") == null) ? BigDecimalUtil.ZERO_VALUE : rset.getObject("ALIQUOTA");
				} else if (campo.equals("")) {
					result = (rset.getObject("VALOR") == null) ? BigDecimalUtil.ZERO_VALUE : rset.getObject("VALOR");
				}
			}
			return result;
		} finally {
			// Closes through the static helper on both the return path and the exception path.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
}
