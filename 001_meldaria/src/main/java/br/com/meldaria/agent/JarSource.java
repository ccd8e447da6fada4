/*
 * Opens a jar either from a byte array written to a temporary file or from a URL, then checks that
 * its non-directory entries are signed by a given certificate. checkSigners opens a URL-based jar
 * on first use and reads every entry fully so JarFile verifies its signatures. It then requires
 * each entry's signer list to hold a chain whose first certificate equals the key, allowing
 * unsigned entries only under one name prefix. extractChain splits the flat signer array into
 * consecutive issuer-linked chains, and finalize closes the jar and removes the temporary file.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

class JarSource {
	private URL sourceUrl = null;
	private File tempFile = null;
	/**
	 * Read directly by the verifier after checkSigners; null until the byte constructor succeeds
	 * or checkSigners opens the URL.
	 */
	JarFile jarFile = null;

	/**
	 * On IOException the stack trace is printed and jarFile stays null; checkSigners then calls
	 * openJar with a null sourceUrl, and that failure is rethrown as a SecurityException.
	 */
	JarSource(byte[] data) {
		FileOutputStream fos = null;
		try {
			this.tempFile = File.createTempFile(PermissaoAgenteInfo.decryptLiteral(""), null);
			fos = new FileOutputStream(this.tempFile);
			fos.write(data);
			this.jarFile = new JarFile(this.tempFile);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Only stores the URL; opening is deferred to checkSigners.
	 */
	JarSource(URL source) {
		this.sourceUrl = source;
	}

	public void checkSigners(X509Certificate key) throws IOException {
		// A null key is rejected before the jar is opened.
		if (key == null) {
			throw (SecurityException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new SecurityException(AgentContext.decryptString("")));
		} else {
			try {
				if (this.jarFile == null) {
					this.jarFile = this.openJar(this.sourceUrl);
				}
			} catch (Exception errAtSign) {
				SecurityException ex;
				(ex = (SecurityException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new SecurityException())).initCause(errAtSign);
				throw ex;
			}
			// Entries are collected in a first pass so their certificates are checked only after
			// every entry has been read.
			Vector<JarEntry> table = new Vector();
			Manifest man;
			if ((man = this.jarFile.getManifest()) == null) {
				throw (SecurityException) SKError.registry(TSLevel.ERROR, AgentContext.decryptString(""), new SecurityException(PermissaoAgenteInfo.decryptLiteral("")));
			} else {
				byte[] buffer = new byte[8192];

				// Reading each entry fully makes the jar verify its signatures
				JarEntry je;
				for (Enumeration entries = this.jarFile.entries(); entries.hasMoreElements(); ) {
					je = (JarEntry) entries.nextElement();
					// Directories are never read or checked.
					if (!je.isDirectory()) {
						table.addElement(je);
						InputStream is = this.jarFile.getInputStream(je);

						while (is.read(buffer, 0, buffer.length) != -1) {
							;
						}

						is.close();
					}
				}

				Enumeration eElem = table.elements();
				JarEntry j;
				Certificate[] certChain;
				while (eElem.hasMoreElements()) {
					j = (JarEntry) eElem.nextElement();
					certChain = j.getCertificates();
					// An entry with no certificates is tolerated only when its name starts with
					// the given prefix; any other unsigned entry fails the whole jar.
					if (certChain == null || certChain.length == 0) {
						if (!j.getName().startsWith(AgentContext.decryptString(""))) {
							throw (SecurityException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new SecurityException(AgentContext.decryptString("")));
						}
						continue;
					}

					boolean foundCert = false;
					int i = 0;

					Certificate[] signerCerts;
					// certChain is non-null here, so the loop ends only by break: when
					// extractChain runs past the array or a chain's leaf matches the key.
					while ((signerCerts = certChain) != null) {
						X509Certificate[] chain = extractChain(signerCerts, i);
						if (chain == null) {
							break;
						}

						// Only the first (leaf) certificate of each chain is compared, and
						// Certificate.equals compares encoded forms.
						if (chain[0].equals(key)) {
							foundCert = true;
							break;
						}

						// Example: for signers [A, B, C] where A's issuer is B's subject but B's
						// issuer is not C's subject, the first chain is [A, B], i becomes 2 and
						// the next chain is [C].
						i += chain.length;
					}

					if (!foundCert) {
						throw (SecurityException) SKError.registry(TSLevel.ERROR, PermissaoAgenteInfo.decryptLiteral(""), new SecurityException(AgentContext.decryptString("")));
					}
				}
			}
		}
	}

	/**
	 * Uses the URL unchanged when its protocol matches the given name, otherwise wraps it in a
	 * prefix and suffix to build a jar URL, which then replaces sourceUrl.
	 */
	private JarFile openJar(URL urlBase) throws PrivilegedActionException, MalformedURLException {
		URL jarUrl = null;
		if (urlBase.getProtocol().equalsIgnoreCase(AgentContext.decryptString(""))) {
			jarUrl = urlBase;
		} else {
			jarUrl = new URL(new StringBuilder().insert(0, PermissaoAgenteInfo.decryptLiteral("")).append(urlBase.toString()).append(AgentContext.decryptString("")).toString());
		}
		this.sourceUrl = jarUrl;

		return AccessController.doPrivileged(new PrivilegedExceptionAction<JarFile>() {
			@Override
			public JarFile run() throws Exception {
				JarURLConnection jarConnection = (JarURLConnection) JarSource.this.sourceUrl.openConnection();
				// Caching is turned off so each call gets its own JarFile, which finalize can
				// close.
				jarConnection.setUseCaches(false);
				JarFile jarFileInner = jarConnection.getJarFile();
				return jarFileInner;
			}
		});
	}

	private static X509Certificate[] extractChain(Certificate[] certChain, int startIndex) {
		// Returning null past the end is what stops the caller's chain loop.
		if (startIndex > certChain.length - 1) {
			return null;
		} else {
			int endIndex = startIndex;

			// A chain continues while each certificate's issuer is the next one's subject
			for (int i = startIndex; i < certChain.length - 1; ++i) {
				Principal ss = ((X509Certificate) certChain[i + 1]).getSubjectDN();
				Principal is = ((X509Certificate) certChain[i]).getIssuerDN();
				if (!ss.equals(is)) {
					break;
				}

				++endIndex;
			}

			// Example: startIndex 0 and endIndex 1 give a two-certificate chain.
			X509Certificate[] rv = new X509Certificate[endIndex - startIndex + 1];
			int j = 0;

			for (int i = startIndex; i <= endIndex; ++j) {
				rv[j] = (X509Certificate) certChain[i];
				++i;
			}

			return rv;
		}
	}

	@Override
	protected void finalize() {
		try {
			if (this.jarFile != null) {
				this.jarFile.close();
			}
			// Only byte-array sources have a temporary file to delete.
			if (this.tempFile == null) {
				return;
			}

			this.tempFile.delete();
		} catch (IOException ignored) {
		}
	}
}
