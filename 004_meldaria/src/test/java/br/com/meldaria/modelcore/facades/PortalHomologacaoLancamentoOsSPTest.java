package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * J201: a service order asked for on the portal is opened for the partner through the service order's entity, whose
 * listener first checks the base's registration: on a base the hub never registered, the job ends at that check.
 */
public class PortalHomologacaoLancamentoOsSPTest extends JobTestCase {

	@Test
	public void theServiceOrderEndsAtTheBaseRegistrationCheck() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('core.usuario.convidado', 0, 'I', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.executante', 0, 'I', 28093)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.produto', 0, 'I', 28094)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.servico', 0, 'I', 28095)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.origem.atendimento', 0, 'I', 3)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.situacao.subos', 0, 'I', 1)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.motivo', 0, 'I', 7)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.modelcore.parametro.os.tempo.atendimento', 0, 'I', 2)",
				"MERGE INTO TGFPAR (CODPARC, NOMEPARC) KEY (CODPARC) VALUES (28091, 'CLIENTE 28091')",
				"MERGE INTO TGFCTT (CODPARC, CODCONTATO, ATIVO) KEY (CODPARC, CODCONTATO) VALUES (28091, 1, 'N')",
				"MERGE INTO TGFCTT (CODPARC, CODCONTATO, ATIVO) KEY (CODPARC, CODCONTATO) VALUES (28091, 2, 'S')",
				"MERGE INTO TGFCTT (CODPARC, CODCONTATO, ATIVO) KEY (CODPARC, CODCONTATO) VALUES (28091, 3, 'S')",
				"MERGE INTO TCSCON (NUMCONTRATO, CODCENCUS) KEY (NUMCONTRATO) VALUES (28096, 28097)",
				"MERGE INTO TCSOSE (NUMOS, CODPARC, NUMCONTRATO, DHCHAMADA, SITUACAO) KEY (NUMOS) VALUES (28090, 28091, 28096, CURRENT_TIMESTAMP - 1, 'F')");

		// the service order's insert passes the base-registration check first, which refuses the base that the hub never
		// registered (its refusal reads the application profile): the job ends there and opens no order
		JsonObject resposta = call("PortalHomologacaoLancamentoOsSP.novaOs", "{\"INFOOS\":{\"codParc\":28091,\"codContato\":9,\"descricao\":\"Erro ao faturar o pedido\"}}");
		assertTrue(resposta.get("logSistema").getAsString().contains("RegistroBaseHelper.validaRegistroCarencia"));
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TCSOSE WHERE CODPARC = 28091")).longValue());
	}
}
