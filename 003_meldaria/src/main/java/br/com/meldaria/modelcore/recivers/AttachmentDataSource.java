/*
 * Wraps one mail attachment as a MIME type, a name, an optional content ID and a byte array. Each
 * getInputStream call opens a new stream at the start of the same array, so it can be read more
 * than once. getOutputStream returns a new empty buffer that does not write into that array.
 */
package br.com.meldaria.modelcore.recivers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AttachmentDataSource {

	private String mimeType;
	private String name;
	private byte[] data;
	public AttachmentDataSource(String mimeType, byte[] data2, String name) {
		data = data2;
		this.mimeType = mimeType;
		this.name = name;
	}
	
	
	public String getContentType() {
		return this.mimeType;
	}


	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(data);
	}

	public String getName() {
		return name;
	}

	public OutputStream getOutputStream() throws IOException {
		return new ByteArrayOutputStream(1024);
	}

	private String contentID;
	public String getContentID() {
		return contentID;
	}
	public void setContentID(String contentID) {
		this.contentID = contentID;
	}

}
