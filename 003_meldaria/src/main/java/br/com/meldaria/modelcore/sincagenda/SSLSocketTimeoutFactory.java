package br.com.meldaria.modelcore.sincagenda;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * F&aacute;brica de sockets SSL com tempo limite de leitura, instalada como padr&atilde;o das
 * conex&otilde;es HTTPS enquanto dura uma chamada aos servi&ccedil;os de agenda (Office 365, Google).
 * createSocketTimeoutFactory instala; clearTimeout devolve a f&aacute;brica que havia antes.
 */
public class SSLSocketTimeoutFactory extends SSLSocketFactory {

	private static SSLSocketFactory previous;

	private final SSLSocketFactory delegate;
	private final int timeout;

	private SSLSocketTimeoutFactory(SSLSocketFactory delegate, int timeout) {
		this.delegate = delegate;
		this.timeout = timeout;
	}

	/**
	 * Passa a criar as conex&otilde;es HTTPS com o tempo limite de leitura dado, em milissegundos.
	 */
	public static synchronized void createSocketTimeoutFactory(long timeout) {
		SSLSocketFactory current = HttpsURLConnection.getDefaultSSLSocketFactory();
		if (current instanceof SSLSocketTimeoutFactory) {
			current = ((SSLSocketTimeoutFactory) current).delegate;
		} else {
			previous = current;
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketTimeoutFactory(current, (int) timeout));
	}

	/**
	 * Volta a f&aacute;brica padr&atilde;o que havia antes de createSocketTimeoutFactory.
	 */
	public static synchronized void clearTimeout() {
		if (previous != null && HttpsURLConnection.getDefaultSSLSocketFactory() instanceof SSLSocketTimeoutFactory) {
			HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		}
	}

	private Socket withTimeout(Socket socket) throws IOException {
		socket.setSoTimeout(timeout);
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
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return withTimeout(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException {
		return withTimeout(delegate.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return withTimeout(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return withTimeout(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return withTimeout(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return withTimeout(delegate.createSocket(address, port, localAddress, localPort));
	}
}
