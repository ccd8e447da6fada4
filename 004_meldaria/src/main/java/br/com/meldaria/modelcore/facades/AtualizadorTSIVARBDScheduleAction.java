/*
 * Runs as a scheduled action. When a boolean core parameter is set, it opens a Jape session and a
 * JDBC session and calls the stored procedure STP_SET_TSIVARBD, which takes no arguments. Errors
 * are printed and not rethrown.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.sql.CallableStatement;
import java.sql.Connection;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AtualizadorTSIVARBDScheduleAction implements ScheduledAction {

    
	public void onTime(ScheduledActionContext ctx) { 
	    JapeSession.SessionHandle hnd = null;
	    JdbcWrapper jdbc = null;
	    try {   
	    	hnd = JapeSession.open();
	    	boolean usa = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.atualiza.tsivarbd.job");
	    	// When the parameter is false the method returns here before a JDBC session exists, so
	    	// the finally block runs with jdbc still null.
	    	if (!usa) {
	    		return;
	    	}
	    	
	    	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
	    	Connection conn = jdbc.getConnection();
	    	
	    	CallableStatement cstmt = conn.prepareCall("{call STP_SET_TSIVARBD}");
	    	cstmt.execute();
	    } catch (Exception e) {
	        System.out.println("[AtualizadorTSIVARBDScheduleAction] Erro ao executar o job");
	        e.printStackTrace();
	    } finally {
	        // Runs on every exit path, including the early return and any caught exception.
	        JdbcWrapper.closeSession(jdbc);
	        JapeSession.close(hnd);
	        hnd = null;
	    }
	}

}
