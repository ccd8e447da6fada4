package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J170: the record count of a form's table, and no count for a name that is no table name. */
public class DynaformBuilderTest extends JobTestCase {

	@Test
	public void countsTheRecordsOfTheFormsTable() throws Exception {
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17001, 'FORM 17001')", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17002, 'FORM 17002')");
		String expected = String.valueOf(value("SELECT COUNT(1) FROM TSIGRU"));
		assertEquals(expected, callXml("DynaformBuilder.getRecordCount", "<entity name=\"TSIGRU\"/>").getChildText("count"));
		assertEquals("Erro interno: Nome de tabela inválido para o serviço 'getRecordCount'.",
				failXml("DynaformBuilder.getRecordCount", "<entity name=\"TSIGRU WHERE 1=1\"/>"));
	}
}
