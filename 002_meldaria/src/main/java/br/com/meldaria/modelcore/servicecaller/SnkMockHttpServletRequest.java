package br.com.meldaria.modelcore.servicecaller;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ReadListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * In-process HTTP request that ServiceCaller hands to the module's broker: the body, the parameters,
 * the content type and a session of its own. What a direct service call does not use is not
 * supported.
 */
public class SnkMockHttpServletRequest extends HttpServletRequestWrapper {

	private final ServletContext servletContext;
	private final String method;
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private byte[] content = new byte[0];
	private String contentType;
	private String characterEncoding;
	private MockSession session;

	public SnkMockHttpServletRequest(ServletContext servletContext, String method) {
		super(unsupportedRequest());
		this.servletContext = servletContext;
		this.method = method;
	}

	private static HttpServletRequest unsupportedRequest() {
		return (HttpServletRequest) Proxy.newProxyInstance(SnkMockHttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (proxy, m, args) -> {
					throw new UnsupportedOperationException(m.getName());
				});
	}

	public void setContent(byte[] content) {
		this.content = content == null ? new byte[0] : content;
	}

	public void addParameter(String name, String value) {
		String[] values = parameters.get(name);
		if (values == null) {
			parameters.put(name, new String[] { value });
		} else {
			String[] more = new String[values.length + 1];
			System.arraycopy(values, 0, more, 0, values.length);
			more[values.length] = value;
			parameters.put(name, more);
		}
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public int getContentLength() {
		return content.length;
	}

	@Override
	public long getContentLengthLong() {
		return content.length;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public void setCharacterEncoding(String env) throws UnsupportedEncodingException {
		this.characterEncoding = env;
	}

	@Override
	public ServletInputStream getInputStream() {
		final ByteArrayInputStream in = new ByteArrayInputStream(content);
		return new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException("setReadListener");
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = characterEncoding == null ? "ISO-8859-1" : characterEncoding;
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), encoding));
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name) {
		return parameters.get(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public void setAttribute(String name, Object o) {
		attributes.put(name, o);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public String getHeader(String name) {
		return "content-type".equalsIgnoreCase(name) ? contentType : null;
	}

	@Override
	public HttpSession getSession() {
		return getSession(true);
	}

	@Override
	public HttpSession getSession(boolean create) {
		if (session == null && create) {
			session = new MockSession(servletContext);
		}
		return session;
	}

	/**
	 * Session of one direct call: attributes only.
	 */
	private static class MockSession implements HttpSession {
		private final ServletContext servletContext;
		private final Map<String, Object> attributes = new HashMap<String, Object>();
		private final String id = UUID.randomUUID().toString();
		private final long creationTime = System.currentTimeMillis();
		private int maxInactiveInterval;

		MockSession(ServletContext servletContext) {
			this.servletContext = servletContext;
		}

		public long getCreationTime() {
			return creationTime;
		}

		public String getId() {
			return id;
		}

		public long getLastAccessedTime() {
			return creationTime;
		}

		public ServletContext getServletContext() {
			return servletContext;
		}

		public void setMaxInactiveInterval(int interval) {
			this.maxInactiveInterval = interval;
		}

		public int getMaxInactiveInterval() {
			return maxInactiveInterval;
		}

		@Deprecated
		public HttpSessionContext getSessionContext() {
			return null;
		}

		public Object getAttribute(String name) {
			return attributes.get(name);
		}

		@Deprecated
		public Object getValue(String name) {
			return getAttribute(name);
		}

		public Enumeration<String> getAttributeNames() {
			return Collections.enumeration(attributes.keySet());
		}

		@Deprecated
		public String[] getValueNames() {
			return attributes.keySet().toArray(new String[0]);
		}

		public void setAttribute(String name, Object value) {
			attributes.put(name, value);
		}

		@Deprecated
		public void putValue(String name, Object value) {
			setAttribute(name, value);
		}

		public void removeAttribute(String name) {
			attributes.remove(name);
		}

		@Deprecated
		public void removeValue(String name) {
			removeAttribute(name);
		}

		public void invalidate() {
			attributes.clear();
		}

		public boolean isNew() {
			return true;
		}
	}
}
