/*
 * Exercises the employee-portal service calls through the JobTestCase helpers. sql seeds rows,
 * call and callXml invoke a named service with JSON or XML parameters, and value reads one column
 * back. Each test seeds rows under its own code range (11501, 11511, 11521 and up) and then
 * searches the text of the answer for names that must or must not appear. Most tests undo their
 * rows and the changed user row in finally blocks, so later tests start from the same data.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

/** J115: the options of a dictionary field are listed for the employee portal, and the coming birthdays of the staff; the logged
 * employee's profile, colleagues and companies. */
public class ComVoceSPTest extends JobTestCase {

	@Test
	public void listsTheOptionsOfTheField() throws Exception {
		// Dictionary field 11501 stands for TFPFUN.SITUACAO and gets two options. The service
		// looks the field up by table and field name, so the answer must carry both labels.
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (11501, 'TFPFUN', 'SITUACAO')",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (11501, '1', 'Trabalhando')", "INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (11501, '8', 'Demitido')");
		// The XML answer is serialized to text so it can be searched as a string. The failure
		// message then shows the whole answer.
		String response = new XMLOutputter().outputString(callXml("ComVoceSP.getListaOpcao", "<params nomeTab=\"TFPFUN\" nomeCampo=\"SITUACAO\"/>"));
		assertTrue(response, response.contains("Trabalhando") && response.contains("Demitido"));
	}

	@Test
	public void listsTheComingBirthdaysOfTheStaffStillEmployed() throws Exception {
		java.util.Calendar amanha = java.util.Calendar.getInstance();
		amanha.add(java.util.Calendar.DAY_OF_MONTH, 1);
		// The birth date uses tomorrow's month and day, so the employee is a coming birthday on
		// any run date. Calendar.MONTH is zero-based, hence the +1. On 31 December the add rolls
		// into January, giving "01-01" and the literal DATE '1992-01-01'.
		String diaMes = String.format("%02d-%02d", amanha.get(java.util.Calendar.MONTH) + 1, amanha.get(java.util.Calendar.DAY_OF_MONTH));
		// Both employees share the birthday, but only the second has a dismissal date in DTDEM.
		// Its absence from the answer shows that dismissed staff are left out.
		sql("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTNASC) VALUES (11501, 1, 'ANIVERSARIANTE DE AMANHA', DATE '1992-" + diaMes + "')",
				"INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTNASC, DTDEM) VALUES (11501, 2, 'JA DEMITIDO', DATE '1992-" + diaMes + "', DATE '2020-01-01')");
		try {
			String resposta = call("ComVoceSP.getAniversariantes", "{}").toString();
			assertTrue(resposta, resposta.indexOf("ANIVERSARIANTE DE AMANHA") >= 0);
			assertFalse(resposta, resposta.contains("JA DEMITIDO"));
		} finally {
			// One delete by company code removes both seeded employees.
			sql("DELETE FROM TFPFUN WHERE CODEMP = 11501");
		}
	}
	@Test
	public void showsTheProfileTheColleaguesAndTheCompaniesOfTheLoggedEmployee() throws Exception {
		// Below, user 0 is pointed at employee 11511, and the empty-parameter
		// getEmpresasFuncionario call then answers JOSE. User 0 therefore acts as the logged user
		// here, and its current CODFUNC is kept so the finally block can put it back.
		Object codFunc = value("SELECT CODFUNC FROM TSIUSU WHERE CODUSU = 0");
		// Two employees of company 11511 share department 11511. The company is flagged 'S' for
		// the HR portal integration, and user 0 is pointed at JOSE.
		sql("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, CODDEP, DTADM) VALUES (11511, 11511, 'JOSE 11511', '52998224725', 11511, DATE '2020-01-01')",
				"INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, CODDEP, DTADM) VALUES (11511, 11512, 'MARIA 11512', '11144477735', 11511, DATE '2020-01-01')",
				"INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (11511, 'VENDAS 11511')", "INSERT INTO TFPEMP (CODEMP, INTEGRAEMPPORTALRH) VALUES (11511, 'S')",
				"UPDATE TSIUSU SET CODFUNC = 11511 WHERE CODUSU = 0");
		String funcionario = "{\"params\":{\"codEmp\":11511,\"codFunc\":11511}}";
		try {
			assertTrue(call("ComVoceSP.getPerfil", funcionario).toString().contains("\"descrDep\":\"VENDAS 11511\""));
			String colegas = call("ComVoceSP.getUsuariosInteracao", funcionario).toString();
			// The colleagues are the other employees of the department, not the employee asked
			// about.
			assertTrue(colegas, colegas.contains("MARIA 11512") && !colegas.contains("JOSE 11511"));
			assertTrue(call("ComVoceSP.getEmpresasFuncionario", "{}").toString().contains("\"nomeFunc\":\"JOSE 11511\""));
		} finally {
			// If the saved CODFUNC was null, the concatenation writes "CODFUNC = null", which SQL
			// reads as setting NULL, so the row goes back to its prior state either way.
			sql("UPDATE TSIUSU SET CODFUNC = " + codFunc + " WHERE CODUSU = 0", "DELETE FROM TFPFUN WHERE CODEMP = 11511", "DELETE FROM TFPDEP WHERE CODDEP = 11511",
					"DELETE FROM TFPEMP WHERE CODEMP = 11511");
		}
	}

	/** The company's benefits come with their type; the calendar shows the coming events published to the portal for the whole company or the employee's department, soonest first. */
	@Test
	public void listsTheCompanysBenefitsAndTheComingEventsOfTheCompanyOrTheDepartment() throws Exception {
		// Benefit 11521 of company 11521 has type SAUDE. Four events are published to the portal
		// with APPCVC 'S': one company-wide in two days, one for department 7 tomorrow, one for
		// department 8 tomorrow, and one that passed yesterday. The detail rows without CODDEP
		// apply to the whole company.
		sql("INSERT INTO TFPTBE (CODTBE, DESCRICAO) VALUES (11521, 'SAUDE')", "INSERT INTO TFPBEN (CODBEN, CODEMP, DESCRICAO, CODTBE, AD_INFBENEFICIO) VALUES (11521, 11521, 'PLANO', 11521, 'Enfermaria')",
				"INSERT INTO AD_TFPEVENTO (NU, EVENTO, DATA, APPCVC) VALUES (11521, 'FESTA DA EMPRESA', SYSDATE + 2, 'S')",
				"INSERT INTO AD_TFPEVENTO (NU, EVENTO, DATA, APPCVC) VALUES (11522, 'REUNIAO DO SETOR', SYSDATE + 1, 'S')",
				"INSERT INTO AD_TFPEVENTO (NU, EVENTO, DATA, APPCVC) VALUES (11523, 'OUTRO SETOR', SYSDATE + 1, 'S')",
				"INSERT INTO AD_TFPEVENTO (NU, EVENTO, DATA, APPCVC) VALUES (11524, 'JA PASSOU', SYSDATE - 1, 'S')",
				"INSERT INTO AD_TFPEVENTODET (NU, CODEMP, SEQUENCIA) VALUES (11521, 11521, 1)", "INSERT INTO AD_TFPEVENTODET (NU, CODEMP, SEQUENCIA, CODDEP) VALUES (11522, 11521, 1, 7)",
				"INSERT INTO AD_TFPEVENTODET (NU, CODEMP, SEQUENCIA, CODDEP) VALUES (11523, 11521, 1, 8)", "INSERT INTO AD_TFPEVENTODET (NU, CODEMP, SEQUENCIA) VALUES (11524, 11521, 1)");
		try {
			// Department 7 is the employee's department, so among the department-bound events only
			// 11522 qualifies.
			String params = "{\"params\":{\"codEmp\":11521,\"codDep\":7}}";
			String beneficios = call("ComVoceSP.getBeneficios", params).toString();
			assertTrue(beneficios, beneficios.contains("\"tipo\":\"SAUDE\"") && beneficios.contains("Enfermaria"));
			String eventos = call("ComVoceSP.getListaEventosCalendario", params).toString();
			// The indexOf comparison checks the order. REUNIAO at SYSDATE + 1 must come before
			// FESTA at SYSDATE + 2.
			assertTrue(eventos, eventos.indexOf("REUNIAO DO SETOR") >= 0 && eventos.indexOf("REUNIAO DO SETOR") < eventos.indexOf("FESTA DA EMPRESA"));
			assertFalse(eventos, eventos.contains("OUTRO SETOR") || eventos.contains("JA PASSOU"));
		} finally {
			// Children are deleted before their parents: event details before events, and benefits
			// before their type.
			sql("DELETE FROM AD_TFPEVENTODET WHERE NU BETWEEN 11521 AND 11524", "DELETE FROM AD_TFPEVENTO WHERE NU BETWEEN 11521 AND 11524",
					"DELETE FROM TFPBEN WHERE CODBEN = 11521", "DELETE FROM TFPTBE WHERE CODTBE = 11521");
		}
	}
}
