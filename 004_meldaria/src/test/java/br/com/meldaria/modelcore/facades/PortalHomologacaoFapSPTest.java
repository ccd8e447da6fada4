/*
 * Seeds a project in progress for partner 19801 and reads it back through getFap, then expects the
 * same project to be refused when partner 19802 asks for it.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J198: the portal reads a partner's project in progress; another partner's or a finished one is refused. */
public class PortalHomologacaoFapSPTest extends JobTestCase {

	@Test
	public void answersThePartnersProjectInProgress() throws Exception {
		sql("INSERT INTO TCSFAP (NUFAP, CODPARC, QTDHORAS, STATUS, OBSERVACAO) VALUES (19801, 19801, 40, 'EM_ANDAMENTO', 'IMPLANTACAO')");
		JsonObject fap = call("PortalHomologacaoFapSP.getFap", "{\"codfap\": 19801, \"codparc\": 19801}");
		assertEquals(40, fap.get("quantidadeHoras").getAsInt());
		assertEquals("IMPLANTACAO", fap.get("observacao").getAsString());
		// The row still exists at this point, so the refusal can only come from the partner code
		// not matching.
		call("PortalHomologacaoFapSP.getFap", "{\"codfap\": 19801, \"codparc\": 19802}", 404);
		sql("DELETE FROM TCSFAP WHERE NUFAP = 19801");
	}
}
