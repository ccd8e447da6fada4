package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J37: the remittance history is purged of rows older than the days kept in the parameter. */
public class LimpadorHistoricoScheduledActionTest extends JobTestCase {

	@Test
	public void purgesOnlyTheRemittanceHistoryOlderThanThePeriodKept() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.periodo.para.manter.log.historico.geracao.remessa', 0, 'I', 30)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.periodo.para.manter.log.historico.geracao.retorno', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.periodo.manter.historico.geracao.remessa', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgecom.periodo.para.manter.checkout.produtos', 0, 'I', 0)",
				"INSERT INTO TGFHRE (CODREM, DHGERACAO) VALUES (3701, SYSDATE - 31)", "INSERT INTO TGFHRE (CODREM, DHGERACAO) VALUES (3701, SYSDATE - 29)");
		ApplicationServer.runScheduledAction(LimpadorHistoricoScheduledAction.class.getName(), "J37");
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFHRE WHERE DHGERACAO < SYSDATE - 30")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFHRE WHERE DHGERACAO > SYSDATE - 30")).intValue());
	}
}
