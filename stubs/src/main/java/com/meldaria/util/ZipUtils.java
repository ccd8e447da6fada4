// Replacement for com.meldaria.util.ZipUtils: zip archives in memory.
package com.meldaria.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/** A zip holding one entry of the name with the bytes. */
	public static byte[] zip(String name, byte[] content) throws IOException {
		return zip(Collections.singletonMap(name, content));
	}

	/** A zip with one entry per map item (entry name -> bytes). */
	public static byte[] zip(Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			zip.putNextEntry(new ZipEntry(e.getKey()));
			if (e.getValue() != null) {
				zip.write(e.getValue());
			}
			zip.closeEntry();
		}
		zip.close();
		return out.toByteArray();
	}

	/** Writes the file as an entry named after it. */
	public static void putZipEntry(ZipOutputStream zip, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(file.getName()));
		zip.write(Files.readAllBytes(file.toPath()));
		zip.closeEntry();
	}

	/** The file name of the entry, without its folders. */
	public static String getFileNameFromZip(ZipEntry entry) {
		return StringUtils.getNomeArquivo(entry.getName());
	}
}
