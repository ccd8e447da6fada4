/*
 * Seeds one active token configuration that weights the product description at relevance 10, a
 * product and a pending row for it in the change queue, then runs scheduled action J88. It checks
 * the uppercase tokens written for that product and that the queue is left empty.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J88: the search tokens of the queued products are rebuilt from the configured fields. */
public class TokenProdutoScheduledActionTest extends JobTestCase {

	@Test
	public void indexesTheWordsOfAQueuedProductLeavingOutTheStopWords() throws Exception {
		// With 'DE' set as a stop word, the 'de' in the description must not appear among the
		// tokens asserted below.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.prep.descons.consulta', 0, 'T', 'DE')",
				"INSERT INTO TGFTOKCFG (CODCFG, ATIVO) VALUES (0, 'S')",
				"INSERT INTO TGFTOKCAM (CODCFG, ENTIDADE, TABELA, CAMPO, RELEVANCIA) VALUES (0, 'Produto', 'TGFPRO', 'DESCRPROD', 10)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (8801, 'Caneta de Tinta Azul')", "INSERT INTO TGFATUTOK (CODPROD, DHALTER) VALUES (8801, SYSDATE - 1)");
		ApplicationServer.runScheduledAction(TokenProdutoScheduledAction.class.getName(), "J88");
		assertEquals("AZUL,CANETA,TINTA", value("SELECT LISTAGG(T.CONTEUDO, ',') WITHIN GROUP (ORDER BY T.CONTEUDO) FROM TSITOKP P JOIN TSITOK T ON T.CODTOK = P.CODTOK"
				+ " WHERE P.CODPROD = 8801 AND P.RELEVANCIA = 10"));
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFATUTOK")).intValue());
	}
}
