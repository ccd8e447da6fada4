package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** J252: the users without access for longer than the parameter's days are e-mailed, through the configured SMTP server (here on this machine). */
public class ValidacaoUsuarioAtivoJobBeanTest extends JobTestCase {

	@Test
	public void mailsTheListOfInactiveUsers() throws Exception {
		final StringBuilder recebido = new StringBuilder();
		final ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread servidor = new Thread(() -> {
			try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = s.getOutputStream()) {
				out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
				boolean dados = false;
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
			servidor.join(10000);
		} finally {
			smtp.close();
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");
		}
		String mensagem = recebido.toString();
		assertTrue(mensagem, mensagem.contains("gestor@teste.local") && mensagem.contains("25201 - INATIVO") && !mensagem.contains("25202"));
	}
}
