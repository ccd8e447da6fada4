/*
 * Seeds an agent in status 'P' with a daily cron schedule and two pending permissions. It then
 * calls the permission change with a time in epoch milliseconds and checks the permissions, the
 * agent's status and the rewritten descriptor. The second test sends an invalid flag and checks
 * that the permission stays as it was.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.sql.Timestamp;

import org.junit.Test;

/** J265: authorising an installed agent's permissions schedules it once at the given time and activates it. */
public class AgenteSPTest extends JobTestCase {

	@Test
	public void mudarPermissoesAgenteAuthorisesAndSchedulesTheAgentOnce() throws Exception {
		sql("INSERT INTO TASAGE (ID, STATUS, DESCRITOR) VALUES ('agente.26501', 'P',"
				+ " '<agent-package><schedule><cron-expr>0 0 * * ?</cron-expr><until>always</until></schedule></agent-package>')",
				"INSERT INTO TASPAG (ID, PERMISSAO, AUTORIZADO) VALUES ('agente.26501', 'banco.leitura', 'P')",
				"INSERT INTO TASPAG (ID, PERMISSAO, AUTORIZADO) VALUES ('agente.26501', 'arquivo.escrita', 'P')");
		// The time goes out in epoch milliseconds; its minute, hour, day and month come back as
		// the cron fields, with '?' for the weekday.
		long data = Timestamp.valueOf("2027-03-09 14:30:00").getTime();
		callXml("AgenteSP.mudarPermissoesAgente", "<param id=\"agente.26501\" autorizado=\"S\" data=\"" + data + "\"/>");
		// Counts permissions still unauthorised or lacking an authorisation time; zero means every
		// permission got both.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TASPAG WHERE ID = 'agente.26501' AND (AUTORIZADO <> 'S' OR DHAUTORIZACAO IS NULL)")).intValue());
		assertEquals("A", value("SELECT STATUS FROM TASAGE WHERE ID = 'agente.26501'"));
		String descritor = (String) value("SELECT CAST(DESCRITOR AS VARCHAR2(4000)) FROM TASAGE WHERE ID = 'agente.26501'");
		assertTrue(descritor, descritor.contains("<cron-expr>0 30 14 9 3 ?</cron-expr>") && descritor.contains("<until>once</until>"));
	}

	@Test
	public void mudarPermissoesAgenteRefusesAFlagOtherThanSOrN() throws Exception {
		sql("INSERT INTO TASPAG (ID, PERMISSAO, AUTORIZADO) VALUES ('agente.26502', 'banco.leitura', 'P')");
		failXml("AgenteSP.mudarPermissoesAgente", "<param id=\"agente.26502\" autorizado=\"X\"/>");
		// The refusal text is not checked, only that the stored flag is unchanged.
		assertEquals("P", value("SELECT AUTORIZADO FROM TASPAG WHERE ID = 'agente.26502'"));
	}
}
