package br.com.meldaria.modelcore.comercial.regras;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J87: the pending cost calculations are handed to the cost engine and those it finishes leave the queue (here one whose
 * note was deleted meanwhile, so there is nothing left to cost); one already logged as failed is not taken again.
 */
public class PrecoCustoJobBeanTest extends JobTestCase {

	@Test
	public void takesTheFinishedCalculationOffTheQueueAndLeavesTheFailedOne() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.calculo.custo.execucao.por.job', 0, 'L', 'S')",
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
				"INSERT INTO TGFCCA (NUNOTA, UUID, TIPO, DHINCLUSAO) VALUES (8701, 'J87-A', 'E', SYSDATE)",
				"INSERT INTO TGFCCA (NUNOTA, UUID, TIPO, DHINCLUSAO, LOG) VALUES (8702, 'J87-B', 'E', SYSDATE, X'4552524F')");
		ApplicationServer.runScheduledAction(PrecoCustoJobBean.class.getName(), "J87");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFCCA WHERE NUNOTA = 8701")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFCCA WHERE NUNOTA = 8702")).intValue());
	}
}
