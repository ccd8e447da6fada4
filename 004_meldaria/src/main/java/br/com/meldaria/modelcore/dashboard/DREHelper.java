/*
 * Prepares the dynamic DRE queries, full and synthetic, without executing them. A system parameter
 * chooses between the optimised and the older SQL file. In the optimised file, the CODIGO_EMPRESA
 * section is kept active only when every listed company has a chart-of-accounts entry and the
 * "sem.codemp" parameter is off; otherwise that section is removed. The returned NativeSql carries
 * all named parameters bound, and the caller must execute it and release its resources.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.Timestamp;

public class DREHelper {
	public NativeSql getDREDinamico(JdbcWrapper jdbc, Timestamp periodoIni, Timestamp periodoFin, String codEmp,
			Timestamp per2Ini, Timestamp per2Fin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		boolean paramSemCodEmp = MGECoreParameter
				.getParameterAsBoolean("br.com.meldaria.mge.nova.query.dre.sem.codemp");
		// The CODIGO_EMPRESA handling applies only to the optimised file. The older file is loaded
		// unchanged.
		if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.nova.query.dre.dinamico")) {
			sql.loadSql(getClass(), "queDREDinamicoOtimizada.sql");
			// paramSemCodEmp is checked first, so when it is on temTodasEmpNaPla is never queried.
			if (!paramSemCodEmp && temTodasEmpNaPla(codEmp))
				sql.removeSQLComment("CODIGO_EMPRESA");
			else
				sql.removeSQLBlock("CODIGO_EMPRESA");
		} else {
			sql.loadSql(getClass(), "queDREDinamico.sql");
		}

		sql.setNamedParameter("PERIODO.INI", periodoIni);
		sql.setNamedParameter("PERIODO.FIN", periodoFin);
		sql.setNamedParameter("EMPRESA", codEmp);
		sql.setNamedParameter("PER2.INI", per2Ini);
		sql.setNamedParameter("PER2.FIN", per2Fin);

		return sql;
	}

	public NativeSql getDREDinamicoSintetico(JdbcWrapper jdbc, Timestamp periodoIni, Timestamp periodoFin,
			String codEmp, String cta, Timestamp per2Ini, Timestamp per2Fin) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		boolean paramSemCodEmp = MGECoreParameter
				.getParameterAsBoolean("br.com.meldaria.mge.nova.query.dre.sem.codemp");
		if (MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.nova.query.dre.dinamico")) {
			sql.loadSql(getClass(), "queDRESinteticoOtimizada.sql");
			if (!paramSemCodEmp && temTodasEmpNaPla(codEmp))
				sql.removeSQLComment("CODIGO_EMPRESA");
			else
				sql.removeSQLBlock("CODIGO_EMPRESA");
		} else {
			sql.loadSql(getClass(), "queDRESintetico.sql");
		}

		sql.setNamedParameter("PERIODO.INI", periodoIni);
		sql.setNamedParameter("PERIODO.FIN", periodoFin);
		sql.setNamedParameter("EMPRESA", codEmp);
		// Same bindings as getDREDinamico, plus the account filter CTA.
		sql.setNamedParameter("CTA", cta);
		sql.setNamedParameter("PER2.INI", per2Ini);
		sql.setNamedParameter("PER2.FIN", per2Fin);

		return sql;
	}

	/**
	 * True only when the comma-separated list has no more entries than the distinct codes TCBPLA
	 * holds for it. For example, "1,2,3" with TCBPLA rows for 1 and 2 gives 3 > 2, so false. A
	 * duplicated entry such as "1,1" also gives false, since it counts 2 against 1.
	 */
	private boolean temTodasEmpNaPla(String codEmp) throws Exception {
		if (codEmp == null)
			return false;
		// codEmp entra direto na cláusula IN: só aceita códigos, vírgulas, aspas e espaços
		if (!codEmp.matches("[\\d\\s',]*"))
			return false;
		return (codEmp.split(",").length <= NativeSql
				.getBigDecimal("COUNT(DISTINCT CODEMP)", "TCBPLA", "CODEMP IN (" + codEmp + ")").intValue()) ? true
						: false;
	}
}
