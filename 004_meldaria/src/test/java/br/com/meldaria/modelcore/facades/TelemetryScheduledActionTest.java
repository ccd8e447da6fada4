/*
 * Runs TelemetryScheduledAction on seeded telemetry and checks its clean-up. Retention parameters
 * are set just for the run and cleared afterwards. The test then checks that old calls and events
 * were removed, that they were summed into daily summaries, and that an old summary with its
 * events was removed.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J262: events older than the retention days are summed up into a daily summary and deleted; summaries older than the
 * retention months are deleted.
 */
public class TelemetryScheduledActionTest extends JobTestCase {

	@Test
	public void summarizesAndDeletesOldEventsAndDeletesOldSummaries() throws Exception {
		// Two calls 10 days old take 300 and 900, and their events share hash H26201. One summary
		// is four months old.
		sql("INSERT INTO TSISER (IDSER, CODUSU, DHINICIO, DHFIM, TEMPOTOTAL, SERVICENAME, RESOURCEID, APPNAME, DHCADASTRO) VALUES ('TEL26201', 0, SYSDATE - 10, SYSDATE - 10, 300, 'J262SP.servico', NULL, NULL, SYSDATE - 10)",
				"INSERT INTO TSISER (IDSER, CODUSU, DHINICIO, DHFIM, TEMPOTOTAL, SERVICENAME, RESOURCEID, APPNAME, DHCADASTRO) VALUES ('TEL26202', 0, SYSDATE - 10, SYSDATE - 10, 900, 'J262SP.servico', NULL, NULL, SYSDATE - 10)",
				"INSERT INTO TSISEREVT (IDSER, IDEVT, DESCEVENT, TEMPOTOTAL, HASH, ORDEM, QTDCHAMADA, MENORTEMPO, MAIORTEMPO, QTDITENS, CONTEXTO) VALUES ('TEL26201', 'EVT26201', 'J262 evento', 300, 'H26201', 1, NULL, 300, 300, 1, 'C')",
				"INSERT INTO TSISEREVT (IDSER, IDEVT, DESCEVENT, TEMPOTOTAL, HASH, ORDEM, QTDCHAMADA, MENORTEMPO, MAIORTEMPO, QTDITENS, CONTEXTO) VALUES ('TEL26202', 'EVT26202', 'J262 evento', 900, 'H26201', 1, 2, 400, 500, 2, 'C')",
				"INSERT INTO TSISERRES (IDSER, TIPO, DIA, SERVICENAME) VALUES ('RES26201', 'D', ADD_MONTHS(SYSDATE, -4), 'J262SP.antigo')",
				"INSERT INTO TSISEREVTRES (IDSER, IDEVT, DESCEVENT) VALUES ('RES26201', 'EVR26201', 'J262 antigo')");

		// Retention is set to 7 days and 3 months, so the 10-day-old calls and the four-month-old
		// summary are both beyond it.
		sql("UPDATE TSIPAR SET INTEIRO = 7 WHERE CHAVE = 'br.com.meldaria.quantity.days.clean.tables.telemetry' AND CODUSU = 0",
				"UPDATE TSIPAR SET INTEIRO = 3 WHERE CHAVE = 'br.com.meldaria.quantity.month.clean.tables.telemetry' AND CODUSU = 0");
		try {
			ApplicationServer.runScheduledAction(TelemetryScheduledAction.class.getName(), "j262");
		} finally {
			// Both retention values are cleared whatever the outcome of the run.
			sql("UPDATE TSIPAR SET INTEIRO = NULL WHERE CHAVE LIKE 'br.com.meldaria.quantity.%.clean.tables.telemetry' AND CODUSU = 0");
		}

		assertEquals(0L, value("SELECT COUNT(*) FROM TSISER WHERE IDSER IN ('TEL26201', 'TEL26202')"));
		assertEquals(0L, value("SELECT COUNT(*) FROM TSISEREVT WHERE IDSER IN ('TEL26201', 'TEL26202')"));
		assertEquals(0L, value("SELECT COUNT(*) FROM TSISERRES WHERE IDSER = 'RES26201'"));
		assertEquals(0L, value("SELECT COUNT(*) FROM TSISEREVTRES WHERE IDSER = 'RES26201'"));
		// Both calls are summed: 2 calls and 300 + 900 = 1200.
		assertEquals("2 1200", value("SELECT QTDCHAMADAS || ' ' || TEMPOTOTAL FROM TSISERRES WHERE SERVICENAME = 'J262SP.servico'"));
		// The first event's null QTDCHAMADA counts as 1, giving 1 + 2 = 3 calls. The total is
		// 1200, the average is 1200 / 3 = 400, and the items are 1 + 2 = 3.
		assertEquals("3 1200 400 3", value("SELECT E.QTDCHAMADAS || ' ' || E.TEMPOTOTAL || ' ' || E.TEMPOMEDIO || ' ' || E.QTDITENS FROM TSISEREVTRES E JOIN TSISERRES R ON R.IDSER = E.IDSER WHERE R.SERVICENAME = 'J262SP.servico' AND E.DESCEVENT = 'J262 evento'"));
	}
}
