package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalHttps;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.Test;

/** J96: for a branch's CNPJ, the partner suggested as head office is the one heading itself with the same root and branch 0001. */
public class ParceiroSPTest extends JobTestCase {

	@Test
	public void suggestsTheHeadOfficeOfTheSameCompanyRoot() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, CODPARCMATRIZ) VALUES (9601, 'REDE MATRIZ', '96000001000191', 9601)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, CODPARCMATRIZ) VALUES (9602, 'OUTRA MATRIZ', '96000002000100', 9602)");
		Element body = callXml("ParceiroSP.sugereParcMatriz", "<param cgcCpf=\"96000001000272\"/>");
		assertEquals("9601", body.getAttributeValue("codParc"));
		assertEquals("REDE MATRIZ", body.getAttributeValue("nomeParc"));
	}

	@Test
	public void marksTheChosenPartnersWithTheSelection() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9611, 'SELECIONADO')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9612, 'OUTRO')");
		callXml("ParceiroSP.arterarSelecaoParceiros", "<parceiros selecao=\"S\"><parceiro codParc=\"9611\"/></parceiros>");
		assertEquals("S", value("SELECT SELECIONADO FROM TGFPAR WHERE CODPARC = 9611"));
		assertEquals(null, value("SELECT SELECIONADO FROM TGFPAR WHERE CODPARC = 9612"));
		sql("DELETE FROM TGFPAR WHERE CODPARC IN (9611, 9612)");
	}

	/** The Receita Federal lookup (its address a setting, here an HTTPS server on this machine) answers 1 for an active CNPJ. */
	@Test
	public void reportsTheReceitaFederalSituationOfTheCnpj() throws Exception {
		HttpsServer servico = LocalHttps.create();
		servico.createContext("/v1/cnpj/", troca -> {
			boolean ativa = troca.getRequestURI().getPath().endsWith("/96210001000101");
			byte[] resposta = ("{\"status\":\"OK\",\"situacao\":\"" + (ativa ? "ATIVA" : "BAIXADA") + "\"}").getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, resposta.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(resposta);
			}
		});
		servico.start();
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF) VALUES (9621, 'ATIVA', 'J', '96210001000101')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF) VALUES (9622, 'BAIXADA', 'J', '96220001000102')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, CGC_CPF) VALUES (9623, 'PESSOA', 'F', '96230001000')");
		String anterior = System.getProperty("receitaws.url");
		System.setProperty("receitaws.url", LocalHttps.url(servico) + "/v1/cnpj/[cnpj]");
		try {
			assertEquals("1", callXml("ParceiroSP.atualizaSituacaoCadastroRF", "<param codParc=\"9621\"/>").getChild("dadosCadastro").getAttributeValue("situacao"));
			assertEquals("0", callXml("ParceiroSP.atualizaSituacaoCadastroRF", "<param codParc=\"9622\"/>").getChild("dadosCadastro").getAttributeValue("situacao"));
			Element pessoaFisica = callXml("ParceiroSP.atualizaSituacaoCadastroRF", "<param codParc=\"9623\"/>").getChild("dadosCadastro");
			assertEquals("ERROR", pessoaFisica.getAttributeValue("status"));
		} finally {
			if (anterior == null) {
				System.clearProperty("receitaws.url");
			} else {
				System.setProperty("receitaws.url", anterior);
			}
			servico.stop(0);
		}
		sql("DELETE FROM TGFPAR WHERE CODPARC IN (9621, 9622, 9623)");
	}
}
