package br.com.meldaria.modelcore.gateway.entity;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J312: the main prints the criteria built for a sample partner and their values. */
public class ParceiroValidationMainTest extends JobTestCase {

	@Test
	public void printsTheCaseInsensitiveCriteriaAndItsValues() throws Exception {
		assertArrayEquals(new String[] { "ignoreCase(NOMEPARC) = ignoreCase(?) AND ignoreCase(CGC_CPF) = ignoreCase(?) AND ignoreCase(IDENTINSCESTAD) = ignoreCase(?)",
				"Parceiro Exemplo", "000000000", "00000000" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ParceiroValidation.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
