/*
 * Checks that a service type code exists in TGFLST as analytic and active, and throws an Exception
 * otherwise; a null or zero code skips the check.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;

public class ServicoUtils {
	
	public static void validarTipoServicoAnalitico(BigDecimal codLst) throws Exception {
		
		if (codLst == null || codLst.intValue() == 0) {
			return;
		}
		
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.setNamedParameter("CODLST", codLst);
			boolean codLstValido = sql.executeQuery("SELECT 1 FROM TGFLST WHERE CODLST = :CODLST AND ANALITICO = 'S' AND ATIVO = 'S'").next();
			if (!codLstValido) throw new Exception("Tipo de Serviço não ativo, não analítico ou não existe.");
		} finally {
			// Runs on both the success and throw paths, so the session is closed even when
			// validation fails.
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
