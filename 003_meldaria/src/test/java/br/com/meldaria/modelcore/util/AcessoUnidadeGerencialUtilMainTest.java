package br.com.meldaria.modelcore.util;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J323: the main prints the level of a sample management-unit code under the mask parameter. */
public class AcessoUnidadeGerencialUtilMainTest extends JobTestCase {

	@Test
	public void printsTheCodeCutAfterItsLastFilledLevel() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.unidadegerencial', 0, 'T', '99.99.99.99.99')");
		assertArrayEquals(new String[] { "020402" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			AcessoUnidadeGerencialUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
