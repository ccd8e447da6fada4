package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

/** J115: the options of a dictionary field are listed for the employee portal, and the coming birthdays of the staff. */
public class ComVoceSPTest extends JobTestCase {

	@Test
	public void listsTheOptionsOfTheField() throws Exception {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (11501, 'TFPFUN', 'SITUACAO')",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (11501, '1', 'Trabalhando')", "INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (11501, '8', 'Demitido')");
		String response = new XMLOutputter().outputString(callXml("ComVoceSP.getListaOpcao", "<params nomeTab=\"TFPFUN\" nomeCampo=\"SITUACAO\"/>"));
		assertTrue(response, response.contains("Trabalhando") && response.contains("Demitido"));
	}

	@Test
	public void listsTheComingBirthdaysOfTheStaffStillEmployed() throws Exception {
		java.util.Calendar amanha = java.util.Calendar.getInstance();
		amanha.add(java.util.Calendar.DAY_OF_MONTH, 1);
		String diaMes = String.format("%02d-%02d", amanha.get(java.util.Calendar.MONTH) + 1, amanha.get(java.util.Calendar.DAY_OF_MONTH));
		sql("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTNASC) VALUES (11501, 1, 'ANIVERSARIANTE DE AMANHA', DATE '1992-" + diaMes + "')",
				"INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTNASC, DTDEM) VALUES (11501, 2, 'JA DEMITIDO', DATE '1992-" + diaMes + "', DATE '2020-01-01')");
		try {
			String resposta = call("ComVoceSP.getAniversariantes", "{}").toString();
			assertTrue(resposta, resposta.indexOf("ANIVERSARIANTE DE AMANHA") >= 0);
			assertFalse(resposta, resposta.contains("JA DEMITIDO"));
		} finally {
			sql("DELETE FROM TFPFUN WHERE CODEMP = 11501");
		}
	}
}
