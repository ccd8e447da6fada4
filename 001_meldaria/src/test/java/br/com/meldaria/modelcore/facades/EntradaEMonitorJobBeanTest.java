package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J62: the e-Monitor entries are read hourly only under the e-Monitor licence, which this installation lacks: the
 * connector's pending entry stays pending and the run does not wait its minute.
 */
public class EntradaEMonitorJobBeanTest extends JobTestCase {

	@Test
	public void leavesTheConnectorsEntriesWithoutTheEMonitorLicence() throws Exception {
		assertEquals("10 * * * *", new EntradaEMonitorJobBean().getScheduleConfig());
		// the connector's own table, which the e-Monitor installs beside the program's
		sql("CREATE TABLE TBDATABASEINTEGRATIONENTRY (CONNECTORINTEGRATIONID NUMBER(10) PRIMARY KEY, KIND NUMBER(5), STATUS NUMBER(5), DOCUMENTDATA BLOB)",
				"INSERT INTO TBDATABASEINTEGRATIONENTRY (CONNECTORINTEGRATIONID, KIND, STATUS) VALUES (6201, 0, 0)");
		try {
			long inicio = System.currentTimeMillis();
			ApplicationServer.runJobBean(EntradaEMonitorJobBean.class.getName());
			assertTrue(System.currentTimeMillis() - inicio < 60000L);
			assertEquals(0, ((Number) value("SELECT STATUS FROM TBDATABASEINTEGRATIONENTRY WHERE CONNECTORINTEGRATIONID = 6201")).intValue());
		} finally {
			sql("DROP TABLE TBDATABASEINTEGRATIONENTRY");
		}
	}
}
