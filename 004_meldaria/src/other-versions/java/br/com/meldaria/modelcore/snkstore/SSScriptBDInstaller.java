/*
 * Runs a database script template as one JDBC statement, then records a shortened copy of it in
 * the template log in a separate transaction. setTipoBD and setStopOnError must be called before
 * install, because both fields start as null. The script runs only when the current database type
 * matches tipoBD or tipoBD is "A". A skipped or failed script is not logged.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Statement;

public class SSScriptBDInstaller extends SSTemplateInstaller {
	EntityFacade dwfFacade;
	String tipoBD;
	String stopOnError;
	
	public SSScriptBDInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		this.dwfFacade = dwfFacade;
	}

	@Override
	public int install(byte[] templateContent) throws Exception {

		final String scriptBD = new String (templateContent,  "ISO-8859-1");  //$NON-NLS-1$
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		boolean salvarLog = true;
		try
		{
			jdbc.openSession();
			// Dialect 0 is mapped to "O" and any other dialect to "S". With tipoBD still null,
			// neither test matches, so the script is skipped.
			String thisDatabaseType = jdbc.getDialect()==0?"O":"S";
			if (   !thisDatabaseType.equals(tipoBD)
					&& !"A".equals(tipoBD)   ) salvarLog = false;
			else {
				Statement stm = jdbc.getConnection().createStatement();
				stm.execute(scriptBD);
			}
		} catch (Exception ex) {
			// With stopOnError "S", the exception propagates after finally closes the session.
			// Otherwise it is printed, and logging is turned off.
			if ("S".equals(stopOnError)) throw ex;
			ex.printStackTrace();
			salvarLog = false;
		} finally { 
			JdbcWrapper.closeSession(jdbc);
		} 

		JapeSession.SessionHandle hnd2 = null;
		// Copied into a final local because the anonymous TXBlock cannot capture salvarLog, which
		// is reassigned above.
		final boolean finalSalvarLog = salvarLog;
		try {
			hnd2 = JapeSession.open();
			hnd2.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					if (finalSalvarLog) {
						String scriptBD2 = scriptBD;
						// A 100-character script is logged as its first 59 characters. A
						// 60-character script is not cut and is logged whole.
						if (scriptBD.length()> 60) {
							scriptBD2 = scriptBD.substring(0,59);
						}
						logTemplateItem("ScriptBD", scriptBD2); //$NON-NLS-1$
					}
				}
			});
		} finally {
			JapeSession.close(hnd2); 
		} 

		return 0;
	}


	public void setTipoBD(String tipoBD) {
		this.tipoBD = tipoBD;
	}


	public void setStopOnError(String stopOnError) {
		this.stopOnError = stopOnError;
	}




}
