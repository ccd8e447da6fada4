package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * J181: a custom view is created in the database from its row and read back from the database into its row, each
 * stamping the row's synchronization; refreshing a view the database does not hold is refused, the row left as it was.
 */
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

	@Test
	public void createsTheViewInTheDatabaseAndReadsItBack() throws Exception {
		sql("INSERT INTO VIEWCUSTOMIZADA (NUVIEW, NOME, SELECTVIEW) VALUES (5182, 'VW_J181_NOMES', 'SELECT CODUSU, NOMEUSU FROM TSIUSU')");
		try {
			call("ViewCustolizadaSP.cr", "{\"nuView\": 5182}");
			assertNotNull(value("SELECT DHSINC FROM VIEWCUSTOMIZADA WHERE NUVIEW = 5182"));
			assertEquals("SUP", value("SELECT NOMEUSU FROM VW_J181_NOMES WHERE CODUSU = 0"));

			sql("UPDATE VIEWCUSTOMIZADA SET SELECTVIEW = NULL, DHSINC = NULL WHERE NUVIEW = 5182");
			call("ViewCustolizadaSP.ba", "{\"nuView\": 5182}");
			String selectView = String.valueOf(value("SELECT SELECTVIEW FROM VIEWCUSTOMIZADA WHERE NUVIEW = 5182"));
			assertTrue(selectView, selectView.toUpperCase().contains("TSIUSU"));
			assertNotNull(value("SELECT DHSINC FROM VIEWCUSTOMIZADA WHERE NUVIEW = 5182"));
		} finally {
			sql("DROP VIEW IF EXISTS VW_J181_NOMES", "DELETE FROM VIEWCUSTOMIZADA WHERE NUVIEW = 5182");
		}
	}
}
