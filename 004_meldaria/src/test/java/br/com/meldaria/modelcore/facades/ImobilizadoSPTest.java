package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J69: the next sequential asset code is one above the highest numeric code, leaving out the "all assets" row. */
public class ImobilizadoSPTest extends JobTestCase {

	@Test
	public void answersTheCodeAfterTheHighestAssetCode() throws Exception {
		sql("INSERT INTO TCIBEM (CODBEM, CODPROD, DESCRBEM) VALUES ('0006941', 6901, 'EMPILHADEIRA')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD, DESCRBEM) VALUES ('0006902', 6902, 'TORNO')",
				"INSERT INTO TCIBEM (CODBEM, CODPROD) VALUES ('<TODOS>', 6901)");
		assertEquals("6942", callXml("ImobilizadoSP.buscarNumeracaoSequencial", "<params/>").getChildText("sequencia"));
	}
}
