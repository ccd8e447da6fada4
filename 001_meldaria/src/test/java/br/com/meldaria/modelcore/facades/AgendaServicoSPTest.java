package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J109: deleting an appointment of a series also deletes the later ones still open, and keeps those already attended. */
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
}
