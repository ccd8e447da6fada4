/*
 * Supplies the Commons HttpClient with client-authenticated SSL sockets whose key material comes
 * from an AssinadorReinf built from a document number. Each createSocket call builds a fresh
 * SSLContext through createContext, pairing a key manager made from that signer's certificate,
 * private key and chain with the JVM's default trust managers. The resulting socket is wrapped in
 * SocketProxy, which forwards almost every Socket call to the real socket and hands out
 * InputStreamDelegate and OuputStreamDelegate wrappers around its streams. The overload taking
 * HttpConnectionParams connects the socket itself with a 20 s connect timeout, runs the SSL
 * handshake under a 10 s budget, and then sets a 5 min read timeout.
 */
package br.com.meldaria.modelcore.reinf.ssl;

import br.com.meldaria.modelcore.reinf.webservice.AssinadorReinf;

import com.meldaria.util.HttpsKeyManager;
import com.meldaria.util.UIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class HttpsProcotolFactory implements ProtocolSocketFactory {


	/**
	 * Source of the client certificate, private key and chain; created once in the constructor and
	 * asked again each time a context is built.
	 */
	AssinadorReinf assinador = null;

	/**
	 * Any exception from the AssinadorReinf constructor propagates here, so a bad numDoc fails at
	 * construction rather than on the first connection.
	 */
	public HttpsProcotolFactory(String numDoc) throws Exception {
		assinador = new AssinadorReinf(numDoc);
	}

	/**
	 * Fetches certificate, private key and chain from the signer on every call and packs them into
	 * a single HttpsKeyManager, which the SSLContext uses to present the client certificate during
	 * handshakes.
	 */
	public KeyManager[] createKeyManagers() throws Exception {
		HttpsKeyManager keyManager = new HttpsKeyManager(getCertificate(), getPrivateKey(), getCertificateChain());
		return new KeyManager[] { keyManager };
	}

	/**
	 * Lets the SSL factory connect to host and port directly and then wraps the result; this path
	 * applies none of the connect or handshake timeouts used by the HttpConnectionParams overload.
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		checkTimeout();
		SocketProxy socket = new SocketProxy(createContext().getSocketFactory().createSocket(host, port));
		return wrapProxy(socket);
	}

	/**
	 * Same as the two-argument form, but the local side is bound to clientHost and clientPort.
	 */
	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException, UnknownHostException {
		checkTimeout();
		SocketProxy socket = new SocketProxy(
				createContext().getSocketFactory().createSocket(host, port, clientHost, clientPort));
		return wrapProxy(socket);
	}

	/**
	 * Sets the 5-minute read timeout on the socket passed in and returns it wrapped in a new
	 * SocketProxy, whose streams are the delegating wrappers below.
	 */
	private Socket wrapProxy(Socket s) throws IOException {

		s.setSoTimeout(300000); // Timeout para uso/transf de dados 5 min

		SocketProxy p = new SocketProxy(s);
		return p;
	}

	private void checkTimeout() {

	}

	/**
	 * Asks the factory for an unconnected SSL socket so that the connect and the handshake can
	 * each be given an explicit time limit here.
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
		checkTimeout();
		if (params == null)
			throw new IllegalArgumentException("Parameters may not be null");

		// A new context is built for this call; a failure there comes out as a RuntimeException,
		// because this line sits outside the try that converts errors to ConnectTimeoutException.
		SSLSocketFactory socketfactory = createContext().getSocketFactory();

		Socket s = null;
		Socket socketWrap = null;

		s = socketfactory.createSocket();

		// socketWrap wraps the raw socket s, so the timeouts set on s below reach the real SSL
		// socket while the caller only ever receives the wrapper.
		socketWrap = wrapProxy(s);

		try {
			SocketAddress remoteaddr = new InetSocketAddress(host, port);
			s.connect(remoteaddr, 20000); // Timeout p/ conexao, 20seg

			((SSLSocket) s).setUseClientMode(true);

			s.setSoTimeout(10000); // Timeout para o Handshake 10seg

			long handshakeStart = System.currentTimeMillis();
			int tentativasHandshake = 1;

			boolean handShakeSucess = false;
			// The handshake budget is measured from handshakeStart: a SocketTimeoutException is
			// retried after a 100 ms pause while less than 10000 ms have passed, and any other
			// exception leaves the loop through the outer catch.
			while (true) {
				try {
					((SSLSocket) s).startHandshake();
					handShakeSucess = true;
				} catch (SocketTimeoutException e) {
					tentativasHandshake++;
					Thread.sleep(100);
					// Example: an attempt that blocks for the whole 10000 ms read timeout, plus
					// the 100 ms pause, gives an elapsed time of about 10100 ms, so the loop stops
					// and the failure is reported below.
					if (System.currentTimeMillis() - handshakeStart < 10000) {
						continue;
					}
				}

				break;
			}

			// Reached only when the last attempt timed out; this exception is itself caught below
			// and rethrown as a ConnectTimeoutException with it as cause.
			if (!handShakeSucess) {
				throw new SSLHandshakeException("Não foi possível efetuar o Handshake dentro do tempo limite.");
			}

			// After a successful handshake the short handshake timeout is replaced by the 5-minute
			// data timeout before the wrapper is handed back.
			s.setSoTimeout(300000); // Timeout para uso/transf de dados 5 min

			return socketWrap;
		} catch (Throwable t) {
			// Any failure, including an interrupted sleep, closes the wrapper, which also closes
			// the real socket; close errors are ignored so the original cause is what gets
			// reported.
			if (socketWrap != null) {
				try {
					socketWrap.close();
				} catch (Exception e) {

				}
			}
			throw new ConnectTimeoutException("Erro na conexao", t);
		}
	}

	/**
	 * Initialising with a null KeyStore makes the factory use the JVM's default trust store, so
	 * the server certificate is checked against the standard trusted roots.
	 */
	public TrustManager[] createTrustManagers() throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, IOException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}

	/**
	 * Combines the signer-backed key managers with the default trust managers; checked exceptions
	 * are rethrown as a RuntimeException keeping message and cause, so they can pass through
	 * createSocket, whose signature declares only IOException types.
	 */
	private SSLContext createContext() {
		SSLContext sslContext = null;
		try {
			KeyManager[] keyManagers = createKeyManagers();
			TrustManager[] trustManagers = createTrustManagers();
			sslContext = SSLContext.getInstance("SSL");
			sslContext.init(keyManagers, trustManagers, null);
			return sslContext;
		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e.getMessage());
			re.initCause(e);
			throw re;
		}
	}

	/**
	 * This and the next two accessors forward to the signer on each call; nothing is cached in
	 * this class.
	 */
	private X509Certificate getCertificate() throws Exception {
		return assinador.getX509Certificate();
	}

	private PrivateKey getPrivateKey() throws Exception {
		return assinador.getPrivateKey();
	}

	private Certificate[] getCertificateChain() throws Exception {
		return assinador.getCertificateChain();
	}

	/**
	 * Pass-through InputStream handed out by SocketProxy; every call goes straight to the real
	 * socket stream, and the socket field ties it to the proxy that created it.
	 */
	private static class InputStreamDelegate extends InputStream {

		private InputStream delegate;
		private SocketProxy socket;
		private boolean registredInMonitor;

		InputStreamDelegate(InputStream input, SocketProxy socket) {
			delegate = input;
			this.registredInMonitor = false;
			this.socket = socket;
		}

		@Override
		public int available() throws IOException {
			return delegate.available();
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}

		@Override
		public void mark(int readlimit) {
			delegate.mark(readlimit);
		}

		@Override
		public boolean markSupported() {
			return delegate.markSupported();
		}

		@Override
		public int read() throws IOException {

			if (!registredInMonitor) {
				registredInMonitor = true;

			}
			return delegate.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {

			if (!registredInMonitor) {
				registredInMonitor = true;

			}
			return delegate.read(b, off, len);
		}

		@Override
		public int read(byte[] b) throws IOException {

			if (!registredInMonitor) {
				registredInMonitor = true;

			}
			return delegate.read(b);
		}

		@Override
		public void reset() throws IOException {
			delegate.reset();
		}

		@Override
		public long skip(long n) throws IOException {
			return delegate.skip(n);
		}

	}

	/**
	 * Output counterpart of InputStreamDelegate; close, flush and the three write forms go
	 * straight to the real socket stream.
	 */
	private static class OuputStreamDelegate extends OutputStream {

		private OutputStream delegate;
		private SocketProxy socket;
		private boolean registredInMonitor;

		public OuputStreamDelegate(OutputStream delegate, SocketProxy socket) {
			this.delegate = delegate;
			this.socket = socket;
			this.registredInMonitor = false;
		}

		@Override
		public void close() throws IOException {
			delegate.close();
		}

		@Override
		public void flush() throws IOException {
			delegate.flush();
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {

			if (!registredInMonitor) {
				registredInMonitor = true;

			}

			delegate.write(b, off, len);
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (!registredInMonitor) {
				registredInMonitor = true;

			}
			delegate.write(b);
		}

		@Override
		public void write(int b) throws IOException {

			if (!registredInMonitor) {
				registredInMonitor = true;

			}
			delegate.write(b);
		}

	}

	/**
	 * Socket subclass that never opens a connection of its own: its state and most operations come
	 * from socketDelegate, while its streams are wrapped once and cached.
	 */
	private static class SocketProxy extends Socket {

		private InputStream inputDelegate;
		private OutputStream outputDelegate;
		private Socket socketDelegate;
		private String id;

		/**
		 * Each proxy takes an id from UIDGenerator.getNextID(), readable through getId.
		 */
		SocketProxy(Socket socket) {
			this.socketDelegate = socket;
			this.id = UIDGenerator.getNextID();
		}

		@Override
		public void bind(SocketAddress bindpoint) throws IOException {
			socketDelegate.bind(bindpoint);
		}

		/**
		 * Closes the input wrapper, the output wrapper and the real socket in that order, each in
		 * its own try so one failure does not stop the rest; a stream never requested is still
		 * null, and the exception that raises is swallowed too.
		 */
		@Override
		public void close() throws IOException {

			try {
				inputDelegate.close();
			} catch (Exception e) {

			}
			try {
				outputDelegate.close();
			} catch (Exception e) {

			}
			try {
				socketDelegate.close();
			} catch (Exception e) {

			}

		}

		@Override
		public void connect(SocketAddress endpoint, int timeout) throws IOException {
			socketDelegate.connect(endpoint, timeout);
		}

		@Override
		public void connect(SocketAddress endpoint) throws IOException {
			socketDelegate.connect(endpoint);
		}

		@Override
		public SocketChannel getChannel() {
			return socketDelegate.getChannel();
		}

		public String getId() {
			return id;
		}

		@Override
		public InetAddress getInetAddress() {
			return socketDelegate.getInetAddress();
		}

		/**
		 * Created lazily on first request and reused afterwards, so repeated calls share one
		 * wrapper and close reaches the same object the caller reads from.
		 */
		@Override
		public InputStream getInputStream() throws IOException {
			if (inputDelegate == null) {
				inputDelegate = new InputStreamDelegate(socketDelegate.getInputStream(), this);
			}
			return inputDelegate;
		}

		@Override
		public boolean getKeepAlive() throws SocketException {
			return socketDelegate.getKeepAlive();
		}

		@Override
		public InetAddress getLocalAddress() {
			return socketDelegate.getLocalAddress();
		}

		@Override
		public int getLocalPort() {
			return socketDelegate.getLocalPort();
		}

		@Override
		public SocketAddress getLocalSocketAddress() {
			return socketDelegate.getLocalSocketAddress();
		}

		@Override
		public boolean getOOBInline() throws SocketException {
			return socketDelegate.getOOBInline();
		}

		/**
		 * Same lazy, cached wrapping as getInputStream, for the output side.
		 */
		@Override
		public OutputStream getOutputStream() throws IOException {
			if (outputDelegate == null) {
				outputDelegate = new OuputStreamDelegate(socketDelegate.getOutputStream(), this);
			}
			return outputDelegate;
		}

		@Override
		public int getPort() {
			return socketDelegate.getPort();
		}

		@Override
		public int getReceiveBufferSize() throws SocketException {
			return socketDelegate.getReceiveBufferSize();
		}

		@Override
		public SocketAddress getRemoteSocketAddress() {
			return socketDelegate.getRemoteSocketAddress();
		}

		@Override
		public boolean getReuseAddress() throws SocketException {
			return socketDelegate.getReuseAddress();
		}

		@Override
		public int getSendBufferSize() throws SocketException {
			return socketDelegate.getSendBufferSize();
		}

		@Override
		public int getSoLinger() throws SocketException {
			return socketDelegate.getSoLinger();
		}

		@Override
		public int getSoTimeout() throws SocketException {
			return socketDelegate.getSoTimeout();
		}

		@Override
		public boolean getTcpNoDelay() throws SocketException {
			return socketDelegate.getTcpNoDelay();
		}

		@Override
		public int getTrafficClass() throws SocketException {
			return socketDelegate.getTrafficClass();
		}

		@Override
		public boolean isBound() {
			return socketDelegate.isBound();
		}

		@Override
		public boolean isClosed() {
			return socketDelegate.isClosed();
		}

		@Override
		public boolean isConnected() {
			return socketDelegate.isConnected();
		}

		@Override
		public boolean isInputShutdown() {
			return socketDelegate.isInputShutdown();
		}

		@Override
		public boolean isOutputShutdown() {
			return socketDelegate.isOutputShutdown();
		}

		@Override
		public void sendUrgentData(int data) throws IOException {
			socketDelegate.sendUrgentData(data);
		}

		@Override
		public void setKeepAlive(boolean on) throws SocketException {
			socketDelegate.setKeepAlive(on);
		}

		@Override
		public void setOOBInline(boolean on) throws SocketException {
			socketDelegate.setOOBInline(on);
		}

		@Override
		public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
			socketDelegate.setPerformancePreferences(connectionTime, latency, bandwidth);
		}

		@Override
		public void setReceiveBufferSize(int size) throws SocketException {
			socketDelegate.setReceiveBufferSize(size);
		}

		@Override
		public void setReuseAddress(boolean on) throws SocketException {
			socketDelegate.setReuseAddress(on);
		}

		@Override
		public void setSendBufferSize(int size) throws SocketException {
			socketDelegate.setSendBufferSize(size);
		}

		@Override
		public void setSoLinger(boolean on, int linger) throws SocketException {
			socketDelegate.setSoLinger(on, linger);
		}

		@Override
		public void setSoTimeout(int timeout) throws SocketException {

		}

		@Override
		public void setTcpNoDelay(boolean on) throws SocketException {

		}

		@Override
		public void setTrafficClass(int tc) throws SocketException {
			socketDelegate.setTrafficClass(tc);
		}

		@Override
		public void shutdownInput() throws IOException {
			socketDelegate.shutdownInput();
		}

		@Override
		public void shutdownOutput() throws IOException {
			socketDelegate.shutdownOutput();
		}

	}

}
