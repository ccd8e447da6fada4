package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J61: the MD-e XML download runs only for a licence of the MD-e or the import portal, which this installation lacks. */
public class DownloadXmlMDeJobBeanTest extends JobTestCase {

	@Test
	public void downloadsNothingWithoutTheMDeLicence() throws Exception {
		String chave = "35240161000000000100550010000006111000006110";
		sql("INSERT INTO TGFEMP (CODEMP, UTILIZAMDE, NFE, ATIVO) VALUES (6101, 'S', '1', 'S')",
				"INSERT INTO TGFIXN (NUARQUIVO, CODEMP, CHAVEACESSO, SITUACAOMDE, SITUACAONFE) VALUES (6101, 6101, '" + chave + "', '1', '1')");
		try {
			ApplicationServer.runJobBean(DownloadXmlMDeJobBean.class.getName());
			assertNull(value("SELECT XML FROM TGFIXN WHERE NUARQUIVO = 6101"));
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TGFMDELOG WHERE CHAVEACESSO = ?", chave)).longValue());
		} finally {
			sql("DELETE FROM TGFEMP WHERE CODEMP = 6101");
		}
	}
}
