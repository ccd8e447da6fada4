package br.com.meldaria.modelcore.servicecaller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * In-process HTTP response that collects what the broker writes, for ServiceCaller to read back with
 * getContentAsString. What a direct service call does not use is not supported.
 */
public class SnkMockHttpServletResponse extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String contentType;
	private String characterEncoding = "ISO-8859-1";
	private int status = SC_OK;
	private PrintWriter writer;

	public SnkMockHttpServletResponse() {
		super(unsupportedResponse());
	}

	private static HttpServletResponse unsupportedResponse() {
		return (HttpServletResponse) Proxy.newProxyInstance(SnkMockHttpServletResponse.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, (proxy, m, args) -> {
					throw new UnsupportedOperationException(m.getName());
				});
	}

	public String getContentAsString() throws UnsupportedEncodingException {
		if (writer != null) {
			writer.flush();
		}
		return content.toString(characterEncoding);
	}

	@Override
	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			@Override
			public void write(int b) {
				content.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
				throw new UnsupportedOperationException("setWriteListener");
			}
		};
	}

	@Override
	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null) {
			writer = new PrintWriter(new OutputStreamWriter(content, characterEncoding));
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}

	@Override
	public void setContentType(String type) {
		this.contentType = type;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setStatus(int sc) {
		this.status = sc;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	@Override
	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	@Override
	public String getHeader(String name) {
		return headers.get(name);
	}
}
