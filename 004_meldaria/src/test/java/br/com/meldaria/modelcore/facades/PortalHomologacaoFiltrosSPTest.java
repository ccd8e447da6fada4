/*
 * Upserts one partner and queries the client filter twice, once by exact code and once by a
 * lowercase name prefix, checking the key and value of the first content entry.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J199: the portal's client filter lists partners of this database, by code or by the start of the name. */
public class PortalHomologacaoFiltrosSPTest extends JobTestCase {

	@Test
	public void listsThePartnersOfTheFilter() throws Exception {
		// MERGE keyed on CODPARC lets reruns reuse partner 28021 instead of inserting it again.
		sql("MERGE INTO TGFPAR (CODPARC, NOMEPARC) KEY (CODPARC) VALUES (28021, 'HOMOLOGA 28021 LTDA')");
		JsonObject porCodigo = call("PortalHomologacaoFiltrosSP.getFiltroCliente", "{\"tipo\":\"PARCEIRO\",\"id\":28021}");
		assertEquals(1, porCodigo.get("totalElements").getAsInt());
		assertEquals("28021", porCodigo.getAsJsonArray("content").get(0).getAsJsonObject().get("key").getAsString());
		assertEquals("HOMOLOGA 28021 LTDA", porCodigo.getAsJsonArray("content").get(0).getAsJsonObject().get("value").getAsString());

		// The lowercase "homologa 28" is expected to find 'HOMOLOGA 28021 LTDA', so the name
		// search must ignore case and match the start of the name.
		JsonObject porNome = call("PortalHomologacaoFiltrosSP.getFiltroCliente", "{\"tipo\":\"PARCEIRO\",\"descricao\":\"homologa 28\"}");
		assertEquals("28021", porNome.getAsJsonArray("content").get(0).getAsJsonObject().get("key").getAsString());
	}
}
