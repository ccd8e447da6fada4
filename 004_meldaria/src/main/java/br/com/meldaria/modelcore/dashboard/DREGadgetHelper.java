/*
 * Static entry points for the DRE gadget. Each call creates a new DREHelper and returns its
 * prepared, unexecuted NativeSql, so the caller runs the query and releases it.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.Timestamp;

public class DREGadgetHelper {

	public static NativeSql getDREDinamico(JdbcWrapper jdbc, Timestamp periodoIni, Timestamp periodoFin,
			String codEmp, Timestamp per2Ini, Timestamp per2Fin) throws Exception {
		DREHelper dreHelper = new DREHelper();

		return dreHelper.getDREDinamico(jdbc, periodoIni, periodoFin, codEmp, per2Ini, per2Fin);
	}

	public static NativeSql getDREDinamicoSintetico(JdbcWrapper jdbc, Timestamp periodoIni, Timestamp periodoFin,
			String codEmp, String cta, Timestamp per2Ini, Timestamp per2Fin) throws Exception {
		DREHelper dreHelper = new DREHelper();

		return dreHelper.getDREDinamicoSintetico(jdbc, periodoIni, periodoFin, codEmp, cta, per2Ini, per2Fin);
	}
}
