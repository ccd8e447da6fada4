/*
 * Records two runs of one customisation, the second ending in error, then polls TSITCM for up to
 * 70 seconds until its row shows two collections, and checks its error count and entity.
 */
package br.com.meldaria.modelcore.telemetry;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J338: the telemetry of customisations, queued and written in batches by background threads. */
public class CustomizationTelemetryTest extends JobTestCase {

	@Test
	public void eachRunOfACustomisationIsCountedInItsDailyRow() throws Exception {
		// Both runs share identifier and action type, so they land in the one row whose IDTIPO
		// joins the two with a bar.
		for (boolean erro : new boolean[] { false, true }) {
			CustomizationTelemetry telemetry = new CustomizationTelemetry();
			telemetry.init("BTN5338", CustomizationTelemetryActionType.SERVICE_ADDON, "Botão 5338", "detalhe", "GrupoUsuario");
			telemetry.finish(erro);
		}

		// the writer runs every 30 seconds
		Object runs = null;
		for (long end = System.currentTimeMillis() + 70000; System.currentTimeMillis() < end; Thread.sleep(500)) {
			runs = value("SELECT QTDCOLETA FROM TSITCM WHERE IDTIPO = 'BTN5338|SERVICE_ADDON'");
			if (runs != null && ((Number) runs).intValue() == 2) {
				break;
			}
		}
		assertEquals(2, ((Number) runs).intValue());
		assertEquals(1, ((Number) value("SELECT QTDERROS FROM TSITCM WHERE IDTIPO = 'BTN5338|SERVICE_ADDON'")).intValue());
		assertEquals("GrupoUsuario", value("SELECT ENTIDADE FROM TSITCM WHERE IDTIPO = 'BTN5338|SERVICE_ADDON'"));
	}
}
