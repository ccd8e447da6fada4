/*
 * Publishes two session properties when a session opens and supplies the user ID for sessions,
 * falling back to "#LOCAL_SYS" when nobody is authenticated. On open it checks once whether table
 * TSDNUM returns a row and caches the answer for later sessions.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSessionLifeCycle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicInteger;

public class JapeSessionLifeCycleImpl implements JapeSessionLifeCycle {
	/**
	 * The value -1 means not yet checked, 1 means a row was found and 0 means the query returned
	 * no rows. A failed query leaves -1, so the check repeats on the next open while the session
	 * property reads false.
	 */
	private AtomicInteger useDataSyncFlag = new AtomicInteger(-1);
	
	public JapeSessionLifeCycleImpl() {
	}

	public void afterClose(JapeSession japeSession) {
	}

	public void beforeClose(JapeSession japeSession) {		
	}

	public String getUserID() {
		AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
		if (auth!=null)
			return auth.getName();
		else
			return "#LOCAL_SYS";
	}

	public void onOpen(JapeSession japeSession) {
		checkDataSyncUsage();
		JapeSession.putProperty("br.com.jape.att.trace.valid.tx", Boolean.getBoolean("jape.trace.valid.tx"));
	}
	
	private void checkDataSyncUsage() {
		if (useDataSyncFlag.get()<0) {
			JdbcWrapper jdbc = null;
			PreparedStatement pstm = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// The probe uses its own connection, not bound to the Jape session, and the
				// finally block closes it.
				jdbc.setBindNewConnectionToJapeSession(false);
				jdbc.openSession();
				Connection conn = jdbc.getConnection();
				pstm = conn.prepareStatement("SELECT 1 FROM TSDNUM");
				ResultSet rsetRanges = pstm.executeQuery();
				useDataSyncFlag.set(rsetRanges.next() ? 1 : 0);
			} catch (Exception e) {
				//ignore
			} finally {
				JdbcUtils.closeStatement(pstm);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		
		JapeSession.putProperty("br.com.datasync.is.sync.database", Boolean.valueOf(useDataSyncFlag.get()==1));
	}
}
