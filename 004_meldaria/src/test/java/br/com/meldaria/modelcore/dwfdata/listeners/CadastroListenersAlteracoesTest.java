package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * Part 004's registry listeners reached through the CRUD service's saves (J168) where a save changes only some fields of a
 * stored row: what the listener reads of the fields the save leaves as they are.
 */
public class CadastroListenersAlteracoesTest extends JobTestCase {

	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	/**
	 * The city's code, which a rename leaves as it is, is read as the old code: city 0 is refused, another city passes
	 * that rule and goes on to the checkout check, which starts the application profile (whose query is hidden).
	 */
	@Test
	public void onlyCityZeroIsRefusedARename() throws Exception {
		boolean semCidadeZero = value("SELECT 1 FROM TSICID WHERE CODCID = 0") == null;
		sql("INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES (145001, 'CIDADE 145001', 1, 3550308)");
		if (semCidadeZero) {
			sql("INSERT INTO TSICID (CODCID, NOMECID, UF, CODMUNFIS) VALUES (0, 'CIDADE 0', 1, 3550308)");
		}
		try {
			assertEquals("Não é permitido fazer alterações na Cidade 0.",
					failXml("CRUDServiceProvider.saveRecord", save("Cidade", "<NOMECID>OUTRA</NOMECID>", "<CODCID>0</CODCID>")));
			String message = failXml("CRUDServiceProvider.saveRecord", save("Cidade", "<NOMECID>CIDADE RENOMEADA</NOMECID>", "<CODCID>145001</CODCID>"));
			assertTrue(message, message.contains("profile"));
		} finally {
			sql("DELETE FROM TSICID WHERE CODCID = 145001" + (semCidadeZero ? " OR CODCID = 0" : ""));
		}
	}

	@Test
	public void anIssRateHistoryKeepsTheRateAsSaved() throws Exception {
		int antes = ((Number) value("SELECT NVL(MAX(ID), 0) FROM HistoricoAliquotaIss")).intValue();
		try {
			callXml("CRUDServiceProvider.saveRecord", save("AliquotaISS", "<CODTRIBISS>2</CODTRIBISS><NAOCALCULA>S</NAOCALCULA>",
					"<CODPROD>145001</CODPROD><CODCID>145001</CODCID>"));
			assertEquals(2, ((Number) value("SELECT CODTRIBISS FROM HistoricoAliquotaIss WHERE ID > ? AND CODPROD = 145001 AND CODCID = 145001",
					antes)).intValue());
		} finally {
			sql("DELETE FROM HistoricoAliquotaIss WHERE ID > " + antes, "DELETE FROM TGFISS WHERE CODPROD = 145001");
		}
	}
}
