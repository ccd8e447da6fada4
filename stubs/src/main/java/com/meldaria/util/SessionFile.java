// Replacement for com.meldaria.util.SessionFile: a file handed to the user's session (download, e-mail), held in
// memory or, when created without content, in a file of the viewer folder (setting "meldaria.viewer.dir").
package com.meldaria.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SessionFile implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String contentType;

	private byte[] data;

	private File file;

	private boolean canSendViaEmail = true;

	private SessionFile(String name, String contentType, byte[] data, File file) {
		this.name = name;
		this.contentType = contentType;
		this.data = data;
		this.file = file;
	}

	/** In memory when data is given; else backed by a new file of the viewer folder (see getOutputStream). */
	public static SessionFile createSessionFile(String name, String contentType, byte[] data) {
		return new SessionFile(name, contentType, data, null);
	}

	/** Backed by the file. */
	public static SessionFile createSessionFile(String name, String contentType, File file) {
		return new SessionFile(name, contentType, null, file);
	}

	/** The folder of the files shown by the report viewer. */
	public static File getTempViewerFileDir() {
		File dir = new File(System.getProperty("meldaria.viewer.dir", new File(System.getProperty("java.io.tmpdir"), "meldaria-viewer").getPath()));
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IllegalStateException("Não foi possível criar a pasta " + dir);
		}
		return dir;
	}

	/** A new empty temporary file with the extension. */
	public static File buildTempFile(String extension) throws IOException {
		File f = File.createTempFile("sf_", "." + extension, getTempViewerFileDir());
		f.deleteOnExit();
		return f;
	}

	/** A new temporary file with the extension holding the bytes. */
	public static File buildTempFile(byte[] content, String extension) throws IOException {
		File f = buildTempFile(extension);
		Files.write(f.toPath(), content == null ? new byte[0] : content);
		return f;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	/** The content. */
	public byte[] get() {
		if (data != null) {
			return data;
		}
		if (file != null && file.exists()) {
			try {
				return Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				throw new IllegalStateException("Erro ao ler " + file, e);
			}
		}
		return new byte[0];
	}

	/** The content as UTF-8 text. */
	public String getString() {
		return new String(get(), StandardCharsets.UTF_8);
	}

	public long getSize() {
		if (data != null) {
			return data.length;
		}
		return file != null && file.exists() ? file.length() : 0;
	}

	public InputStream getInputStream() throws IOException {
		if (data == null && file != null) {
			return new FileInputStream(file);
		}
		return new ByteArrayInputStream(get());
	}

	/** Writes the content to the backing file (created in the viewer folder when there is none). */
	public OutputStream getOutputStream() throws IOException {
		if (file == null) {
			file = buildTempFile("tmp");
		}
		data = null;
		return new FileOutputStream(file);
	}

	/** Removes the backing file, if any, and the content. */
	public void delete() {
		if (file != null && file.exists() && !file.delete()) {
			file.deleteOnExit();
		}
		data = null;
	}

	public boolean isCanSendViaEmail() {
		return canSendViaEmail;
	}

	public void setCanSendViaEmail(boolean canSendViaEmail) {
		this.canSendViaEmail = canSendViaEmail;
	}
}
