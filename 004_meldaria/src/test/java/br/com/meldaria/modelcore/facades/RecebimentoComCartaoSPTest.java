package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J26: each card (TEF) transaction gets the next identification number, which the numbering keeps. */
public class RecebimentoComCartaoSPTest extends JobTestCase {

	@Test
	public void numbersTheTransactionsOneAfterTheOther() throws Exception {
		int primeiro = Integer.parseInt(callXml("RecebimentoComCartaoSP.gerarNumeroIdentificacao", "<param/>").getChild("info").getChildText("IDENTIFICACAOTEF"));
		int segundo = Integer.parseInt(callXml("RecebimentoComCartaoSP.gerarNumeroIdentificacao", "<param/>").getChild("info").getChildText("IDENTIFICACAOTEF"));
		assertEquals(primeiro + 1, segundo);
		assertEquals(segundo, ((Number) value("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'IDENTIFICACAOTEF' AND CODEMP = 1")).intValue());
	}
}
