/*
 * Drives the partner-profile facade's price-table link through JSON calls and reads each TGFTPP
 * profile's CODTAB back with SQL. The first test covers linking, lookup and removal; the second
 * covers an edit that moves a link from one profile to another.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.Test;

/** J6: partner profiles link and unlink price tables. */
public class PerfisSPTest extends JobTestCase {

	@Test
	public void linksAPriceTableToAProfileFindsAndRemovesTheLink() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (601, 'VAREJO')", "INSERT INTO TGFTPP (CODTIPPARC, DESCRTIPPARC) VALUES (601, 'REVENDA')");
		call("PerfisSP.vinculaPerfilTabelaPreco", "{\"CODTAB\":601,\"CODTIPPARC\":601,\"IS_INSERT\":true}");

		JsonObject found = call("PerfisSP.existePerfilTabelaVinculada", "{\"CODTAB\":601,\"CODTIPPARC\":601}");
		// The lookup reports both that the link exists and the linked table's NOMETAB.
		assertTrue(found.get("EXISTE_JA_VINCULADA").getAsBoolean());
		assertEquals("VAREJO", found.get("NOME_TABELA_VINCULADA").getAsString());
		call("PerfisSP.removePerfilTabelaVinculada", "{\"CODTIPPARC\":601}");
		// Removal is given only the profile code; afterwards CODTAB reads as null for profile 601.
		assertNull(value("SELECT CODTAB FROM TGFTPP WHERE CODTIPPARC = 601"));
	}

	@Test
	public void anEditMovesTheTableFromTheSelectedProfile() throws Exception {
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (602, 'PROMO')", "INSERT INTO TGFTPP (CODTIPPARC, CODTAB) VALUES (602, 602)",
				"INSERT INTO TGFTPP (CODTIPPARC) VALUES (603)");
		// With IS_INSERT false, CODTIPPARC_SELECIONADO names the profile the table is taken from
		// and CODTIPPARC names the one it moves to.
		call("PerfisSP.vinculaPerfilTabelaPreco", "{\"CODTAB\":602,\"CODTIPPARC\":603,\"IS_INSERT\":false,\"CODTIPPARC_SELECIONADO\":602}");
		assertNull(value("SELECT CODTAB FROM TGFTPP WHERE CODTIPPARC = 602"));
		// The test uses compareTo rather than equals because BigDecimal.equals also compares scale
		// and would tell 602 apart from 602.0.
		assertEquals(0, new BigDecimal(602).compareTo((BigDecimal) value("SELECT CODTAB FROM TGFTPP WHERE CODTIPPARC = 603")));
	}
}
