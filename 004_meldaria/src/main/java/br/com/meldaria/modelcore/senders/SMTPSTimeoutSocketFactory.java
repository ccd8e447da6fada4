/*
 * Each instance builds a TLS socket factory whose trust manager raises no error for any
 * certificate chain, and hands socket creation to it. Every socket it returns is wrapped so its
 * read timeout comes from one static value shared by all instances. setTimeout must be called
 * before sockets are made, because each socket copies the value when created. The host-and-port
 * overloads also use that value as the connect timeout.
 */
package br.com.meldaria.modelcore.senders;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * F&aacute;brica de sockets SSL para SMTPS e IMAPS quando a configura&ccedil;&atilde;o do servidor de
 * e-mail manda ignorar o certificado: aceita o certificado apresentado pelo servidor sem
 * valid&aacute;-lo e aplica o tempo limite (setTimeout) &agrave; conex&atilde;o e &agrave; leitura.
 */
public class SMTPSTimeoutSocketFactory extends SSLSocketFactory {

	/**
	 * Static and volatile, so a value set on one thread reaches sockets made later by any
	 * instance. The int cast truncates values beyond int range; for example, 4294967296 becomes 0,
	 * meaning no limit.
	 */
	private static volatile long timeout;

	private final SSLSocketFactory delegate;

	public SMTPSTimeoutSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null SecureRandom leave SSLContext on its defaults; only the
			// trust managers are replaced.
			context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
			this.delegate = context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Tempo limite, em milissegundos, das conex&otilde;es criadas daqui em diante (0 = sem limite).
	 */
	public static void setTimeout(long millis) {
		timeout = millis;
	}

	private Socket withTimeout(Socket socket) throws IOException {
		socket.setSoTimeout((int) timeout);
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return withTimeout(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return withTimeout(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// Creates an unconnected socket and connects it here, so the connect step honours the
		// timeout, with 0 meaning wait without limit. The other overloads connect inside the
		// delegate, without it.
		Socket socket = delegate.createSocket();
		socket.connect(new InetSocketAddress(host, port), (int) timeout);
		return withTimeout(socket);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return withTimeout(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		Socket socket = delegate.createSocket();
		socket.connect(new InetSocketAddress(host, port), (int) timeout);
		return withTimeout(socket);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return withTimeout(delegate.createSocket(address, port, localAddress, localPort));
	}

	private static class AcceptAllTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}
}
