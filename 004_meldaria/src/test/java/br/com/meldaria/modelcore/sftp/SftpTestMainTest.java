package br.com.meldaria.modelcore.sftp;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J322: the main sends a placeholder file by SFTP when it exists. */
public class SftpTestMainTest extends JobTestCase {

	@Test
	public void withoutThePlaceholderFileNothingIsSent() throws Exception {
		assertArrayEquals(new String[] { "Verificar o caminho do arquivo" }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			SftpTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
