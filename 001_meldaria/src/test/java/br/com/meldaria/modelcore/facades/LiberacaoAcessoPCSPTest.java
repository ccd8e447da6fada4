package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J222: a PC access release request is recorded for the signed-in user with its note and date. */
public class LiberacaoAcessoPCSPTest extends JobTestCase {

	@Test
	public void recordsTheRequestOfTheSignedInUser() throws Exception {
		callXml("LiberacaoAcessoPCSP.cadastrarPC", "<param OBSERVACAO=\"Notebook 22201\"/>");
		assertEquals(0, ((Number) value("SELECT CODUSUSOLIC FROM LIBERACAOACESSOPC WHERE OBSERVACAO = 'Notebook 22201'")).intValue());
		assertNotNull(value("SELECT DTSOLIC FROM LIBERACAOACESSOPC WHERE OBSERVACAO = 'Notebook 22201'"));
	}
}
