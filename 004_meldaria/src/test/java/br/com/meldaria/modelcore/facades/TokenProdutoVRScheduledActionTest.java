/*
 * Runs scheduled action J89 on a product queued in the VR change table, with no token
 * configuration inserted. It then checks each token's relevance and that the queue is left empty.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J89: with no stored configuration, the VR token index is rebuilt from the bundled default fields. */
public class TokenProdutoVRScheduledActionTest extends JobTestCase {

	@Test
	public void indexesTheDefaultFieldsWithTheFirstRankedHighest() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.prep.descons.consulta', 0, 'T', 'DE')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (8901, 'Lapis', 'Grafite')", "INSERT INTO TGFATTKVR (CODPROD, DHALTER) VALUES (8901, SYSDATE - 1)");
		ApplicationServer.runScheduledAction(TokenProdutoVRScheduledAction.class.getName(), "J89");
		// The expected relevances come from the default fields: the description, ranked first,
		// scores 99999 and the brand 49999, so reordering those fields changes both numbers.
		assertEquals("GRAFITE:49999,LAPIS:99999", value("SELECT LISTAGG(T.CONTEUDO || ':' || P.RELEVANCIA, ',') WITHIN GROUP (ORDER BY T.CONTEUDO)"
				+ " FROM TSITOKPVR P JOIN TSITOKVR T ON T.CODTOK = P.CODTOK WHERE P.CODPROD = 8901"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFATTKVR")).intValue());
	}
}
