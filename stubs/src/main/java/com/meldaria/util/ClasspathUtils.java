// Replacement for com.meldaria.util.ClasspathUtils: class and resource lookup. The program runs as one module, so
// every module's class loader is the class loader of the program.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import br.com.meldaria.util.function.ThrowableSupplier;

public class ClasspathUtils {

	private static ClassLoader programLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : ClasspathUtils.class.getClassLoader();
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassFromContextClassLoader(String name) throws ClassNotFoundException {
		return (Class<T>) Class.forName(name, true, programLoader());
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassFromContextClassLoader(String name, ClassLoader loader) throws ClassNotFoundException {
		return (Class<T>) Class.forName(name, true, loader != null ? loader : programLoader());
	}

	@SuppressWarnings("unchecked")
	public static <T> Class<T> getClassFromContextClassLoader(String name, ClassLoader loader, boolean initialize) throws ClassNotFoundException {
		return (Class<T>) Class.forName(name, initialize, loader != null ? loader : programLoader());
	}

	public static ClassLoader getClassloaderFromCallerModule() {
		return ClasspathUtils.class.getClassLoader();
	}

	/** The class loader of the module (the program's loader for every module). */
	public static ClassLoader getLoockupClassloader(String module) {
		return ClasspathUtils.class.getClassLoader();
	}

	/** Runs the supplier with the program's class loader as the thread's context loader. */
	public static <T, E extends Throwable> T executeAndReturnOnConvergentClassloader(ThrowableSupplier<T, E> supplier) throws E {
		Thread t = Thread.currentThread();
		ClassLoader previous = t.getContextClassLoader();
		t.setContextClassLoader(ClasspathUtils.class.getClassLoader());
		try {
			return supplier.get();
		} finally {
			t.setContextClassLoader(previous);
		}
	}

	/** The first resource of the path on the class path, or null. */
	public static InputStream getFirtResourceInputStream(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		InputStream in = programLoader().getResourceAsStream(p);
		return in != null ? in : ClasspathUtils.class.getClassLoader().getResourceAsStream(p);
	}

	/** The resource as UTF-8 text, or null when absent. */
	public static String getResourceAsString(String path) throws Exception {
		InputStream in = getFirtResourceInputStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0) {
				out.write(b, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
