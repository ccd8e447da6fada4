package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J170: the record count of a form's table, and no count for a name that is no table name; a screen helper's fields
 * left out of the form, as the conference area's label field while no WMS company prints labels.
 */
public class DynaformBuilderTest extends JobTestCase {

	@Test
	public void countsTheRecordsOfTheFormsTable() throws Exception {
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17001, 'FORM 17001')", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17002, 'FORM 17002')");
		String expected = String.valueOf(value("SELECT COUNT(1) FROM TSIGRU"));
		assertEquals(expected, callXml("DynaformBuilder.getRecordCount", "<entity name=\"TSIGRU\"/>").getChildText("count"));
		assertEquals("Erro interno: Nome de tabela inválido para o serviço 'getRecordCount'.",
				failXml("DynaformBuilder.getRecordCount", "<entity name=\"TSIGRU WHERE 1=1\"/>"));
	}

	@Test
	public void theConferenceAreaScreenShowsTheSeparationLabelOnlyWhereAWmsCompanyPrintsLabels() throws Exception {
		String pedido = "{\"entityName\":\"AreaConferencia\",\"resourceId\":\"res.j170\",\"includeKeys\":[\"nenhuma\"],"
				+ "\"helperClassName\":\"br.com.meldaria.modelcore.helper.AreaConferenciaDynaformHelper\"}";
		assertTrue(ignorados(pedido).contains("TGWARC.IMPSEP"));
		sql("INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, IMPETIQVOLCONF) VALUES (17011, 'S', 'S')");
		try {
			assertFalse(ignorados(pedido).contains("TGWARC.IMPSEP"));
		} finally {
			sql("DELETE FROM TGFEMP WHERE CODEMP = 17011");
		}
	}

	private static String ignorados(String pedido) throws Exception {
		return String.valueOf(call("DynaformBuilder.getDynaformInitProperties", pedido).getAsJsonObject("configs").getAsJsonObject("dynaform.helper").get("ignoredFields"));
	}
}
