/*
 * Covers the TelemetriaBDSP services on consolidated database command statistics in TSICSB. The
 * first test checks the statistics and their rankings, and the second checks how a row's stack
 * trace is answered and what is answered for an ID with no row.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J238: the consolidated statistics of the database commands are answered with their rankings. */
public class TelemetriaBDSPTest extends JobTestCase {

	@Test
	public void answersTheConsolidatedCommandStatistics() throws Exception {
		// Four runs are recorded, with a longest time of 90, a shortest of 10 and a total of 160.
		// The MD5 column is the key the answer reports.
		sql("INSERT INTO TSICSB (MD5, DATA, COMANDO, TIPOCOMANDO, NMEXECUTOR, QTDVEZES, MAIORTEMPO, MENORTEMPO, MEDIA, MEDIASEMMAIORMENORTEMPO, "
				+ "TOTALIZADORTEMPO, DTCOMMAND, USERID) VALUES ('md5-23801', SYSDATE, X'53454C454354', 'SELECT', 'CadastroSP.salvar', 4, 90, 10, 40, 30, 160, SYSDATE, 0)");
		// statsType consolidate selects the consolidated statistics.
		Element body = callXml("TelemetriaBDSP.getStats",
				"<serviceRequest serviceName=\"TelemetriaBDSP.getStats\"><requestBody statsType=\"consolidate\"/></serviceRequest>");
		Element command = body.getChild("commands");
		assertEquals("md5-23801", command.getAttributeValue("md5"));
		assertEquals("SELECT", command.getAttributeValue("command"));
		assertEquals("4", command.getAttributeValue("count"));
		// In topLarger the child at index 1 holds the time, which is rendered as a decimal, 90.0.
		Element longest = (Element) body.getChild("tops").getChild("topLarger").getChildren().get(1);
		assertEquals("90.0", longest.getText());
	}

	/** A consolidated statistic answers the stack trace kept with it; an unknown one, the notice that there is none. */
	@Test
	public void answersTheStackTraceOfAConsolidatedStatistic() throws Exception {
		sql("INSERT INTO TSICSB (MD5, DATA, COMANDO, QTDVEZES, STACKTRACE, USERID) VALUES ('md5-23802', SYSDATE, X'53454C454354', 1, X'61742078', 0)");
		try {
			// %s is replaced by the ID being asked for.
			String pedido = "<serviceRequest serviceName=\"TelemetriaBDSP.getStackTraceFromStats\"><requestBody statsType=\"consolidate\" id=\"%s\"/></serviceRequest>";
			assertEquals("at x", callXml("TelemetriaBDSP.getStackTraceFromStats", String.format(pedido, "md5-23802")).getAttributeValue("stackTrace"));
			// For an ID with no row, the service answers a fixed notice instead of failing.
			assertEquals("Não há um stacktrace disponível para esse ID",
					callXml("TelemetriaBDSP.getStackTraceFromStats", String.format(pedido, "md5-23803")).getAttributeValue("stackTrace"));
		} finally {
			sql("DELETE FROM TSICSB WHERE MD5 = 'md5-23802'");
		}
	}
}
