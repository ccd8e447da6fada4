/*
 * Exercises the management panel services through XML calls (callXml, failXml) and JSON calls.
 * Before each call it seeds sellers, groups, parameters, products and items with sql, and
 * afterwards it checks the answers and the tables. The services read system parameters from TSIPAR
 * through a cache, so every change to TSIPAR here is followed by ParameterManagerFactory's
 * clearAllCaches. Each finally block deletes the seeded rows and clears the cache again. The cost
 * kind com.tipo.custo is set before the panel services that read it.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import org.jdom.Element;
import org.junit.Test;

/** J129: the sellers of the management panels, those the user selected apart from the others; a dashboard's view access per
 * user group is saved and read back. */
public class GerenteOnLineSPTest extends JobTestCase {

	@Test
	public void listsTheSelectedSellersApartFromTheAvailableOnes() throws Exception {
		// The selected-sellers parameter is a text of codes, 12902-12999. It names seller 12902
		// and also a code that this test never inserts as a seller.
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (12901, 'ANA')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (12902, 'BETO')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('com.gol.vendedores.selecionados', 0, 'T', '12902-12999')");
		Element vendedores = callXml("GerenteOnLineSP.getVendedores", "<params/>").getChild("vendedores");
		// describe turns the list into a string, so the whole of selecionados is compared at once:
		// it must hold only 12902.
		assertEquals("[12902 BETO]", describe(vendedores.getChild("selecionados")).toString());
		// contains is used because sellers already in the database may also be available. The
		// check is only that 12901 is offered and 12902 is not.
		List<String> disponiveis = describe(vendedores.getChild("disponiveis"));
		assertTrue(disponiveis.toString(), disponiveis.contains("12901 ANA"));
		assertTrue(disponiveis.toString(), !disponiveis.contains("12902 BETO"));
	}

	/**
	 * Maps each vendedor child of the given element to its CODVEND and APELIDO joined by a space,
	 * keeping document order. A list of one seller therefore prints as [12902 BETO].
	 */
	private static List<String> describe(Element list) {
		List<String> described = new ArrayList<String>();
		for (Object vendedor : list.getChildren("vendedor")) {
			described.add(((Element) vendedor).getChildText("CODVEND") + " " + ((Element) vendedor).getChildText("APELIDO"));
		}
		return described;
	}

	@Test
	public void savesAndReadsAGroupsViewAccessToADashboard() throws Exception {
		// the panels' configuration needs the cost kind, which has no default
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (12901, 'VENDAS')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.custo', 0, 'I', 1)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Saves for the same group and dashboard twice, first S and then N. The read below
			// must give N, and TSIACD must keep one row, so the second save replaces the first.
			call("GerenteOnLineSP.saveAcessoGrupo", "{\"CODGRUPO\":12901,\"NUDSB\":129,\"CONS\":\"S\"}");
			call("GerenteOnLineSP.saveAcessoGrupo", "{\"CODGRUPO\":12901,\"NUDSB\":129,\"CONS\":\"N\"}");
			JsonObject grupo = null;
			// The answer lists the groups of dashboard 129, and the loop keeps the row of group
			// 12901. If that row is missing, grupo stays null and the next assertion fails.
			for (com.google.gson.JsonElement linha : call("GerenteOnLineSP.getControleAcessoGrupo", "{\"NUDSB\":129}").getAsJsonArray("result")) {
				if (linha.getAsJsonObject().get("CODGRUPO").getAsInt() == 12901) {
					grupo = linha.getAsJsonObject();
				}
			}
			assertEquals("N", grupo.get("CONS").getAsString());
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIACD WHERE NUDSB = 129 AND CODGRUPO = 12901")).intValue());
		} finally {
			sql("DELETE FROM TSIACD WHERE NUDSB = 129", "DELETE FROM TSIGRU WHERE CODGRUPO = 12901", "DELETE FROM TSIPAR WHERE CHAVE = 'com.tipo.custo'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** The operating cycle asks for the companies of the inventory under the key its message names, EMPINVGOL. */
	@Test
	public void readsTheOperatingCycleOnceTheInventoryCompaniesAreSet() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.custo', 0, 'I', 1)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Without EMPINVGOL the call fails with the message naming the key. Once the key is
			// set to company 1 and the cache is cleared, the same date answers a pme of 0.
			assertEquals("O parâmetro 'EMPINVGOL' não foi definido.", failXml("GerenteOnLineSP.getCicloOperacional", "<gol dtRef=\"15/02/2024\"/>"));
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('EMPINVGOL', 0, 'T', '1')");
			ParameterManagerFactory.getInstance().clearAllCaches();
			assertEquals("0", callXml("GerenteOnLineSP.getCicloOperacional", "<gol dtRef=\"15/02/2024\"/>").getChild("cicloOperacional").getChildText("pme"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE IN ('com.tipo.custo', 'EMPINVGOL')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** A product sold and without cost is listed; the update gives it a zero cost of 01/01/1900, after which it is listed no more. */
	@Test
	public void givesTheProductsSoldWithoutCostAZeroCost() throws Exception {
		// These are the four parameter keys that the cost services read here. Their user-0 rows
		// are replaced with fixed values for the test and restored in the finally block.
		String chaves = "'com.tipo.custo', 'com.gol.tem.comissao', 'com.custo.fixo', 'com.per.comissao'";
		// Order matters: the backup table TSIPAR_12911 is filled before the delete. The finally
		// block then copies the rows back and drops the table, so the database's own settings
		// survive.
		sql("CREATE TABLE TSIPAR_12911 AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.tipo.custo', 0, 'I', 1)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.gol.tem.comissao', 0, 'I', 0)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) SELECT X, 0, 'F', 0 FROM (VALUES ('com.custo.fixo'), ('com.per.comissao')) T(X)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (12911, 'SEM CUSTO')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (12911, 1, 12911, 1)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Product 12911 has a sold item in TGFITE and no TGFCUS row, so it is listed. The
			// match is on the JSON text of its codigo.
			assertTrue(call("GerenteOnLineSP.getProdutosSemCusto", "{}").getAsJsonArray("result").toString().contains("\"codigo\":\"12911\""));
			call("GerenteOnLineSP.atualizarCustosProdutosSemCusto", "{}");
			// The update writes a TGFCUS row dated 1900-01-01 with CUSGER 0. Joining both into one
			// string gives "1900-01-01 0" to compare.
			assertEquals("1900-01-01 0", value("SELECT TO_CHAR(DTATUAL, 'YYYY-MM-DD') || ' ' || CUSGER FROM TGFCUS WHERE CODPROD = 12911"));
			assertTrue(!call("GerenteOnLineSP.getProdutosSemCusto", "{}").getAsJsonArray("result").toString().contains("\"codigo\":\"12911\""));
		} finally {
			// Removes the cost, item and product rows, then the test parameters, then puts the
			// backed-up parameters back before dropping the backup table.
			sql("DELETE FROM TGFCUS WHERE CODPROD = 12911", "DELETE FROM TGFITE WHERE NUNOTA = 12911", "DELETE FROM TGFPRO WHERE CODPROD = 12911",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")", "INSERT INTO TSIPAR SELECT * FROM TSIPAR_12911", "DROP TABLE TSIPAR_12911");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
