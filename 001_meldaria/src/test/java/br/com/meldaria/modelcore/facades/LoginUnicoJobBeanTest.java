package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J251: a user waiting in the single sign-on contingency is not sent while the maker's licence server is not connected, and stays queued. */
public class LoginUnicoJobBeanTest extends JobTestCase {

	@Test
	public void keepsTheQueuedUserWithoutTheLicenceServer() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, EMAIL) VALUES (25101, 'CONTINGENCIA', 'contingencia@teste.local')",
				"INSERT INTO CONTINGENCIALOGINUNICO (CODUSU, TIPO, DHOCORRENCIA) VALUES (25101, 'TIPO', SYSDATE)");
		try {
			assertTrue(ApplicationServer.runJobBean(LoginUnicoJobBean.class.getName()));
			assertEquals(BigDecimal.ONE, new BigDecimal(value("SELECT COUNT(*) FROM CONTINGENCIALOGINUNICO WHERE CODUSU = 25101").toString()));
		} finally {
			sql("DELETE FROM CONTINGENCIALOGINUNICO WHERE CODUSU = 25101", "DELETE FROM TSIUSU WHERE CODUSU = 25101");
		}
	}
}
