/*
 * Checks that a service type code refers to an active, analytic row of TGFLST and fails with code
 * CORE_E00870 otherwise.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ServicoUtils {
	public static void validarTipoServicoAnalitico(BigDecimal codLst) throws Exception {
		// intValue drops the fraction, so null, 0 and 0.5 all skip the check.
		if (codLst == null || codLst.intValue() == 0) {
			return;
		}

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("CODLST", codLst);

			boolean codLstValido = sql.executeQuery("SELECT 1 FROM TGFLST WHERE CODLST = :CODLST AND ANALITICO = 'S' AND ATIVO = 'S'").next();
			if (!codLstValido) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00870", new Exception("Tipo de Serviço não ativo, não analítico ou não existe."));
			}
		} finally {
			// Runs even when the query or the check throws, so the JDBC session is always closed.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
