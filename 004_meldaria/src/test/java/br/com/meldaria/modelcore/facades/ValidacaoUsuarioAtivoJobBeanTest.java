/*
 * Runs the inactive-user job against servers opened on the loopback interface. The first test
 * answers the SMTP dialogue on its own thread, records the commands and message lines it receives,
 * and checks that only the long-inactive user is listed. The second points SMTP at a port with
 * nothing listening and stores an OAuth token set past its expiry. It then checks that the job
 * refreshed the token at a local HTTP token endpoint and saved the result.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import com.sun.net.httpserver.HttpServer;

/** J252: the users without access for longer than the parameter's days are e-mailed, through the configured SMTP server (here on this machine). */
public class ValidacaoUsuarioAtivoJobBeanTest extends JobTestCase {

	@Test
	public void mailsTheListOfInactiveUsers() throws Exception {
		final StringBuilder recebido = new StringBuilder();
		// Port 0 lets the system pick a free port, and binding to loopback keeps it off the
		// network; the server thread accepts just one connection.
		final ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread servidor = new Thread(() -> {
			try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream()) {
				// The SMTP server must greet with 220 before the client sends EHLO.
				out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
				boolean dados = false;
				// While dados is true, every line is message content until a lone '.', which ends
				// DATA and is answered with 250.
				for (String linha; (linha = in.readLine()) != null;) {
					String resposta = null;
					if (dados) {
						if (".".equals(linha)) {
							dados = false;
							resposta = "250 OK";
						} else {
							recebido.append(linha).append('\n');
						}
					} else if (linha.toUpperCase().startsWith("EHLO") || linha.toUpperCase().startsWith("HELO")) {
						resposta = "250 localhost";
					} else if (linha.toUpperCase().startsWith("DATA")) {
						dados = true;
						resposta = "354 go ahead";
					} else if (linha.toUpperCase().startsWith("QUIT")) {
						out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
						break;
					} else {
						// Other commands, such as MAIL FROM and RCPT TO, are recorded and
						// acknowledged, which is how the recipient reaches recebido.
						recebido.append(linha).append('\n');
						resposta = "250 OK";
					}
					if (resposta != null) {
						out.write((resposta + "\r\n").getBytes(StandardCharsets.US_ASCII));
						out.flush();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		servidor.start();
		try {
			// Sets a 30-day threshold, the recipient and SMTP settings pointing at the port above.
			// User 25201 last accessed 90 days ago and 25202 one day ago, on either side of the
			// limit.
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.dias.notifica.inatividade', 0, 'I', 30)",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.email.notifica.inatividade', 0, 'T', 'gestor@teste.local')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('MSDSMTPPROP', 0, 'T', '127.0.0.1:" + smtp.getLocalPort()
							+ ";N;sistema@teste.local;sistema;c2VuaGE=')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('br.com.meldaria.protocolo.email.tlsv', 0, 'L', 'N')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('mge.email.gerar.log.debug.via.parametro', 0, 'L', 'N')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('core.mail.include.date.on.header', 0, 'L', 'S')",
					"INSERT INTO TSIUSU (CODUSU, NOMEUSU, DTULTACESSO) VALUES (25201, 'INATIVO', SYSDATE - 90)",
					"INSERT INTO TSIUSU (CODUSU, NOMEUSU, DTULTACESSO) VALUES (25202, 'ATIVO', SYSDATE - 1)");
			ApplicationServer.runJobBean(ValidacaoUsuarioAtivoJobBean.class.getName());
			// join waits at most ten seconds for the exchange to finish; if the job never
			// connects, the assertion fails on an empty message instead of the test hanging.
			servidor.join(10000);
		} finally {
			smtp.close();
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
		}
		String mensagem = recebido.toString();
		assertTrue(mensagem, mensagem.contains("gestor@teste.local") && mensagem.contains("25201 - INATIVO") && !mensagem.contains("25202"));
	}

	/** With OAuth tokens whose time is over, the token is renewed at the token address of the OAuth client settings (ConfigsOAuth) and kept in the tokens parameter. */
	@Test
	public void renewsAnExpiredOAuthTokenAtTheClientSettingsAddress() throws Exception {
		final StringBuilder pedido = new StringBuilder();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The handler records the query string and always answers with a new access token valid
		// for 3600 seconds.
		http.createContext("/token", ex -> {
			pedido.append(ex.getRequestURI().getQuery());
			byte[] b = "{\"access_token\":\"novo\",\"expires_in\":\"3600\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		http.start();
		// Opening and then closing a socket yields a port with nothing listening, so the test
		// rests on the token refresh rather than on mail delivery.
		ServerSocket fechada = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int portaFechada = fechada.getLocalPort();
		fechada.close();
		try {
			// codConfigsOAuth 216001 ties the stored token set to the client row inserted below,
			// whose token URL points at the HTTP server above.
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.dias.notifica.inatividade', 0, 'I', 30)",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.email.notifica.inatividade', 0, 'T', 'gestor@teste.local')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('MSDSMTPPROP', 0, 'T', '127.0.0.1:" + portaFechada + ";N;sistema@teste.local;sistema;c2VuaGE=')",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('MSDTOKENSOAUTH', 0, 'T', '{\"useOAuth\":\"true\",\"codSMTP\":0,\"codConfigsOAuth\":216001,"
							+ "\"accessToken\":\"YW50aWdv\",\"refreshToken\":\"cmVub3Zh\",\"expiresIn\":\"Mon Jan 01 00:00:00 +0000 2024\"}')",
					"INSERT INTO CONFIGSOAUTH (CODATH, PROVEDOR, CLIENTID, CLIENTSECRET, URLGETACCESSTOKEN) VALUES (216001, 'G', 'cliente216', 'segredo216', 'http://127.0.0.1:"
							+ http.getAddress().getPort() + "/token')",
					"MERGE INTO TSIUSU (CODUSU, NOMEUSU, DTULTACESSO) KEY (CODUSU) VALUES (25203, 'INATIVO3', SYSDATE - 90)");
			// Caches are cleared so the job reads the parameters just written rather than values
			// cached earlier.
			ParameterManagerFactory.getInstance().clearAllCaches();
			ApplicationServer.runJobBean(ValidacaoUsuarioAtivoJobBean.class.getName());
			String tokens = (String) value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDTOKENSOAUTH'");
			// The refresh must send the client id, client secret and stored refresh token as query
			// parameters.
			assertTrue(pedido.toString(), pedido.toString().contains("client_id=cliente216&client_secret=segredo216&refresh_token=renova"));
			// The saved set keeps the client code and no longer carries the old expiry text.
			assertTrue(tokens, tokens.contains("216001") && !tokens.contains("2024"));
		} finally {
			http.stop(0);
			sql("DELETE FROM CONFIGSOAUTH WHERE CODATH = 216001", "DELETE FROM TSIUSU WHERE CODUSU = 25203",
					"DELETE FROM TSIPAR WHERE CHAVE IN ('MSDSMTPPROP', 'MSDTOKENSOAUTH')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
