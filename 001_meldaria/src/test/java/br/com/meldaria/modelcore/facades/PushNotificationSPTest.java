package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J231: opening a notification marks its queued message as seen. */
public class PushNotificationSPTest extends JobTestCase {

	@Test
	public void marksTheOpenedNotificationAsSeen() throws Exception {
		sql("INSERT INTO TMDFMG (CODFILA, EMAIL, STATUS, TIPOENVIO) VALUES (23101, 'sup@localhost', 'Enviado', 'N')");
		callXml("PushNotificationSP.markNotificationOpened", "<params id=\"23101\"/>");
		assertEquals("Sucesso: Visualizada", value("SELECT STATUS FROM TMDFMG WHERE CODFILA = 23101"));
	}
}
