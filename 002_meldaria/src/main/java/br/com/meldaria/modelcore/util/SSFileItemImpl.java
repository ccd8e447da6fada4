/*
 * Presents a byte array as a commons-fileupload FileItem. Only get() and the header accessors
 * carry data, the content type is always "zip", and every other member returns null, false or 0,
 * or does nothing.
 */
package br.com.meldaria.modelcore.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

public class SSFileItemImpl implements FileItem {
	private FileItemHeaders headers;

	public FileItemHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(FileItemHeaders headers) {
		this.headers = headers;
	}


	private byte[] bin;

	@Override
	public long getSize() {
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return null;
	}

	@Override
	public String getContentType() {
		return "zip";
	}

	@Override
	public byte[] get() {
		return bin;
	}
	
	/**
	 * Keeps the caller's array reference, and get() returns that same array, so changes made by
	 * either side are visible to the other.
	 */
	public SSFileItemImpl(byte[] bin) {
		this.bin = bin;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return null;
	}

	@Override
	public boolean isInMemory() {
		return false;
	}

	@Override
	public void setFormField(boolean arg0) {

	}

	@Override
	public void setFieldName(String arg0) {

	}

	@Override
	public void delete() {

	}

	@Override
	public String getFieldName() {
		return null;
	}

	@Override
	public String getString() {
		return null;
	}

	@Override
	public String getString(String arg0) throws UnsupportedEncodingException {
		return null;
	}

	@Override
	public boolean isFormField() {
		return false;
	}

	@Override
	public void write(File arg0) throws Exception {

	}

}
