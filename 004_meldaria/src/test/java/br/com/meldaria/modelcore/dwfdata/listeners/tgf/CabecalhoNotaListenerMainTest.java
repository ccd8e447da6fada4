package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J305: the main prints where the empty string is found in "E-I-A-S". */
public class CabecalhoNotaListenerMainTest extends JobTestCase {

	@Test
	public void printsThatTheEmptyStringIsFoundAtTheStart() throws Exception {
		assertArrayEquals(new String[] { "0" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CabecalhoNotaListener.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
