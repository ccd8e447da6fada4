// Replacement for br.com.meldaria.skw.environment.utils.FileUtil (the maker's application-server environment library, not served by any registry).
package br.com.meldaria.skw.environment.utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * File helpers.
 */
public class FileUtil {

	private FileUtil() {
	}

	public static String readStream(InputStream in) throws IOException {
		return readStream(in, "UTF-8");
	}

	public static String readStream(InputStream in, String charset) throws IOException {
		if (in == null) {
			throw new IOException("No stream to read");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return new String(out.toByteArray(), Charset.forName(charset));
	}

	public static String readFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeFile(InputStream in, File file) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Writes the bytes in a new temporary file with this extension.
	 */
	public static File writeFileTemp(byte[] data, String extension) throws IOException {
		File f = File.createTempFile("skw", "." + extension);
		f.deleteOnExit();
		Files.write(f.toPath(), data);
		return f;
	}

	public static void copy(File from, File to) throws IOException {
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static boolean delete(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		return file.delete();
	}

	/**
	 * MD5 of the file's bytes, in lower-case hex.
	 */
	public static String getFileChecksum(String path) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = Files.newInputStream(new File(path).toPath());
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					md.update(buf, 0, n);
				}
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The keyed hash of an add-on's web descriptor that its licence file carries: a licence
	 * mechanism of the maker, not available in this build.
	 */
	public static String getFileChecksum(BufferedReader reader, String clientId, String key) {
		throw new UnsupportedOperationException("Add-on licence hashes are not made in this build");
	}

	/**
	 * The byte transform of the maker's add-on packages: not available in this build (hidden
	 * content is not decoded).
	 */
	public static byte[] toByteWise(byte[] data) {
		throw new UnsupportedOperationException("The add-on package transform is not available in this build");
	}

	/**
	 * Writes the element as the root of an XML file (indented; encoding UTF-8 unless given).
	 */
	public static void storeXml(Element element, File file, String encoding) throws IOException {
		Format f = Format.getPrettyFormat();
		f.setEncoding(encoding == null ? "UTF-8" : encoding);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			new XMLOutputter(f).output(element.getDocument() != null ? element.getDocument() : new Document(element), out);
		} finally {
			out.close();
		}
	}

	/**
	 * Zips the folder's content into the file (with the folder itself as top entry when includeRoot).
	 */
	public static void zipDirectory(File dir, String zipFile, boolean includeRoot) throws IOException {
		File target = new File(zipFile);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target));
		try {
			addToZip(zos, dir, includeRoot ? dir.getName() + "/" : "");
		} finally {
			zos.close();
		}
	}

	private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				zos.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				zos.closeEntry();
				addToZip(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				Files.copy(f.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
