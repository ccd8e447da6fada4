/*
 * Session lifecycle hooks. Opening a session publishes two session properties: whether TSDNUM has
 * any rows, and a validation-trace flag. Closing an interrupted session of interruption type 2
 * cancels the current service context. getUserID falls back to "#LOCAL_SYS" when no one is
 * authenticated.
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
	 * -1 means not yet checked. A failed query leaves it at -1, so the check repeats on the next
	 * open.
	 */
	private AtomicInteger useDataSyncFlag = new AtomicInteger(-1);

    @Override
    public void afterClose(JapeSession session) {
		if (session.isInterrupted()) {
			if (session.getInterruptionType() == 2) {
				if (ServiceContext.getCurrent() != null) {
					ServiceContext.getCurrent().cancelSilently();
				}
			}
		}
    }

    @Override
    public void beforeClose(JapeSession session) {
    }

    @Override
    public String getUserID() {
        final AuthenticationInfo auth = AuthenticationInfo.getCurrentOrNull();
        if (auth != null) {
            return auth.getName();
        }
        return "#LOCAL_SYS";
    }

    @Override
    public void onOpen(JapeSession native_session) {
    	checkDataSyncUsage();
    	
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		JapeSession.putProperty("br.com.jape.att.trace.valid.tx", Boolean.getBoolean("jape.trace.valid.tx"));
    }
    
    private void checkDataSyncUsage() {
    	if (useDataSyncFlag.get() < 0) {
    		JdbcWrapper jdbc = null;
    		PreparedStatement pstm = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				// Uses its own connection instead of binding to the session being opened.
				jdbc.setBindNewConnectionToJapeSession(false);
				jdbc.openSession();
				Connection conn = jdbc.getConnection();
    			pstm = conn.prepareStatement("SELECT 1 FROM TSDNUM");
    			ResultSet rsetRanges = pstm.executeQuery();
				useDataSyncFlag.set(rsetRanges.next() ? 1 : 0);
			} catch (Exception e) {
			} finally {
				JdbcUtils.closeStatement(pstm);
				JdbcWrapper.closeSession(jdbc);
			}
    	}
		// Both unknown (-1) and 0 publish false.
		JapeSession.putProperty("br.com.datasync.is.sync.database", useDataSyncFlag.get() == 1);
    }
}
