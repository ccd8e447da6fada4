package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalHttps;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.Test;

/** J96: for a branch's CNPJ, the partner suggested as head office is the one heading itself with the same root and branch 0001; a
 * partner's data imported from the Federal Revenue; marking partners, updating their data and suspending their SEFAZ check save
 * the partner, which ends at the application profile (the partner's save asks whether the checkout is installed). */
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
	public void markingTheChosenPartnersEndsAtTheApplicationProfile() throws Exception {
		parceiroAceito(9611);
		try {
			assertEquals(PROFILE, failXml("ParceiroSP.arterarSelecaoParceiros", "<parceiros selecao=\"S\"><parceiro codParc=\"9611\"/></parceiros>"));
		} finally {
			removeParceiroAceito(9611);
		}
	}

	private static final String PROFILE = "Erro ao inicializar profile Meldaria";

	/** A partner that the partner's rules accept (a final consumer with a valid CPF and a city), the IE check off. */
	private static void parceiroAceito(int codParc) throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.critica.inscricao.estadual', 0, 'I', 0)",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (" + codParc + ", 'CIDADE')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, CGC_CPF, TIPPESSOA, CLASSIFICMS, CODCID)"
						+ " VALUES (" + codParc + ", 'ANTIGO', 'ANTIGO LTDA', '52998224725', 'F', 'C', " + codParc + ")");
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	private static void removeParceiroAceito(int codParc) throws Exception {
		sql("DELETE FROM TGFPAR WHERE CODPARC = " + codParc, "DELETE FROM TSICID WHERE CODCID = " + codParc, "DELETE FROM TSIPAR WHERE CHAVE = 'mge.critica.inscricao.estadual'");
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	/** The Receita Federal lookup (its address a setting, here an HTTPS server on this machine) answers 1 for an active CNPJ. */
	@Test
	public void reportsTheReceitaFederalSituationOfTheCnpj() throws Exception {
		HttpsServer servico = LocalHttps.create();
		servico.createContext("/v1/cnpj/", troca -> {
			boolean ativa = troca.getRequestURI().getPath().endsWith("/96210001000101");
			String rua = troca.getRequestURI().getPath().endsWith("/11222333000181") ? ",\"logradouro\":\"AVENIDA DOS IMPORTADOS\"" : "";
			byte[] resposta = ("{\"status\":\"OK\",\"situacao\":\"" + (ativa ? "ATIVA" : "BAIXADA") + "\"" + rua + "}").getBytes(StandardCharsets.UTF_8);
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
			// The import looks the street's first word up among the address types, then builds its answer's field
			// list, which reads the application profile (hidden strings): it ends there.
			assertEquals("Erro ao inicializar profile Meldaria", failXml("ParceiroSP.importarDadosParceiro", "<param cnpj=\"11222333000181\" fonteDados=\"RF\"/>"));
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

	/** Another partner with the same CNPJ, or the same state registration, is named; the partner itself is not. */
	@Test
	public void namesAnotherPartnerWithTheSameDocument() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, IDENTINSCESTAD) VALUES (9631, 'PRIMEIRO', '96310001000100', '963100')");
		assertEquals("9631", callXml("ParceiroSP.verificaExistenciaCpfInscEstRepetido", "<param codParc=\"9632\" cgcCpf=\"96310001000100\"/>").getAttributeValue("codParc"));
		assertEquals("PRIMEIRO", callXml("ParceiroSP.verificaExistenciaCpfInscEstRepetido", "<param inscEstadual=\"963100\"/>").getAttributeValue("nomeParc"));
		assertEquals(null, callXml("ParceiroSP.verificaExistenciaCpfInscEstRepetido", "<param codParc=\"9631\" cgcCpf=\"96310001000100\"/>").getAttributeValue("codParc"));
		sql("DELETE FROM TGFPAR WHERE CODPARC = 9631");
	}

	/** A contact's new password is stored as its MD5; where the current one is to be checked, a wrong one is refused. */
	@Test
	public void changesAContactsPasswordCheckingTheCurrentOne() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9641, 'COM CONTATO')", "INSERT INTO TGFCTT (CODPARC, CODCONTATO, NOMECONTATO) VALUES (9641, 1, 'ANA')");
		callXml("ParceiroSP.alteraSenhaContato", "<contato parceiro=\"9641\" codContato=\"1\" senha=\"1234\"/>");
		assertEquals("81dc9bdb52d04dc20036dbd8313ed055", String.valueOf(value("SELECT SENHAACESSO FROM TGFCTT WHERE CODPARC = 9641")).toLowerCase());
		assertEquals("Senha atual inválida!", failXml("ParceiroSP.alteraSenhaContato",
				"<contato parceiro=\"9641\" codContato=\"1\" senha=\"9\" validarSenhaAtual=\"true\" senhaAtual=\"4321\"/>"));
		callXml("ParceiroSP.alteraSenhaContato", "<contato parceiro=\"9641\" codContato=\"1\" senha=\"9\" validarSenhaAtual=\"true\" senhaAtual=\"1234\"/>");
		assertEquals("45c48cce2e2d7fbdea1afc51c7c6ad26", String.valueOf(value("SELECT SENHAACESSO FROM TGFCTT WHERE CODPARC = 9641")).toLowerCase());
		sql("DELETE FROM TGFCTT WHERE CODPARC = 9641", "DELETE FROM TGFPAR WHERE CODPARC = 9641");
	}

	/** Only the data sent is changed (the complement always, blank when absent), and a suspended SEFAZ check marks the partner enabled from the date. */
	@Test
	public void updatingTheDataSentAndSuspendingTheSefazCheckEndAtTheApplicationProfile() throws Exception {
		parceiroAceito(9641);
		try {
			assertEquals(PROFILE, failXml("ParceiroSP.atualizaDados", "<param codParc=\"9641\" nome=\"NOVO\" cep=\"13010000\"/>"));
			assertEquals(PROFILE, failXml("ParceiroSP.suspenderValidacaoSefaz", "<param codParc=\"9641\" data=\"10/01/2024\"/>"));
		} finally {
			removeParceiroAceito(9641);
		}
	}

	/** A partner's data imported from the Federal Revenue (its address a setting, here an HTTPS server on this machine): digits only
	 * for CNPJ and CEP, the country code before the phone, the district found by name, and a street of an address type created. */
	@Test
	public void importsAPartnersDataFromTheFederalRevenue() throws Exception {
		HttpsServer servico = LocalHttps.create();
		servico.createContext("/v1/cnpj/", troca -> {
			byte[] resposta = ("{\"status\":\"OK\",\"nome\":\"ACME LTDA\",\"cnpj\":\"96.510.001/0001-55\",\"cep\":\"13.010-000\",\"situacao\":\"ATIVA\","
					+ "\"telefone\":\"(19) 3232-0000\",\"logradouro\":\"RUA FLORES9651\",\"numero\":\"10\",\"bairro\":\"BAIRRO9651\",\"municipio\":\"CIDADE9651\",\"uf\":\"SP\"}")
					.getBytes(StandardCharsets.UTF_8);
			troca.sendResponseHeaders(200, resposta.length);
			try (OutputStream out = troca.getResponseBody()) {
				out.write(resposta);
			}
		});
		servico.start();
		// the city comes from the CEP table, so no city lookup leaves this machine
		sql("INSERT INTO TIPOENDERECO (TIPO, DESCRICAO) VALUES ('R', 'RUA')", "INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (9651, 'BAIRRO9651')",
				"INSERT INTO TSICEP (CEP, CODEND, CODCID) VALUES ('13010000', 9651, 9651)");
		String anterior = System.getProperty("receitaws.url");
		System.setProperty("receitaws.url", LocalHttps.url(servico) + "/v1/cnpj/[cnpj]");
		try {
			com.google.gson.JsonArray linha = call("ParceiroSP.importarDadosParceiroToJson", "{\"loadRecordsRequest\":{\"entityName\":\"Parceiro\",\"fields\":[\"RAZAOSOCIAL\","
					+ "\"CGC_CPF\",\"CEP\",\"TELEFONE\",\"CODBAI\",\"CODEND\"]},\"fieldsFilter\":[{\"FONTE_DADOS\":\"RF\"},{\"CGC_CPF\":\"96510001000155\"}]}")
					.getAsJsonArray("result").get(0).getAsJsonArray();
			assertEquals("[\"ACME LTDA\",\"96510001000155\",\"13010000\",\"551932320000\",\"9651\"", linha.toString().substring(0, linha.toString().lastIndexOf(',')));
			assertEquals("R " + linha.get(5).getAsString(), value("SELECT TIPO || ' ' || CODEND FROM TSIEND WHERE NOMEEND = 'FLORES9651'"));
		} finally {
			if (anterior == null) {
				System.clearProperty("receitaws.url");
			} else {
				System.setProperty("receitaws.url", anterior);
			}
			servico.stop(0);
			sql("DELETE FROM TSIEND WHERE NOMEEND = 'FLORES9651'", "DELETE FROM TSIBAI WHERE CODBAI = 9651", "DELETE FROM TIPOENDERECO WHERE TIPO = 'R'",
					"DELETE FROM TSICEP WHERE CEP = '13010000'");
		}
	}

	/** An EDZ consultation marks the partner pending, a save that ends at the application profile; an EDZ record's street, district and city are offered as the codes found by
	 * their names; the SEFAZ data chosen are kept on a prospect by their names, with its state registration. */
	@Test
	public void offersTheEdzDataAsCodesAndKeepsTheSefazDataOfAProspect() throws Exception {
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (9661, 'XZ')", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (9661, 'CIDADE9661', 9661)",
				"INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (9661, 'BAIRRO9661')", "INSERT INTO TSIEND (CODEND, NOMEEND, TIPO) VALUES (9661, 'RUA9661', 'R')",
				"INSERT INTO OCORRENCIAPARCEIRO (CODOCC, IDREGISTRO) VALUES (9661, '2')",
				"INSERT INTO REGISTRO2EDZ (NUMOV, LOGRADOURO, BAIRRO, CIDADE, UF) VALUES (9661, 'RUA9661', 'BAIRRO9661', 'CIDADE9661', 'XZ')",
				"INSERT INTO TCSPAP (CODPAP, NOMEPAP) VALUES (9661, 'PROSPECT')");
		parceiroAceito(9662);
		try {
			assertEquals(PROFILE, failXml("ParceiroSP.agendarConsultaEdz", "<parceiros><p>9662</p></parceiros>"));
			StringBuilder codigos = new StringBuilder();
			for (Object campo : callXml("ParceiroSP.getDadosParaTransferirEdz", "<params codocc=\"9661\" numov=\"9661\"><f name=\"LOGRADOURO\"/><f name=\"BAIRRO\"/>"
					+ "<f name=\"CIDADE\"/></params>").getChild("fields").getChildren()) {
				codigos.append(((Element) campo).getChildText("parcValue")).append(' ');
			}
			assertEquals("9661 9661 9661 ", codigos.toString());
			callXml("ParceiroSP.importarDadosSefaz", "<param codParc=\"9661\" ehProspect=\"S\" ie=\"96610\" cidade=\"9661\" bairro=\"9661\" endereco=\"9661\" numero=\"5\"/>");
			assertEquals("96610 CIDADE9661 BAIRRO9661 RUA9661 5", value("SELECT IDENTINSCESTAD || ' ' || NOMECID || ' ' || NOMEBAI || ' ' || ENDERECO || ' ' || NUMEND FROM TCSPAP WHERE CODPAP = 9661"));
		} finally {
			sql("DELETE FROM TCSPAP WHERE CODPAP = 9661", "DELETE FROM REGISTRO2EDZ WHERE NUMOV = 9661",
					"DELETE FROM OCORRENCIAPARCEIRO WHERE CODOCC = 9661", "DELETE FROM TSIEND WHERE CODEND = 9661", "DELETE FROM TSIBAI WHERE CODBAI = 9661",
					"DELETE FROM TSICID WHERE CODCID = 9661", "DELETE FROM TSIUFS WHERE CODUF = 9661");
			removeParceiroAceito(9662);
		}
	}
}
