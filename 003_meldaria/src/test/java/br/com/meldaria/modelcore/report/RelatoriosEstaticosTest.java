/*
 * Checks the static report registry in two ways. Initialising the query builder class registers
 * each bundled report under its type. A load whose XML declares a different type fails and
 * registers nothing.
 */
package br.com.meldaria.modelcore.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J358: the static report registry, loaded from its bundled XML when the report query builder comes in. */
public class RelatoriosEstaticosTest extends JobTestCase {

	@Test
	public void theQueryBuilderRegistersEachStaticReportByItsType() throws Exception {
		// Initialising this class is the step the test relies on to fill the registry before the
		// lookups.
		Class.forName("br.com.meldaria.modelcore.util.MGEQueryBuilder");
		for (String tipo : new String[] { "ESTRCTB2", "BASRUSU", "BASRBAI", "BASRCID", "BASRENDE", "BASRCOT", "FINRTOP", "FINRNATR", "BASRCUS", "FINRTTIT" }) {
			assertEquals(tipo, RelatoriosEstaticos.getRelatorioInfo(tipo).getTipo());
		}
	}

	@Test
	public void aFileDeclaringAnotherTypeIsNotRegistered() throws Exception {
		try {
			// The file declares FINRTTIT, so it does not match the requested type.
			RelatoriosEstaticos.load("FINRTIT5358", "FINRTTIT.xml");
			fail("the file declares FINRTTIT");
		} catch (IllegalStateException e) {
			// The mismatch text is on the cause wrapped by the IllegalStateException, not on the
			// exception itself.
			assertEquals("Tipo definido no xml de configuração ('FINRTTIT') diferente do esperado no carregamento ('FINRTIT5358').", e.getCause().getMessage());
		}
		// The failed load leaves the requested type absent from the registry.
		assertNull(RelatoriosEstaticos.getRelatorioInfo("FINRTIT5358"));
	}
}
