/*
 * Runs a SQL script from a template against the current database and records it in the template
 * log. install decodes the bytes as ISO-8859-1 and executes the script only when tipoBD equals the
 * connection's type ("O" for dialect 0, "M" otherwise) or is "A". A skipped or failed script is
 * not logged. setTipoBD and setStopOnError must be called before install, because a null tipoBD
 * skips every script and a null stopOnError swallows errors.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Statement;

public class SSScriptBDInstaller extends SSTemplateInstaller
{
	EntityFacade dwfFacade;
	String tipoBD;
	String stopOnError;
	
	public SSScriptBDInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore,
			String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		
		this.dwfFacade = dwfFacade;
	}
	
	public int install(byte[] templateContent) throws Exception{
		
		final String scriptBD = new String(templateContent, "ISO-8859-1");
		
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		
		boolean salvarLog = true;
		
		try {			
			jdbc.openSession();
			
			String thisDatabaseType =  jdbc.getDialect() == 0?"O":"M";			
			
			if (!thisDatabaseType.equals(tipoBD) && !"A".equals(tipoBD)) {
				salvarLog = false;
			} else {
				Statement stm = jdbc.getConnection().createStatement();
				stm.execute(scriptBD);
			}
			
		} catch(Exception ex){			
			
			// The rethrow still passes through the finally block, so the JDBC session is closed
			// either way.
			if ("S".equals(stopOnError)) {
				throw ex;
			}
			ex.printStackTrace();
			salvarLog = false;			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		//log do item do template
		JapeSession.SessionHandle hnd2 = null;
		
		final boolean finalSalvarLog = salvarLog;
		
		// Logging runs in its own Jape session and transaction, after the JDBC session above has
		// been closed.
		try
		{
			hnd2 = JapeSession.open();
			hnd2.execWithTX(new JapeSession.TXBlock(){
				public void doWithTx() throws Exception
				{
					if(finalSalvarLog) {
						String scriptBD2 = scriptBD;
						
						// Scripts longer than 60 characters are logged as their first 59
						// characters; a script of exactly 60 characters is logged whole.
						if(scriptBD.length()>60){
							scriptBD2 = scriptBD.substring(0,59);
						}
						
						logTemplateItem("ScriptBD", scriptBD2);
					} 
				}});
		} finally {
			JapeSession.close(hnd2);
		}

		return 0;
	}
	
	public void setTipoBD(String tipoBD)
	{
		this.tipoBD = tipoBD;
	}
	
	public void setStopOnError(String stopOnError)
	{
		this.stopOnError = stopOnError;
	}
}
