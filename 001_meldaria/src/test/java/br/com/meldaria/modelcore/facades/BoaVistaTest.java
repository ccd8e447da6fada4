/*
 * Tests that a credit-bureau query for a document with stored consultations is answered from the
 * TGFBOA table. The service configuration is stored Base64-encoded in a parameter, two stored
 * answers for the same document and service type are inserted, and the session bean found through
 * JNDI runs the query. The answer's time, service type and decision flag show which stored row was
 * used.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.util.BoaVistaServiceRequest;
import br.com.meldaria.modelcore.util.BoaVistaServiceResponse;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.naming.InitialContext;

import org.junit.Test;

/** J100: a Boa Vista query for a document already consulted answers the latest cached answer, without calling the bureau. */
public class BoaVistaTest extends JobTestCase {

	/** The list sections every answer carries, empty here. */
	private static final String SECOES = "<exsint:extra_sintegra xmlns:exsint=\"urn:e\"/><socios:socios xmlns:socios=\"urn:s\"/>"
			+ "<compa:comportamento_pagamentos xmlns:compa=\"urn:c\"/><anvisa:anvisa xmlns:anvisa=\"urn:a\"><anvisa:peticoes/></anvisa:anvisa>";

	@Test
	public void answersTheLatestCachedConsultationOfTheDocument() throws Exception {
		// The configuration is JSON, encoded to Base64 from its ISO-8859-1 bytes before it becomes
		// the parameter's text.
		String config = "{\"servico\":\"DEFINE_LIMITE\",\"usuario\":\"local\",\"senha\":\"local\"}";
		// The two stored answers differ only in their time and decision flag: the earlier one says
		// N, the later one S.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('configuracao.servico.boavista', 0, 'T', '"
				+ Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.ISO_8859_1)) + "')",
				"INSERT INTO TGFBOA (CGC_CPF, TIPCONSULTA, DHCONSULTA, CODUSU, RESPOSTA) VALUES ('11222333000181', 'DEFINE_LIMITE', TIMESTAMP '2026-01-10 09:00:00', 0, "
						+ "'<resposta xmlns:decisao=\"urn:d\"><decisao:decisao><decisao:flag>N</decisao:flag></decisao:decisao>" + SECOES + "</resposta>')",
				"INSERT INTO TGFBOA (CGC_CPF, TIPCONSULTA, DHCONSULTA, CODUSU, RESPOSTA) VALUES ('11222333000181', 'DEFINE_LIMITE', TIMESTAMP '2026-03-10 09:00:00', 0, "
						+ "'<resposta xmlns:decisao=\"urn:d\"><decisao:decisao><decisao:flag>S</decisao:flag></decisao:decisao>" + SECOES + "</resposta>')");
		BoaVistaServiceRequest request = new BoaVistaServiceRequest();
		// The request gives the CNPJ with dots, slash and dash while the rows hold the 14 digits
		// alone; the cached answer is still found, so the lookup matches them without the
		// punctuation.
		request.setCnpj("11.222.333/0001-81");
		request.setCodUsu(BigDecimal.ZERO);
		BoaVistaHome home = (BoaVistaHome) new InitialContext().lookup(BoaVistaHome.JNDI_NAME);
		BoaVistaServiceResponse response = home.create().executaServicoBoaVista(request);
		assertEquals(BoaVistaServiceResponse.STATUS_OK, response.getStatus());
		// The later row's time and its flag S show that the newest of the two answers was chosen.
		assertEquals("2026-03-10 09:00:00.0", response.getRequestTime().toString());
		assertEquals("DEFINE_LIMITE", response.getTipoServico());
		assertEquals("Decisão", response.getItems().get(0).getDescription());
		assertEquals("S", response.getItems().get(0).getItems().get(0).getContent());
	}
}
