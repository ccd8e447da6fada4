/*
 * Stores an Equifax configuration whose default service for persons is 98, along with three cached
 * answers for one CPF. It then asks for that CPF without naming a service. The answer must come
 * from cache: service 98, the later of its two rows, and that row's document.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.equifax.EquifaxServiceRequest;
import br.com.meldaria.modelcore.util.EquifaxServiceLoader.EquifaxServiceResponse;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.InitialContext;

import org.junit.Test;

/** J102: an Equifax query for a person, with no service named, takes the configured default for persons and answers the latest cached answer without calling the bureau. */
public class EquifaxTest extends JobTestCase {

	@Test
	public void answersTheCachedAnswerOfThePersonsDefaultService() throws Exception {
		String config = "codusu=local;senha=local;servicopadrao=04;servicopadraoPF=98";
		// TEXTO holds the configuration Base64-encoded as key=value pairs split by semicolons. The
		// '04' row is the newest overall but belongs to the general default, so returning it would
		// mean the person default was ignored.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('EQUIFAXCONFIG', 0, 'T', '"
				+ Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.ISO_8859_1)) + "')",
				"INSERT INTO TGFEQX (CGC_CPF, TIPCONSULTA, DHCONSULTA, CODUSU, RESPOSTA) VALUES ('11144477735', '04', TIMESTAMP '2026-04-01 10:00:00', 0, '<consulta><nome>EMPRESA</nome></consulta>')",
				"INSERT INTO TGFEQX (CGC_CPF, TIPCONSULTA, DHCONSULTA, CODUSU, RESPOSTA) VALUES ('11144477735', '98', TIMESTAMP '2026-02-01 10:00:00', 0, '<consulta><nome>ANTIGA</nome></consulta>')",
				"INSERT INTO TGFEQX (CGC_CPF, TIPCONSULTA, DHCONSULTA, CODUSU, RESPOSTA) VALUES ('11144477735', '98', TIMESTAMP '2026-03-01 10:00:00', 0, '<consulta><nome>PESSOA</nome></consulta>')");
		EquifaxServiceRequest request = new EquifaxServiceRequest();
		// The CPF is given with punctuation while the cached rows store the eleven digits bare, so
		// the lookup must match them without it.
		request.setStrCgcCpf("111.444.777-35");
		request.addParam("CODUSU", BigDecimal.ZERO);
		// FALSE keeps the cache in use, so the answer is expected without a call to the bureau.
		request.addParam("DESCARTACACHE", Boolean.FALSE);
		EquifaxHome home = (EquifaxHome) new InitialContext().lookup(EquifaxHome.JNDI_NAME);
		EquifaxServiceResponse response = home.create().executaServicoEquifax(request);
		assertEquals(EquifaxServiceResponse.STATUS_OK, response.getStatus());
		assertEquals("98", response.getService());
		// The later of the two '98' rows is the one chosen; it is printed with a '.0' fraction.
		assertEquals("2026-03-01 10:00:00.0", response.getRequestTime().toString());
		assertEquals("PESSOA", response.getDocument().getDocumentElement().getTextContent());
	}
}
