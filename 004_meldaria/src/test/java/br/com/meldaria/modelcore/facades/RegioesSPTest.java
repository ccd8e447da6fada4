/*
 * Links price tables to regions and removes the links, reading the result from TSIREG's CODTAB
 * column, so each region holds at most one table.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J98: regions linked to and unlinked from price tables. */
public class RegioesSPTest extends JobTestCase {

	@Test
	public void linksAPriceTableToARegionAndUnlinksIt() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (9801, 'SUL')", "INSERT INTO TSIREG (CODREG, NOMEREG) VALUES (9801, 'PARANA')");
		// IS_INSERT true gives table 9801 to region 9801 directly.
		call("RegioesSP.vinculaTabelaRegiao", "{\"CODTAB\":9801,\"CODREG\":9801,\"IS_INSERT\":true}");
		// The check answers whether the pair is already linked and the name of the linked table,
		// here SUL.
		JsonObject found = call("RegioesSP.existeTabelaVinculada", "{\"CODTAB\":9801,\"CODREG\":9801}");
		assertTrue(found.get("EXISTE_JA_VINCULADA").getAsBoolean());
		assertEquals("SUL", found.get("NOME_TABELA_VINCULADA").getAsString());

		call("RegioesSP.removeTabelaVinculada", "{\"CODTAB\":9801,\"CODREG\":9801}");
		// Removing the link leaves the region's CODTAB null.
		assertNull(value("SELECT CODTAB FROM TSIREG WHERE CODREG = 9801"));
	}

	/** Moving a link (no insert) takes the table from the selected region before giving it to the new one. */
	@Test
	public void movesTheLinkFromTheSelectedRegion() throws Exception {
		// Region 9811 starts with table 9811 and region 9812 with none.
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (9811, 'NORTE')", "INSERT INTO TSIREG (CODREG, NOMEREG, CODTAB) VALUES (9811, 'PARA', 9811)",
				"INSERT INTO TSIREG (CODREG, NOMEREG) VALUES (9812, 'AMAPA')");
		// IS_INSERT false with CODREG_SELECIONADO 9811 clears the CODTAB of region 9811 and sets
		// that of region 9812, as the two reads below check.
		call("RegioesSP.vinculaTabelaRegiao", "{\"CODTAB\":9811,\"CODREG\":9812,\"IS_INSERT\":false,\"CODREG_SELECIONADO\":9811}");
		assertNull(value("SELECT CODTAB FROM TSIREG WHERE CODREG = 9811"));
		assertEquals(9811, ((Number) value("SELECT CODTAB FROM TSIREG WHERE CODREG = 9812")).intValue());
		sql("DELETE FROM TSIREG WHERE CODREG IN (9811, 9812)", "DELETE FROM TGFNTA WHERE CODTAB = 9811");
	}
}
