package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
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

	/** Cancelling a card receipt groups the installments of one NSU into one transaction with their total. */
	@Test
	public void groupsTheInstallmentsOfOneTransactionForItsCancellation() throws Exception {
		sql("INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, SUBTIPOVENDA) VALUES (2611, 'CARTAO 2611', '7')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, DTVENC, NUNOTA) VALUES (2611, 1, 2611, 1, 100, SYSDATE, 2611)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, DTVENC, NUNOTA) VALUES (2612, 1, 2611, 1, 100, SYSDATE, 2611)",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, AUTORIZACAO, VLRTRANSACAO) VALUES (2611, '000261', '0099', 100)",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU, AUTORIZACAO, VLRTRANSACAO) VALUES (2612, '000261', '0099', 100)");
		try {
			Element cancelamento = callXml("RecebimentoComCartaoSP.prepararCancelamento", "<params nuFin=\"2611\"/>").getChild("info").getChild("cancelamentos")
					.getChild("cancelamento");
			assertEquals("261", cancelamento.getChildText("NSUCTF"));
			assertEquals("200", cancelamento.getChildText("VLRTRANSACAO"));
			assertEquals("2611,2612", cancelamento.getChildText("NUFINPARCELAS"));
		} finally {
			sql("DELETE FROM TGFTEF WHERE NUFIN IN (2611, 2612)", "DELETE FROM TGFFIN WHERE NUFIN IN (2611, 2612)", "DELETE FROM TGFTIT WHERE CODTIPTIT = 2611");
		}
	}
}
