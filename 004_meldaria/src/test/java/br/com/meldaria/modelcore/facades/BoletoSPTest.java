package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J17: the last remittance number of a bank account is saved, and the next one follows it. */
public class BoletoSPTest extends JobTestCase {

	@Test
	public void savesTheLastRemittanceNumberAndAnswersTheNext() throws Exception {
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('1701', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODAGE, CODCTABCO) VALUES (1701, 'COBRANCA', 'S', 1, 1, '1701', '170101')");
		callXml("BoletoSP.gravaUltimoRemBco", "<criterio CONTABANCARIA=\"1701\" REMBCO=\"41\"/>");
		assertEquals(41, ((Number) value("SELECT REMBCO FROM TSICTA WHERE CODCTABCOINT = 1701")).intValue());
		assertEquals("42", callXml("BoletoSP.getUltimoRemBco", "<criterio CONTABANCARIA=\"1701\"/>").getChildText("rembco"));
	}
}
