/*
 * Inserts an AMD schedule that fell due yesterday, runs the MDF-e job bean, and checks that the
 * run was stamped and the next run moved into the future at the schedule's hour.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.sql.Timestamp;

import org.junit.Test;

/** J58: the MDF-e sender runs on its due "AMD" schedule and moves that schedule on to its next time. */
public class AgendadorEnvioMDFeJobBeanTest extends JobTestCase {

	@Test
	public void advancesTheDueScheduleToItsNextTime() throws Exception {
		sql("INSERT INTO TGFTAG (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, DHPROXEXEC, HORARIO) VALUES (5801, 'AMD', 1, 'S', SYSDATE - 1, '0300')");
		ApplicationServer.runJobBean(AgendadorEnvioMDFeJobBean.class.getName());
		assertNotNull(value("SELECT DHEXECUCAO FROM TGFTAG WHERE NUAGENDAMENTO = 5801"));
		Timestamp proxima = (Timestamp) value("SELECT DHPROXEXEC FROM TGFTAG WHERE NUAGENDAMENTO = 5801");
		assertEquals(true, proxima.getTime() > System.currentTimeMillis());
		// HORARIO 0300 becomes 03:00, the time of day the next run must fall on.
		assertEquals("03:00", new java.text.SimpleDateFormat("HH:mm").format(proxima));
	}
}
