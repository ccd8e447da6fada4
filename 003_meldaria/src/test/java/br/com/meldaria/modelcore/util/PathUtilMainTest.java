package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J327: the main times generatePathID and prints two path ids. */
public class PathUtilMainTest extends JobTestCase {

	@Test
	public void printsTheTimeAndTheIdsOfTwoPaths() throws Exception {
		String[] lines = runMain();
		assertEquals(3, lines.length);
		assertTrue(lines[0], lines[0].matches("tempo: \\d+"));
		assertEquals("f899139df5e1059396431415e770c6dd", lines[1]);
		assertEquals("e96525919bf085ec0b15ff56e38eb7ec", lines[2]);
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			PathUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
