/*
 * Hooks into a JapeSession's open and close. On open it publishes two session properties: a trace
 * flag copied from a JVM system property, and whether the TSDNUM table has any row. The TSDNUM
 * answer is cached per instance once a query succeeds. After close it silently cancels the current
 * service context if the session was interrupted with type 2. getUserID supplies the authenticated
 * name, or a fixed local-system ID.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSessionLifeCycle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

public class JapeSessionLifeCycleImpl implements JapeSessionLifeCycle {
	
	/**
	 * Holds -1 until TSDNUM has been checked, then 0 if the table was empty or 1 if it had at
	 * least one row.
	 */
	private AtomicInteger _useDataSyncFlag = new AtomicInteger(-1);
	

	public void afterClose(JapeSession session) {
	    // Sessao interrompida com tipo 2: cancela silenciosamente o contexto do servico corrente.
	    if (session.isInterrupted() && session.getInterruptionType() == 2 && ServiceContext.getCurrent() != null) {
	        ServiceContext.getCurrent().cancelSilently();
	    }
	}
	
	public void beforeClose(JapeSession session) {
	}

	public String getUserID() {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		if (auth != null) {
			return auth.getName();
		} else {
			// Used when no AuthenticationInfo is current.
			return "#LOCAL_SYS";
		}
	}


	public void onOpen(JapeSession session) {
		checkDataSyncUsage();
		// Propaga para a sessao a propriedade de sistema jape.trace.valid.tx.
		JapeSession.putProperty("br.com.jape.att.trace.valid.tx", Boolean.getBoolean("jape.trace.valid.tx"));
	}

	// Verifica uma unica vez se a TSDNUM possui registros e publica o resultado na sessao.
	private void checkDataSyncUsage() {
		if (_useDataSyncFlag.get() < 0) {
			JdbcWrapper jdbc = null;
			PreparedStatement pstm = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// The query runs on a separate connection, not bound to the JapeSession, and that
				// connection is closed in the finally block.
				jdbc.setBindNewConnectionToJapeSession(false);
				jdbc.openSession();
				Connection conn = jdbc.getConnection();
				pstm = conn.prepareStatement("SELECT 1 FROM TSDNUM");	
				ResultSet rsetRanges = pstm.executeQuery();
				_useDataSyncFlag.set(rsetRanges.next() ? 1 : 0);
			} catch (Exception ignore) { 
			} finally {
				JdbcUtils.closeStatement(pstm);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		JapeSession.putProperty("br.com.datasync.is.sync.database", _useDataSyncFlag.get() == 1);
	}
	
	


}
