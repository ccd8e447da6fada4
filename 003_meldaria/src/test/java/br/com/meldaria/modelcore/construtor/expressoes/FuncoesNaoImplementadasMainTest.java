/*
 * Runs the formula-function catalogue's main with standard output captured and checks that each
 * function's description line is followed by its signature line. runMain swaps System.out for a
 * UTF-8 buffer, calls the main, restores the stream in a finally block and splits the text on any
 * line break.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J304: the main prints the catalogue of formula functions. */
public class FuncoesNaoImplementadasMainTest extends JobTestCase {

	@Test
	public void printsEachFunctionWithItsDescriptionAndSignature() throws Exception {
		String out = String.join("\n", runMain());
		assertTrue(out, out.contains("Info: Retorna o tipo de dado de <Exp>\ntypeOf(Object a)\n"));
		assertTrue(out, out.contains("Info: Texto[linha] (Tamanho)\nlinha(String a, int b, int c)\n"));
		assertTrue(out, out.contains("Info: Valor booleano\nTRUE()\n"));
		// The main method's own signature must not show up in the printed catalogue.
		assertTrue(out, !out.contains("main("));
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			FuncoesNaoImplementadas.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
