/*
 * Builds encrypting wrappers around byte streams by loading two stream classes by name through
 * reflection and caching their single-stream constructors. buildStreams must run first; the wrap
 * methods throw a registered IllegalStateException until the matching constructor is cached.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;

public class CryptStreamBuilder {

	private static Constructor inStreamConstructor;
	private static Constructor outStreamConstructor;

	/**
	 * Inicializa os streams criptografados.
	 */
	public synchronized static void buildStreams() throws Exception {
		// Lookup runs only while either constructor is missing, so repeated calls are cheap.
		if (inStreamConstructor == null || outStreamConstructor == null) {
			Class clazzIn = Class.forName("meldaria.crypt.CryptedInputStream");
			Class clazzOut = Class.forName("meldaria.crypt.CryptedOutputStream");
			// Each class must expose a public constructor taking exactly one InputStream or
			// OutputStream.
			inStreamConstructor = clazzIn.getConstructor(new Class[] { InputStream.class });
			outStreamConstructor = clazzOut.getConstructor(new Class[] { OutputStream.class });
		}
	}

	public synchronized static InputStream wrapInputStream(InputStream in) throws Exception {
		if (inStreamConstructor == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00276",new IllegalStateException("Construtor dinamico de stream não inicializado."));
		}
		// A null input stream is returned as null without building a wrapper.
		return in==null?null:(InputStream) inStreamConstructor.newInstance(new Object[] { in });
	}

	public synchronized static OutputStream wrapOutputStream(OutputStream out) throws Exception {
		if (outStreamConstructor == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00277",new IllegalStateException("Construtor dinamico de stream não inicializado."));
		}
		// Unlike wrapInputStream, this does not check for a null argument before calling the
		// constructor.
		return (OutputStream) outStreamConstructor.newInstance(new Object[] { out });
	}

}
