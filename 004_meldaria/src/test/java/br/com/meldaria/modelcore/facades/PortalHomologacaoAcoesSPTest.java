package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.ServerSocket;

import org.junit.Test;

/** J196: the budget of a homologation is computed by the portal screen from the value of this database's parameter. */
public class PortalHomologacaoAcoesSPTest extends JobTestCase {

	@Test
	public void answersTheValueForTheBudget() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.valor', 0, 'F', 185.5)");
		assertEquals(new BigDecimal("185.5"), call("PortalHomologacaoAcoesSP.getValorParaCalculoOrcamento", "{}").get("valor").getAsBigDecimal().stripTrailingZeros());
	}

	/** The portal's address is a setting; here it names a port of this machine where nothing listens. */
	@Test
	public void answersTheFailureWhenNoPortalAnswers() throws Exception {
		int portaFechada;
		try (ServerSocket socket = new ServerSocket(0)) {
			portaFechada = socket.getLocalPort();
		}
		System.setProperty("portal.homologacao.url", "http://localhost:" + portaFechada);
		try {
			JsonObject resposta = call("PortalHomologacaoAcoesSP.iniciarAnalise", "{\"id\":28031}", 500).getAsJsonObject("responseBody");
			assertEquals(400, resposta.get("status").getAsInt());
			assertTrue(resposta.toString(), resposta.get("mensagem").getAsString().length() > 0);
		} finally {
			System.clearProperty("portal.homologacao.url");
		}
	}
}
