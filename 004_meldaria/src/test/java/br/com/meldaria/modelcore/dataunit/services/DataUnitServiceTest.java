package br.com.meldaria.modelcore.dataunit.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dataunit.DataUnitDataType;
import br.com.meldaria.modelcore.dataunit.DataUnitFilter;
import br.com.meldaria.modelcore.dataunit.DataUnitFilterParam;
import br.com.meldaria.modelcore.dataunit.DataUnitResult;
import br.com.meldaria.modelcore.util.resource.ResourceURI;
import br.com.meldaria.test.JobTestCase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

/** J352: the HTML5 data-unit layer loads an entity's records named by a dd:// resource. */
public class DataUnitServiceTest extends JobTestCase {

	@Test
	public void loadsTheRecordsOfTheEntityThatTheFilterSelects() throws Exception {
		// Group 5353 meets CODGRUPO >= 5352 but not NOMEGRUPO = 'UNIDADE', so a total of 1 shows
		// that both conditions of the filter apply.
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (5352, 'UNIDADE')", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (5353, 'OUTRA')");
		// the signed-in user, as the program's login makes it
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1);
		auth.setLocale("pt_BR");
		auth.makeCurrent();
		try {
			// Parameter values are passed as text and tagged with DataUnitDataType, so CODGRUPO is
			// bound as NUMBER 5352 and NOME as TEXT UNIDADE.
			DataUnitResult result = new DataUnitService().loadRecords(ResourceURI.of("dd://GrupoUsuario/br.com.meldaria.grupos"), 10, 0,
					List.of(new DataUnitFilter("grupo", "this.CODGRUPO >= :CODGRUPO AND this.NOMEGRUPO = :NOME",
							List.of(new DataUnitFilterParam("CODGRUPO", DataUnitDataType.NUMBER, "5352"), new DataUnitFilterParam("NOME", DataUnitDataType.TEXT, "UNIDADE")))),
					null, null);

			// Reading the result through its Gson tree ties the assertions to the serialised field
			// names total, records, dataUnitName and id.
			JsonObject json = new Gson().toJsonTree(result).getAsJsonObject();
			assertEquals(1, json.get("total").getAsInt());
			JsonObject record = json.getAsJsonArray("records").get(0).getAsJsonObject();
			assertEquals("dd://GrupoUsuario/br.com.meldaria.grupos", record.get("dataUnitName").getAsString());
			// A key field is nested as id, then field name, then value, and the value comes back
			// as the text 5352.
			assertEquals("5352", record.getAsJsonObject("id").getAsJsonObject("CODGRUPO").get("value").getAsString());
		} finally {
			// Unregistering in finally keeps the current user out of later tests.
			AuthenticationInfo.unregistry();
		}
	}
}
