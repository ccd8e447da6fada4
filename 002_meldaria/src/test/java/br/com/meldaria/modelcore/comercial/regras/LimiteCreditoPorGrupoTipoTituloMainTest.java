package br.com.meldaria.modelcore.comercial.regras;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J301: the main prints the calendar fields of 30 December 2100. */
public class LimiteCreditoPorGrupoTipoTituloMainTest extends JobTestCase {

	@Test
	public void printsDayMonthAndYearOfTheFixedDate() throws Exception {
		assertArrayEquals(new String[] { "30", "11", "2100" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			LimiteCreditoPorGrupoTipoTitulo.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
