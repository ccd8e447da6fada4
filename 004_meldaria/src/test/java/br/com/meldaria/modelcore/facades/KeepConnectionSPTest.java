/*
 * Creates an APS keep-alive connection for a user through the home looked up by its JNDI name. It
 * checks that the TSIKPC row copies the user's INTERNO and sets APS to S, and that validation
 * resolves the user name and device ID. After destruction, validation returns null and the row is
 * gone.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

/** J243: the APS keep-alive connections, reached as the code reaches them: through the home's JNDI name. */
public class KeepConnectionSPTest extends JobTestCase {

	@Test
	public void conexaoCriadaValeAteSerDestruida() throws Exception {
		// The MERGE keyed on CODUSU makes the user row exist whether or not an earlier run left
		// it; the connection row must copy its INTERNO value.
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, ATIVO, INTERNO) KEY (CODUSU) VALUES (24301, 'APS24301', 0, 'S', 'segredo')");
		KeepConnectionSP keep = ((KeepConnectionSPHome) new InitialContext().lookup(KeepConnectionSPHome.JNDI_NAME)).create();
		Map<String, String> aparelho = new HashMap<String, String>();
		aparelho.put("tipoAparelho", "ANDROID");
		aparelho.put("idAparelho", "A-24301");
		aparelho.put("appName", "vendas");
		aparelho.put("isAppMeldaria", "TRUE");

		String keepID = keep.createKeepConnection(new BigDecimal(24301), aparelho);

		assertEquals("segredo", value("SELECT INTERNO FROM TSIKPC WHERE KEEPID = ?", keepID));
		assertEquals("S", value("SELECT APS FROM TSIKPC WHERE KEEPID = ?", keepID));
		KeepConnectionSPBean.KeepConnectionInfo info = keep.validateKeepConnection(keepID);
		assertEquals("APS24301", info.getNomeUsu());
		assertEquals("A-24301", info.getAparelhoID());

		keep.destroyKeepConnection(keepID);

		assertNull(keep.validateKeepConnection(keepID));
		assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TSIKPC WHERE KEEPID = ?", keepID)).longValue());
	}
}
