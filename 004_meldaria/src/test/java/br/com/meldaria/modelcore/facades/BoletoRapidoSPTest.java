/*
 * Tests BoletoRapidoSP through callXml against seeded rows. The registration test starts a local
 * HTTPS server that records the form fields posted to /recebimentos and answers JSON whose
 * credential and key echo two of those fields. It points the boletorapido.url system property at
 * that server and calls the service. It then checks both the fields the server received and the
 * columns stored on the account. The history and invalidation tests seed TGFPJBH or TGFPJB rows
 * and delete them in finally blocks.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalHttps;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Test;

/**
 * J16: the account is registered at the boleto service (its production address a setting, here an HTTPS server on
 * this machine) with the company's data, and the credential and key it answers are stored on the account; the boleto's
 * history describes the reasons the program writes; an invalidated boleto awaits its cancellation at the bank.
 */
public class BoletoRapidoSPTest extends JobTestCase {

	@Test
	public void storesTheCredentialTheServiceAnswersForTheAccount() throws Exception {
		// Filled by the server's handler while the service call runs, and read only after the
		// server is stopped.
		Map<String, String> enviado = new HashMap<>();
		HttpsServer servico = LocalHttps.create();
		servico.createContext("/recebimentos", troca -> {
			// Splits the form body on "&" and each pair on its first "=" only. The value is
			// URL-decoded, and a pair without "=" is stored as an empty string.
			for (String par : new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nomeValor = par.split("=", 2);
				enviado.put(nomeValor[0], nomeValor.length > 1 ? URLDecoder.decode(nomeValor[1], "UTF-8") : "");
			}
			// The credential is "cred-" plus the posted cnpj and the key is "chave-" plus
			// conta_repasse. The stored values checked below therefore show which account data
			// filled those two fields.
			byte[] resposta = ("{\"status\":\"201\",\"msg\":\"Conta criada\",\"credencial\":\"cred-" + enviado.get("cnpj") + "\",\"chave\":\"chave-"
					+ enviado.get("conta_repasse") + "\"}").getBytes(StandardCharsets.UTF_8);
			// Only a POST is answered 201; any other method gets 405 with the same body.
			troca.sendResponseHeaders("POST".equals(troca.getRequestMethod()) ? 201 : 405, resposta.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(resposta);
			}
		});
		servico.start();
		sql("INSERT INTO TSICID (CODCID, NOMECID, DDD) VALUES (1601, 'CIDADE 1601', '34')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODCID, EMAIL) VALUES (1601, 'EMP 1601', 'EMPRESA 1601 LTDA', '11222333000181', 1601, 'emp@1601')",
				"INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (1601, 'BANCO 1601')",
				"INSERT INTO TSIAGE (CODAGE, CODBCO, NOMEAGE) VALUES ('1601', 1601, 'AGENCIA 1601')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, CODBCO, CODAGE, CODCTABCO) VALUES (1601, 'CONTA 1601', 1601, 1601, '1601', '160199')");
		// Keeps the previous value so the finally block can restore it, or clear it when there was
		// none.
		String anterior = System.getProperty("boletorapido.url");
		System.setProperty("boletorapido.url", LocalHttps.url(servico));
		try {
			String mensagem = callXml("BoletoRapidoSP.criarContaBoletoRapido", "<param CODCTABCOINT=\"1601\"/>").getChildText("mensagem");
			assertEquals("Credencial da Conta 160199 foi criada com sucesso!", mensagem);
		} finally {
			if (anterior == null) {
				System.clearProperty("boletorapido.url");
			} else {
				System.setProperty("boletorapido.url", anterior);
			}
			// stop(0) closes the server without waiting for exchanges to finish.
			servico.stop(0);
		}
		assertEquals("EMPRESA 1601 LTDA", enviado.get("nome_empresa"));
		// The branch is seeded as '1601' and expected in the post as '01601', left-padded to five
		// digits.
		assertEquals("01601", enviado.get("agencia_repasse"));
		// The area code reaches the post from the company's city row, whose DDD is '34'.
		assertEquals("34", enviado.get("ddd"));
		// cred-11222333000181 shows that cnpj carried the company's CGC. chave-160199 shows that
		// conta_repasse carried the account's CODCTABCO.
		assertEquals("cred-11222333000181", value("SELECT PJBCRED FROM TSICTA WHERE CODCTABCOINT = 1601"));
		assertEquals("chave-160199", value("SELECT PJBCHAVE FROM TSICTA WHERE CODCTABCOINT = 1601"));
		assertTrue("S".equals(value("SELECT EMITEBOLETA FROM TSICTA WHERE CODCTABCOINT = 1601")));
	}

	/** The history of a title's boleto, a step per change: a reason the program writes is described, any other shown as kept. */
	@Test
	public void describesTheReasonsTheProgramWritesInTheBoletoHistory() throws Exception {
		// The first row's MOTIVO is a reason code the program writes and is expected back as a
		// sentence. The second is free text and is expected unchanged. SITREGBOL 'C' and 'R' are
		// expected as Confirmado and Rejeitado.
		sql("INSERT INTO TGFPJBH (NUHIST, IDUNICO, SITREGBOL, MOTIVO, CODUSU, DTALT) VALUES (1601, 1601, 'C', 'menssagemBolCridado', 0, DATE '2024-03-01')",
				"INSERT INTO TGFPJBH (NUHIST, IDUNICO, SITREGBOL, MOTIVO, CODUSU, DTALT) VALUES (1602, 1601, 'R', 'recusado pelo banco', 0, DATE '2024-03-02')");
		try {
			List<?> etapas = callXml("BoletoRapidoSP.getHistoricoBoletoRapido", "<param nufin=\"1601\"/>").getChild("result").getChildren("etapas");
			assertEquals(2, etapas.size());
			Element criado = ((Element) etapas.get(0)).getChild("evento");
			assertEquals("Boleto criado no banco.", criado.getChildText("descricao"));
			assertEquals("Confirmado", criado.getChildText("tipo"));
			Element recusado = ((Element) etapas.get(1)).getChild("evento");
			assertEquals("recusado pelo banco", recusado.getChildText("descricao"));
			assertEquals("Rejeitado", recusado.getChildText("tipo"));
		} finally {
			sql("DELETE FROM TGFPJBH WHERE IDUNICO = 1601");
		}
	}
	@Test
	public void anInvalidatedBoletoAwaitsItsCancellationAtTheBank() throws Exception {
		// The boleto starts in situation 'P' before it is invalidated.
		sql("INSERT INTO TGFPJB (IDUNICO, NMPEDIDO, SITREGBOL) VALUES (1611, 9, 'P')");
		try {
			callXml("BoletoRapidoSP.invalidarBoletoRapido", "<dadosBaixa listaIdUnico=\"1611\" motivoBaixa=\"Cliente desistiu\"/>");
			// Invalidation moves the boleto to 'A' and records an 'A' action in TGFPJBRA. It also
			// writes a history row carrying the given motive.
			assertEquals("A", value("SELECT SITREGBOL FROM TGFPJB WHERE IDUNICO = 1611"));
			assertEquals("A", value("SELECT ACAO FROM TGFPJBRA WHERE IDUNICO = 1611"));
			assertEquals("Cliente desistiu", value("SELECT MOTIVO FROM TGFPJBH WHERE IDUNICO = 1611 AND SITREGBOL = 'A'"));
		} finally {
			sql("DELETE FROM TGFPJBRA WHERE IDUNICO = 1611", "DELETE FROM TGFPJBH WHERE IDUNICO = 1611", "DELETE FROM TGFPJB WHERE IDUNICO = 1611");
		}
	}
}
