/*
 * Provides a session bean scheduled daily at 01:00 that deletes expired temporary files,
 * sent-message attachments and old sales carts. onSchedule reads both day limits in a short
 * session, then sends each DELETE through executeRemove, which gives every statement its own
 * session and transaction. Attachment cleanup runs under the named lock JobsLock. Unreferenced
 * TMDAMG rows are removed in batches until a batch reports no work. The method ends by sleeping
 * one minute.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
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

public class LimpadorTabelasJobBean implements SessionBean
{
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

	public String getScheduleConfig() throws java.lang.Exception
	{
		return "0 1 * * *"; //01:00 todos os dias
	}

	/**
	 * Runs one statement in its own transaction and returns the boolean from executeUpdate, which
	 * onSchedule's batch loop uses as its stop signal. The result travels through ServiceResult,
	 * because the anonymous TXBlock can only read final locals.
	 */
	private boolean executeRemove(final String command) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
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
						// An exception here leaves execWithTX and propagates to the caller; the
						// inner finally still closes the JDBC wrapper.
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
	    JapeSession.SessionHandle hnd = null;
	    int diasVencTFile = 0;
	    int qtDiaManCarVen = 0;

	    try
	    {
	      hnd = JapeSession.open();
	      diasVencTFile = MGECoreParameter.getParameterAsInt("mge.dias.vencimento.arquivos.temporarios");
	      qtDiaManCarVen = MGECoreParameter.getParameterAsInt("qtd.dia.manter.carrinho.venda");
	    }
	    finally
	    {
	      JapeSession.close(hnd);
	    }

	    // Both day counts are int values concatenated into the SQL. Example: 30 yields "dbDate() -
	    // 30", and rows dated before onlydate of that value are removed. A zero or negative count
	    // skips the whole block.
	    if (diasVencTFile > 0) {
	      executeRemove("DELETE FROM TSIATA WHERE TIPO = 'I' AND DTALTER < onlydate((dbDate() - " + String.valueOf(diasVencTFile) + ")) ");

	      ResourceLock.LockHandle lkHnd = null;
	      try {
				lkHnd = ResourceLock.getLock("br.com.meldaria.msd.model.util.JobsLock", 1000L);
		        StringBuffer buf = new StringBuffer();
		        // Removes TMDAXM links whose queue entry is older than the limit and either has
		        // status 'Sucesso: Enviada' or has MAXTENTENVIO at least TENTENVIO. This runs
		        // before the TMDAMG batches, which delete only attachments no TMDAXM row still
		        // references.
		        buf.append(" DELETE FROM TMDAXM WHERE EXISTS(SELECT 1 FROM TMDFMG FMG ");
		        buf.append(" WHERE FMG.DTENTRADA < onlydate((dbDate() - " + String.valueOf(diasVencTFile) + ")) ");
		        buf.append(" AND (FMG.STATUS = 'Sucesso: Enviada' OR FMG.MAXTENTENVIO >= FMG.TENTENVIO) ");
		        buf.append(" AND TMDAXM.CODFILA = FMG.CODFILA) ");
		        executeRemove(buf.toString());

		        ResourceLock.release(lkHnd);

				// Each pass takes the lock, deletes one batch and releases the lock, so other
				// users of JobsLock can run between batches. The break leaves the lock held, and
				// the finally below releases it.
				while (true)
				{
					lkHnd = ResourceLock.getLock("br.com.meldaria.msd.model.util.JobsLock", 1000L);
					if (!executeRemove(getDeleteTMDAMG()))
						break;

					ResourceLock.release(lkHnd);
				}

			} finally {
				ResourceLock.release(lkHnd);
			}
	    }

	    if (qtDiaManCarVen > 0) {
	      executeRemove("DELETE FROM TGFCVR WHERE STATUS = 'C' AND NUNOTA > 0 AND DTNEG < onlydate((dbDate() - " + String.valueOf(qtDiaManCarVen) + ")) ");
	    }

	    // Runs after every delete, and also when both limits are zero.
	    Thread.sleep(60000L);
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.ctx = ctx;
	}

	/**
	 * Chooses the row-limit syntax from the dialect. Dialect 0 gets a ROWNUM condition; any other
	 * dialect gets TOP(100).
	 */
	private String getDeleteTMDAMG() throws Exception
	{
		StringBuffer delete = new StringBuffer();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = dwfFacade.getJdbcWrapper();

		if (jdbcWrapper.getDialect() == 0)
		{
			delete.append(" DELETE FROM TMDAMG WHERE NOT EXISTS (SELECT 1 FROM TMDAXM WHERE TMDAXM.NUANEXO = TMDAMG.NUANEXO) AND ROWNUM < 100 ");
		}
		else
		{
			delete.append(" DELETE TOP(100) FROM TMDAMG WHERE NOT EXISTS (SELECT 1 FROM TMDAXM WHERE TMDAXM.NUANEXO = TMDAMG.NUANEXO) ");
		}

		return delete.toString();
	}

	/**
	 * A mutable holder for the result written inside the transaction block and read after it.
	 */
	private static class ServiceResult
	{
		boolean isDelete;
	}
}
