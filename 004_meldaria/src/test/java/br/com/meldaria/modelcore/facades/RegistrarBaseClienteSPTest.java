package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.net.ServerSocket;

import org.junit.Test;

/** J232: the registration of a client database is the portal's; when no portal answers, the registration is reported as failed. */
public class RegistrarBaseClienteSPTest extends JobTestCase {

	@Test
	public void reportsTheRegistrationFailedWhenNoPortalAnswers() throws Exception {
		int portaFechada;
		try (ServerSocket socket = new ServerSocket(0)) {
			portaFechada = socket.getLocalPort();
		}
		System.setProperty("portal.homologacao.url", "http://localhost:" + portaFechada);
		try {
			assertEquals("Erro ao realizar o Registro de Base! Consultar status do servidor HUB",
					call("RegistrarBaseClienteSP.registraBase", "{\"idBase\":28081,\"tipobase\":\"TESTE\"}", 500).getAsJsonObject("responseBody").get("response").getAsString());
		} finally {
			System.clearProperty("portal.homologacao.url");
		}
	}
}
