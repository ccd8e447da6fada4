/*
 * Checks what the manifest listener writes from three entry points: a DAO update of a Manifesto,
 * and CRUD service saves of NotasMDF and OrdemCarga. Each test seeds a trip and its related rows
 * under fixed codes, runs its operations, and reads back the rows the listener produced. Cleanup
 * deletes child rows before their parents and restores the company setting one test changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** The MDF-e manifest listener, bound to Manifesto: a manifest not yet sent marks the send status of its documents; a CT-e
 * added to a manifest (NotasMDF) brings it the CT-e's CIOT and contracting party; a trip given to a load order (OrdemCarga) makes
 * its manifests. */
public class ManifestoListenerTest extends JobTestCase {

	@Test
	public void marksTheDocumentsAsNotSentWhenTheManifestIsLoadedLater() throws Exception {
		// Trip 39501 with manifest 1 in status '0' and INDCARREGPOST N, holding two notes.
		sql("INSERT INTO TGFVIAG (NUVIAG, CONTEMDOCTERC) VALUES (39501, 'N')",
				"INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE, INDCARREGPOST) VALUES (39501, 1, '0', 'N')",
				"INSERT INTO TGFNMDFE (NUVIAG, SEQMDFE, NUNOTA) VALUES (39501, 1, 39511)",
				"INSERT INTO TGFNMDFE (NUVIAG, SEQMDFE, NUNOTA) VALUES (39501, 1, 39512)");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			// The manifest's primary key is the trip number plus sequence 1. Switching
			// INDCARREGPOST to S is the change that marks the notes.
			JapeFactory.dao("Manifesto").prepareToUpdateByPK(new Object[] { BigDecimal.valueOf(39501), BigDecimal.ONE })
					.set("INDCARREGPOST", "S").update();
		} finally {
			// The session is closed before the rows are read back.
			JapeSession.close(hnd);
		}
		// Both notes now carry send status 'D'.
		assertEquals(2L, ((Number) value("SELECT COUNT(*) FROM TGFNMDFE WHERE NUVIAG = 39501 AND STATUSENVIO = 'D'")).longValue());
	}

	@Test
	public void aCteAddedToTheManifestBringsItsCiotAndContractingParty() throws Exception {
		// Partner 39521 is the note's party. The note carries CIOT 123456789012, the trip sets
		// both of its flags to S, and company 1's TPAMBCTE is changed to 2 and reset to 0 in
		// cleanup.
		sql("INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (39521, 'CIDADE 39521', 26)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID) VALUES (39521, 'TOMADOR', 39521)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CTE, CODMODDOC) VALUES (39521, DATE '2020-01-01', 'V', 'N', 57)", "UPDATE TGFEMP SET TPAMBCTE = '2' WHERE CODEMP = 1",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CIOT) VALUES (39521, 1, 39521, 39521, DATE '2020-01-01', 123456789012)",
				"INSERT INTO TGFVIAG (NUVIAG, USACIOTCTEVINC, USATOMSERVCONTR) VALUES (39521, 'S', 'S')", "INSERT INTO TGFMDFE (NUVIAG, SEQMDFE) VALUES (39521, 1)");
		try {
			// The NotasMDF row is sent with no key element, only local fields naming the trip, the
			// manifest sequence and the note.
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"NotasMDF\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
					+ "<NUVIAG>39521</NUVIAG><SEQMDFE>1</SEQMDFE><NUNOTA>39521</NUNOTA></localFields></dataRow></dataSet>");
			// The trip's CIOT row holds the note's CIOT.
			assertEquals("123456789012", value("SELECT CIOT FROM CODIGOIDENTOPERACAOTRANSPORTE WHERE NUVIAG = 39521"));
			// The contractor row names the note's partner 39521.
			assertEquals(39521, ((Number) value("SELECT CODPARCCONTR FROM CONTRATANTEMDFE WHERE NUVIAG = 39521")).intValue());
		} finally {
			sql("DELETE FROM CODIGOIDENTOPERACAOTRANSPORTE WHERE NUVIAG = 39521", "DELETE FROM CONTRATANTEMDFE WHERE NUVIAG = 39521", "DELETE FROM TGFNMDFE WHERE NUVIAG = 39521",
					"DELETE FROM TGFMDFE WHERE NUVIAG = 39521", "DELETE FROM TGFVIAG WHERE NUVIAG = 39521", "DELETE FROM TGFCAB WHERE NUNOTA = 39521",
					"UPDATE TGFEMP SET TPAMBCTE = '0' WHERE CODEMP = 1", "DELETE FROM TGFTOP WHERE CODTIPOPER = 39521", "DELETE FROM TGFPAR WHERE CODPARC = 39521",
					"DELETE FROM TSICID WHERE CODCID = 39521");
		}
	}

	@Test
	public void aTripGivenToALoadOrderMakesAManifestPerUnloadingStateOfItsNotes() throws Exception {
		// Load order payload: trip 39531 set on order 39531 of company 39531, followed by an
		// ordemCarga element with usaUfEmpComoOrigMdfe false.
		String viagem = "<dataSet rootEntity=\"OrdemCarga\"><entity><fieldset list=\"\"/></entity><dataRow><localFields><NUVIAG>39531</NUVIAG></localFields>"
				+ "<key><CODEMP>39531</CODEMP><ORDEMCARGA>39531</ORDEMCARGA></key></dataRow></dataSet><ordemCarga usaUfEmpComoOrigMdfe=\"false\"/>";
		// States 39531 and 39532: the company's city lies in the first and the recipient's city in
		// the second.
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (39531, 'Q1')", "INSERT INTO TSIUFS (CODUF, UF) VALUES (39532, 'Q2')",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (39531, 'CIDADE 1', 39531)", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (39532, 'CIDADE 2', 39532)",
				"INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (39531, 39531)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID) VALUES (39531, 'DESTINATARIO', 39532)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODMODDOC) VALUES (39531, DATE '2020-01-01', 'V', 55)",
				"INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (39531, 39531)", "INSERT INTO TGFVIAG (NUVIAG, CODEMP) VALUES (39531, 39531)");
		try {
			// With no sales note on the order the save is refused, so nothing is generated.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", viagem).startsWith("Não foram encontrados documentos de venda"));
			// A sales note in status L on the order, with gross weight 250.
			sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, ORDEMCARGA, PESOBRUTO) VALUES (39531, 39531, 39531, 39531, DATE '2020-01-01', 'V', 'L', 39531, 250)");
			callXml("CRUDServiceProvider.saveRecord", viagem);
			// "39531/39532/01/250" holds the company's state as start, the recipient's state as
			// end, unit 01, and a total gross weight equal to the single note's 250.
			assertEquals("39531/39532/01/250", value("SELECT UFINICIAL || '/' || UFFINAL || '/' || UNMED || '/' || PESOBRUTOTOT FROM TGFMDFE WHERE NUVIAG = 39531"));
			// The note is linked to the new manifest.
			assertEquals(39531, ((Number) value("SELECT NUNOTA FROM TGFNMDFE WHERE NUVIAG = 39531")).intValue());
		} finally {
			sql("DELETE FROM TGFNMDFE WHERE NUVIAG = 39531", "DELETE FROM TGFMDFE WHERE NUVIAG = 39531", "DELETE FROM TGFVIAG WHERE NUVIAG = 39531",
					"DELETE FROM TGFORD WHERE ORDEMCARGA = 39531", "DELETE FROM TGFCAB WHERE NUNOTA = 39531",
					"DELETE FROM TGFTOP WHERE CODTIPOPER = 39531", "DELETE FROM TGFPAR WHERE CODPARC = 39531", "DELETE FROM TSIEMP WHERE CODEMP = 39531",
					"DELETE FROM TSICID WHERE CODCID IN (39531, 39532)", "DELETE FROM TSIUFS WHERE CODUF IN (39531, 39532)");
		}
	}
}
