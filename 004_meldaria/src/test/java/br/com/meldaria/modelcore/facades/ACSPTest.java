package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** J193: a request for the customization release code answers the access control's refusal. */
public class ACSPTest extends JobTestCase {

	@Test
	public void answersTheRefusalOfTheReleaseCodeRequest() throws Exception {
		JsonObject acResponse = call("ACSP.solicitarACL", "{}").getAsJsonObject("acResponse");
		assertEquals(acResponse.toString(), "N", acResponse.get("allowed").getAsString());
	}

	/** The customizations' list shows the action buttons that the filter finds, each unreleased, with its entity's table. */
	@Test
	public void listsTheFilteredActionButtonsAsUnreleased() throws Exception {
		sql("INSERT INTO TSIBTA (IDBTNACAO, NOMEINSTANCIA, DESCRICAO, TIPO) VALUES (226001, 'Parceiro', 'Botao 226001', 'SC')");
		try {
			JsonArray botoes = call("ACSP.cl", "{\"filtro\":\"botao 226001\",\"filtroSituacao\":\"T\"}").getAsJsonArray("botoes-acao");
			assertEquals(botoes.toString(), 1, botoes.size());
			assertEquals("TGFPAR", botoes.get(0).getAsJsonObject().get("TABELA").getAsString());
			assertEquals("N", botoes.get(0).getAsJsonObject().get("LIBERADO").getAsString());
			assertEquals(0, call("ACSP.cl", "{\"filtro\":\"botao 226001\",\"filtroSituacao\":\"S\"}").getAsJsonArray("botoes-acao").size());
		} finally {
			sql("DELETE FROM TSIBTA WHERE IDBTNACAO = 226001");
		}
	}
}
