/*
 * Registers two real temporary files with the job's file registry, one with lifetime 0 and one
 * with 3,600,000 ms (an hour). It then runs the job bean once and checks the disk: the first file
 * is gone and the second remains.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;

import org.junit.Test;

/** J249: the job deletes a registered temporary file once its lifetime has passed, and keeps one still alive. */
public class LimpadorArquivosTemporariosJobBeanTest extends JobTestCase {

	@Test
	public void deletesExpiredFilesAndKeepsLiveOnes() throws Exception {
		File expirado = File.createTempFile("j249-expirado", ".tmp");
		File vivo = File.createTempFile("j249-vivo", ".tmp");
		// Only the kept file needs removing when the JVM exits, because the job is expected to
		// delete the other one.
		vivo.deleteOnExit();
		LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile("j249-expirado", expirado, 0);
		LimpadorArquivosTemporariosJobBean.TempFileUtil.addFile("j249-vivo", vivo, 3600000);
		// The 5 ms pause puts the run after the zero-lifetime file's expiry instant.
		Thread.sleep(5);
		ApplicationServer.runJobBean(LimpadorArquivosTemporariosJobBean.class.getName());
		assertFalse(expirado.exists());
		assertTrue(vivo.exists());
	}
}
