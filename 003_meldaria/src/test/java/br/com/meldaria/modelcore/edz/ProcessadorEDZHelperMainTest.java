package br.com.meldaria.modelcore.edz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J306: the main takes characters 1..6 of the five-letter "teste". */
public class ProcessadorEDZHelperMainTest extends JobTestCase {

	@Test
	public void theSubstringPastTheEndOfTheWordFails() throws Exception {
		try {
			runMain();
			fail("\"teste\" has five characters");
		} catch (StringIndexOutOfBoundsException e) {
			assertEquals("begin 1, end 6, length 5", e.getMessage());
		}
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ProcessadorEDZHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
