package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J325: the main validates a sample code against a five-level mask. */
public class MGEUtilsMainTest extends JobTestCase {

	@Test
	public void aCodeWithOnlyTheFirstLevelFilledIsAccepted() throws Exception {
		assertArrayEquals(new String[] { "" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			MGEUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
