package br.com.meldaria.modelcore.util.resource;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J330: the main parses a sample param:// URI. */
public class ResourceURIMainTest extends JobTestCase {

	@Test
	public void printsThePartsOfTheUriAndEachParameter() throws Exception {
		assertArrayEquals(new String[] { "application", "null", "param", "null", "MODREGCENTRAL,USATABPRECO", "MODREGCENTRAL", "USATABPRECO" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ResourceURI.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
