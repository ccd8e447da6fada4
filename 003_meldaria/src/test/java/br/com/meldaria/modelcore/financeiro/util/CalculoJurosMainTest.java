package br.com.meldaria.modelcore.financeiro.util;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J311: the main prints a compound-interest sample. */
public class CalculoJurosMainTest extends JobTestCase {

	@Test
	public void printsTheCompoundInterestOf1500At1PercentFor32Months() throws Exception {
		assertArrayEquals(new String[] { "562.4110177966461" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CalculoJuros.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
