package br.com.meldaria.modelcore.gateway.helper;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J313: the main prints the appkeys of a sample JSON list. */
public class SincronizeAppkeyHelperMainTest extends JobTestCase {

	@Test
	public void printsEachAppkeyAsJson() throws Exception {
		assertArrayEquals(new String[] { "\"abacaxi\"", "\"banana\"", "\"maçã\"" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SincronizeAppkeyHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
