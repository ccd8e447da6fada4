/*
 * Marks remote-access session 20801 as active, asks to start a new tunnel, and expects the refusal
 * message to name that session.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J208: a new remote-access tunnel is refused while another remote-access session is active. */
public class AcessoRemotoSPTest extends JobTestCase {

	@Test
	public void refusesANewTunnelWhileASessionIsActive() throws Exception {
		sql("INSERT INTO TSIACR (CODACR, ATIVO) VALUES (20801, 'S')");
		try {
			String message = failXml("AcessoRemotoSP.validateInitNewTunnel", "<tunnel/>");
			assertTrue(message, message.contains("Apenas uma sessão de acesso remoto") && message.contains("20801"));
		} finally {
			// Runs even when the assertion fails, so the active session cannot refuse tunnels in
			// later tests.
			sql("DELETE FROM TSIACR WHERE CODACR = 20801");
		}
	}
}
