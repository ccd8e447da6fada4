/*
 * Seeds the expiry-days parameter and two personal notices for user 0, one with importance 0 and
 * one with 1, then reads new notices through AvisoSistemaSP.getNovosAvisos. The first answer that
 * lists the ordinary notice must also list the urgent one; a second call must list the ordinary
 * notice again but not the urgent one.
 */
package br.com.meldaria.modelcore.servicos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J340: the system-notice cache behind the notices the signed-in user is shown. */
public class AvisoSistemaServiceTest extends JobTestCase {

	@Test
	public void anUrgentNoticeIsShownOnceAndAnOrdinaryOneUntilRead() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.core.avisosistema.diasexipira', 0, 'I', 7)",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, TIPO, IMPORTANCIA, CODUSU, DHCRIACAO) VALUES (5340, 'Parada urgente', 'P', 0, 0, CURRENT_TIMESTAMP)",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, TIPO, IMPORTANCIA, CODUSU, DHCRIACAO) VALUES (5341, 'Novidade', 'P', 1, 0, CURRENT_TIMESTAMP)");

		// the cache reads the notices when first used and again every 30 seconds
		JsonObject first = novosAvisos();
		// Polls every half second for up to 35 seconds, long enough for one 30-second cache
		// refresh; each poll reassigns first, so the asserts below see the last answer.
		for (long end = System.currentTimeMillis() + 35000; !lists(first, "avisosBrowserNotification", 5341) && System.currentTimeMillis() < end; first = novosAvisos()) {
			Thread.sleep(500);
		}
		assertTrue(first.toString(), lists(first, "avisosUrgentes", 5340));
		assertTrue(first.toString(), lists(first, "avisosBrowserNotification", 5341));

		JsonObject second = novosAvisos();
		assertFalse(second.toString(), lists(second, "avisosUrgentes", 5340));
		assertTrue(second.toString(), lists(second, "avisosBrowserNotification", 5341));
	}

	private static JsonObject novosAvisos() throws Exception {
		return JsonParser.parseString(callXml("AvisoSistemaSP.getNovosAvisos", "<notificationElem lastNotification=\"0\"/>").getChildText("json")).getAsJsonObject();
	}

	/**
	 * True only when the named list exists and holds an entry whose nuaviso matches; a missing
	 * list counts as not listed.
	 */
	private static boolean lists(JsonObject avisos, String list, int nuaviso) {
		if (avisos.get(list) != null) {
			for (JsonElement aviso : avisos.getAsJsonArray(list)) {
				if (aviso.getAsJsonObject().get("nuaviso").getAsInt() == nuaviso) {
					return true;
				}
			}
		}
		return false;
	}
}
