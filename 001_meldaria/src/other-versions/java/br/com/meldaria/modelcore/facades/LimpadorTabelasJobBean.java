/*
 * Scheduled cleanup that runs only when "mge.dias.vencimento.arquivos.temporarios" is positive. It
 * first deletes TSIATA rows of TIPO 'I' older than that many days. It then deletes TMDAXM rows
 * linked to old TMDFMG entries, and finally removes TMDAMG rows no longer referenced by TMDAXM, in
 * small batches. Each statement runs in its own transaction through executeRemove. The TMDAXM and
 * TMDAMG deletes take a shared ResourceLock around each statement and release it between batches.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.ResourceLock;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LimpadorTabelasJobBean implements SessionBean {

    private SessionContext ctx;

    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
    }

    /**
     * Five-field cron expression (minute 0, hour 1, every day), so the job runs daily at 01:00.
     */
    public String getScheduleConfig() throws Exception {
        String schedule = "0 1 * * *";
        return schedule;
    }

    private boolean executeRemove(final String command) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        // A mutable holder carries executeUpdate's result out of the anonymous TXBlock, because a
        // local captured by it cannot be reassigned.
        final ServiceResult sr = new ServiceResult();
        try
        {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock()
            {
                public void doWithTx() throws Exception
                {
                    JdbcWrapper jdbc = null;
                    try
                    {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        NativeSql sqlDelete = new NativeSql(jdbc);
                        sr.isDelete = sqlDelete.executeUpdate(command);
                    }
                    finally
                    {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        }
        finally
        {
            JapeSession.close(hnd);
        }
        return sr.isDelete;
    }

    public void onSchedule() throws Exception
    {
    	
        int diasVencTFile = 0;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            // The parameter is read in its own session, which is closed before any delete starts.
            diasVencTFile = MGECoreParameter.getParameterAsInt("mge.dias.vencimento.arquivos.temporarios");
        } finally {
            JapeSession.close(hnd);
        }
        
        if (diasVencTFile > 0) {
            // diasVencTFile is an int, so only digits enter the SQL; for example, 30 yields
            // "dbDate() - 30".
            executeRemove("DELETE FROM TSIATA WHERE TIPO = 'I' AND DTALTER < onlydate((dbDate() - " + String.valueOf(diasVencTFile) + ")) ");

            ResourceLock.LockHandle lkHnd = null;
            try {
                //Executa a exclusão em blocos, liberando o lock entre um bloco e outro.
                lkHnd = ResourceLock.getLock("br.com.meldaria.msd.model.util.JobsLock", 1000);
                StringBuffer buf = new StringBuffer();
                buf.append(" DELETE FROM TMDAXM WHERE EXISTS(SELECT 1 FROM TMDFMG FMG ");
                buf.append(" WHERE FMG.DTENTRADA < onlydate((dbDate() - " + String.valueOf(diasVencTFile) + ")) ");
                buf.append(" AND (FMG.STATUS = 'Sucesso: Enviada' OR FMG.MAXTENTENVIO >= FMG.TENTENVIO) ");
                buf.append(" AND TMDAXM.CODFILA = FMG.CODFILA) ");
                // This must run before the TMDAMG batches, whose NOT EXISTS test only matches
                // attachments once their TMDAXM rows are gone.
                executeRemove(buf.toString());
                
                // Released here so other holders of the lock can run before the TMDAMG batches
                // start.
                ResourceLock.release(lkHnd);
                
                // Each pass takes the lock and runs one batch. When executeRemove returns false,
                // the loop breaks with the lock still held, and the finally block releases it.
                while (true) {
                	lkHnd = ResourceLock.getLock("br.com.meldaria.msd.model.util.JobsLock", 1000);
                	if (!executeRemove(getDeleteTMDAMG())) {
                		break;
                	}
                	ResourceLock.release(lkHnd);
				}
            } finally {
                ResourceLock.release(lkHnd);
            }
        }

        // Waits 60000 ms (one minute) before returning on every run, even when nothing was
        // deleted.
        Thread.sleep(60000);
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        this.ctx = ctx;
    }

    /**
     * Builds one batch delete of TMDAMG rows whose NUANEXO has no TMDAXM row. Dialect 0 limits it
     * with ROWNUM < 100, which is at most 99 rows; every other dialect uses TOP(100), which is at
     * most 100 rows.
     */
    private String getDeleteTMDAMG() throws Exception {
    	StringBuffer delete = new StringBuffer();
    	JdbcWrapper jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    	// Dialeto 0 usa ROWNUM; os demais, TOP
    	if (jdbcWrapper.getDialect() == 0) {
    		delete.append(" DELETE FROM TMDAMG WHERE NOT EXISTS (SELECT 1 FROM TMDAXM WHERE TMDAXM.NUANEXO = TMDAMG.NUANEXO) AND ROWNUM < 100 ");
    	} else {
    		delete.append(" DELETE TOP(100) FROM TMDAMG WHERE NOT EXISTS (SELECT 1 FROM TMDAXM WHERE TMDAXM.NUANEXO = TMDAMG.NUANEXO) ");
    	}
    	return delete.toString();
    }
    
    private static class ServiceResult
    {
        boolean isDelete;
    }
}
