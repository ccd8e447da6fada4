/*
 * Runs the deferred stock-update action against two kinds of pending TGFFAE row, after switching
 * deferral on in TSIPAR, and switches it back off in a finally block. One row carries a delivered
 * quantity for an order item and the other an invoiced quantity whose stock must move.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J84: with deferral switched on (the switch is set for the tests' JVM in the build), a pending deferred update adds its delivered quantity to the order item, or moves the
 * stock of the invoiced item through the database's procedure STP_ATUALIZA_TGFEST, and is marked applied.
 */
public class AtualizaEstoqueAdiadoFaturametnoConcorrenteScheduledActionTest extends JobTestCase {

	@Test
	public void appliesThePendingDeliveredQuantityToTheOrderItem() throws Exception {
		// The MERGE creates the parameter row or switches it on, so the test works whether the row
		// exists or not.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.usa.adiamento.atualizacao.estoque', 0, 'L', 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDENTREGUE) VALUES (8401, 1, 2)",
				"INSERT INTO TGFFAE (NUNOTA, SEQUENCIA, QTDATENDIDA, STATUS, DHINCLUSAO) VALUES (8401, 1, 3, 'P', SYSDATE)");
		try {
			ApplicationServer.runScheduledAction(AtualizaEstoqueAdiadoFaturametnoConcorrenteScheduledAction.class.getName(), "J84");
		} finally {
			// Switches deferral off again, even when the action fails, so later tests run without
			// it.
			sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'mge.usa.adiamento.atualizacao.estoque' AND CODUSU = 0");
		}
		// The item already had 2 delivered, and the pending row adds 3, giving 5.
		assertEquals(5, ((Number) value("SELECT QTDENTREGUE FROM TGFITE WHERE NUNOTA = 8401 AND SEQUENCIA = 1")).intValue());
		assertEquals(0, ((Number) value("SELECT QTDFIXADA FROM TGFITE WHERE NUNOTA = 8401 AND SEQUENCIA = 1")).intValue());
		// The pending row, 'P', is marked 'A' once applied.
		assertEquals("A", value("SELECT STATUS FROM TGFFAE WHERE NUNOTA = 8401 AND SEQUENCIA = 1"));
	}

	@Test
	public void movesTheStockOfTheInvoicedItem() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.usa.adiamento.atualizacao.estoque', 0, 'L', 'S')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, ESTOQUE, RESERVADO) VALUES (1, 8402, 101, ' ', 10, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, CODLOCALORIG, QTDNEG, RESERVA, ATUALESTOQUE) VALUES (8402, 1, 1, 8402, ' ', 101, 4, 'N', -1)",
				"INSERT INTO TGFFAE (NUNOTA, SEQUENCIA, QTDNEG, STATUS, DHINCLUSAO) VALUES (8402, 1, 4, 'P', SYSDATE)");
		try {
			ApplicationServer.runScheduledAction(AtualizaEstoqueAdiadoFaturametnoConcorrenteScheduledAction.class.getName(), "J84");
		} finally {
			sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'mge.usa.adiamento.atualizacao.estoque' AND CODUSU = 0");
		}
		// 10 in stock minus the 4 invoiced leaves 6.
		assertEquals(6, ((Number) value("SELECT ESTOQUE FROM TGFEST WHERE CODEMP = 1 AND CODPROD = 8402 AND CODLOCAL = 101")).intValue());
		assertEquals("A", value("SELECT STATUS FROM TGFFAE WHERE NUNOTA = 8402 AND SEQUENCIA = 1"));
	}
}
