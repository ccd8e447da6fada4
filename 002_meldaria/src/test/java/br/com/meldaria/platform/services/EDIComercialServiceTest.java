/*
 * Seeds a commercial EDI layout in the parameter and remittance tables, then runs the platform
 * service for it inside a Jape session. The test expects a NullPointerException from CipherUtils
 * instead of a finished file. The setup rows are deleted and the parameter caches cleared in
 * finally, so later tests see the tables as they were.
 */
package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J45: generating a commercial remittance file loads its layout, whose fields, read through the layouts' cipher (hidden: no cipher is made), end the generation. */
public class EDIComercialServiceTest extends JobTestCase {

	@Test
	public void endsAtTheLayoutsHiddenCipher() throws Exception {
		// Layout 40000 is the parent (GRAU 1, not analytic) and 40100 is its header record at GRAU
		// 2 under CODPAI 40000. The header's one TSIIRE item is the 10-wide numeric CODUSU field.
		// MERGE keyed on CHAVE and CODUSU 0 replaces any mask row left by an earlier run.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.formatadoredi', 0, 'T', '9.99.99')",
				"INSERT INTO TSIREM (MODULO, CODIGO, TITULO, ATIVO, ANALITICO, GRAU, CODPAI, TAMREGISTRO, NOMEARQ) VALUES ('C', 40000, 'PEDIDOS', 'S', 'N', 1, -999999999, 0, 'pedidos.txt')",
				"INSERT INTO TSIREM (MODULO, CODIGO, TITULO, ATIVO, ANALITICO, GRAU, CODPAI, TAMREGISTRO, COMSELECT) VALUES ('C', 40100, 'CABECALHO', 'S', 'S', 2, 40000, 10, 'CODUSU')",
				"INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) VALUES ('C', 40100, 1, 'CODUSU', 10, 'N')");
		// Cleared after the inserts so the mask parameter is read from the table rather than from
		// a cached value.
		ParameterManagerFactory.getInstance().clearAllCaches();
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:edi.comercial.service");
		// codLayout names the parent layout, not its header record.
		servico.set("codLayout", 40000);
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			servico.execute();
			fail("the remittance file was generated");
		} catch (NullPointerException e) {
			// This is the JVM's detailed NullPointerException text, so the assertion relies on
			// that message format.
			assertEquals("Cannot invoke \"javax.crypto.SecretKeyFactory.generateSecret(java.security.spec.KeySpec)\" because"
					+ " \"br.com.meldaria.modelcore.CipherUtils.keyFactory\" is null", e.getMessage());
		} finally {
			JapeSession.close(hnd);
			// Item rows go first, then both layout rows, then the mask parameter.
			sql("DELETE FROM TSIIRE WHERE MODULO = 'C' AND CODIGO = 40100", "DELETE FROM TSIREM WHERE MODULO = 'C' AND CODIGO IN (40000, 40100)", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.formatadoredi'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
