package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J94: the forward-sale decision of a credit query is written on the partner found by its document, with the reason. */
public class ConsultaSerasaSPTest extends JobTestCase {

	@Test
	public void marksThePartnerOfTheDocumentWithTheReason() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, BLOQUEAR) VALUES (9401, 'COMERCIO SERASA', '12345678000190', 'N')");
		call("ConsultaSerasaSP.permitirVendaAPrazo", "{\"params\":{\"cpfCnpj\":\"12.345.678/0001-90\",\"motivo\":\"Score abaixo do minimo\"}}");
		assertEquals("S", value("SELECT BLOQUEAR FROM TGFPAR WHERE CODPARC = 9401"));
		assertEquals("Score abaixo do minimo", value("SELECT MOTBLOQ FROM TGFPAR WHERE CODPARC = 9401"));
	}
}
