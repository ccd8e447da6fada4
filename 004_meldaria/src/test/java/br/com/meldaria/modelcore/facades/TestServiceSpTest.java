package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;

import org.jdom.Element;
import org.junit.Test;

/** J241: the automated test runner runs the named test classes and reports their progress. */
public class TestServiceSpTest extends JobTestCase {

	/** A test class for the runner to run. */
	public static class Amostra {
		@Test
		public void passa() {
			assertEquals(2, 1 + 1);
		}
	}

	@Test
	public void runsTheNamedTestClassesAndCountsThem() throws Exception {
		File libs = new File("target/automacao24101").getAbsoluteFile();
		libs.mkdirs();
		StringBuilder configs = new StringBuilder("<br.com.meldaria.dir.libs.automacao>" + libs.getPath() + "</br.com.meldaria.dir.libs.automacao>");
		for (String name : new String[] { "database.vendor", "database.host", "database.port", "database.servico", "database.user", "database.password",
				"test.database.name", "test.application.host", "test.application.port", "test.application.user", "test.application.password",
				"test.application.protocol" }) {
			configs.append("<br.com.meldaria.").append(name).append(">").append(name.endsWith("host") ? "localhost" : "teste")
					.append("</br.com.meldaria.").append(name).append(">");
		}
		callXml("TestServiceSp.executeTest", "<test><configs>" + configs + "</configs><ids><id>" + Amostra.class.getName() + "</id></ids></test>");
		// while the first test runs, the status answers an error (its time estimate divides by the tests done): wait for the run's end
		for (int i = 0; i < 100 && !finished(ApplicationServer.callService("TestServiceSp.getStatusExecution", "<status/>")); i++) {
			Thread.sleep(50);
		}
		Element status = callXml("TestServiceSp.getStatusExecution", "<status/>").getChild("statusExecucao");
		assertEquals("1", status.getChildText("totalTests"));
		assertEquals("1", status.getChildText("countExecuted"));
		assertEquals("0", status.getChildText("countFaiulures"));
	}

	private static boolean finished(String status) {
		return status.contains("<statusExecution>PARADO<") && status.contains("<countExecuted>1<");
	}
}
