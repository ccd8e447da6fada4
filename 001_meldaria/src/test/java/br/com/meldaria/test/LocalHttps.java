/*
 * create builds HTTPS servers on free localhost ports that all share one SSLContext. trust builds
 * that context once per JVM: keytool makes a PKCS12 store under target if it is missing, and that
 * store is then both the server's key and the trust material. trust also installs the context as
 * the JVM default, sets the trust-store properties and sets the HttpsURLConnection factory, so
 * clients in this JVM accept these servers. url gives the base address from the bound port.
 */
package br.com.meldaria.test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS servers on this machine for the tests of clients that require HTTPS: a certificate for localhost, made once
 * by the JDK's keytool, serves them, and this JVM is told to trust it (its trust store and default SSL context).
 */
public final class LocalHttps {

	/**
	 * One password serves both keytool and the store's key, and the load below must use the same
	 * value.
	 */
	private static final char[] SENHA = "changeit".toCharArray();
	private static SSLContext contexto;

	private LocalHttps() {
	}

	/** An HTTPS server on localhost, on a free port, not yet started. */
	public static HttpsServer create() throws Exception {
		// Port 0 takes a free port; backlog 0 leaves the system default.
		HttpsServer servidor = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.setHttpsConfigurator(new HttpsConfigurator(trust()));
		return servidor;
	}

	public static String url(HttpsServer servidor) {
		return "https://localhost:" + servidor.getAddress().getPort();
	}

	/**
	 * Synchronized so concurrent first calls build contexto, and run keytool, only once.
	 */
	private static synchronized SSLContext trust() throws Exception {
		if (contexto == null) {
			File loja = new File("target/localhost.p12").getAbsoluteFile();
			// The store stays in target between runs and is reused when present.
			if (!loja.exists()) {
				loja.getParentFile().mkdirs();
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
						"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
						"-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", loja.getPath(),
						"-storepass", new String(SENHA), "-keypass", new String(SENHA)).inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IllegalStateException("keytool could not make the certificate for localhost");
				}
			}
			KeyStore chaves = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(loja)) {
				chaves.load(in, SENHA);
			}
			// These properties matter for code that later builds default trust managers from the
			// system settings.
			System.setProperty("javax.net.ssl.trustStore", loja.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", new String(SENHA));
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(chaves, SENHA);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(chaves);
			contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			// Both defaults are replaced so plain SSL sockets and HttpsURLConnection trust the
			// certificate.
			SSLContext.setDefault(contexto);
			HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
		}
		return contexto;
	}
}
