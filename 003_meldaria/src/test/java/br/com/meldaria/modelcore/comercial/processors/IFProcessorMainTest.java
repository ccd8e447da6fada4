package br.com.meldaria.modelcore.comercial.processors;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J300: the main rewrites a sample IF expression into the evaluator's form. */
public class IFProcessorMainTest extends JobTestCase {

	@Test
	public void rewritesTheIfIntoAConditionalWithEqualsCalls() throws Exception {
		assertArrayEquals(new String[] { "50+( (((3).equals(1 OR 3).equals(5))|(3).equals(4)||(!(tres).equals(3) and 2).equals(1)) ? 0 : 10)" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			IFProcessor.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
