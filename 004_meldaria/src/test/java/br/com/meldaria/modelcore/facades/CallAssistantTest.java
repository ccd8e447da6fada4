package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

/** J101: the call assistant finds the partner that owns a phone number, by its own phone or a work phone of its complement. */
public class CallAssistantTest extends JobTestCase {

	@Test
	public void findsThePartnerByAWorkPhoneStoredWithSpaces() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TELEFONE) VALUES (10101, 'LIGACAO OUTRO', '1133330000')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TELEFONE) VALUES (10102, 'LIGACAO CERTO', '1100000000')",
				"INSERT INTO TGFCPL (CODPARC, TELTRAB) VALUES (10102, ' 11 4444 1010 ')");
		CallAssistantHome home = (CallAssistantHome) new InitialContext().lookup(CallAssistantHome.JNDI_NAME);
		Map parceiro = home.create().buscarParceiro("1144441010");
		assertEquals("10102", parceiro.get("codParc"));
		assertEquals("LIGACAO CERTO", parceiro.get("nomeParc"));
		assertEquals("1144441010", parceiro.get("telefone"));
	}
}
