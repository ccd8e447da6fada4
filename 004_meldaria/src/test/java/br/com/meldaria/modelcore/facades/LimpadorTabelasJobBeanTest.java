/*
 * Upserts both retention parameters at 30 days, seeds attachments, sent e-mails with their
 * attachment links and carts as old rows, current rows and old rows of another kind, runs the job,
 * checks which keys remain and removes every seeded row afterwards.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J250: the daily purge drops expired temporary attachments, the attachments of old sent e-mails and old closed
 * quick-sale carts, keeping recent rows and rows of other kinds (the job then waits 60 s).
 */
public class LimpadorTabelasJobBeanTest extends JobTestCase {

	@Test
	public void purgesExpiredTemporaryRecordsAndKeepsRecentOnes() throws Exception {
		// Attachment 5250 is type 'I' and old, 5251 type 'I' and current, 5252 old but type 'W';
		// e-mail 5250 is old and 5251 current, each linked to the attachment of the same number
		// through TMDAXM; cart 5250 has status 'C' and is old, 5251 'C' and current, 5252 'A' and
		// old.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.dias.vencimento.arquivos.temporarios', 0, 'I', 30)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('qtd.dia.manter.carrinho.venda', 0, 'I', 30)",
				"INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, DTALTER) VALUES (5250, 'I', 'ANEXO 5250', DATE '2001-02-06')",
				"INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, DTALTER) VALUES (5251, 'I', 'ANEXO 5251', SYSDATE)",
				"INSERT INTO TSIATA (CODATA, TIPO, DESCRICAO, DTALTER) VALUES (5252, 'W', 'ANEXO 5252', DATE '2001-02-06')",
				"INSERT INTO TMDFMG (CODFILA, DTENTRADA, STATUS, MAXTENTENVIO, TENTENVIO) VALUES (5250, DATE '2001-02-06', 'Sucesso: Enviada', 3, 1)",
				"INSERT INTO TMDFMG (CODFILA, DTENTRADA, STATUS, MAXTENTENVIO, TENTENVIO) VALUES (5251, SYSDATE, 'Sucesso: Enviada', 3, 1)",
				"INSERT INTO TMDAMG (NUANEXO) VALUES (5250)", "INSERT INTO TMDAMG (NUANEXO) VALUES (5251)",
				"INSERT INTO TMDAXM (CODFILA, NUANEXO) VALUES (5250, 5250)", "INSERT INTO TMDAXM (CODFILA, NUANEXO) VALUES (5251, 5251)",
				"INSERT INTO TGFCVR (NUCVR, NUNOTA, STATUS, DTNEG) VALUES (5250, 5250, 'C', DATE '2001-02-06')",
				"INSERT INTO TGFCVR (NUCVR, NUNOTA, STATUS, DTNEG) VALUES (5251, 5251, 'C', SYSDATE)",
				"INSERT INTO TGFCVR (NUCVR, NUNOTA, STATUS, DTNEG) VALUES (5252, 5252, 'A', DATE '2001-02-06')");
		try {
			// The job must report success before any table is read.
			assertTrue(ApplicationServer.runJobBean(LimpadorTabelasJobBean.class.getName()));
			// LISTAGG ordered by key turns the survivors into one fixed string, so a single
			// equality checks both the removed and the kept rows.
			assertEquals("5251,5252", value("SELECT LISTAGG(CODATA, ',') WITHIN GROUP (ORDER BY CODATA) FROM TSIATA WHERE CODATA BETWEEN 5250 AND 5252"));
			// Both the link and the attachment of the old sent e-mail 5250 are gone, and those of
			// 5251 remain.
			assertEquals("5251", value("SELECT LISTAGG(NUANEXO, ',') WITHIN GROUP (ORDER BY NUANEXO) FROM TMDAXM WHERE NUANEXO BETWEEN 5250 AND 5252"));
			assertEquals("5251", value("SELECT LISTAGG(NUANEXO, ',') WITHIN GROUP (ORDER BY NUANEXO) FROM TMDAMG WHERE NUANEXO BETWEEN 5250 AND 5252"));
			// Only the old cart with status 'C' is removed; the current one and the old 'A' one
			// stay.
			assertEquals("5251,5252", value("SELECT LISTAGG(NUNOTA, ',') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCVR WHERE NUNOTA BETWEEN 5250 AND 5252"));
		} finally {
			// Cleanup runs in finally because the keys are fixed and leftover rows would collide
			// on the next run.
			sql("DELETE FROM TSIPAR WHERE CHAVE IN ('mge.dias.vencimento.arquivos.temporarios', 'qtd.dia.manter.carrinho.venda')",
					"DELETE FROM TSIATA WHERE CODATA BETWEEN 5250 AND 5252", "DELETE FROM TMDAXM WHERE CODFILA BETWEEN 5250 AND 5252",
					"DELETE FROM TMDAMG WHERE NUANEXO BETWEEN 5250 AND 5252", "DELETE FROM TMDFMG WHERE CODFILA BETWEEN 5250 AND 5252",
					"DELETE FROM TGFCVR WHERE NUNOTA BETWEEN 5250 AND 5252");
		}
	}
}
