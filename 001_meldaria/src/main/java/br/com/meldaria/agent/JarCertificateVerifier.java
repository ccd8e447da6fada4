/*
 * Checks that a jar, given as bytes or as a URL, is signed by a certificate parsed from the
 * class's certificate bytes. Both entry points wrap the input in a JarSource, run the shared
 * verifyJar routine, and turn any failure into a printed message and a false result, closing the
 * JarSource afterwards. verifyJar loads the reference certificate once into a static cache and has
 * JarSource check every entry's signer against it. It then reads one named entry and compares a
 * digest of that entry's first certificate with a digest of the certificate bytes, and its serial
 * number with the parsed certificate.
 */
package br.com.meldaria.agent;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarEntry;

class JarCertificateVerifier {
	private static final byte[] emptyBuffer = new byte[]{};
	private static final byte[] emptyCertBytes = new byte[]{};
	/**
	 * Filled on the first verifyJar call and reused by later calls from any instance.
	 */
	private static X509Certificate cachedCertificate = null;

	JarCertificateVerifier() {
	}

	/**
	 * Returns true only when verifyJar returns normally; exceptions thrown inside the try,
	 * including the one for null input, are caught below, printed with their message and reported
	 * as false.
	 */
	boolean verifyBytes(byte[] data) throws CertificateException {
		JarSource jar = null;
		try {
			if (data != null) {
				jar = new JarSource(data);
				this.verifyJar(jar);
				return true;
			} else {
				// Thrown inside the try, so the catch below reports it and the method returns
				// false.
				throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString("")));
			}
		} catch (Throwable err) {
			System.out.println(new StringBuilder().insert(0, AgentClassLoader.decryptString("")).append(err.getMessage()).toString());
			return false;
		} finally {
			if (jar != null) {
				// Closes the jar and deletes any temporary copy written by the byte-array
				// constructor, whether verification passed or failed.
				jar.finalize();
			}
		}
	}

	/**
	 * Same flow as verifyBytes, except that the JarSource only stores the URL and the jar is
	 * opened later inside checkSigners.
	 */
	boolean verifyUrl(URL source) throws CertificateException {
		JarSource jar = null;
		try {
			if (source != null) {
				jar = new JarSource(source);
				this.verifyJar(jar);
				return true;
			} else {
				throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString("")));
			}
		} catch (Throwable err) {
			System.out.println(new StringBuilder().insert(0, AgentClassLoader.decryptString("")).append(err.getMessage()).toString());
			return false;
		} finally {
			if (jar != null) {
				jar.finalize();
			}
		}
	}

	/**
	 * Throws CertificateException or SecurityException on any mismatch; returning normally is the
	 * only success signal the callers use.
	 */
	private void verifyJar(JarSource jsInfo) throws CertificateException {
		JarEntry cryptographEntry = null;
		InputStream input = null;
		try {
			if (cachedCertificate == null) {
				cachedCertificate = loadCertificate();
			}
			// Must run before getJarEntry below, because for a URL source this call is what opens
			// jarFile.
			jsInfo.checkSigners(cachedCertificate);
			cryptographEntry = jsInfo.jarFile.getJarEntry(AgentClassLoader.decryptString(""));
			input = jsInfo.jarFile.getInputStream(cryptographEntry);
			// Reading the entry fully makes its certificates available
			while (input.read() != -1) {
				;
			}
		} catch (IOException err) {
			throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString(""), err));
		}

		if (cryptographEntry == null) {
			throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString("")));
		} else {
			MessageDigest certDigest = null;
			MessageDigest otherDigest = null;

			try {
				CertificateFactory factory = CertificateFactory.getInstance(AgentClassLoader.decryptString(""));
				ByteArrayInputStream certBA = new ByteArrayInputStream(emptyCertBytes);
				X509Certificate okcos = (X509Certificate) factory.generateCertificate(certBA);
				// The first certificate reported for the entry is taken as its signer.
				X509Certificate owcos = (X509Certificate) cryptographEntry.getCertificates()[0];
				certDigest = MessageDigest.getInstance(AgentClassLoader.decryptString(""));
				otherDigest = MessageDigest.getInstance(AgentClassLoader.decryptString(""));
				certDigest.update(emptyCertBytes);
				otherDigest.update(owcos.getEncoded());
				// The entry's signer must be the embedded certificate
				if (!Arrays.equals(certDigest.digest(), otherDigest.digest())) {
					throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString("")));
				} else if (!okcos.getSerialNumber().equals(owcos.getSerialNumber())) {
					throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString("")));
				}
			} catch (NoSuchAlgorithmException err) {
				throw (CertificateException) SKError.registry(TSLevel.ERROR, AgentClassLoader.decryptString(""), new CertificateException(AgentClassLoader.decryptString(""), err));
			}
		}
	}

	/**
	 * Parses the certificate bytes with a factory for the named type; verifyJar calls it only
	 * while the cache is empty.
	 */
	private static X509Certificate loadCertificate() throws IOException, CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance(AgentClassLoader.decryptString(""));
		ByteArrayInputStream certByteArrayInputStream = new ByteArrayInputStream(emptyCertBytes);
		X509Certificate key = (X509Certificate) factory.generateCertificate(certByteArrayInputStream);
		certByteArrayInputStream.close();
		return key;
	}
}
