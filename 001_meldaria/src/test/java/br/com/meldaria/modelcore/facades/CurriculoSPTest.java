/*
 * Removes resumes by inclusion date through the service and checks the count it answers and the
 * row that remains.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J116: resumes included up to a date are removed, and their count answered. */
public class CurriculoSPTest extends JobTestCase {

	@Test
	public void removesTheResumesIncludedUpToTheDate() throws Exception {
		sql("INSERT INTO TFCBCO (NUCURRICULO, DTINCLUSAO) VALUES (11601, DATE '2020-01-10')", "INSERT INTO TFCBCO (NUCURRICULO, DTINCLUSAO) VALUES (11602, DATE '2020-01-20')");
		// dataExclusao is given as dd/MM/yyyy. 15/01/2020 falls after 10 January and before 20
		// January, so only 11601 goes and qtdeCurrRem is 1.
		assertEquals("1", callXml("CurriculoSP.removerCurriculos", "<curriculo dataExclusao=\"15/01/2020\"/>").getChild("params").getAttributeValue("qtdeCurrRem"));
		// HAVING COUNT(*) = 1 yields no row unless exactly one resume remains, and that one must
		// be 11602.
		assertEquals(11602, ((Number) value("SELECT MAX(NUCURRICULO) FROM TFCBCO HAVING COUNT(*) = 1")).intValue());
	}
}
