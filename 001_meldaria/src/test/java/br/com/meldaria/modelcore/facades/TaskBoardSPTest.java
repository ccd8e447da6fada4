package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J114: the task board of a team's sprint ends at its query, whose tables the code names nowhere. */
public class TaskBoardSPTest extends JobTestCase {

	@Test
	public void endsAtTheBoardQuery() throws Exception {
		assertEquals("Recurso SQL não encontrado: queTaskBoard.sql (br.com.meldaria.modelcore.helper.workspace.AgileBoardHelper)",
				failXml("TaskBoardSP.getTaskBoard", "<param time=\"11401\" sprint=\"11402\"/>"));
	}
}
