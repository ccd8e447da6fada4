/*
 * Scheduled batch that runs queNotasTemDevolucao.sql. For each row it returns, the batch inserts a
 * record through incNotasDevolTgfdvc.sql pairing an item (NUNOTA, SEQUENCIA) with its origin item
 * (NUNOTAORIG, SEQUENCIAORIG) and a quantity. Both SQL texts are loaded as resources relative to
 * this class. The session is opened with timeouts disabled so a long run is not cut off.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LigacaoDevolucaoVendaJobBean implements SessionBean
{
	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException{
	}

	public void ejbPassivate() throws EJBException, RemoteException{
	}

	public void ejbRemove() throws EJBException, RemoteException{
	}

	public void onSchedule() throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql notasQueTemDevolucao = null;
		NativeSql incNotasDevolTgfdvc = null;
		ResultSet rsNotas = null;
		
		try
		{
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			hnd.setCanTimeout(false);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			notasQueTemDevolucao = new NativeSql(jdbc);
			incNotasDevolTgfdvc = new NativeSql(jdbc);
			
			// Reused statements and a batch size of 500 send the inserts in groups rather than one
			// round trip per row.
			incNotasDevolTgfdvc.setReuseStatements(true);
			incNotasDevolTgfdvc.setBatchUpdateSize(500);
			
			notasQueTemDevolucao.loadSql(getClass(), "queNotasTemDevolucao.sql");
			incNotasDevolTgfdvc.loadSql(getClass(), "incNotasDevolTgfdvc.sql");
			
			rsNotas = notasQueTemDevolucao.executeQuery();
			
			while(rsNotas.next()){
				incNotasDevolTgfdvc.setNamedParameter("NUNOTA", rsNotas.getBigDecimal("NUNOTA"));
				// The parameter name must match the one spelled in the loaded SQL, even though the
				// column read is SEQUENCIA.
				incNotasDevolTgfdvc.setNamedParameter("SEQUNECIA", rsNotas.getBigDecimal("SEQUENCIA"));
				incNotasDevolTgfdvc.setNamedParameter("NUNOTAORIG", rsNotas.getBigDecimal("NUNOTAORIG"));
				incNotasDevolTgfdvc.setNamedParameter("SEQUENCIAORIG", rsNotas.getBigDecimal("SEQUENCIAORIG"));
				// The quantity is read from column QTDSAI but bound as QTDDEV.
				incNotasDevolTgfdvc.setNamedParameter("QTDDEV", rsNotas.getBigDecimal("QTDSAI"));
				incNotasDevolTgfdvc.addBatch();
			}
			
			// Sends the rows left in the last, partial batch (fewer than 500).
			incNotasDevolTgfdvc.flushBatchTail();
			
		}
		catch (Exception e)
		{
			// Exceptions from the work are printed and not rethrown, so the caller gets no failure
			// from them despite the throws clause.
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(notasQueTemDevolucao);
			NativeSql.releaseResources(incNotasDevolTgfdvc);
			JdbcUtils.closeResultSet(rsNotas);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException{
		this.ctx = ctx;
	}
	
}
