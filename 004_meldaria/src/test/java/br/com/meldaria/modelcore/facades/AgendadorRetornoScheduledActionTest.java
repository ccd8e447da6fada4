package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;

import org.junit.Test;

/**
 * J31: each active return schedule gets its source and processed folders under the file repository, and the
 * temporary files a former run left there are removed before the files are read. An inactive schedule is not read.
 */
public class AgendadorRetornoScheduledActionTest extends JobTestCase {

	@Test
	public void preparesTheFoldersOfEachActiveScheduleAndRemovesLeftoverTemporaryFiles() throws Exception {
		File base = repository();
		File origem = new File(base, "retorno31101");
		origem.mkdirs();
		File sobra = new File(origem, "upload31101.tmp");
		sobra.createNewFile();
		sql("INSERT INTO AGENDADORRETORNOBANCARIO (CODIGO, ATIVA, CODIGOLAYOUT, DIRARQ, DIRARQPROC) VALUES (31101, 'S', 31101, 'retorno31101', 'retorno31101/lidos')",
				"INSERT INTO AGENDADORRETORNOBANCARIO (CODIGO, ATIVA, CODIGOLAYOUT, DIRARQ, DIRARQPROC) VALUES (31102, 'N', 31101, 'retorno31102', 'retorno31102/lidos')");
		ApplicationServer.runScheduledAction(AgendadorRetornoScheduledAction.class.getName(), "31101");
		assertFalse(sobra.exists());
		assertTrue(new File(base, "retorno31101/lidos").isDirectory());
		assertFalse(new File(base, "retorno31102").exists());
	}
}
