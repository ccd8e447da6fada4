/*
 * Starts a local HTTPS server in place of the boleto service and points the action at it through a
 * system property. The server records each request in pedidos, so the test can check the order of
 * calls. The test seeds one account, a boleto queued for cancellation and a registered boleto tied
 * to a receivable, runs the action, then checks both boletos' state, amounts and history rows.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.test.LocalHttps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * J32: at the boleto service (its production address a setting, here an HTTPS server on this machine) the boletos
 * queued for cancellation are cancelled, then the account's statement is read page by page: a boleto the service
 * confirms as paid becomes confirmed here, with the amounts paid, and each change is kept in the boleto's history.
 */
public class AtualizadorStatusBoletoScheduleActionTest extends JobTestCase {

	/**
	 * Each request appends one entry, "DELETE <number>" or "GET <page>", in arrival order; the
	 * list is read only after the server stops.
	 */
	private final List<String> pedidos = new ArrayList<>();

	@Test
	public void cancelsTheQueuedBoletosAndReconcilesTheStatement() throws Exception {
		HttpsServer servico = LocalHttps.create();
		// The path carries the account's PJBCRED credential, so requests for any other account get
		// no handler.
		servico.createContext("/recebimentos/cred-3201/transacoes", this::answer);
		servico.start();
		sql("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODEMP, PJBCRED, PJBCHAVE, BJBBAIBOLPAG) VALUES (3201, 'CONTA 3201', 1, 'cred-3201', 'chave-3201', 'N')",
				"INSERT INTO TGFPJB (IDUNICO, NMPEDIDO, CODCTABCOINT, DTVENC, SITREGBOL) VALUES (3201001, 3201001, 3201, TRUNC(SYSDATE), 'A')",
				"INSERT INTO TGFPJBRA (IDUNICO, NMPEDIDO, DTALT, ACAO) VALUES (3201001, 3201001, SYSDATE, 'A')",
				"INSERT INTO TGFPJB (IDUNICO, NMPEDIDO, CODCTABCOINT, DTVENC, SITREGBOL) VALUES (3201002, 3201002, 3201, TRUNC(SYSDATE), 'E')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, DTVENC, VLRDESDOB, RECDESP, IDUNICO, CODCTABCOINT) VALUES (3201, 1, TRUNC(SYSDATE), 100, 1, 3201002, 3201)");
		// The old property value is kept so the finally block can restore it, or clear it when
		// none was set.
		String anterior = System.getProperty("boletorapido.url");
		System.setProperty("boletorapido.url", LocalHttps.url(servico));
		try {
			ApplicationServer.runScheduledAction(AtualizadorStatusBoletoScheduleAction.class.getName(), "J32");
		} finally {
			if (anterior == null) {
				System.clearProperty("boletorapido.url");
			} else {
				System.setProperty("boletorapido.url", anterior);
			}
			servico.stop(0);
		}
		// One cancellation, then page 1 with one entry and page 2 empty; reading stops at the
		// empty page.
		assertEquals("[DELETE 3201001, GET 1, GET 2]", pedidos.toString());
		assertEquals("O", value("SELECT SITREGBOL FROM TGFPJB WHERE IDUNICO = 3201001"));
		// The cancellation queue row is gone once the cancellation succeeds.
		assertEquals(0L, value("SELECT COUNT(*) FROM TGFPJBRA WHERE IDUNICO = 3201001"));
		assertEquals("menssagemBolCancelado", value("SELECT MOTIVO FROM TGFPJBH WHERE IDUNICO = 3201001 AND SITREGBOL = 'O'"));
		assertEquals("C", value("SELECT SITREGBOL FROM TGFPJB WHERE IDUNICO = 3201002"));
		// compareTo ignores scale, so 97.5 and 97.50 both pass.
		assertEquals(0, new BigDecimal("97.50").compareTo((BigDecimal) value("SELECT VRLIQUIDO FROM TGFPJB WHERE IDUNICO = 3201002")));
		assertEquals(0, new BigDecimal("2.50").compareTo((BigDecimal) value("SELECT VRTARIFA FROM TGFPJB WHERE IDUNICO = 3201002")));
		assertEquals("Boleto Confirmado", value("SELECT MOTIVO FROM TGFPJBH WHERE IDUNICO = 3201002 AND SITREGBOL = 'C'"));
	}

	/** The boleto service's part: cancelling one boleto of the account, and the account's statement by page. */
	private void answer(HttpExchange troca) throws java.io.IOException {
		String resposta;
		int status = 200;
		// The account's PJBCHAVE must arrive as X-CHAVE; a missing or different header gets a 401.
		if (!"chave-3201".equals(troca.getRequestHeaders().getFirst("X-CHAVE"))) {
			status = 401;
			resposta = "{\"status\":\"401\",\"msg\":\"Chave inválida\"}";
		} else if ("DELETE".equals(troca.getRequestMethod())) {
			// The boleto number is the last segment of the DELETE path.
			String pedido = troca.getRequestURI().getPath().substring(troca.getRequestURI().getPath().lastIndexOf('/') + 1);
			pedidos.add("DELETE " + pedido);
			resposta = "{\"status\":\"200\",\"msg\":\"Pedido " + pedido + " cancelado\"}";
		} else {
			// The page number is taken from the pagina query parameter.
			String pagina = troca.getRequestURI().getQuery().replaceAll(".*pagina=(\\d+).*", "$1");
			pedidos.add("GET " + pagina);
			// Payment and credit dates are today in MM/dd/yyyy.
			String hoje = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
			resposta = "1".equals(pagina)
					? "[{\"id_unico\":\"3201002\",\"pedido_numero\":\"3201002\",\"registro_sistema_bancario\":\"confirmado\",\"valor\":\"100.00\","
							+ "\"valor_pago\":\"100.00\",\"valor_liquido\":\"97.50\",\"valor_tarifa\":\"2.50\",\"data_pagamento\":\"" + hoje
							+ "\",\"data_credito\":\"" + hoje + "\"}]"
					: "[]";
		}
		byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
		// The body length is known beforehand, so the response is sent with a fixed length.
		troca.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = troca.getResponseBody()) {
			out.write(bytes);
		}
	}
}
