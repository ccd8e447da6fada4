/*
 * Covers the TelemetriaProcessoSP services on service telemetry. The first test filters daily
 * summaries by period and by part of the service name, joins each summary to a screen through its
 * resourceID and formats its labels. The second lists a call's events within a period and then
 * details that call by its IDSER.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J240: the daily service summaries of a period are answered with their screen and times; a call's events listed and detailed. */
public class TelemetriaProcessoSPTest extends JobTestCase {

	@Test
	public void answersTheConsolidatedSummariesOfThePeriod() throws Exception {
		// Two summaries share the same service, but only the first falls inside the asked period.
		// TRDCON and TRDPCO tie the resourceID to a screen description.
		sql("INSERT INTO TSISERRES (IDSER, TIPO, DIA, QTDCHAMADAS, TEMPOTOTAL, TEMPOMEDIO, MAIORTEMPO, MENORTEMPO, SERVICENAME, RESOURCEID, APPNAME) "
				+ "VALUES ('ser-24001', 'D', DATE '2026-03-10', 3, 300, 100, 150, 50, 'Resumo24001SP.salvar', 'br.com.tela24001', 'mge')",
				"INSERT INTO TSISERRES (IDSER, TIPO, DIA, QTDCHAMADAS, TEMPOTOTAL, SERVICENAME) VALUES ('ser-24002', 'D', DATE '2026-05-10', 1, 10, 'Resumo24001SP.salvar')",
				"INSERT INTO TRDCON (NUCONTROLE, DESCRCONTROLE) VALUES (24001, 'Tela 24001')",
				"INSERT INTO TRDPCO (NUCONTROLE, NOME, VALOR) VALUES (24001, 'resourceID', 'br.com.tela24001')");
		// Type C with descservico set to part of the service name selects both rows by name. The
		// period then leaves only one.
		JsonArray resumos = call("TelemetriaProcessoSP.getServicosResumos", "{\"tipo\":\"C\",\"descservico\":\"Resumo24001SP\","
				+ "\"datePeriod\":{\"dtIni\":\"2026-03-01T00:00:00.000\",\"dtFim\":\"2026-03-31T00:00:00.000\"}}").getAsJsonArray("servicosResumos");
		assertEquals(1, resumos.size());
		JsonObject resumo = resumos.get(0).getAsJsonObject();
		assertEquals("ser-24001", resumo.get("IDSER").getAsString());
		// TELA comes from the control whose resourceID property matches the summary's RESOURCEID.
		assertEquals("Tela 24001", resumo.get("TELA").getAsString());
		// A MAIORTEMPO of 150 is labelled with an ms suffix.
		assertEquals("150ms", resumo.get("MAIORTEMPOLABEL").getAsString());
		assertEquals("10/03/2026", resumo.get("DATALABEL").getAsString());
		// a period that ends before it starts is refused
		assertEquals("A data inicial deve ser menor ou igual a data final.", call("TelemetriaProcessoSP.getServicosResumos", "{\"tipo\":\"C\",\"descservico\":\"Resumo24001SP\","
				+ "\"datePeriod\":{\"dtIni\":\"2026-03-31T00:00:00.000\",\"dtFim\":\"2026-03-01T00:00:00.000\"}}", 0).get("statusMessage").getAsString());
	}

	/** The events of a service call are listed in their period and detailed with their times. */
	@Test
	public void listsAndDetailsTheEventsOfACall() throws Exception {
		// One call with one event, whose total time is 900.
		sql("INSERT INTO TSISER (IDSER, CODUSU, DHINICIO, SERVICENAME) VALUES ('ser-24003', 0, TIMESTAMP '2026-03-10 10:00:00', 'Evento24003SP.salvar')",
				"INSERT INTO TSISEREVT (IDSER, IDEVT, DESCEVENT, DHINICIO, TEMPOTOTAL, ORDEM, QTDCHAMADA) VALUES ('ser-24003', 'evt-24003', 'SQL', TIMESTAMP '2026-03-10 10:00:00', 900, 1, 2)");
		try {
			JsonObject evento = call("TelemetriaProcessoSP.listarEventos", "{\"tipo\":\"A\",\"descservico\":\"Evento24003SP\","
					+ "\"datePeriod\":{\"dtIni\":\"2026-03-01T00:00:00.000\",\"dtFim\":\"2026-03-31T00:00:00.000\"}}").getAsJsonArray("listarEventos").get(0).getAsJsonObject();
			// NOMEUSU is the name of user 0 as held in the test database.
			assertEquals("SUP", evento.get("NOMEUSU").getAsString());
			JsonObject detalhe = call("TelemetriaProcessoSP.getDetalhamentoService", "{\"IDSER\":\"ser-24003\",\"TIPO\":\"A\"}").getAsJsonObject("responseEventoDetalhamento");
			assertEquals("10/03/2026 10:00:00", detalhe.get("data").getAsString());
			// The event's total of 900 is labelled with an ms suffix.
			assertEquals("900ms", detalhe.getAsJsonArray("mapaDetalhamento").get(0).getAsJsonObject().get("tempoTotal").getAsString());
		} finally {
			// The events are deleted before the call they belong to.
			sql("DELETE FROM TSISEREVT WHERE IDSER = 'ser-24003'", "DELETE FROM TSISER WHERE IDSER = 'ser-24003'");
		}
	}
}
