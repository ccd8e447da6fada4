package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J279: a note changed in the database after the last stamps, with no stamp of the program, is stamped as changed by
 * the database; a stamp whose hash does not match is marked the same way.
 */
public class ComplianceRegistrosJobTest extends JobTestCase {

	@Test
	public void stampsTheNotesChangedOutsideTheProgram() throws Exception {
		sql("INSERT INTO TGFCAB (NUNOTA, DTALTER) VALUES (27901, SYSDATE)",
				"INSERT INTO TC_TGFCAB (NUCHAVE, DHALTER, APPKEY, HASHLINHA) VALUES (27902, SYSDATE, 'app.teste', 'hash-que-nao-confere')");
		ApplicationServer.runScheduledAction(ComplianceRegistrosJob.class.getName(), "27901");
		assertEquals("app.key.banco.dados", value("SELECT APPKEY FROM TC_TGFCAB WHERE NUCHAVE = 27901"));
		assertEquals("app.key.banco.dados", value("SELECT APPKEY FROM TC_TGFCAB WHERE NUCHAVE = 27902"));
		sql("DELETE FROM TC_TGFCAB WHERE NUCHAVE IN (27901, 27902)", "DELETE FROM TGFCAB WHERE NUNOTA = 27901");
	}
}
