package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.File;

import org.junit.Test;

/** J293: one data extraction (job uid = its code); the maker's query access check, which stays refusing, stops it. */
public class ExtratorDadosScheduleActionTest extends JobTestCase {

	@Test
	public void writesNoFileWhenTheQueryAccessCheckRefuses() throws Exception {
		File base = repository();
		sql("INSERT INTO TSIEXT (CODEXTRACAO, DESCRICAO, CONSULTA, FORMATO, NOMEARQUIVO, DESTINOARQUIVO)"
				+ " VALUES (29301, 'Empresas', 'SELECT NOMEFANTASIA FROM TSIEMP', 'csv', 'empresas', 'REPOSITORY')");
		ApplicationServer.runScheduledAction(ExtratorDadosScheduleAction.class.getName(), "29301");
		assertFalse(new File(base, "Extrator de Dados/Empresas").exists());
	}
}
