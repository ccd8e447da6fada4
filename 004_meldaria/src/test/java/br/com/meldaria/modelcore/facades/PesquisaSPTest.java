package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J177: the user's search descriptor of an entity kept once, the last one saved winning; a suggestion search reads its
 * instance's parent (none, or the parent instance of a child one) and goes on to the application profile.
 */
public class PesquisaSPTest extends JobTestCase {

	@Test
	public void keepsTheLastSearchDescriptorOfAnEntity() throws Exception {
		call("PesquisaSP.saveSearchConfig", "{\"entityName\":\"Parceiro17701\",\"descriptor\":{\"fields\":[\"NOMEPARC\"]}}");
		call("PesquisaSP.saveSearchConfig", "{\"entityName\":\"Parceiro17701\",\"descriptor\":{\"fields\":[\"NOMEPARC\",\"CGC_CPF\"]}}");
		String key = "PesqCfg:com.meldaria.search.descriptor.Parceiro17701";
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSICFG WHERE CHAVE = ? AND CODUSU = 0", key)).intValue());
		assertEquals("{\"fields\":[\"NOMEPARC\",\"CGC_CPF\"]}", value("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM TSICFG WHERE CHAVE = ? AND CODUSU = 0", key));
	}

	@Test
	public void suggestionReadsTheInstanceParentAndGoesOnToTheProfile() throws Exception {
		for (String entity : new String[] { "Parceiro", "Servico" }) {
			assertEquals(entity, "Erro ao inicializar profile Meldaria", failXml("PesquisaSP.getSuggestion",
					"<criteria entityName=\"" + entity + "\" limit=\"10\"><query>CONSUMIDOR</query></criteria>"));
		}
	}

	/** A record marked as the user's favourite is kept by user, entity and key (in the background), and read back as one. */
	@Test
	public void marksARecordAsFavourite() throws Exception {
		String pk = "{\"entityName\":\"Parceiro\",\"pkValues\":[\"17702\"]";
		call("PesquisaSP.marcarComoFavorito", pk + ",\"isFavorito\":true}");
		for (int i = 0; i < 100 && value("SELECT FAVORITO FROM ENTIDADESRECENTESFAVORITAS WHERE PKREGISTRO = '17702'") == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(call("PesquisaSP.isFavorito", pk + "}").get("isFavorito").getAsBoolean());
		sql("DELETE FROM ENTIDADESRECENTESFAVORITAS WHERE PKREGISTRO = '17702'");
	}
}
