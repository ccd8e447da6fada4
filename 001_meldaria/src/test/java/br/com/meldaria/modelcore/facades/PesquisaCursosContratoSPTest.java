package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J121: with no student or field no course is let through; a student's check ends at the course platform's database. */
public class PesquisaCursosContratoSPTest extends JobTestCase {

	@Test
	public void letsNoCourseThroughWithoutAStudent() throws Exception {
		assertEquals(" AND 1 = 2 ", callXml("PesquisaCursosContratoSP.verificaCursos", "<params idUser=\"\" fieldName=\"CODPARC\"/>")
				.getChild("wherecursos").getAttributeValue("where"));
		String message = failXml("PesquisaCursosContratoSP.verificaCursos", "<params idUser=\"12101\" fieldName=\"CODPARC\"/>");
		assertTrue(message, message.contains(" FROM INSTITUTION INS INNER JOIN USUARIO USU ON INS.ID = USU.INSTITUTIONID"));
	}
}
