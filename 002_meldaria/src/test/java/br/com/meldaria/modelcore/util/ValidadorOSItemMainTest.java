package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J329: the main checks the five time-overlap cases for two sample periods. */
public class ValidadorOSItemMainTest extends JobTestCase {

	@Test
	public void thePeriodsStartingTogetherOverlap() throws Exception {
		assertArrayEquals(new String[] { "Erro : [900,1200] [900,1600]" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ValidadorOSItem.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
