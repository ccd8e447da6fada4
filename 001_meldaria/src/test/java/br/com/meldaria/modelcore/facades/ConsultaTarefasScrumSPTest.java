package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J111: the tasks of a story in a sprint end at their query, whose tables the code names nowhere. */
public class ConsultaTarefasScrumSPTest extends JobTestCase {

	@Test
	public void endsAtTheTasksQuery() throws Exception {
		assertEquals("Recurso SQL não encontrado: ConsultaTarefasScrumHelper_queTarefasScrum.sql (br.com.meldaria.modelcore.helper.ConsultaTarefasScrumHelper)",
				failXml("ConsultaTarefasScrumSP.getTarefas", "<param NUMSPRINT=\"11101\" NUMOS=\"11102\"/>"));
	}
}
