/*
 * Deletes TSITLM telemetry rows whose DTEXEC is older than a configured number of days. onSchedule
 * waits one minute and then calls execute. Errors are printed in both methods, not rethrown.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.Timestamp;
import java.util.Calendar;

import javax.ejb.SessionBean;

public abstract class LimpezaLogTelemGerencObjJobBean implements javax.ejb.SessionBean {

	private static final long serialVersionUID = 1L;

	public void onSchedule() {
		try {
			Thread.sleep(60000L);
			execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void execute() throws Exception {
		Integer qtddiasjob = null;
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);
			qtddiasjob = MGECoreParameter.getParameterAsInt("br.com.meldaria.mge.qtdiastelemet");

			nativeSql.appendSql("DELETE FROM TSITLM WHERE DTEXEC < :DTEXC");
			// The cutoff is exclusive, so a row stamped exactly at the computed time is kept.
			nativeSql.setNamedParameter("DTEXC", dataLimpezaTelemetria(qtddiasjob));
			nativeSql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Subtracts the day count from the current time with Calendar, which carries across month and
	 * year boundaries. Example: 30 gives the current time of day 30 calendar days earlier, and 0
	 * gives now. A null count fails when unboxed.
	 */
	private Timestamp dataLimpezaTelemetria(Integer qtddiasjob) {
		Calendar cal = Calendar.getInstance();

		cal.add(Calendar.DAY_OF_MONTH, -qtddiasjob);

		Timestamp time = new Timestamp(cal.getTimeInMillis());

		return time;
	}
}
