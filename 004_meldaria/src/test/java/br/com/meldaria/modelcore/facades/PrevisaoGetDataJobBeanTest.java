package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J144: a run an hour after the last stamps its time first, then ends at the licence link that names the client (none here); a run within the hour does nothing. */
public class PrevisaoGetDataJobBeanTest extends JobTestCase {

	@Test
	public void stampsTheRunAndEndsAtTheLicenceLink() throws Exception {
		long anterior = Singleton.getInstance().t;
		try {
			Singleton.getInstance().t = 0;
			long antes = System.currentTimeMillis();
			ApplicationServer.runJobBean(PrevisaoGetDataJobBean.class.getName());
			long t = Singleton.getInstance().t;
			assertTrue(t >= antes && t <= System.currentTimeMillis());
			ApplicationServer.runJobBean(PrevisaoGetDataJobBean.class.getName());
			assertTrue(t == Singleton.getInstance().t);
		} finally {
			Singleton.getInstance().t = anterior;
		}
	}
}
