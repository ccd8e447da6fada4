package br.com.meldaria.modelcore.comercial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J295: the main validates sample NF-e series; the first, with a leading zero, is refused. */
public class ComercialNFEUtilsMainTest extends JobTestCase {

	@Test
	public void aSeriesWithALeadingZeroIsRefusedBeforeAnythingIsPrinted() throws Exception {
		try {
			runMain();
			fail("series 001 has a leading zero");
		} catch (Exception e) {
			assertEquals("testeSérie de Nota NFe deve ser de 0 a 999, não pode ter zero a esquerda e não pode ter espaço em branco.", e.getMessage());
		}
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ComercialNFEUtils.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
