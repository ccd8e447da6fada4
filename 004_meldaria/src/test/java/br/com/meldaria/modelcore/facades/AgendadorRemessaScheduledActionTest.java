package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J30: each active remittance schedule whose interval has elapsed, within its hours, is run; with no title open for
 * remittance there is no file, and the schedule is stamped as run. A schedule outside its hours is left for later.
 */
public class AgendadorRemessaScheduledActionTest extends JobTestCase {

	@Test
	public void runsTheDueSchedulesWithinTheirHoursAndStampsThem() throws Exception {
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP) VALUES (30101, 'REMESSA', 'S', 1)",
				"INSERT INTO AGENDADORREMESSABANCARIA (CODIGO, ATIVA, CODCTABCOINT, CODIGOLAYOUT, INTERVALGERARQ, TIPORECDESP, TIPOPERIODO, DIASPERINI, DIASPERFIM)"
						+ " VALUES (30101, 'S', 30101, 30101, 60, 'R', 'V', 5, 30)",
				"INSERT INTO AGENDADORREMESSABANCARIA (CODIGO, ATIVA, CODCTABCOINT, CODIGOLAYOUT, INTERVALGERARQ, HRINICIALREM, TIPORECDESP, TIPOPERIODO)"
						+ " VALUES (30102, 'S', 30101, 30101, 60, 2400, 'R', 'V')");
		ApplicationServer.runScheduledAction(AgendadorRemessaScheduledAction.class.getName(), "30101");
		assertNotNull(value("SELECT DHULTGERARQ FROM AGENDADORREMESSABANCARIA WHERE CODIGO = 30101"));
		assertNull(value("SELECT DHULTGERARQ FROM AGENDADORREMESSABANCARIA WHERE CODIGO = 30102"));
	}
}
