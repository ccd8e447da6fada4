/*
 * Drives the notice and message endpoints with XML requests and reads the JSON each answer carries
 * in its "json" child. Most checks count TSIAVI notice rows and TSIRAV read rows. Fixture keys sit
 * around 21001 to 21022 and 226001 to 226002, and messages whose keys are generated are found by
 * their text. Listing messages of a period and opening the chat history both write read rows for
 * session user 0, which is why those tests delete TSIRAV rows first.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J210: a notice sent to a user and a group is recorded once for each of them; the startup notices are listed with their routine,
 * whose next sendings can be ignored, and the messages of a period from another user are marked read when listed. */
public class AvisoSistemaSPTest extends JobTestCase {

	@Test
	public void recordsTheNoticeForEachRecipient() throws Exception {
		callXml("AvisoSistemaSP.enviarAviso", "<aviso importancia=\"2\"><titulo>Aviso 21001</titulo><descricao>Parada programada</descricao>"
				+ "<destinatario tipo=\"usuario\" id=\"0\"/><destinatario tipo=\"grupo\" id=\"0\"/></aviso>");
		// One user recipient and one group recipient give two rows, each a personalised notice of
		// type 'P'.
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = 'Aviso 21001' AND IDENTIFICADOR = 'PERSONALIZADO' AND TIPO = 'P'")).intValue());
		// The group recipient's row carries the group code and the requested importance of 2.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = 'Aviso 21001' AND CODGRUPO = 0 AND IMPORTANCIA = 2")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = 'Aviso 21001' AND CODUSU = 0")).intValue());
	}

	@Test
	public void listsTheUsersNoticesAndTheChatWithASender() throws Exception {
		// One notice goes to group 0 and the other to user 21011, so only the first should reach
		// session user 0.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (21011, 'REMETENTE')",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, DESCRICAO, TIPO, CODGRUPO, DHCRIACAO, IMPORTANCIA) VALUES (21011, 'Aviso 21011', 'Do grupo', 'P', 0, DATE '2024-01-02', 2)",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, DESCRICAO, TIPO, CODUSU, DHCRIACAO, IMPORTANCIA) VALUES (21012, 'Aviso 21012', 'De outro usuario', 'P', 21011, DATE '2024-01-02', 2)");
		String avisos = callXml("AvisoSistemaSP.getAvisosSistema", "<param limit=\"100\" offset=\"0\"/>").getChildText("json");
		assertTrue(avisos, avisos.contains("Aviso 21011"));
		assertFalse(avisos, avisos.contains("Aviso 21012"));
		// Sent to user 21011 and to group 21011; only the user recipient's row carries CODUSU,
		// which is why the count below is 1.
		callXml("AvisoSistemaSP.enviarMensagem", "<mensagem><conteudo>Mensagem 21013</conteudo><destinatario tipo=\"usuario\" id=\"21011\"/>"
				+ "<destinatario tipo=\"grupo\" id=\"21011\"/></mensagem>");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE DESCRICAO = 'Mensagem 21013' AND CODUSU = 21011")).intValue());
		String conversa = callXml("AvisoSistemaSP.getUltimasConversas", "<params codUsuRemetente=\"21011\"/>").getChildText("json");
		assertTrue(conversa, conversa.contains("Mensagem 21013"));
		// The message rows have generated keys, so they are removed by their text.
		sql("DELETE FROM TSIAVI WHERE NUAVISO IN (21011, 21012) OR DESCRICAO = 'Mensagem 21013'", "DELETE FROM TSIUSU WHERE CODUSU = 21011");
	}
	@Test
	public void showsTheStartupNoticesAndMarksTheMessagesOfAPeriodRead() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (21021, 'COLEGA 21021')",
				"INSERT INTO TSIAVI (NUAVISO, TIPO, CODUSU, TITULO, DESCRICAO, ORDEM, DHCRIACAO) VALUES (21021, 'I', 0, 'Aviso 21021', 'Inicio', 1, CURRENT_TIMESTAMP)",
				"INSERT INTO TSINGG (NUAVISO, ROTINA) VALUES (21021, 'ROTINA21021')",
				"INSERT INTO TSIAVI (NUAVISO, TIPO, CODUSU, CODUSUREMETENTE, TITULO, DESCRICAO, DHCRIACAO) VALUES (21022, 'P', 0, 21021, 'COLEGA', 'Oi 21022', DATE '2026-06-01')");
		try {
			assertTrue(callXml("AvisoSistemaSP.getAvisosInicializacao", "<x/>").getChildText("json").contains("ROTINA21021"));
			// Marking the routine sets IGNORARPROXIMAS to 'S' on its TSINGG row.
			callXml("AvisoSistemaSP.marcarDesmarcarEnviosGapGestao", "<params rotina=\"ROTINA21021\" marcar=\"true\"/>");
			assertEquals("S", value("SELECT IGNORARPROXIMAS FROM TSINGG WHERE NUAVISO = 21021"));

			assertTrue(callXml("AvisoSistemaSP.getUsuarios", "<criteria limit=\"10\"><text>COLEGA 21021</text></criteria>").getChildText("json").contains("21021"));
			// Dates are day/month/year. The period 01/05/2026 to 30/06/2026 covers the message
			// dated 2026-06-01.
			String mensagens = callXml("AvisoSistemaSP.getMessagesByPeriod", "<params codUsuRemetente=\"21021\" periodInit=\"01/05/2026\" periodEnd=\"30/06/2026\"/>")
					.getChildText("json");
			assertTrue(mensagens, mensagens.contains("Oi 21022"));
			// Listing the period writes one read row for session user 0 on that message.
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIRAV WHERE NUAVISO = 21022 AND CODUSU = 0")).intValue());
		} finally {
			// Read rows and routine links are deleted before the notices they refer to.
			sql("DELETE FROM TSIRAV WHERE NUAVISO IN (21021, 21022)", "DELETE FROM TSINGG WHERE NUAVISO = 21021", "DELETE FROM TSIAVI WHERE NUAVISO IN (21021, 21022)",
					"DELETE FROM TSIUSU WHERE CODUSU = 21021");
		}
	}

	/** The chat history opens with the last sender, whose unread messages it marks read; the groups are found by the words of their name. */
	@Test
	public void opensTheChatHistoryMarkingItReadAndFindsGroupsByWords() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (226002, 'USU226002', 0)", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (226001, 'GRUPO DE VENDAS 226001')",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, DESCRICAO, TIPO, CODUSU, CODUSUREMETENTE, DHCRIACAO, IMPORTANCIA, IDENTIFICADOR) VALUES (226001, 'USU226002', 'Oi 226001', 'P', 0, 226002, SYSDATE, 3, 'PERSONALIZADO')");
		try {
			String historico = callXml("AvisoSistemaSP.getHistoricoUsuarios", "<x/>").getChildText("json");
			assertTrue(historico, historico.contains("\"codUsu\":226002") && historico.contains("Oi 226001"));
			assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIRAV WHERE NUAVISO = 226001 AND CODUSU = 0")).intValue());
			// The lowercase words "grupo 226001" find "GRUPO DE VENDAS 226001" even with two other
			// words between them, so words are matched one by one and regardless of case.
			String grupos = callXml("AvisoSistemaSP.getGruposUsuarios", "<criteria limit=\"10\"><text>grupo 226001</text></criteria>").getChildText("json");
			assertTrue(grupos, grupos.contains("GRUPO DE VENDAS 226001"));
		} finally {
			sql("DELETE FROM TSIRAV WHERE NUAVISO = 226001", "DELETE FROM TSIAVI WHERE NUAVISO = 226001", "DELETE FROM TSIUSU WHERE CODUSU = 226002",
					"DELETE FROM TSIGRU WHERE CODGRUPO = 226001");
		}
	}
}
