/*
 * Runs the J65 scheduled action on four pending cancellations of one company and checks how each
 * one ends. Each access key gets its own case: settled through the import portal, closed by age,
 * reported because a note carries the key, or still authorized with a stored cancellation event.
 * The action runs twice, because the authorized document only gets its event applied on the first
 * run and is settled on the second. The finally block then removes the company and the reporting
 * configuration.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J65: the pending DF-e cancellations of each company using the MD-e are settled by the situation of their document in
 * the import portal, closed after ten days, and reported when the cancelled key still has a note or a title.
 */
public class ProcessamentoDFeCancelamentoScheduledActionTest extends JobTestCase {

	/**
	 * Four 44-digit access keys, one for each case; they differ in only a few digits, so the
	 * assertions pick each TGFDFEEC row by NUCANCEL.
	 */
	private static final String CANCELADA = "35240165000000000100550010000006511000006510";
	private static final String ANTIGA = "35240165000000000100550010000006521000006520";
	private static final String COM_NOTA = "35240165000000000100550010000006531000006530";
	private static final String AUTORIZADA = "35240165000000000100550010000006541000006540";

	@Test
	public void settlesReportsAndClosesThePendingCancellations() throws Exception {
		// Company 6501 uses the MD-e and is active, and the configuration reports to user FISCAL65
		// and to one e-mail address. Every pending row starts as 'I' except COM_NOTA, which is
		// already settled with STATUSREPORT 'I'; only ANTIGA is dated eleven days back.
		sql("INSERT INTO TSIUFS (CODUF, UF, CODIBGE) VALUES (6501, 'SP', 35)", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (6501, 'Santos', 6501)",
				"INSERT INTO TSIEMP (CODEMP, CODCID, CGC) VALUES (6501, 6501, '65010000000100')",
				"INSERT INTO TGFEMP (CODEMP, UTILIZAMDE, NFE, ATIVO) VALUES (6501, 'S', '1', 'S')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (6501, 'FISCAL65')",
				"INSERT INTO TSICFG (CHAVE, TIPO, CODUSU, CONFIG) VALUES ('br.com.meldaria.mgecom.GestaoEventosDfesRecebidos.config', 'T', 0,"
						+ " '<config reportaEmail=\"S\" reportaUsuario=\"S\" usuarios=\"FISCAL65\" enderecos=\"fiscal@example.com\"/>')",
				"INSERT INTO TGFIXN (NUARQUIVO, CHAVEACESSO, SITUACAONFE) VALUES (6501, '" + CANCELADA + "', 'C')",
				"INSERT INTO TGFIXN (NUARQUIVO, CODEMP, CHAVEACESSO, SITUACAONFE, ULTEVEDFE) VALUES (6504, 6501, '" + AUTORIZADA + "', '1', 'Autorizacao de Uso')",
				"INSERT INTO EVENTOSDFERECEBIDOS (NUDFE, CODEMP, CHAVEACESSO, TPEVENT, TPDOC, STATUS, NSU, SCHEM, XMLEVENTO) VALUES (6504, 6501, '" + AUTORIZADA
						+ "', '110111', 0, 'E', '000000000006504', 'procEventoNFe_v1.00.xsd', '" + cancelamento(AUTORIZADA) + "')",
				"INSERT INTO TGFCAB (NUNOTA, CHAVENFE) VALUES (6503, '" + COM_NOTA + "')",
				"INSERT INTO TGFDFEEC (NUCANCEL, CODEMP, CHAVEACESSO, STATUS, STATUSREPORT, DHALTER) VALUES (6501, 6501, '" + CANCELADA + "', 'I', 'N', SYSDATE)",
				"INSERT INTO TGFDFEEC (NUCANCEL, CODEMP, CHAVEACESSO, STATUS, STATUSREPORT, DHALTER) VALUES (6502, 6501, '" + ANTIGA + "', 'I', 'N', SYSDATE - 11)",
				"INSERT INTO TGFDFEEC (NUCANCEL, CODEMP, CHAVEACESSO, STATUS, STATUSREPORT, DHALTER) VALUES (6503, 6501, '" + COM_NOTA + "', 'S', 'I', SYSDATE)",
				"INSERT INTO TGFDFEEC (NUCANCEL, CODEMP, CHAVEACESSO, STATUS, STATUSREPORT, DHALTER) VALUES (6504, 6501, '" + AUTORIZADA + "', 'I', 'N', SYSDATE)");
		try {
			ApplicationServer.runScheduledAction(ProcessamentoDFeCancelamentoScheduledAction.class.getName(), "J65");
			assertEquals("S", value("SELECT STATUS FROM TGFDFEEC WHERE NUCANCEL = 6501"));
			// ANTIGA has no import row and its DHALTER is eleven days old, past the ten-day limit,
			// so it is closed as F rather than settled.
			assertEquals("F", value("SELECT STATUS FROM TGFDFEEC WHERE NUCANCEL = 6502"));
			assertEquals("S", value("SELECT STATUSREPORT FROM TGFDFEEC WHERE NUCANCEL = 6503"));
			// COM_NOTA matches CHAVENFE of note 6503 in TGFCAB, so it is reported and that note
			// number is written on the cancellation.
			assertEquals(6503, ((Number) value("SELECT NUNOTA FROM TGFDFEEC WHERE NUCANCEL = 6503")).intValue());
			// the stored cancellation event of a document still authorized is applied to it, and the next run settles it
			assertEquals("I", value("SELECT STATUS FROM TGFDFEEC WHERE NUCANCEL = 6504"));
			assertEquals("3", value("SELECT SITUACAONFE FROM TGFIXN WHERE NUARQUIVO = 6504"));
			assertEquals("S", value("SELECT STATUS FROM EVENTOSDFERECEBIDOS WHERE NUDFE = 6504"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TGFMDELOG WHERE CHAVEACESSO = ?", AUTORIZADA)).longValue());
			ApplicationServer.runScheduledAction(ProcessamentoDFeCancelamentoScheduledAction.class.getName(), "J65");
			assertEquals("S", value("SELECT STATUS FROM TGFDFEEC WHERE NUCANCEL = 6504"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE CODUSU = 6501 AND IDENTIFICADOR = 'Cancel MDF-e'")).longValue());
			// The cast returns the message as text, and the row is found by the address given in
			// the configuration.
			String mensagem = (String) value("SELECT CAST(MENSAGEM AS VARCHAR(4000)) FROM TMDFMG WHERE EMAIL = 'fiscal@example.com'");
			// Only keys that still have a note or a title are mailed, so COM_NOTA is in the
			// message and CANCELADA is not; the message is also the failure text.
			assertTrue(mensagem, mensagem.contains(COM_NOTA) && !mensagem.contains(CANCELADA));
		} finally {
			sql("DELETE FROM TGFEMP WHERE CODEMP = 6501", "DELETE FROM TSIEMP WHERE CODEMP = 6501", "DELETE FROM TSICFG WHERE CHAVE = 'br.com.meldaria.mgecom.GestaoEventosDfesRecebidos.config'");
		}
	}

	/** A received cancellation event (procEventoNFe) of the key, as the tax authority's distribution answers it. */
	private static String cancelamento(String chave) {
		// The key goes into the event Id, between 110111 and the sequence 01, and into both chNFe
		// elements; tpEvento 110111 matches the stored TPEVENT, and the return part reads 'Evento
		// registrado'.
		return "<procEventoNFe versao=\"1.00\"><evento versao=\"1.00\"><infEvento Id=\"ID110111" + chave + "01\"><cOrgao>35</cOrgao><tpAmb>1</tpAmb>"
				+ "<CNPJ>65000000000100</CNPJ><chNFe>" + chave + "</chNFe><dhEvento>2024-01-10T10:00:00-03:00</dhEvento><tpEvento>110111</tpEvento>"
				+ "<nSeqEvento>1</nSeqEvento><verEvento>1.00</verEvento><detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento>"
				+ "<nProt>135240000006541</nProt><xJust>Erro na emissao da nota</xJust></detEvento></infEvento></evento><retEvento versao=\"1.00\">"
				+ "<infEvento><tpAmb>1</tpAmb><cStat>135</cStat><xMotivo>Evento registrado</xMotivo><chNFe>" + chave + "</chNFe><tpEvento>110111</tpEvento>"
				+ "<xEvento>Cancelamento registrado</xEvento><nSeqEvento>1</nSeqEvento><dhRegEvento>2024-01-10T10:00:05-03:00</dhRegEvento>"
				+ "<nProt>135240000006542</nProt></infEvento></retEvento></procEventoNFe>";
	}
}
