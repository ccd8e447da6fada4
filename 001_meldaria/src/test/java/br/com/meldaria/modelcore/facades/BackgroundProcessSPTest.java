/*
 * Tests the background-process facade against the TSIPRC table: rows are inserted with fixed
 * NROUNICO keys, each call goes through callXml with a criterio element naming TIPO (and IDPROC
 * when one process is meant), and the answer's quantity or text and the rows left are checked. The
 * second test chains listing, status, deletion by age and single deletion on the same two rows, so
 * its steps depend on running in that order.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J211: the stored background processes of a type are deleted, those still running (X) kept; they are listed newest first and
 * their status reported, and deleted one by one or when older than ten days. */
public class BackgroundProcessSPTest extends JobTestCase {

	@Test
	public void deletesTheFinishedProcessesOfTheTypeOnly() throws Exception {
		// Two EFD rows, one finished (F) and one running (X), plus a finished SINTEGRA row; only
		// 21101 matches both the type and a finished status.
		sql("INSERT INTO TSIPRC (NROUNICO, IDPROC, TIPO, STATUS) VALUES (21101, 'P1', 'EFD', 'F')", "INSERT INTO TSIPRC (NROUNICO, IDPROC, TIPO, STATUS) VALUES (21102, 'P2', 'EFD', 'X')",
				"INSERT INTO TSIPRC (NROUNICO, IDPROC, TIPO, STATUS) VALUES (21103, 'P3', 'SINTEGRA', 'F')");
		assertEquals("1", callXml("BackgroundProcessSP.excluirTodosProcessos", "<criterio TIPO=\"EFD\"/>").getChild("processos").getChildText("quantidade"));
		// The running EFD row and the other type's row both remain, so the count is 2 while 21101
		// is gone.
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIPRC WHERE NROUNICO IN (21102, 21103)")).intValue());
	}
	@Test
	public void listsReportsAndDeletesTheStoredProcessesOfAType() throws Exception {
		// P4 has a start and an end five minutes apart in a past month, P5 starts now with no end;
		// the history's order and the elapsed time asserted below come from these stamps.
		sql("INSERT INTO TSIPRC (NROUNICO, CODUSU, IDPROC, TIPO, STATUS, DHINI, DHFIM) VALUES (21104, 0, 'P4', 'REINF', 'F', TIMESTAMP '2026-01-01 10:00:00', TIMESTAMP '2026-01-01 10:05:00')",
				"INSERT INTO TSIPRC (NROUNICO, CODUSU, IDPROC, TIPO, STATUS, DHINI) VALUES (21105, 0, 'P5', 'REINF', 'F', CURRENT_TIMESTAMP)");
		try {
			// Newest first: P5, started now, comes before P4, and P4's elapsed time is its end
			// minus its start, 10:05:00 minus 10:00:00.
			List<?> historico = callXml("BackgroundProcessSP.getHistoryOfProcess", "<criterio TIPO=\"REINF\"/>").getChild("processos").getChildren();
			assertEquals("P5", ((Element) historico.get(0)).getChildText("codigo"));
			assertEquals("00:05:00", ((Element) historico.get(1)).getChildText("tempoExec"));
			assertEquals("Finalizado", callXml("BackgroundProcessSP.getStatusProcess", "<criterio TIPO=\"REINF\" IDPROC=\"P4\"/>").getChild("statusProcess").getChildText("status"));

			// only the process started more than ten days ago goes
			assertEquals("1", callXml("BackgroundProcessSP.excluirProcessos", "<criterio TIPO=\"REINF\"/>").getChild("processos").getChildText("quantidade"));
			// With P4 already deleted by age, P5 is the only REINF row left, so deleting it by
			// IDPROC leaves the type with no rows.
			assertEquals("1", callXml("BackgroundProcessSP.excluirProcessoIndividual", "<criterio TIPO=\"REINF\" IDPROC=\"P5\"/>").getChild("processos").getChildText("quantidade"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIPRC WHERE TIPO = 'REINF'")).intValue());
		} finally {
			// The rows are removed even if an assertion fails, so a rerun starts without them.
			sql("DELETE FROM TSIPRC WHERE NROUNICO IN (21104, 21105)");
		}
	}
}
