package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** J278: the gateway validations need the base's registration, found by the inspector's hidden query: each validation ends there and is logged. */
public class CarimbadorSchedulerTest extends JobTestCase {

	@Test
	public void theValidationsEndAtTheBaseRegistration() throws Exception {
		PrintStream saida = System.out;
		PrintStream erros = System.err;
		ByteArrayOutputStream registro = new ByteArrayOutputStream();
		PrintStream captura = new PrintStream(registro, true, "UTF-8");
		System.setOut(captura);
		System.setErr(captura);
		try {
			ApplicationServer.runScheduledAction(CarimbadorScheduler.class.getName(), "J278");
		} finally {
			System.setOut(saida);
			System.setErr(erros);
		}
		String log = registro.toString("UTF-8");
		assertTrue(log, log.contains("Erro na execucao da validacao Blacklist - Gateway") && log.contains("because \"rb\" is null"));
	}
}
