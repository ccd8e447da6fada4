package br.com.meldaria.modelcore.dwfdata;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J345: the session hook the start hands the persistence layer publishes its flags on each session opened. */
public class JapeSessionLifeCycleImplTest extends JobTestCase {

	@Test
	public void eachSessionOpenedCarriesTheDataSyncAndTransactionTraceFlags() throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// no data-sync number ranges here, and the transaction trace is off unless jape.trace.valid.tx says so
			assertEquals(Boolean.FALSE, JapeSession.getProperty("br.com.datasync.is.sync.database"));
			assertEquals(Boolean.FALSE, JapeSession.getProperty("br.com.jape.att.trace.valid.tx"));
		} finally {
			JapeSession.close(hnd);
		}
	}
}
