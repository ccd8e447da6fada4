package br.com.meldaria.modelcore.evo;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J307: the main prints the resource ids of the manager profile for this product. */
public class ProfilesUtilMainTest extends JobTestCase {

	@Test
	public void printsTheManagerResourcesOfThisProductOnly() throws Exception {
		String[] lines = runMain();
		assertEquals(10, lines.length);
		assertEquals("resourceID: br.com.meldaria.fin.con.agendaFinanceira", lines[0]);
		assertEquals("resourceID: br.com.meldaria.comercial.analise.con.gerente.online", lines[2]);
		assertEquals("resourceID: br.com.meldaria.apuracao.resultado", lines[9]);
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ProfilesUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
