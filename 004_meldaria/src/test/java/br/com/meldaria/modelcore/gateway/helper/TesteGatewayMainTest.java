package br.com.meldaria.modelcore.gateway.helper;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J314: the main builds a nested response map from two dotted paths. */
public class TesteGatewayMainTest extends JobTestCase {

	@Test
	public void bothPathsEndInTheSameNestedMap() throws Exception {
		assertArrayEquals(new String[] { "{Parceiro={Endereco={Cidade={UF=MG, NOMECID=São Gotardo}}}}" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			TesteGateway.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
