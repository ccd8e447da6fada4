package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

/** J115: the options of a dictionary field are listed for the employee portal. */
public class ComVoceSPTest extends JobTestCase {

	@Test
	public void listsTheOptionsOfTheField() throws Exception {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (11501, 'TFPFUN', 'SITUACAO')",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (11501, '1', 'Trabalhando')", "INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (11501, '8', 'Demitido')");
		String response = new XMLOutputter().outputString(callXml("ComVoceSP.getListaOpcao", "<params nomeTab=\"TFPFUN\" nomeCampo=\"SITUACAO\"/>"));
		assertTrue(response, response.contains("Trabalhando") && response.contains("Demitido"));
	}
}
