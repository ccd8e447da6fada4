// Replacement for com.meldaria.util.RemoteAccessRunExe: unpacks a helper program shipped as a zip on the class path.
package com.meldaria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RemoteAccessRunExe {

	/** Copies the class-path resource to a work file and returns its path. */
	public String getJarURI(String resourceName) throws Exception {
		InputStream in = ClasspathUtils.getFirtResourceInputStream(resourceName);
		if (in == null) {
			throw new IllegalStateException("Recurso não encontrado no class path: " + resourceName);
		}
		File dir = Files.createTempDirectory("meldaria-remote").toFile();
		File target = new File(dir, resourceName);
		try {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			in.close();
		}
		return target.getAbsolutePath();
	}

	/** Extracts the entry of the zip next to it and returns the extracted file's path. */
	public String getFile(String zipPath, String entryName) throws Exception {
		File zipFile = new File(zipPath);
		ZipFile zip = new ZipFile(zipFile);
		try {
			ZipEntry entry = zip.getEntry(entryName);
			if (entry == null) {
				throw new IllegalStateException("'" + entryName + "' não está em " + zipPath);
			}
			File target = new File(zipFile.getParentFile(), new File(entryName).getName());
			InputStream in = zip.getInputStream(entry);
			OutputStream out = new FileOutputStream(target);
			try {
				in.transferTo(out);
			} finally {
				out.close();
				in.close();
			}
			return target.getAbsolutePath();
		} finally {
			zip.close();
		}
	}
}
