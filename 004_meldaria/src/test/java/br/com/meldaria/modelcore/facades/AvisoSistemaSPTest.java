package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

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
}
