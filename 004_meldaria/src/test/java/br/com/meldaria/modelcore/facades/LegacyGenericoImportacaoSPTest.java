package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J289: the legacy-data importer lists, beside its standard templates, the other dictionary tables that match the filter. */
public class LegacyGenericoImportacaoSPTest extends JobTestCase {

	@Test
	public void getListaEntidadesListsTheOtherTablesOfTheFilter() throws Exception {
		JsonArray lista = call("LegacyGenericoImportacaoSP.getListaEntidades", "{\"filtro\": \"trplog\"}").getAsJsonArray("listaPesquisa");
		assertEquals(lista.toString(), 1, lista.size());
		JsonObject tabela = lista.get(0).getAsJsonObject();
		assertEquals("TRPLOG", tabela.get("nome").getAsString());
	}
}
