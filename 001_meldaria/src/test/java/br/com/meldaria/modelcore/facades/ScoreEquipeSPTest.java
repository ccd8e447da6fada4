package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J138: the team score ends at the members' query, whose tables the code names nowhere. */
public class ScoreEquipeSPTest extends JobTestCase {

	@Test
	public void endsAtTheMembersQuery() throws Exception {
		assertEquals("Recurso SQL não encontrado: ScoreEquipeSPBean_queMembrosTime.sql (br.com.meldaria.modelcore.helper.scoreequipe.ScoreEquipeHelper)",
				failXml("ScoreEquipeSP.listarTime", "<timeElem paramTime=\"13801\"/>"));
	}
}
