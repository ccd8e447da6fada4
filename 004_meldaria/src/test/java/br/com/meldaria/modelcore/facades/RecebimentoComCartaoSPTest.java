package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * J26: each card (TEF) transaction gets the next identification number, which the numbering keeps; a card receipt of a
 * title ends at the licence check of the title's save.
 */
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
			// cancelled at the card administrator, the titles are marked received administratively
			callXml("RecebimentoComCartaoSP.marcarFinRecebimentoAdministrativo", "<params><financeiros><financeiro>2611</financeiro></financeiros></params>");
			assertEquals("A", value("SELECT RECEBCARTAO FROM TGFFIN WHERE NUFIN = 2611"));
		} finally {
			sql("DELETE FROM TGFTEF WHERE NUFIN IN (2611, 2612)", "DELETE FROM TGFFIN WHERE NUFIN IN (2611, 2612)", "DELETE FROM TGFTIT WHERE CODTIPTIT = 2611");
		}
	}

	/** Receiving a title by card is prepared with the title's value, and generating the receipt ends at the base-registration and company-licence check of the title's save. */
	@Test
	public void receivingATitleByCardEndsAtTheLicenceCheck() throws Exception {
		sql("INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, SUBTIPOVENDA, OPERACAOCTF) VALUES (2621, 'CARTAO 2621', '7', '101')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, DTVENC, NUNOTA, CODPARC, TIPJURO, TIPMULTA) VALUES (2621, 1, 2621, 1, 100, SYSDATE, 2621, 0, '1', '1')");
		try {
			assertEquals("100", callXml("RecebimentoComCartaoSP.prepararRecebimento", "<params hostName=\"PC1\"><prefsPgtoCartao chave=\"cartao\"/>"
					+ "<financeiros><financeiro>2621</financeiro></financeiros></params>").getChild("info").getChildText("VLRRECEBIMENTO"));
			assertTrue(failXml("RecebimentoComCartaoSP.gerarRecebimento", "<params hostName=\"PC1\"><prefsPgtoCartao chave=\"cartao\"/><financeiros><financeiro>2621</financeiro></financeiros>"
					+ "<recebimentos><recebimento><NSUCTF>2621</NSUCTF><DTTRANSACAO>15/12/2026</DTTRANSACAO><VLRTRANSACAO>100</VLRTRANSACAO><CODTIPTIT>2621</CODTIPTIT>"
					+ "<QTDPARCELAS>1</QTDPARCELAS><NSUAUTORIZADORA>56</NSUAUTORIZADORA><OPERACAO>101</OPERACAO></recebimento></recebimentos></params>")
					.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM MONITORIATEF WHERE NUMNSU = '2621'", "DELETE FROM TGFTEF WHERE NUFIN = 2621", "DELETE FROM TGFFIN WHERE NUFIN = 2621", "DELETE FROM TGFTIT WHERE CODTIPTIT = 2621");
		}
	}

	/**
	 * Removing a receipt's item whose title type lets the point of sale change the title removes the title: the removal passes its
	 * returned cheques, passthroughs, INSS withheld and ICMS-ST apurations and ends at the application profile.
	 */
	@Test
	public void removingAReceiptsItemEndsAtTheApplicationProfile() throws Exception {
		sql("INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, FASTUSA) VALUES (2641, 'CARTAO 2641', 'S')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, DTVENC, DTNEG, CODPARC) VALUES (2641, 1, 2641, 1, 100, SYSDATE, SYSDATE, 0)");
		try {
			assertTrue(failXml("RecebimentoComCartaoSP.removerItemRecebimento", "<params><records><record><NUFIN>2641</NUFIN></record></records></params>")
					.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN = 2641", "DELETE FROM TGFTIT WHERE CODTIPTIT = 2641");
		}
	}

	/** A transaction left pending on a terminal is kept for its user; once confirmed it is listed, and the terminal's pending ones can be dropped or cancelled. */
	@Test
	public void keepsTheTerminalsPendingTransactions() throws Exception {
		String transacao = "<financeiros><financeiro>2631</financeiro></financeiros><NSUCTF>2631</NSUCTF><DTTRANSACAO>15/12/2026</DTTRANSACAO>"
				+ "<VLRTRANSACAO>50</VLRTRANSACAO><HOSTNAME>PC2631</HOSTNAME><QTDPARCELAS>1</QTDPARCELAS></params>";
		callXml("RecebimentoComCartaoSP.gerarAtualizarTransacaoPendente", "<params confirmando=\"N\">" + transacao);
		assertEquals("P", value("SELECT STATUS FROM TEFPENDENTE WHERE HOSTNAME = 'PC2631'"));
		callXml("RecebimentoComCartaoSP.gerarAtualizarTransacaoPendente", "<params confirmando=\"S\">" + transacao);
		assertEquals("2631", callXml("RecebimentoComCartaoSP.getTransacoesPendentes", "<params hostName=\"PC2631\"/>").getChild("info")
				.getChild("transacoesConfirmadas").getChild("transacao").getChildText("NSUCTF"));
		sql("UPDATE TEFPENDENTE SET STATUS = 'P' WHERE HOSTNAME = 'PC2631'");
		callXml("RecebimentoComCartaoSP.excluirTransacoesPendentes", "<params hostName=\"PC2631\"/>");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TEFPENDENTE WHERE HOSTNAME = 'PC2631'")).intValue());
		// a pending transaction cancelled at the terminal is dropped by its NSU and time
		callXml("RecebimentoComCartaoSP.gerarAtualizarTransacaoPendente", "<params confirmando=\"N\">" + transacao);
		callXml("RecebimentoComCartaoSP.cancelarTransacaoPendente", "<params cancelarAdmin=\"S\"><cancelamentos><cancelamento><NSUCTF>2631</NSUCTF>"
				+ "<DTTRANSACAO>15/12/2026</DTTRANSACAO></cancelamento></cancelamentos></params>");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TEFPENDENTE WHERE HOSTNAME = 'PC2631'")).intValue());
		assertTrue(failXml("RecebimentoComCartaoSP.getTransacoesPendentes", "<params hostName=\"PC2631\"/>").contains("Não existem transações pendentes"));
	}
	/** Preparing a card receipt offers the titles' confirmed transactions that their net value covers, and the terminal's last pending one to undo. */
	@Test
	public void offersTheConfirmedTransactionsAndTheLastPendingOne() throws Exception {
		sql("INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, SUBTIPOVENDA) VALUES (2651, 'CARTAO 2651', '7')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, VLRLIQUIDO, DTVENC, CODPARC) VALUES (2651, 1, 2651, 1, 100, 100, SYSDATE, 0)");
		String transacao = "<financeiros><financeiro>2651</financeiro></financeiros><DTTRANSACAO>15/12/2026</DTTRANSACAO><HOSTNAME>PC2651</HOSTNAME><QTDPARCELAS>1</QTDPARCELAS></params>";
		try {
			callXml("RecebimentoComCartaoSP.gerarAtualizarTransacaoPendente", "<params confirmando=\"S\"><NSUCTF>2651</NSUCTF><VLRTRANSACAO>50</VLRTRANSACAO>" + transacao);
			callXml("RecebimentoComCartaoSP.gerarAtualizarTransacaoPendente", "<params confirmando=\"N\"><NSUCTF>2652</NSUCTF><VLRTRANSACAO>20</VLRTRANSACAO>" + transacao);
			Element info = callXml("RecebimentoComCartaoSP.prepararRecebimento", "<params wizardBaixa=\"S\" hostName=\"PC2651\" oferecerTransConfNaoConcluidas=\"S\""
					+ " desfazerTransPendentes=\"S\"><financeiros><financeiro>2651</financeiro></financeiros></params>").getChild("info");
			assertEquals("2651", info.getChild("transacoesConfirmadas").getChild("transacao").getChildText("NSUCTF"));
			assertEquals("2652", info.getChild("ultTransacaoPendente").getChildText("NSUCTF"));
		} finally {
			sql("DELETE FROM TEFPENDENTE WHERE HOSTNAME = 'PC2651'", "DELETE FROM TGFFIN WHERE NUFIN = 2651", "DELETE FROM TGFTIT WHERE CODTIPTIT = 2651");
		}
	}

	/** A settled title or an expense is not received by card, and a title that is no card receipt is not cancelled. */
	@Test
	public void refusesTitlesInTheWrongState() throws Exception {
		sql("INSERT INTO TGFTIT (CODTIPTIT, DESCRTIPTIT, SUBTIPOVENDA) VALUES (2661, 'BOLETO 2661', '1')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, DTVENC, CODPARC, DHBAIXA) VALUES (2661, 1, 2661, 1, 100, SYSDATE, 0, SYSDATE)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODTIPTIT, RECDESP, VLRDESDOB, DTVENC, CODPARC) VALUES (2662, 1, 2661, -1, 100, SYSDATE, 0)");
		try {
			String receber = "<params hostName=\"PC1\"><prefsPgtoCartao chave=\"cartao\"/><financeiros><financeiro>%d</financeiro></financeiros></params>";
			assertTrue(failXml("RecebimentoComCartaoSP.prepararRecebimento", String.format(receber, 2661)).contains("está baixado"));
			assertTrue(failXml("RecebimentoComCartaoSP.prepararRecebimento", String.format(receber, 2662)).contains("Apenas títulos de receita"));
			assertTrue(failXml("RecebimentoComCartaoSP.prepararCancelamento", "<params nuFin=\"2662\"/>").contains("não é TEF"));
		} finally {
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (2661, 2662)", "DELETE FROM TGFTIT WHERE CODTIPTIT = 2661");
		}
	}
}
