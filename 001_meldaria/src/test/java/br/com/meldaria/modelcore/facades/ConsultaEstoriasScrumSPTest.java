/*
 * Seeds sprints in AD_TCSSPR and reads them back through the sprint-information service and the
 * current-sprint service.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/** J110: the sprint's information, read by its number; the current sprint. */
public class ConsultaEstoriasScrumSPTest extends JobTestCase {

	@Test
	public void answersTheInformationOfTheChosenSprint() throws Exception {
		// Two sprints are seeded. Asking for 11002 must answer only its row, not the closed sprint
		// 11001.
		sql("INSERT INTO AD_TCSSPR (NUMSPRINT, DATAINI, DATAFIM, DURACAO, NUMVRS, ENCERRADA) VALUES (11001, DATE '2026-11-02', DATE '2026-11-13', 10, '4.32', 'S')",
				"INSERT INTO AD_TCSSPR (NUMSPRINT, DATAINI, DATAFIM, DURACAO, NUMVRS, ENCERRADA) VALUES (11002, DATE '2026-11-16', DATE '2026-11-27', 10, '4.33', 'N')");
		// The answer nests Info inside Info, with one inner Info element per sprint row.
		Element info = callXml("ConsultaEstoriasScrumSP.getInfoSprint", "<param NUMSPRINT=\"11002\"/>").getChild("Info");
		assertEquals(1, info.getChildren("Info").size());
		Element sprint = info.getChild("Info");
		assertEquals("11002", sprint.getChildText("NUMSPRINT"));
		// Columns come back as element text: DURACAO as "10", NUMVRS as "4.33".
		assertEquals("10", sprint.getChildText("DURACAO"));
		assertEquals("4.33", sprint.getChildText("NUMVRS"));
		assertEquals("N", sprint.getChildText("ENCERRADA"));
	}

	/** The current sprint is the one whose days hold today, read as the Oracle session reads today's date given as text. */
	@Test
	public void answersTheSprintThatHoldsToday() throws Exception {
		// Sprint 11011 ended ten days ago. Sprint 11012 runs from three days back to three days
		// ahead, so only it holds today.
		sql("INSERT INTO AD_TCSSPR (NUMSPRINT, DATAINI, DATAFIM) VALUES (11011, TRUNC(SYSDATE) - 20, TRUNC(SYSDATE) - 10)",
				"INSERT INTO AD_TCSSPR (NUMSPRINT, DATAINI, DATAFIM) VALUES (11012, TRUNC(SYSDATE) - 3, TRUNC(SYSDATE) + 3)");
		try {
			String atual = new XMLOutputter().outputString(callXml("ConsultaEstoriasScrumSP.getSprintAtual", "<param/>"));
			// The trailing < in each search text matches the exact number, so a longer number such
			// as 110120 would not match.
			assertTrue(atual, atual.contains("<NUMSPRINT>11012<") && !atual.contains("<NUMSPRINT>11011<"));
		} finally {
			sql("DELETE FROM AD_TCSSPR WHERE NUMSPRINT IN (11011, 11012)");
		}
	}
}
