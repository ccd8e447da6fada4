package br.com.meldaria.modelcore.comercial.nfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;

/** J299: the main prints the current time in Acre and the time zone of Bahia. */
public class NfeTimeZoneMainTest extends JobTestCase {

	@Test
	public void printsTheTimeOfAcreAndTheOffsetOfBahia() throws Exception {
		LocalDateTime acre = LocalDateTime.now(ZoneId.of("America/Rio_Branco"));
		String[] lines = runMain();
		long diff = Duration.between(acre, Timestamp.valueOf(lines[0]).toLocalDateTime()).abs().getSeconds();
		assertTrue(lines[0] + " is not the time in Acre, " + acre, diff < 60);
		assertEquals("-03:00", lines[1]);
	}

	/** Runs the main as it is and answers the lines it prints. */
	private static String[] runMain() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			NfeTimeZone.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8").split("\\R");
	}
}
