/*
 * setUp merges the cost engine's settings into TSIPAR for user 0 before each test. tearDown
 * deletes those keys and clears the parameter caches. Each test queues TGFCCA entries, runs
 * scheduled action J87 once through ApplicationServer, and then checks which entries remain and
 * which average costs were written. Keys that existed before the test are deleted, not restored.
 */
package br.com.meldaria.modelcore.comercial.regras;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J87: the pending cost calculations are handed to the cost engine and those it finishes leave the queue (here one whose
 * note was deleted meanwhile, so there is nothing left to cost); one already logged as failed is not taken again.
 */
public class PrecoCustoJobBeanTest extends JobTestCase {

	/** The settings of the cost engine (no interest deflation, no fixed cost), put back as they were after each case. */
	private static final String[] SETTINGS = {
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.calculo.custo.execucao.por.job', 0, 'L', 'S')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.quantidade.registros.tgfcca.executados.por.job.calculo.custo', 0, 'I', 5)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.data.para.atualizar.custo', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.decimais.custo', 0, 'I', 4)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.atualizacao.tab.preco', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.calc.custo.dtentsai', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('controla.custo.empresa', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('controla.custo.local', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('controla.custo.controle', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.atual.custo.indep.data', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.calc.custo.ca.confirmacao', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.preco.por.local', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.preco.por.controle', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.altera.preco.igual', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.calc.preco.menor.vigor', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.data.calculo.custo.nota.complemento', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mgecom.usa.produto.generico', 0, 'L', 'N')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.mgecom.calculo.custo.assincrono', 0, 'I', 1)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('taxa.juro.deflacao', 0, 'F', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.custo.fixo', 0, 'F', 0)" };

	/**
	 * Runs before every test, passing the whole SETTINGS array to sql in one call.
	 */
	@Before
	public void setUp() throws Exception {
		sql(SETTINGS);
	}

	@After
	public void tearDown() throws Exception {
		sql("DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('com.calculo.custo.execucao.por.job', 'com.quantidade.registros.tgfcca.executados.por.job.calculo.custo', 'com.data.para.atualizar.custo', 'com.decimais.custo', 'com.tipo.atualizacao.tab.preco', 'com.calc.custo.dtentsai', 'controla.custo.empresa', 'controla.custo.local', 'controla.custo.controle', 'com.atual.custo.indep.data', 'com.calc.custo.ca.confirmacao', 'com.preco.por.local', 'com.preco.por.controle', 'com.altera.preco.igual', 'com.calc.preco.menor.vigor', 'mge.data.calculo.custo.nota.complemento', 'mgecom.usa.produto.generico', 'br.com.meldaria.mgecom.calculo.custo.assincrono', 'taxa.juro.deflacao', 'com.custo.fixo')");
		// Clearing the caches stops values read while these rows existed from being served after
		// the rows are gone.
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	@Test
	public void takesTheFinishedCalculationOffTheQueueAndLeavesTheFailedOne() throws Exception {
		// Entry 8701 has no TGFCAB note behind it. Entry 8702 already carries a non-null LOG,
		// which marks it as failed before.
		sql("INSERT INTO TGFCCA (NUNOTA, UUID, TIPO, DHINCLUSAO) VALUES (8701, 'J87-A', 'E', SYSDATE)",
				"INSERT INTO TGFCCA (NUNOTA, UUID, TIPO, DHINCLUSAO, LOG) VALUES (8702, 'J87-B', 'E', SYSDATE, X'4552524F')");
		ApplicationServer.runScheduledAction(PrecoCustoJobBean.class.getName(), "J87");
		// The entry with no note is finished and leaves the queue.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFCCA WHERE NUNOTA = 8701")).intValue());
		// The entry with a LOG is left in place.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFCCA WHERE NUNOTA = 8702")).intValue());
	}

	/**
	 * A purchase note waiting in the queue gives its products the average cost of the entry on the note's date (one cost for
	 * all companies, as costs are not kept per company unless set) and leaves
	 * the queue; a product whose cost was typed on that date keeps it.
	 */
	@Test
	public void costsTheProductsOfAQueuedPurchaseNoteButKeepsATypedCost() throws Exception {
		// Seeds purchase operation 8711 that updates stock, company 8711, and products 8711 and
		// 8712. It adds a typed, non-automatic cost of 7 for 8712 on company 1 dated 1 March 2024.
		// The purchase note 8711 of that date holds 10 units of 8711 for 50 and 4 units of 8712
		// for 20.
		sql("MERGE INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST) KEY (CODTIPOPER, DHALTER) VALUES (8711, DATE '2020-01-01', 'C', 'E')",
				"MERGE INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) KEY (CODEMP) VALUES (8711, 'EMPRESA 8711', 'EMPRESA 8711')",
				"MERGE INTO TGFEMP (CODEMP) KEY (CODEMP) VALUES (8711)",
				"MERGE INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, ANALITICO) KEY (CODGRUPOPROD) VALUES (8711, 'Grupo 8711', 'S')",
				"MERGE INTO TGFVEN (CODVEND, APELIDO) KEY (CODVEND) VALUES (8711, 'VENDEDOR 8711')",
				"MERGE INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, ATIVO, CODGRUPOPROD) KEY (CODPROD) VALUES (8711, 'Produto 8711', 'UN', 'R', 'S', 8711)",
				"MERGE INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD, ATIVO, CODGRUPOPROD) KEY (CODPROD) VALUES (8712, 'Produto 8712', 'UN', 'R', 'S', 8711)",
				"INSERT INTO TGFCUS (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTATUAL, AUTOMATICO, CUSMED) VALUES (1, 8712, 0, ' ', DATE '2024-03-01', 'N', 7)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI, CODTIPOPER, DHTIPOPER, STATUSNOTA, VLRNOTA, CODVEND) VALUES (8711, 8711, 8711, 1, 'C', DATE '2024-03-01', DATE '2024-03-01', 8711, DATE '2020-01-01', 'L', 70, 8711)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, CODLOCALORIG, CONTROLE, ATUALESTOQUE, CODEMP, USOPROD) VALUES (8711, 1, 8711, 'UN', 10, 5, 50, 1, ' ', 1, 8711, 'R')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, CODLOCALORIG, CONTROLE, ATUALESTOQUE, CODEMP, USOPROD) VALUES (8711, 2, 8712, 'UN', 4, 5, 20, 1, ' ', 1, 8711, 'R')",
				"INSERT INTO TGFCCA (NUNOTA, UUID, TIPO, DHINCLUSAO) VALUES (8711, 'J87-C', 'E', SYSDATE)");
		ApplicationServer.runScheduledAction(PrecoCustoJobBean.class.getName(), "J87");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFCCA WHERE NUNOTA = 8711")).intValue());
		// 50 / 10 = 5. The query leaves out the company because controla.custo.empresa is 'N' in
		// SETTINGS.
		assertEquals(5, ((Number) value("SELECT CUSMED FROM TGFCUS WHERE CODPROD = 8711 AND DTATUAL = DATE '2024-03-01'")).intValue());
		// The entry would give 20 / 4 = 5, but the cost of 7 typed on the note's date is kept.
		assertEquals(7, ((Number) value("SELECT CUSMED FROM TGFCUS WHERE CODPROD = 8712 AND DTATUAL = DATE '2024-03-01'")).intValue());
	}
}
