/*
 * Exercises the push-notification service over queued messages in TMDFMG, seeding rows in fixed
 * CODFILA ranges and deleting them in finally blocks so later tests meet no leftovers. TIPOENVIO B
 * marks bell notifications, and STATUS 'Enviado' against 'Sucesso: Visualizada' tells unread from
 * seen. Rows for user 0 are the ones expected back; rows for user 7, or for user 7's contact, are
 * controls that must be left out or left in place.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J231: opening a notification marks its queued message as seen; the bell counts the logged user's unread notifications
 * and the list comes a page at a time, newest first, saying whether more remain; deleting all removes the bell
 * notifications sent to the logged user's contact; a notification is read with its line breaks and marked seen, and the chosen
 * ones are deleted.
 */
public class PushNotificationSPTest extends JobTestCase {

	@Test
	public void marksTheOpenedNotificationAsSeen() throws Exception {
		sql("INSERT INTO TMDFMG (CODFILA, EMAIL, STATUS, TIPOENVIO) VALUES (23101, 'sup@localhost', 'Enviado', 'N')");
		callXml("PushNotificationSP.markNotificationOpened", "<params id=\"23101\"/>");
		assertEquals("Sucesso: Visualizada", value("SELECT STATUS FROM TMDFMG WHERE CODFILA = 23101"));
	}

	@Test
	public void countsTheUnreadNotificationsOfTheUserAndPagesTheList() throws Exception {
		// Four rows: 23111 and 23112 unread for user 0, 23113 seen for user 0, 23114 unread for
		// user 7. The counter must give 2 (23111, 23112) with 23112, the newest unread, as last
		// message; the list holds user 0's three rows by DTENTRADA descending: 23112 (Feb), 23113
		// (mid Jan), 23111 (early Jan).
		sql("INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, STATUS, TIPOENVIO, ASSUNTO, MENSAGEM, DTENTRADA) VALUES (23111, 0, 0, 'Enviado', 'B', 'Antiga', 'a', DATE '2026-01-01')",
				"INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, STATUS, TIPOENVIO, ASSUNTO, MENSAGEM, DTENTRADA) VALUES (23112, 0, 0, 'Enviado', 'B', 'Nova', 'b', DATE '2026-02-01')",
				"INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, STATUS, TIPOENVIO, ASSUNTO, MENSAGEM, DTENTRADA) VALUES (23113, 0, 0, 'Sucesso: Visualizada', 'B', 'Lida', 'c', DATE '2026-01-15')",
				"INSERT INTO TMDFMG (CODFILA, CODCON, CODUSU, STATUS, TIPOENVIO, ASSUNTO, MENSAGEM, DTENTRADA) VALUES (23114, 0, 7, 'Enviado', 'B', 'De outro', 'd', DATE '2026-03-01')");
		try {
			String contador = callXml("PushNotificationSP.getMobileNotificationCounter", "<params><lastNotification/></params>").getChildText("json");
			assertTrue(contador, contador.contains("\"amount\":2") && contador.contains("\"lastMessageID\":23112"));
			// With limit 2 and offset 0 the page is 23112 then 23113, so 23111 waits for the next
			// page and hasMore is true.
			String pagina = callXml("PushNotificationSP.getMobileNotification", "<params limit=\"2\" offset=\"0\"/>").getChildText("json");
			assertTrue(pagina, pagina.contains("\"hasMore\":true") && pagina.indexOf("23112") < pagina.indexOf("23113") && !pagina.contains("23111"));
			// Offset 2 reaches the third and last of user 0's rows, 23111, so hasMore turns false;
			// 23114 belongs to user 7 and never appears.
			String ultima = callXml("PushNotificationSP.getMobileNotification", "<params limit=\"2\" offset=\"2\"/>").getChildText("json");
			assertTrue(ultima, ultima.contains("\"hasMore\":false") && ultima.contains("23111") && !ultima.contains("23114"));
		} finally {
			sql("DELETE FROM TMDFMG WHERE CODFILA BETWEEN 23111 AND 23114");
		}
	}

	@Test
	public void deletesTheBellNotificationsOfTheUsersContactOnly() throws Exception {
		// Contact 23121 belongs to user 0 and 23122 to user 7; row 23123 is on user 0's contact
		// but has TIPOENVIO E. Only 23121 is both a bell row and on user 0's contact, so it alone
		// must go.
		sql("INSERT INTO TMDCON (CODCON, CODUSU) VALUES (23121, 0)", "INSERT INTO TMDCON (CODCON, CODUSU) VALUES (23122, 7)",
				"INSERT INTO TMDFMG (CODFILA, CODCON, STATUS, TIPOENVIO) VALUES (23121, 23121, 'Enviado', 'B')",
				"INSERT INTO TMDFMG (CODFILA, CODCON, STATUS, TIPOENVIO) VALUES (23122, 23122, 'Enviado', 'B')",
				"INSERT INTO TMDFMG (CODFILA, CODCON, STATUS, TIPOENVIO) VALUES (23123, 23121, 'Enviado', 'E')");
		try {
			callXml("PushNotificationSP.deleteAllNotifications", "<params/>");
			// LISTAGG ordered by CODFILA turns the surviving rows into one string; 23122 and 23123
			// must remain.
			assertEquals("23122,23123", value("SELECT LISTAGG(CODFILA, ',') WITHIN GROUP (ORDER BY CODFILA) FROM TMDFMG WHERE CODFILA BETWEEN 23121 AND 23123"));
		} finally {
			sql("DELETE FROM TMDFMG WHERE CODFILA BETWEEN 23121 AND 23123", "DELETE FROM TMDCON WHERE CODCON IN (23121, 23122)");
		}
	}
	@Test
	public void readsANotificationMarkingItSeenAndDeletesTheChosenOnes() throws Exception {
		// The message is stored with a CR LF pair between a and b; the reply is expected to carry
		// only one escaped newline there.
		sql("INSERT INTO TMDFMG (CODFILA, CODUSU, STATUS, TIPOENVIO, ASSUNTO, MENSAGEM, DTENTRADA) VALUES (23131, 0, 'Enviado', 'B', 'Assunto', 'a' || CHAR(13) || CHAR(10) || 'b', DATE '2026-01-01')",
				"INSERT INTO TMDFMG (CODFILA, CODUSU, STATUS, TIPOENVIO) VALUES (23132, 0, 'Enviado', 'B')");
		try {
			// markOpened true makes the read also mark the row as seen, reported back as
			// visualizado.
			String lida = callXml("PushNotificationSP.getNotification", "<params id=\"23131\" markOpened=\"true\"/>").getChildText("json");
			assertTrue(lida, lida.contains("\"mensagem\":\"a\\nb\"") && lida.contains("\"visualizado\":true"));
			callXml("PushNotificationSP.deleteNotifications", "<items><item id=\"23131\"/><item id=\"23132\"/></items>");
			// COUNT(*) comes back as some Number subtype, hence the cast and intValue; both chosen
			// rows must be gone.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE CODFILA IN (23131, 23132)")).intValue());
		} finally {
			sql("DELETE FROM TMDFMG WHERE CODFILA IN (23131, 23132)");
		}
	}
}
