/*
 * Switches the TSIVARBD refresh parameter on, runs the scheduled action while capturing everything
 * printed to standard output, and switches the parameter off again. The action passes when nothing
 * printed contains its error message.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J256: switched on, the action has the database refresh its variables through STP_SET_TSIVARBD, and reports no error. */
public class AtualizadorTSIVARBDScheduleActionTest extends JobTestCase {

	@Test
	public void refreshesTheDatabaseVariablesWhenSwitchedOn() throws Exception {
		// Only an UPDATE, so the parameter row must already exist for the switch to take effect.
		sql("UPDATE TSIPAR SET LOGICO = 'S' WHERE CHAVE = 'br.com.meldaria.atualiza.tsivarbd.job' AND CODUSU = 0");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The action's errors show up only as printed text, so standard output is captured, with
		// autoflush so nothing is lost.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ApplicationServer.runScheduledAction(AtualizadorTSIVARBDScheduleAction.class.getName(), "J256");
		} finally {
			// Standard output is restored before the assertion, so that a failure message still
			// reaches the console.
			System.setOut(out);
			sql("UPDATE TSIPAR SET LOGICO = 'N' WHERE CHAVE = 'br.com.meldaria.atualiza.tsivarbd.job' AND CODUSU = 0");
		}
		assertFalse(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Erro ao executar o job"));
	}
}
