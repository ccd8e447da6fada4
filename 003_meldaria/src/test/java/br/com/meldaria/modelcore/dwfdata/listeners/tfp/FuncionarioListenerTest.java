/*
 * Exercises the employee listener in two ways. A direct DAO insert inside a session must fail at
 * the application profile and leave no row. An XML update of an employee's position must write the
 * admission posting and the current one, with their occurrence texts. Both tests seed the
 * parameter that names the position-change history code with MERGE, so rerunning over an existing
 * parameter row does not fail.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

/**
 * The employee listener, bound to Funcionario: a new employee whose data passes the checks still stops at the
 * company licence check, whose application profile cannot be loaded here.
 */
public class FuncionarioListenerTest extends JobTestCase {

	@Test
	public void stopsANewEmployeeAtTheCompanyLicenceCheck() throws Exception {
		// The parameter's integer points at the history row inserted next, so the occurrence code
		// the listener reads is valid.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.cod.hist.ocorrencia.mudanca.cargo', 0, 'I', 39801)",
				"INSERT INTO TFPHOC (CODHISTOCOR, DESCRHISTOCOR) VALUES (39801, 'MUDANCA DE CARGO')");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// Each value set here is one the data checks need; save is expected to throw, so
			// reaching fail means the listener let the employee through.
			JapeFactory.dao("Funcionario").create().set("CODEMP", BigDecimal.ONE).set("CODFUNC", BigDecimal.valueOf(39801))
					.set("NOMEFUNC", "FUNCIONARIO 39801").set("PIS", "12345678900")
					.set("DTADM", Timestamp.valueOf("2026-03-02 00:00:00")).save();
			fail("the employee was saved");
		} catch (Exception e) {
			// String.valueOf keeps a null message from throwing; e.toString() as the assertion
			// text shows the actual exception if the word is missing.
			assertTrue(e.toString(), String.valueOf(e.getMessage()).contains("profile"));
		} finally {
			JapeSession.close(hnd);
		}
		// Checked after the session is closed: the failed save left no employee row.
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TFPFUN WHERE CODFUNC = 39801")).longValue());
	}

	@Test
	public void aPositionChangeOfAnEmployeeWithoutPostingsRecordsTheAdmissionPostingAndTodaysWithTheirOccurrences() throws Exception {
		// The employee is inserted directly with position 197001 and no postings, so the update
		// below finds none to close.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.cod.hist.ocorrencia.mudanca.cargo', 0, 'I', 197001)",
				"INSERT INTO TFPHOC (CODHISTOCOR, DESCRHISTOCOR) VALUES (197001, 'MUDANCA DE CARGO')",
				"INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (197001, 'AUXILIAR')", "INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (197002, 'ANALISTA')",
				"INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, PIS, DTADM, CODCARGO) VALUES (1, 197001, 'FUNCIONARIO 197001', '12345678900', DATE '2026-03-02', 197001)");
		try {
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"Funcionario\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
					+ "<CODCARGO>197002</CODCARGO></localFields><key><CODEMP>1</CODEMP><CODFUNC>197001</CODFUNC></key></dataRow></dataSet>");
			// Two postings: the admission one, dated at the hiring date and now closed, and the
			// current one, still open; the next two queries tell them apart by DTSAIDA.
			assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TFPLOT WHERE CODFUNC = 197001")).longValue());
			assertEquals("Lotação inicial do Funcionário. Cargo: AUXILIAR", value("SELECT O.DESCROCOR FROM TFPLOT L JOIN TFPOCO O ON O.NUOCOR = L.NUOCOR"
					+ " WHERE L.CODFUNC = 197001 AND L.DTPOSSE = DATE '2026-03-02' AND L.DTSAIDA IS NOT NULL"));
			assertEquals("Alteração de Cargo: AUXILIAR para: ANALISTA", value("SELECT O.DESCROCOR FROM TFPLOT L JOIN TFPOCO O ON O.NUOCOR = L.NUOCOR"
					+ " WHERE L.CODFUNC = 197001 AND L.DTSAIDA IS NULL"));
		} finally {
			sql("DELETE FROM TFPOCO WHERE CODFUNC = 197001", "DELETE FROM TFPLOT WHERE CODFUNC = 197001", "DELETE FROM TFPFUN WHERE CODFUNC = 197001",
					"DELETE FROM TFPCAR WHERE CODCARGO IN (197001, 197002)", "DELETE FROM TFPHOC WHERE CODHISTOCOR = 197001",
					"DELETE FROM TSIPAR WHERE CHAVE = 'com.cod.hist.ocorrencia.mudanca.cargo' AND CODUSU = 0");
		}
	}
}
