/*
 * Upserts four retention parameters, seeds remittance history rows and check-outs on either side
 * of their limits, runs the action once, checks what survives and then deletes its own rows.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J37: the remittance history and the product check-outs are purged of rows older than the days each parameter keeps. */
public class LimpadorHistoricoScheduledActionTest extends JobTestCase {

	@Test
	public void purgesOnlyTheRemittanceHistoryAndCheckoutsOlderThanTheirPeriodsKept() throws Exception {
		// MERGE with KEY overwrites any value left by other tests: 30 days for the remittance
		// history, 10 for check-outs and 0 for the other two keys.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.periodo.para.manter.log.historico.geracao.remessa', 0, 'I', 30)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgefin.periodo.para.manter.log.historico.geracao.retorno', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.periodo.manter.historico.geracao.remessa', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mgecom.periodo.para.manter.checkout.produtos', 0, 'I', 10)",
				"INSERT INTO TGFCKC (NUCKC) VALUES (3702)", "INSERT INTO TGFCKI (NUCKC, SEQCKI, DHALTER) VALUES (3702, 1, SYSDATE - 20)",
				"INSERT INTO TGFCKC (NUCKC) VALUES (3703)", "INSERT INTO TGFCKI (NUCKC, SEQCKI, DHALTER) VALUES (3703, 1, SYSDATE - 5)",
				"INSERT INTO TGFHRE (CODREM, DHGERACAO) VALUES (3701, SYSDATE - 31)", "INSERT INTO TGFHRE (CODREM, DHGERACAO) VALUES (3701, SYSDATE - 29)");
		ApplicationServer.runScheduledAction(LimpadorHistoricoScheduledAction.class.getName(), "J37");
		// With 30 days kept, the row generated 31 days ago goes and the one from 29 days ago
		// stays.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TGFHRE WHERE DHGERACAO < SYSDATE - 30")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFHRE WHERE DHGERACAO > SYSDATE - 30")).intValue());
		// the check-outs follow their own period, whatever the return history's
		assertEquals(3703, ((Number) value("SELECT MAX(NUCKC) FROM TGFCKC WHERE NUCKC IN (3702, 3703) HAVING COUNT(*) = 1")).intValue());
		// Item rows in TGFCKI are deleted before their TGFCKC headers.
		sql("DELETE FROM TGFCKI WHERE NUCKC IN (3702, 3703)", "DELETE FROM TGFCKC WHERE NUCKC IN (3702, 3703)", "DELETE FROM TGFHRE WHERE CODREM = 3701");
	}
}
