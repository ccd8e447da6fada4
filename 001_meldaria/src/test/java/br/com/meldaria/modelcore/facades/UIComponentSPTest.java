/*
 * Covers two calls of the UI component service: the distinct values of one field of an entity for
 * a multi-select list, and the saved selection of such a list. The second test saves a form
 * configuration through FormConfig first and restores it in finally, so the selection it reads is
 * the one it wrote.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** J179: the multi-list of an entity's distinct values of one field, none selected yet; the items a user saved are answered
 * with the entity's presentation field. */
public class UIComponentSPTest extends JobTestCase {

	@Test
	public void listsTheDistinctValuesOfAField() throws Exception {
		// Two of the three groups share the name 'LISTA17901 A', so a distinct list must give two
		// entries, not three.
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17901, 'LISTA17901 A')", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17902, 'LISTA17901 B')",
				"INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (17903, 'LISTA17901 A')");
		List<String> itens = new ArrayList<String>();
		for (JsonElement item : call("UIComponentSP.getProviderMultiList", "{\"entityName\":\"GrupoUsuario\",\"resourceId\":\"tela17901\",\"distinctFieldName\":\"NOMEGRUPO\"}")
				.getAsJsonArray("itens")) {
			// The LISTA17901 prefix ignores any other groups already in the table.
			if (item.getAsJsonObject().get("value").getAsString().startsWith("LISTA17901")) {
				itens.add(item.getAsJsonObject().get("description").getAsString() + ":" + item.getAsJsonObject().get("selected").getAsBoolean());
			}
		}
		// Sorting removes any dependence on the order in which the service answers the items.
		Collections.sort(itens);
		assertEquals("[LISTA17901 A:false, LISTA17901 B:false]", itens.toString());
	}
	@Test
	public void answersTheItemsTheUserSavedWithTheirPresentationField() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (17904, 'PARCEIRO 17904')");
		try {
			// allSelecteds false with one item saves a selection of partner 17904 alone under the
			// name tela17904, which the next call reads as its resourceId.
			callXml("FormConfig.saveFormConfig", "<formConfig configName=\"tela17904\" allSelecteds=\"false\"><item value=\"17904\"/></formConfig>");
			JsonObject config = call("UIComponentSP.getConfigMultiList", "{\"entityName\":\"Parceiro\",\"resourceId\":\"tela17904\"}");
			assertFalse(config.get("allSelecteds").getAsBoolean());
			// The item comes back described by the partner's NOMEPARC, not by the stored code
			// 17904.
			assertEquals("PARCEIRO 17904", config.getAsJsonArray("itens").get(0).getAsJsonObject().get("description").getAsString());
		} finally {
			// Restoring the configuration under the same name undoes the save above before the
			// partner row is deleted.
			callXml("FormConfig.restoreFormConfig", "<formConfig configName=\"tela17904\"/>");
			sql("DELETE FROM TGFPAR WHERE CODPARC = 17904");
		}
	}
}
