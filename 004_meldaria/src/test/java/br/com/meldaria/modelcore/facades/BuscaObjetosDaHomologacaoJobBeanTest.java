package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J204: copying the homologation objects' status needs the licensed client; without a licence the run ends untouched. */
public class BuscaObjetosDaHomologacaoJobBeanTest extends JobTestCase {

	@Test
	public void endsWithoutWritingWhenNoLicensedClientIsKnown() throws Exception {
		long before = ((Number) value("SELECT COUNT(*) FROM TPOSOH")).longValue();
		assertTrue(ApplicationServer.runJobBean(BuscaObjetosDaHomologacaoJobBean.class.getName()));
		assertEquals(before, ((Number) value("SELECT COUNT(*) FROM TPOSOH")).longValue());
	}
}
