package br.com.meldaria.modelcore.comercial;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J294: the main evaluates its nested IF cost formula with no field values given. */
public class AvaliadorFormulaMainTest extends JobTestCase {

	@Test
	public void evaluatingTheSampleFormulaWithoutFieldValuesReportsTheFirstUnknownField() throws Exception {
		try {
			runMain();
			fail("the formula's fields have no values");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Erro ao avaliar a fórmula: IF(queParcDM.CODTAB=3,"));
			assertTrue(e.getMessage(), e.getMessage().contains("Class or variable not found: QUEPARCDM.CODTAB"));
		}
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			AvaliadorFormula.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
