package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * J201: a service order asked for on the portal is opened for the partner, for its first active contact, on the
 * contract of its recent orders, with the portal's service, product and executant in its first item.
 */
public class PortalHomologacaoLancamentoOsSPTest extends JobTestCase {

	@Test
	public void opensTheServiceOrderOfThePartner() throws Exception {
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

		JsonObject resposta = call("PortalHomologacaoLancamentoOsSP.novaOs", "{\"INFOOS\":{\"codParc\":28091,\"codContato\":9,\"descricao\":\"Erro ao faturar o pedido\"}}");
		BigDecimal numOs = resposta.get("numos").getAsBigDecimal();

		assertEquals(BigDecimal.valueOf(28091), value("SELECT CODPARC FROM TCSOSE WHERE NUMOS = ?", numOs));
		assertEquals(BigDecimal.valueOf(2), value("SELECT CODCONTATO FROM TCSOSE WHERE NUMOS = ?", numOs));
		assertEquals(BigDecimal.valueOf(28096), value("SELECT NUMCONTRATO FROM TCSOSE WHERE NUMOS = ?", numOs));
		assertEquals(BigDecimal.valueOf(28097), value("SELECT CODCENCUS FROM TCSOSE WHERE NUMOS = ?", numOs));
		assertEquals("P", value("SELECT SITUACAO FROM TCSOSE WHERE NUMOS = ?", numOs));
		assertEquals("Erro ao faturar o pedido", value("SELECT DESCRICAO FROM TCSOSE WHERE NUMOS = ?", numOs));
		assertEquals(BigDecimal.valueOf(28095), value("SELECT CODSERV FROM TCSITE WHERE NUMOS = ? AND NUMITEM = 1", numOs));
		assertEquals(BigDecimal.valueOf(28094), value("SELECT CODPROD FROM TCSITE WHERE NUMOS = ? AND NUMITEM = 1", numOs));
		assertEquals(BigDecimal.valueOf(28093), value("SELECT CODUSU FROM TCSITE WHERE NUMOS = ? AND NUMITEM = 1", numOs));
	}
}
