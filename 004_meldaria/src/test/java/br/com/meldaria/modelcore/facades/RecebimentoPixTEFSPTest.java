package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/** J27: a PIX-via-TEF receipt gets the next free identification number. */
public class RecebimentoPixTEFSPTest extends JobTestCase {

	@Test
	public void givesTheNextIdentificationNotYetTaken() throws Exception {
		sql("INSERT INTO TGFPIXTEF (SEQPIXTEF, IDENTIFICACAO) VALUES (2701, 1)");
		JsonObject resposta = call("RecebimentoPixTEFSP.gerarNumeroIdentificacao", "{}");
		assertEquals(true, resposta.get("success").getAsBoolean());
		assertEquals(2, resposta.getAsJsonObject("payload").get("identificacaoTEF").getAsInt());
		assertEquals(2, ((Number) value("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'IDENTIFICACAO' AND CODEMP = 1")).intValue());
	}
}
