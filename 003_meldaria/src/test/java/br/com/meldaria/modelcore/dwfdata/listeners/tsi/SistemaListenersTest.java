/*
 * Saves print routes, attachments and PC access releases through CRUDServiceProvider and reads
 * back the columns the listeners set beyond the payload. Each test deletes its rows in a finally
 * block, including rows seeded by SQL.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * Part 003's system listeners (print routes, attachments, PC access releases), bound to their entities and reached
 * through the CRUD service's saves (J168).
 */
public class SistemaListenersTest extends JobTestCase {

	/**
	 * An empty key string yields an empty key element, used for rows whose key fields travel in
	 * local.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	@Test
	public void printRoutesTakeTheKindOfTheirEntity() throws Exception {
		// The same route fields are saved under three entities, and all three rows land in TSIRIM
		// with the same NOMEENTRADA.
		String route = "<NOMEENTRADA>ENTRADA31901</NOMEENTRADA><CODIGO>31901</CODIGO><NOMESAIDA>SAIDA</NOMESAIDA>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("RoteamentoImpressaoUsuario", route, ""));
			callXml("CRUDServiceProvider.saveRecord", save("RoteamentoImpressaoGrupo", route, ""));
			callXml("CRUDServiceProvider.saveRecord", save("RoteamentoImpressaoEmpresa", route, ""));
			// LISTAGG joins TIPOCODIGO in sorted order, so "E,G,U" means one row per entity, each
			// with its own kind letter.
			assertEquals("E,G,U", value("SELECT LISTAGG(TIPOCODIGO, ',') WITHIN GROUP (ORDER BY TIPOCODIGO) FROM TSIRIM WHERE NOMEENTRADA = 'ENTRADA31901'"));
		} finally {
			sql("DELETE FROM TSIRIM WHERE NOMEENTRADA = 'ENTRADA31901'");
		}
	}

	@Test
	public void attachmentsAreStampedAndPcReleasesRecordWhoReleased() throws Exception {
		// The release starts with STATUS P.
		sql("INSERT INTO LIBERACAOACESSOPC (NULIBERACAO, PCSOLIC, STATUS) VALUES (31901, 'PC', 'P')");
		String key = "<CODATA>31901</CODATA><TIPO>W</TIPO><DESCRICAO>ANEXO</DESCRICAO>";
		try {
			// CODUSU and DTALTER are not sent; the check below shows the listener fills both.
			callXml("CRUDServiceProvider.saveRecord", save("Anexo", key + "<ARQUIVO>anexo.txt</ARQUIVO>", ""));
			assertNotNull(value("SELECT CODUSU FROM TSIATA WHERE CODATA = 31901 AND DTALTER IS NOT NULL"));
			// a report attachment is kept as a plain one
			callXml("CRUDServiceProvider.saveRecord", save("Anexo", "<TIPO>WRel</TIPO>", key));
			// The key now holds the earlier fields, and the stored TIPO reads W although WRel was
			// sent.
			assertEquals("W", value("SELECT TIPO FROM TSIATA WHERE CODATA = 31901"));

			// STATUS L stamps CODUSULIBER and DTLIBER.
			callXml("CRUDServiceProvider.saveRecord", save("LiberacaoAcessoPC", "<STATUS>L</STATUS>", "<NULIBERACAO>31901</NULIBERACAO>"));
			assertNotNull(value("SELECT CODUSULIBER FROM LIBERACAOACESSOPC WHERE NULIBERACAO = 31901 AND DTLIBER IS NOT NULL"));
			// STATUS N clears CODUSULIBER, and the DTVALIDADE sent in the same save is not kept.
			callXml("CRUDServiceProvider.saveRecord", save("LiberacaoAcessoPC", "<STATUS>N</STATUS><DTVALIDADE>10/01/2026</DTVALIDADE>", "<NULIBERACAO>31901</NULIBERACAO>"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM LIBERACAOACESSOPC WHERE NULIBERACAO = 31901 AND CODUSULIBER IS NULL AND DTVALIDADE IS NULL")).longValue());
		} finally {
			sql("DELETE FROM TSIATA WHERE CODATA = 31901", "DELETE FROM LIBERACAOACESSOPC WHERE NULIBERACAO = 31901");
		}
	}
}
