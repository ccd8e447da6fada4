package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J181: refreshing a custom view from the database refuses a view the database does not hold, and leaves its row as it was. */
public class ViewCustolizadaSPTest extends JobTestCase {

	@Test
	public void refusesToRefreshAViewTheDatabaseDoesNotHold() throws Exception {
		sql("INSERT INTO VIEWCUSTOMIZADA (NUVIEW, NOME, SELECTVIEW) VALUES (5181, 'VW_J181_USUARIOS', 'SELECT CODUSU FROM TSIUSU')");
		try {
			JsonObject response = call("ViewCustolizadaSP.ba", "{\"nuView\": 5181}", 0);
			assertEquals("View não existe no banco de dados.", response.get("statusMessage").getAsString());
			assertNull(value("SELECT DHSINC FROM VIEWCUSTOMIZADA WHERE NUVIEW = 5181"));
		} finally {
			sql("DELETE FROM VIEWCUSTOMIZADA WHERE NUVIEW = 5181");
		}
	}
}
