package br.com.meldaria.modelcore.comercial;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J297: the main prints the modulo-11 check digits of the numbers 12..23, with and without the flag. */
public class JboletoSwMainTest extends JobTestCase {

	@Test
	public void printsTheModulo11CheckDigitsOfEachNumber() throws Exception {
		String[] lines = runMain();
		assertEquals(26, lines.length);
		assertEquals("-- true --", lines[0]);
		assertEquals("i: 12 dv: 4", lines[1]);
		assertEquals("i: 15 dv: 9", lines[4]);
		assertEquals("i: 19 dv: 0", lines[8]);
		assertEquals("-- false --", lines[13]);
		assertEquals("i: 12 dv: 4", lines[14]);
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			JboletoSw.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
