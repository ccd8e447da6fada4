package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J7: the restrictions and exceptions of one operation type are copied to another. */
public class TipoOperacaoSPTest extends JobTestCase {

	@Test
	public void copiesTheRestrictionsAndExceptionsToAnEmptyOperationType() throws Exception {
		sql("INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (701, 'P', 10, '1', 'S')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE, RESTRICAO) VALUES (701, 'V', 20, '1', 'N')");
		String info = callXml("TipoOperacaoSP.copiarRestricoesTop", "<criterio codTipOperOrigem=\"701\" codTipOperDestino=\"702\" tipRest=\"P\"/>")
				.getChildText("info");
		assertEquals("1 exceção copiadas e 1 restrição copiadas", info);
		assertEquals("N", value("SELECT RESTRICAO FROM TGFREP WHERE CODTIPOPER = 702 AND TIPREST = 'V' AND CODCOLREST = 20 AND SERIE = '1'"));
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TGFREP WHERE CODTIPOPER = 702")).intValue());
	}
}
