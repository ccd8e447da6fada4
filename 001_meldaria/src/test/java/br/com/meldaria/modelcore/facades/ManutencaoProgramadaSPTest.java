/*
 * Registers a maintenance window through the service and checks the stored row for user 0. It
 * reads the window back as the active one, then cancels it and expects no mpInfo element. dtParada
 * goes in as epoch milliseconds and comes back as dd/MM/yyyy HH:mm, compared against the JVM's
 * default time zone.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.test.JobTestCase;

import java.text.SimpleDateFormat;

import org.jdom.Element;
import org.junit.Test;

/** J225: a registered maintenance window is recorded and answered as the active one until it is cancelled. */
public class ManutencaoProgramadaSPTest extends JobTestCase {

	@Test
	public void answersTheRegisteredWindowUntilItIsCancelled() throws Exception {
		// 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours after now.
		long parada = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
		callXml("ManutencaoProgramadaSP.registrarManutencao", "<mpInfo><dtParada>" + parada + "</dtParada><hrIndisp>1.5</hrIndisp><msgMP>Janela 22501</msgMP></mpInfo>");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM MANUTENCAOPROGRAMADA WHERE MSGMP = 'Janela 22501' AND CODUSU = 0 AND HRINDISP = 1.5")).intValue());
		Element mpInfo = callXml("ManutencaoProgramadaSP.getManutencaoAtiva", "<mpInfo/>").getChild("mpInfo");
		assertEquals("Janela 22501", mpInfo.getChildText("msgMP"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date(parada)), mpInfo.getChildText("dtParada"));
		callXml("ManutencaoProgramadaSP.cancelarManutencao", "<mpInfo/>");
		// After cancelling, the answer has no mpInfo child, so getChild returns null.
		assertNull(callXml("ManutencaoProgramadaSP.getManutencaoAtiva", "<mpInfo/>").getChild("mpInfo"));
	}
}
