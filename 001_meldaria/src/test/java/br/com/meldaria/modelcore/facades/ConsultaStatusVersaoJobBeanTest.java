package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J247: the installed version is read and its status asked of the maker's version service, which this program cannot reach; the job logs it. */
public class ConsultaStatusVersaoJobBeanTest extends JobTestCase {

	@Test
	public void endsAtTheVersionStatusService() throws Exception {
		System.setProperty("skw.version", "4.0");
		PrintStream erros = System.err;
		ByteArrayOutputStream registro = new ByteArrayOutputStream();
		System.setErr(new PrintStream(registro, true, "UTF-8"));
		try {
			ApplicationServer.runJobBean(ConsultaStatusVersaoJobBean.class.getName());
		} finally {
			System.setErr(erros);
			System.clearProperty("skw.version");
		}
		String log = registro.toString("UTF-8");
		assertTrue(log, log.contains("Erro ao buscar status da versão 4.0"));
	}
}
