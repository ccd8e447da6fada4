package br.com.meldaria.modelcore.comercial;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J296: the main prints two values formatted with a point and with a comma. */
public class GeradorXmlNFeMainTest extends JobTestCase {

	@Test
	public void printsTwoDecimalsWithPointAndWithComma() throws Exception {
		assertArrayEquals(new String[] { "2.55", "8,55" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			GeradorXmlNFe.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
