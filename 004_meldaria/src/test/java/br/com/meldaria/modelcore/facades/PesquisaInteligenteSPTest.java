package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J176: a smart search configuration switched off, its status following; an empty list of entities re-evaluates them all. */
public class PesquisaInteligenteSPTest extends JobTestCase {

	@Test
	public void switchesASmartSearchConfigurationOff() throws Exception {
		sql("INSERT INTO TSIPSQ (CODCFG, URI, PORTA, ATIVO, STATUS) VALUES (17601, 'http://localhost', 9200, 'S', 'A')");
		call("PesquisaInteligenteSP.changeActivePesquisaInteligente", "{\"params\":{\"codCfg\":17601,\"ativo\":\"N\"}}");
		assertEquals("N", value("SELECT ATIVO FROM TSIPSQ WHERE CODCFG = 17601"));
		assertEquals("I", value("SELECT STATUS FROM TSIPSQ WHERE CODCFG = 17601"));
	}

	/** With no entity named, every instance of the active configuration is re-indexed in the background (here the index's name ends at
	 * the base's registration) and the user is told, each in its own task (the
	 * scheduled re-indexing, which another test switched on, may tell the user too). */
	@Test
	public void reevaluatesEveryInstanceWhenNoneIsNamed() throws Exception {
		// a notice of an earlier re-evaluation (the schedule's) would be taken for this one's
		sql("DELETE FROM TSIAVI WHERE CODUSU = 0 AND TITULO = 'Reavaliação concluída'", "INSERT INTO TSIPSQ (CODCFG, URI, PORTA, ATIVO, STATUS) VALUES (17699, 'http://localhost', 9, 'S', 'A')",
				"INSERT INTO TSIIPQ (CODINST, CODCFG, INSTANCIA, TABELA, STATUS) VALUES (17699, 17699, 'Parceiro', 'TGFPAR', 'F')");
		try {
			call("PesquisaInteligenteSP.reavaliarEntidades", "{\"params\":[]}");
			String aviso = "SELECT COUNT(*) FROM TSIAVI WHERE CODUSU = 0 AND TITULO = 'Reavaliação concluída'";
			String estado = "SELECT STATUS FROM TSIIPQ WHERE CODINST = 17699";
			for (int i = 0; i < 100 && (((Number) value(aviso)).intValue() == 0 || !"I".equals(value(estado))); i++) {
				Thread.sleep(100);
			}
			assertTrue(((Number) value(aviso)).intValue() >= 1);
			assertEquals("I", value(estado));
		} finally {
			sql("DELETE FROM TSIAVI WHERE CODUSU = 0 AND TITULO = 'Reavaliação concluída'", "DELETE FROM TSIIPQ WHERE CODINST = 17699",
					"DELETE FROM TSIPSQ WHERE CODCFG = 17699");
		}
	}
}
