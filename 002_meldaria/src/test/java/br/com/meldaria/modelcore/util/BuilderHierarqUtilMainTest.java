package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J324: the main applies a sample hierarchy mask to 1234567. */
public class BuilderHierarqUtilMainTest extends JobTestCase {

	@Test
	public void printsTheValueSplitByTheMask() throws Exception {
		assertArrayEquals(new String[] { "12.345.67" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			BuilderHierarqUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
