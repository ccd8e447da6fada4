package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J109: deleting an appointment of a series also deletes the later ones still open, and keeps those already attended; a new
 * appointment over another is fitted in, and one over a blocked slot is refused; the history shows a missed appointment as an
 * absence with its cancellation note.
 */
public class AgendaServicoSPTest extends JobTestCase {

	@Test
	public void deletesTheAppointmentAndTheLaterOpenOnesOfItsSeries() throws Exception {
		sql("INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10901, NULL, DATE '2026-03-02', '1')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10902, 10901, DATE '2026-03-09', '2')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10903, 10901, DATE '2026-03-16', '4')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10904, 10901, DATE '2026-03-23', '1')");
		callXml("AgendaServicoSP.excluirAgendamento", "<params nuAgenda=\"10901\" excluirTodos=\"true\"/>");
		assertEquals("10903", String.valueOf(value("SELECT LISTAGG(NUAGENDA, ',') WITHIN GROUP (ORDER BY NUAGENDA) FROM TGFCAS WHERE NUAGENDA BETWEEN 10901 AND 10904")));
	}

	@Test
	public void fitsInAnAppointmentOverAnotherAndRefusesOneOverABlockedSlot() throws Exception {
		boolean hadCompany = ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 1")).intValue() > 0;
		sql("MERGE INTO TGFEMP (CODEMP, HORAINICIAL, HORAFINAL) KEY (CODEMP) VALUES (1, 8, 18)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (10905, 'EXECUTANTE AGENDA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10905, 'CLIENTE AGENDA')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, CODPARC, DTAGENDA, HRAGENDA, HRFINALAGENDA, STATUS) VALUES (10905, 1, 10905, 10905, DATE '2026-03-02', 900, 1000, '0')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, DTAGENDA, HRAGENDA, HRFINALAGENDA, STATUS) VALUES (10906, 1, 10905, DATE '2026-03-02', 1400, 1500, '2')");
		try {
			String avisos = callXml("AgendaServicoSP.salvarAgendamento", "<params codParc=\"10905\" codExec=\"10905\" dtAgenda=\"02/03/2026\" hrAgenda=\"930\" hrFinal=\"1030\" status=\"0\"/>").getChildText("json");
			assertTrue(avisos, avisos.contains("CLIENTE AGENDA"));
			assertEquals("3", value("SELECT STATUS FROM TGFCAS WHERE CODEXEC = 10905 AND HRAGENDA = 930"));
			assertEquals("Agendamento em horário bloqueado não é permitido.", failXml("AgendaServicoSP.salvarAgendamento",
					"<params codParc=\"10905\" codExec=\"10905\" dtAgenda=\"02/03/2026\" hrAgenda=\"1430\" hrFinal=\"1530\" status=\"0\"/>"));
		} finally {
			sql("DELETE FROM TGFCAS WHERE CODEXEC = 10905", "DELETE FROM TGFVEN WHERE CODVEND = 10905", "DELETE FROM TGFPAR WHERE CODPARC = 10905",
					hadCompany ? "UPDATE TGFEMP SET HORAINICIAL = NULL, HORAFINAL = NULL WHERE CODEMP = 1" : "DELETE FROM TGFEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void showsAMissedAppointmentInTheHistoryAsAnAbsenceWithItsNote() throws Exception {
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (10907, 'EXECUTANTE FALTA')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, CODPARC, DTAGENDA, HRAGENDA, STATUS, MOTIVOCANCELADO, OBSCANCELADO) VALUES (10907, 1, 10907, 10907, SYSDATE - 1, 900, '6', '2', 'NAO VEIO')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, CODPARC, DTAGENDA, HRAGENDA, STATUS, MOTIVOCANCELADO, OBSCANCELADO) VALUES (10908, 1, 10907, 10907, SYSDATE - 1, 1000, '6', '0', 'DESMARCOU')");
		try {
			String historico = callXml("AgendaServicoSP.getExecutantesHistorico", "<params codParc=\"10907\" qtdDias=\"30\" status=\"F\"/>").getChildText("json");
			assertTrue(historico, historico.contains("\"status\":\"Falta\"") && historico.contains("NAO VEIO") && !historico.contains("DESMARCOU"));
		} finally {
			sql("DELETE FROM TGFCAS WHERE CODEXEC = 10907", "DELETE FROM TGFVEN WHERE CODVEND = 10907");
		}
	}
}
