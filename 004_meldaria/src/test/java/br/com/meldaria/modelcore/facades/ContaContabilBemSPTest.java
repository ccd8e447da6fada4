/*
 * Calls the asset accounting-account service and reads CONTA and TCIBEM back. It checks three
 * rules: each kind of account is kept once per asset, an asset not yet in TCIBEM is registered on
 * save, and accounts saved without an asset are stored for the whole product and deleted together.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J66: saving an asset's accounting accounts updates the kinds it has, adds the others, and registers an asset not yet known. */
public class ContaContabilBemSPTest extends JobTestCase {

	@Test
	public void keepsOneAccountPerKindForTheAsset() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD) VALUES (6601, 'TORNO', 'I')", "INSERT INTO TCIBEM (CODBEM, CODPROD) VALUES ('0006601', 6601)",
				"INSERT INTO CONTA (CODPROD, TIPO, CODBEM, CODCTACTB, CODHISTCTB) VALUES (6601, 'D', '0006601', 100, 1)");
		// Kind D already exists and is changed to 110/2; kind A is new and is added.
		callXml("ContaContabilBemSP.salvarContas", "<contas codBem=\"0006601\" codProd=\"6601\">"
				+ "<conta TIPO=\"D\" CODCTACTB=\"110\" CODHISTCTB=\"2\"/><conta TIPO=\"A\" CODCTACTB=\"120\" CODHISTCTB=\"3\"/></contas>");
		assertEquals("A:120:3,D:110:2", value("SELECT LISTAGG(TIPO || ':' || CODCTACTB || ':' || CODHISTCTB, ',') WITHIN GROUP (ORDER BY TIPO)"
				+ " FROM CONTA WHERE CODPROD = 6601 AND CODBEM = '0006601'"));

		// Asset 0006602 is not in TCIBEM before this call.
		callXml("ContaContabilBemSP.salvarContas", "<contas codBem=\"0006602\" codProd=\"6601\"><conta TIPO=\"D\" CODCTACTB=\"130\" CODHISTCTB=\"4\"/></contas>");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TCIBEM WHERE CODBEM = '0006602' AND CODPROD = 6601")).intValue());
	}

	@Test
	public void accountsWithoutAnAssetAreTheProductsForAllItsAssetsAndAreRemovedTogether() throws Exception {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD) VALUES (6602, 'PRENSA', 'I')");
		try {
			callXml("ContaContabilBemSP.salvarContas", "<contas codProd=\"6602\"><conta TIPO=\"D\" CODCTACTB=\"140\" CODHISTCTB=\"5\"/></contas>");
			assertEquals("<TODOS>:140", value("SELECT C.CODBEM || ':' || C.CODCTACTB FROM CONTA C INNER JOIN TCIBEM B ON B.CODBEM = C.CODBEM AND B.CODPROD = C.CODPROD WHERE C.CODPROD = 6602"));
			callXml("ContaContabilBemSP.deletarContas", "<contas codProd=\"6602\"/>");
			// Deleting with only the product given removes every CONTA row of product 6602.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM CONTA WHERE CODPROD = 6602")).intValue());
		} finally {
			sql("DELETE FROM CONTA WHERE CODPROD = 6602", "DELETE FROM TCIBEM WHERE CODPROD = 6602", "DELETE FROM TGFPRO WHERE CODPROD = 6602");
		}
	}
}
