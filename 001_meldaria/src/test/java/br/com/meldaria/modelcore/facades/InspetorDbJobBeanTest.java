package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J248: after its minute's wait the inspector finds no connection to the licence server and stops; its log goes to
 * the mail queue, whose address, subject and text are hidden strings (none decoded), so the mail names no address.
 */
public class InspetorDbJobBeanTest extends JobTestCase {

	@Test
	public void queuesItsLogMailWithNoAddress() throws Exception {
		Object antes = value("SELECT NVL(MAX(CODFILA), 0) FROM TMDFMG");
		try {
			ApplicationServer.runJobBean(InspetorDbJobBean.class.getName());
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE CODFILA > ? AND STATUS = 'Pendente' AND TIPOENVIO = 'E'"
					+ " AND EMAIL IS NULL AND ASSUNTO IS NULL", antes)).longValue());
		} finally {
			sql("DELETE FROM TMDFMG WHERE CODFILA > " + antes);
		}
	}
}
