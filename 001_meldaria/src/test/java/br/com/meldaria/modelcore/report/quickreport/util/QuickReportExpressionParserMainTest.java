package br.com.meldaria.modelcore.report.quickreport.util;

import static org.junit.Assert.assertArrayEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J321: the main prints a parsed sample expression. */
public class QuickReportExpressionParserMainTest extends JobTestCase {

	@Test
	public void quotesAreTurnedIntoDoubleQuotesAndTheCodesIntoText() throws Exception {
		assertArrayEquals(new String[] { "alguma coisa + \"/\" + outra coisa " }, runMain());
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			QuickReportExpressionParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
