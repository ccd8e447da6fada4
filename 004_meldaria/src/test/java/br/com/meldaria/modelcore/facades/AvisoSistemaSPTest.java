package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J210: a notice sent to a user and a group is recorded once for each of them. */
public class AvisoSistemaSPTest extends JobTestCase {

	@Test
	public void recordsTheNoticeForEachRecipient() throws Exception {
		callXml("AvisoSistemaSP.enviarAviso", "<aviso importancia=\"2\"><titulo>Aviso 21001</titulo><descricao>Parada programada</descricao>"
				+ "<destinatario tipo=\"usuario\" id=\"0\"/><destinatario tipo=\"grupo\" id=\"0\"/></aviso>");
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = 'Aviso 21001' AND IDENTIFICADOR = 'PERSONALIZADO' AND TIPO = 'P'")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = 'Aviso 21001' AND CODGRUPO = 0 AND IMPORTANCIA = 2")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = 'Aviso 21001' AND CODUSU = 0")).intValue());
	}

	@Test
	public void listsTheUsersNoticesAndTheChatWithASender() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (21011, 'REMETENTE')",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, DESCRICAO, TIPO, CODGRUPO, DHCRIACAO, IMPORTANCIA) VALUES (21011, 'Aviso 21011', 'Do grupo', 'P', 0, DATE '2024-01-02', 2)",
				"INSERT INTO TSIAVI (NUAVISO, TITULO, DESCRICAO, TIPO, CODUSU, DHCRIACAO, IMPORTANCIA) VALUES (21012, 'Aviso 21012', 'De outro usuario', 'P', 21011, DATE '2024-01-02', 2)");
		String avisos = callXml("AvisoSistemaSP.getAvisosSistema", "<param limit=\"100\" offset=\"0\"/>").getChildText("json");
		assertTrue(avisos, avisos.contains("Aviso 21011"));
		assertFalse(avisos, avisos.contains("Aviso 21012"));
		callXml("AvisoSistemaSP.enviarMensagem", "<mensagem><conteudo>Mensagem 21013</conteudo><destinatario tipo=\"usuario\" id=\"21011\"/>"
				+ "<destinatario tipo=\"grupo\" id=\"21011\"/></mensagem>");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE DESCRICAO = 'Mensagem 21013' AND CODUSU = 21011")).intValue());
		String conversa = callXml("AvisoSistemaSP.getUltimasConversas", "<params codUsuRemetente=\"21011\"/>").getChildText("json");
		assertTrue(conversa, conversa.contains("Mensagem 21013"));
		sql("DELETE FROM TSIAVI WHERE NUAVISO IN (21011, 21012) OR DESCRICAO = 'Mensagem 21013'", "DELETE FROM TSIUSU WHERE CODUSU = 21011");
	}
}
