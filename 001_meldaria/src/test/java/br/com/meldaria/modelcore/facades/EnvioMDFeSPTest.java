/*
 * Starts a local HTTP server that answers as the national MDF-e web services and points the NF-e
 * library at it through a webservices.properties file and the sannfe.config.dir property. It then
 * forces the sending run over one manifest waiting in a lot whose receipt the server knows. The
 * handler records each service it is called for, so the test can check that the status query comes
 * before the receipt query. The manifest row must end with status '3', the protocol number, and an
 * mdfeProc XML that carries that number.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * J56: a manifest awaiting authorization has its lot's result asked of the national MDF-e services (their addresses
 * in the settings file of the NF-e library's folder, here services on this machine) once their status says they are
 * in operation; the authorized manifest keeps its protocol.
 */
public class EnvioMDFeSPTest extends JobTestCase {

	/**
	 * The manifest's access key; the handler takes characters 29 to 33 of it, "05601", to build
	 * the protocol number.
	 */
	private static final String CHAVE = "35260511222333000181580010000056011000056010";

	/** The lots the national services received: receipt number, then the keys of its manifests. */
	private final Map<String, String> lotesRecebidos = new HashMap<>();
	/**
	 * Names of the services called, in order; the receipt query is stored with its receipt number
	 * appended.
	 */
	private final List<String> servicos = new ArrayList<>();

	@Test
	public void storesTheProtocolOfTheAuthorizedManifest() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to write the service
		// addresses.
		HttpServer sefaz = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A single context on / sends every path to answer, which tells the services apart by
		// path.
		sefaz.createContext("/", this::answer);
		sefaz.start();
		// This must be the NUMRECEB stored in TGFLNF below, or the handler answers that the
		// receipt was not found.
		lotesRecebidos.put("351000005601", CHAVE);
		File config = new File("target/sannfe-j56").getAbsoluteFile();
		config.mkdirs();
		String endereco = "http://localhost:" + sefaz.getAddress().getPort();
		// Only the two services this run calls are given addresses.
		Files.write(new File(config, "webservices.properties").toPath(), ("mdfeStatusServico=" + endereco + "/MDFeStatusServico\n"
				+ "mdfeRetRecepcao=" + endereco + "/MDFeRetRecepcao\n").getBytes(StandardCharsets.ISO_8859_1));
		// The manifest row has STATUSMDFE '2' and points to lot 5601, whose receipt number is the
		// one the handler knows.
		sql("MERGE INTO TSIUFS (CODUF, UF, CODIBGE) KEY (CODUF) VALUES (5601, 'SP', 35)",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (5601, 'CIDADE 5601', 5601)",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC, CODCID) VALUES (5601, 'EMP 5601', 'EMPRESA 5601', '11222333000181', 5601)",
				"INSERT INTO TGFEMP (CODEMP, VERSAOMDFE) VALUES (5601, 300)",
				"INSERT INTO TGFVIAG (NUVIAG, CODEMP, TIPAMB) VALUES (5601, 5601, '2')",
				"INSERT INTO TGFLNF (NULOTE, NUMRECEB) VALUES (5601, '351000005601')",
				"INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE, TIPEMISS, DHEMISS, CHAVEMDFE, NULOTEMDFE, XML) VALUES (5601, 1, '2', '1', SYSDATE, '" + CHAVE
						+ "', 5601, '<MDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\"><infMDFe Id=\"MDFe" + CHAVE + "\" versao=\"3.00\"/></MDFe>')");
		// The previous value is kept so the finally block can put it back, or clear the property
		// when there was none, leaving later tests unaffected.
		String anterior = System.getProperty("sannfe.config.dir");
		System.setProperty("sannfe.config.dir", config.getPath());
		try {
			callXml("EnvioMDFeSP.forcarEnvio", "<param/>");
		} finally {
			if (anterior == null) {
				System.clearProperty("sannfe.config.dir");
			} else {
				System.setProperty("sannfe.config.dir", anterior);
			}
			// stop(0) shuts the server down without waiting for exchanges still open.
			sefaz.stop(0);
		}
		assertEquals("[MDFeStatusServico, MDFeRetRecepcao 351000005601]", servicos.toString());
		assertEquals("3", value("SELECT STATUSMDFE FROM TGFMDFE WHERE NUVIAG = 5601 AND SEQMDFE = 1"));
		// "9352600000" followed by "05601" from the key gives 935260000005601.
		assertEquals("935260000005601", value("SELECT NRORECIBO FROM TGFMDFE WHERE NUVIAG = 5601 AND SEQMDFE = 1"));
		String autorizado = String.valueOf(value("SELECT CAST(XMLENVCLI AS VARCHAR2(4000)) FROM TGFMDFE WHERE NUVIAG = 5601 AND SEQMDFE = 1"));
		assertTrue(autorizado, autorizado.startsWith("<mdfeProc") && autorizado.contains("<nProt>935260000005601</nProt>"));
	}

	/** The national MDF-e services' part: the status of the service, and the result of a lot received before. */
	private void answer(HttpExchange troca) throws java.io.IOException {
		String pedido = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Dropping the leading slash leaves the bare service name, such as MDFeStatusServico.
		String servico = troca.getRequestURI().getPath().substring(1);
		String conteudo;
		if ("MDFeStatusServico".equals(servico)) {
			servicos.add(servico);
			conteudo = "<retConsStatServMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\"><tpAmb>2</tpAmb><cStat>107</cStat>"
					+ "<xMotivo>Servico em Operacao</xMotivo><cUF>91</cUF><dhRecbto>2026-05-04T10:00:00-03:00</dhRecbto></retConsStatServMDFe>";
		} else {
			// Takes the text between the nRec tags, with (?s) letting .* cross line breaks; when
			// the tag is absent, replaceAll leaves the whole request as the receipt.
			String recibo = pedido.replaceAll("(?s).*<nRec>([^<]*)</nRec>.*", "$1");
			servicos.add(servico + " " + recibo);
			String chave = lotesRecebidos.get(recibo);
			conteudo = "<retConsReciMDFe xmlns=\"http://www.portalfiscal.inf.br/mdfe\" versao=\"3.00\"><tpAmb>2</tpAmb><nRec>" + recibo + "</nRec>"
					+ (chave == null ? "<cStat>217</cStat><xMotivo>Rejeicao: recibo nao encontrado</xMotivo>"
							: "<cStat>104</cStat><xMotivo>Lote processado</xMotivo><protMDFe versao=\"3.00\"><infProt><tpAmb>2</tpAmb><chMDFe>" + chave
									+ "</chMDFe><dhRecbto>2026-05-04T10:00:01-03:00</dhRecbto><nProt>9352600000" + chave.substring(29, 34)
									+ "</nProt><cStat>100</cStat><xMotivo>Autorizado o uso do MDF-e</xMotivo></infProt></protMDFe>")
					+ "</retConsReciMDFe>";
		}
		byte[] bytes = ("<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body><mdfeResultMsg>" + conteudo
				+ "</mdfeResultMsg></soap12:Body></soap12:Envelope>").getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
		// The exact body length is declared, so closing the stream below completes the exchange.
		troca.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
