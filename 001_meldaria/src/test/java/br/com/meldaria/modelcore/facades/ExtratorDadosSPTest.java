/*
 * Runs a data extraction at once and expects an error status, with the run time and the same error
 * message written back to the TSIEXT row. It then checks that the failed run is listed with status
 * 1 and that invalidating it marks it invalid. A second test checks that the category list names
 * each category once and drops rows without one.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.helper.ExtratorDadosHelper.InfoExtracao;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.jdom.Element;
import org.junit.Test;

/** J285: "run now" of a data extractor; the maker's query access check, which stays refusing, stops it and the refusal is recorded;
 * the failed run is listed with its error until invalidated. */
public class ExtratorDadosSPTest extends JobTestCase {

	@Test
	public void executarAgoraRecordsTheRefusalOfTheQueryCheck() throws Exception {
		sql("INSERT INTO TSIEXT (CODEXTRACAO, DESCRICAO, CONSULTA, FORMATO, NOMEARQUIVO, DESTINOARQUIVO)"
				+ " VALUES (28501, 'Empresas agora', 'SELECT NOMEFANTASIA FROM TSIEMP', 'csv', 'empresas', 'REPOSITORY')");
		Element resposta = callXml("ExtratorDadosSP.executarAgora", "<param codExtracao=\"28501\"/>");
		assertEquals("erro", resposta.getAttributeValue("status"));
		// This column is set even though the run failed, so it records attempts as well as
		// successes.
		assertNotNull(value("SELECT DHULTEXEC FROM TSIEXT WHERE CODEXTRACAO = 28501"));
		// The column is cast to read it as a string; it must equal, word for word, the message the
		// call answered.
		assertEquals(resposta.getAttributeValue("msgErro"), value("SELECT CAST(LOGERRO AS VARCHAR2(4000)) FROM TSIEXT WHERE CODEXTRACAO = 28501"));

		// the failed run stays listed with its error until invalidated
		String emExecucao = call("ExtratorDadosSP.getInfoProcessosEmExecucao", "{}").toString();
		// The JSON is matched as text, so the exact spacing of keys and values matters.
		assertTrue(emExecucao, emExecucao.contains("\"codConfig\":28501") && emExecucao.contains("\"status\":1"));
		callXml("ExtratorDadosSP.invalidarExtracao", "<param CODEXTRACAO=\"28501\"/>");
		assertTrue(InfoExtracao.getInstance().isInvalid(28501));
		// InfoExtracao is a shared singleton; removing the config keeps this run out of other
		// tests' listings.
		InfoExtracao.getInstance().removeConfig(28501);
	}

	@Test
	public void listarCategoriasNamesEachCategoryOnceAndLeavesOutRowsWithNone() throws Exception {
		sql("INSERT INTO TSIEXT (CODEXTRACAO, DESCRICAO, CATEGORIA) VALUES (28511, 'Vendas do dia', 'Vendas')",
				"INSERT INTO TSIEXT (CODEXTRACAO, DESCRICAO, CATEGORIA) VALUES (28512, 'Vendas do mês', 'Vendas')",
				"INSERT INTO TSIEXT (CODEXTRACAO, DESCRICAO) VALUES (28513, 'Sem categoria')");
		try {
			JsonObject resposta = call("ExtratorDadosSP.listarCategorias", "{}");
			// The two 'Vendas' rows collapse to one, and the row with no CATEGORIA adds nothing.
			assertEquals("[\"Vendas\"]", resposta.get("result").toString());
		} finally {
			// The cleanup runs in finally so the seeded rows never reach other tests' category
			// lists.
			sql("DELETE FROM TSIEXT WHERE CODEXTRACAO IN (28511, 28512, 28513)");
		}
	}
}
