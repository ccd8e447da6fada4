/*
 * Builds a certificate configuration folder, starts a local HTTPS query service, and seeds a
 * company with one closing event in a lot awaiting its result. It then starts the Reinf queue
 * processor and polls until the lot's status is F or 30 seconds pass. Afterwards it checks that
 * exactly one query reached the service, that the lot, queue event, period row and company
 * reference all moved on, and that a notice was stored for user 0. The answer method plays the
 * query service and records each request it gets.
 */
package br.com.meldaria.modelcore.reinf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinfDAO;
import br.com.meldaria.nfe.util.CryptUtil;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalHttps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * J341: the queue processor, started as the host starts it, asks the Reinf web service for the result of a lot
 * waiting for it (the pre-production query address a setting, here an HTTPS service on this machine, reached with
 * the company's certificate); the closing event accepted there ends the lot and the event, moves the company's
 * reference on and notifies the one responsible.
 */
public class ReinfServiceTest extends JobTestCase {

	/**
	 * Shared by the seeded lot, the queue event's XML and the service's answer; the answer reports
	 * success only for this protocol.
	 */
	private static final String PROTOCOLO = "1.2.202605.0000000000000034101";
	private static final String ID_EVENTO = "ID1112223330000002026050410000000001";

	/**
	 * One entry per request: inscription type, number and protocol, separated by spaces; filled on
	 * the server's threads and read after the service stops.
	 */
	private final List<String> consultas = new ArrayList<>();

	@Test
	public void endsTheLotWhoseClosingTheServiceAccepted() throws Exception {
		// Certificate files go under the build's target folder; the previous sannfe.config.dir is
		// kept so the finally block can put it back, or clear it if it was unset.
		File config = new File("target/sannfe-j341").getAbsoluteFile();
		String configAnterior = System.getProperty("sannfe.config.dir");
		System.setProperty("sannfe.config.dir", config.getPath());
		File certificado = new File(config, "certificados/empresa34101.pfx");
		certificado.getParentFile().mkdirs();
		// The key pair is generated only once per folder and reused by later runs; keytool's zero
		// exit code shows it was created.
		if (!certificado.exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "reinf", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=EMPRESA 34101:11222333000181", "-storetype", "PKCS12", "-keystore",
					certificado.getPath(), "-storepass", "senha-34101", "-keypass", "senha-34101").inheritIO().start();
			assertEquals(0, keytool.waitFor());
		}
		// The certificate list ties the company's CNPJ to the keystore file and alias, with the
		// store password passed through CryptUtil.encrypt.
		Files.write(new File(config, "certificados.xml").toPath(), ("<certificados><certificado cnpj=\"11222333000181\" filename=\"empresa34101.pfx\" passw=\""
				+ new CryptUtil().encrypt("senha-34101") + "\" aliase=\"reinf\" matriz=\"S\"/></certificados>").getBytes(StandardCharsets.UTF_8));
		HttpsServer servico = LocalHttps.create();
		servico.createContext("/WsReinfConsultas/ConsultasReinf.svc", this::answer);
		servico.start();
		// The pre-production query address comes from this system property, which points the
		// processor at the local service.
		System.setProperty("reinf.url.preproducao.consulta", LocalHttps.url(servico) + "/WsReinfConsultas/ConsultasReinf.svc");
		// Lot status T with a query time a day past and queue situation T leave the lot waiting
		// for a query; the schedule interval is set to 1 so the processor comes round within the
		// wait, and the finally block sets it back to 60.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC) VALUES (34101, 'EMP 34101', 'EMPRESA 34101', '11222333000181')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (34101)",
				"INSERT INTO TRICAB (CODEMP, DTREF, TPAMB, SEQUENCIAATUAL) VALUES (34101, DATE '2026-04-01', '2', 1)",
				"INSERT INTO TRIFEP (CODEMP, DTREF, TPAMB, SEQUENCIA, IDEVENTO, STATUSREG) VALUES (34101, DATE '2026-04-01', '2', 1, '" + ID_EVENTO + "', 'E')",
				"INSERT INTO EVTLOTEREINF (NULOTE, STATUS, NROPROTLOTE, TPAMB, DHINC, DHPREVCONSULTA, XMLENVLOTE) VALUES (34101, 'T', '" + PROTOCOLO
						+ "', 2, SYSDATE - 1, SYSDATE - 1, '<Reinf/>')",
				"INSERT INTO EVTFILAREINF (SEQEVENTO, CODEMP, TIPOEVENTO, CHAVEEVENTO, NULOTE, TPAMB, REFERENCIA, SEQUENCIA, SITUACAO, VERSAOLAYOUT, ORIGEM, XMLEVENTO) "
						+ "VALUES (34101, 34101, 'R2099', '" + ID_EVENTO + "', 34101, 2, DATE '2026-04-01', 1, 'T', 151, 'TRIFEP', "
						+ "'<Reinf><evtFechaEvPer id=\"" + ID_EVENTO + "\"><ideContri><tpInsc>1</tpInsc><nrInsc>11222333</nrInsc></ideContri></evtFechaEvPer></Reinf>')",
				"UPDATE TSIPAR SET INTEIRO = 1 WHERE CHAVE = 'br.com.meldaria.intervalo.schedule.reinf' AND CODUSU = 0");
		try {
			// The processor runs on its own, so the loop below polls the lot's status instead of
			// waiting on this call.
			ReinfService.getInstance().ensureServiceIsStarted();
			long limite = System.currentTimeMillis() + 30000;
			while (!"F".equals(value("SELECT STATUS FROM EVTLOTEREINF WHERE NULOTE = 34101")) && System.currentTimeMillis() < limite) {
				Thread.sleep(200);
			}
		} finally {
			sql("UPDATE TSIPAR SET INTEIRO = 60 WHERE CHAVE = 'br.com.meldaria.intervalo.schedule.reinf' AND CODUSU = 0");
			servico.stop(0);
			if (configAnterior == null) {
				System.clearProperty("sannfe.config.dir");
			} else {
				System.setProperty("sannfe.config.dir", configAnterior);
			}
		}
		// Exactly one query: type 1 and number 11222333, as in the event's ideContri, and the
		// lot's protocol.
		assertEquals("[1 11222333 " + PROTOCOLO + "]", consultas.toString());
		assertEquals("Lote consultado com sucesso.", value("SELECT CAST(MSG AS VARCHAR2(200)) FROM EVTLOTEREINF WHERE NULOTE = 34101"));
		assertEquals("F", value("SELECT SITUACAO FROM EVTFILAREINF WHERE SEQEVENTO = 34101"));
		assertEquals("F", value("SELECT STATUSREG FROM TRIFEP WHERE CODEMP = 34101"));
		// The company's pre-production reference moves to the start of the month after the TRICAB
		// reference of the closed period.
		assertEquals(Timestamp.valueOf("2026-05-01 00:00:00"), value("SELECT DTREFPREPRODREAISREINF FROM TGFEMP WHERE CODEMP = 34101"));
		assertTrue(((Number) value("SELECT COUNT(*) FROM TSIAVI WHERE TITULO = ? AND CODUSU = 0", EventoFilaReinfDAO.ASSUNTO_MSG)).intValue() > 0);
	}

	/** The Reinf query service's part: the result of the closing whose protocol it gave, for the contributor asked about. */
	private void answer(HttpExchange troca) throws java.io.IOException {
		String pedido = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Each field is pulled from the SOAP request by a regex over the whole body; if a tag is
		// missing, replaceAll finds no match and leaves the entire body as the value.
		String tipo = pedido.replaceAll("(?s).*<sped:tipoInscricaoContribuinte>([^<]*)<.*", "$1");
		String numero = pedido.replaceAll("(?s).*<sped:numeroInscricaoContribuinte>([^<]*)<.*", "$1");
		String protocolo = pedido.replaceAll("(?s).*<sped:numeroProtocoloFechamento>([^<]*)<.*", "$1");
		consultas.add(tipo + " " + numero + " " + protocolo);
		// Only the seeded protocol with that contributor number gets return code 0 and a receipt;
		// anything else gets code 1 with one occurrence.
		boolean conhecido = PROTOCOLO.equals(protocolo) && "11222333".equals(numero);
		String resultado = "<Reinf xmlns=\"http://www.reinf.esocial.gov.br/schemas/evtTotalContrib/v1_05_01\"><evtTotalContrib id=\"" + ID_EVENTO + "\">"
				+ "<ideEvento><perApur>2026-04</perApur></ideEvento><ideContri><tpInsc>" + tipo + "</tpInsc><nrInsc>" + numero + "</nrInsc></ideContri>"
				+ "<ideRecRetorno><ideStatus><cdRetorno>" + (conhecido ? "0" : "1") + "</cdRetorno><descRetorno>" + (conhecido ? "SUCESSO" : "ERRO")
				+ "</descRetorno>" + (conhecido ? "" : "<regOcorrs><tpOcorr>1</tpOcorr><codResp>MS0001</codResp><dscResp>Protocolo desconhecido</dscResp></regOcorrs>")
				+ "</ideStatus></ideRecRetorno>"
				+ (conhecido ? "<infoRecEv><nrProtEntr>" + protocolo + "</nrProtEntr><dhProcess>2026-05-04T10:00:00</dhProcess><tpEv>2099</tpEv><idEv>" + ID_EVENTO
						+ "</idEv></infoRecEv><infoTotalContrib><nrRecArqBase>34101-2026-04</nrRecArqBase><indExistInfo>1</indExistInfo></infoTotalContrib>" : "")
				+ "</evtTotalContrib></Reinf>";
		byte[] bytes = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ConsultaResultadoFechamento2099Response xmlns=\"http://sped.fazenda.gov.br/\">"
				+ "<ConsultaResultadoFechamento2099Result>" + resultado + "</ConsultaResultadoFechamento2099Result></ConsultaResultadoFechamento2099Response></s:Body></s:Envelope>")
						.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		troca.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
