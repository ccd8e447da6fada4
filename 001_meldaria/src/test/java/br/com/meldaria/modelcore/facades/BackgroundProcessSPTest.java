package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J211: the stored background processes of a type are deleted, those still running (X) kept. */
public class BackgroundProcessSPTest extends JobTestCase {

	@Test
	public void deletesTheFinishedProcessesOfTheTypeOnly() throws Exception {
		sql("INSERT INTO TSIPRC (NROUNICO, IDPROC, TIPO, STATUS) VALUES (21101, 'P1', 'EFD', 'F')", "INSERT INTO TSIPRC (NROUNICO, IDPROC, TIPO, STATUS) VALUES (21102, 'P2', 'EFD', 'X')",
				"INSERT INTO TSIPRC (NROUNICO, IDPROC, TIPO, STATUS) VALUES (21103, 'P3', 'SINTEGRA', 'F')");
		assertEquals("1", callXml("BackgroundProcessSP.excluirTodosProcessos", "<criterio TIPO=\"EFD\"/>").getChild("processos").getChildText("quantidade"));
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIPRC WHERE NROUNICO IN (21102, 21103)")).intValue());
	}
}
