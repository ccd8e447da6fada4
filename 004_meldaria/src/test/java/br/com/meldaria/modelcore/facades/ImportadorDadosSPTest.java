package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J287: the spreadsheet importer lists, beside its standard templates, the other dictionary tables that match the filter. */
public class ImportadorDadosSPTest extends JobTestCase {

	@Test
	public void getListaEntidadesListsTheOtherTablesOfTheFilter() throws Exception {
		JsonArray lista = call("ImportadorDadosSP.getListaEntidades", "{\"filtro\": \"tsiavi\"}").getAsJsonArray("listaPesquisa");
		assertEquals(lista.toString(), 1, lista.size());
		JsonObject tabela = lista.get(0).getAsJsonObject();
		assertEquals("TSIAVI", tabela.get("nome").getAsString());
		assertEquals("TSIAVI.zip", tabela.get("template").getAsString());
		assertEquals("Não", tabela.get("padrao").getAsString());
	}
}
