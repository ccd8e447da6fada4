/*
 * Looks the notification service up by name through the platform service factory, fills its title,
 * description, target user and sender, runs it inside a JapeSession, and reads the resulting
 * notice from TSIAVI.
 */
package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J263: the platform's notification service, looked up by its name, writes a notice for one user. */
public class SystemNotificationServiceTest extends JobTestCase {

	@Test
	public void createsANoticeForTheUser() throws Exception {
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");
		servico.set("titulo", "Aviso 26301");
		servico.set("descricao", "Processo concluído");
		servico.set("codUsu", 0);
		servico.set("codUsuRemetente", 0);
		// execute runs between opening and closing a session, with the close in finally so the
		// session ends even if the call throws.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			servico.execute();
		} finally {
			JapeSession.close(hnd);
		}
		// The notice must be for user 0 with no group and carry the identifier API.
		assertEquals("API", value("SELECT IDENTIFICADOR FROM TSIAVI WHERE TITULO = 'Aviso 26301' AND CODUSU = 0 AND CODGRUPO IS NULL"));
	}
}
