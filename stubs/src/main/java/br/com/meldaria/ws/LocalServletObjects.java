// Stand-in for the application server's HTTP request, HTTP session and servlet context, used when a
// ServiceContext runs outside a server (the start program). Everything is kept in memory on this machine.
package br.com.meldaria.ws;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public final class LocalServletObjects {

    /** Folder of the web content (getRealPath); setting "meldaria.webroot", default "./web". */
    public static final String WEBROOT_PROPERTY = "meldaria.webroot";

    private static ServletContext servletContext;

    private LocalServletObjects() {
    }

    /** The one servlet context of this process. */
    public static synchronized ServletContext getServletContext() {
        if (servletContext == null) {
            final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
            File tempDir = new File(System.getProperty("java.io.tmpdir"), "meldaria");
            tempDir.mkdirs();
            attributes.put("javax.servlet.context.tempdir", tempDir);
            servletContext = (ServletContext) Proxy.newProxyInstance(LocalServletObjects.class.getClassLoader(),
                    new Class<?>[] { ServletContext.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if ("getRealPath".equals(name)) {
                                File root = new File(System.getProperty(WEBROOT_PROPERTY, "web"));
                                return new File(root, String.valueOf(args[0])).getAbsolutePath();
                            }
                            if ("getContextPath".equals(name)) {
                                return "";
                            }
                            if ("getServerInfo".equals(name)) {
                                return "meldaria-start";
                            }
                            if ("getInitParameter".equals(name)) {
                                // Init parameters come from system properties in this stub,
                                // whereas a servlet container reads them from the web
                                // application's deployment descriptor.
                                return System.getProperty(String.valueOf(args[0]));
                            }
                            Object result = handleAttributes(attributes, name, args);
                            if (result != NOT_HANDLED) {
                                return result;
                            }
                            return handleObjectMethods(proxy, name, args, "ServletContext");
                        }
                    });
        }
        return servletContext;
    }

    /** A new session with its own attributes. */
    public static HttpSession newSession() {
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final long created = System.currentTimeMillis();
        final int[] maxInactive = { 1800 };
        return (HttpSession) Proxy.newProxyInstance(LocalServletObjects.class.getClassLoader(),
                new Class<?>[] { HttpSession.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if ("getId".equals(name)) {
                            return id;
                        }
                        if ("getServletContext".equals(name)) {
                            return getServletContext();
                        }
                        // The last access time always stays the creation time here, while a
                        // servlet container updates it on each request that joins the session.
                        if ("getCreationTime".equals(name) || "getLastAccessedTime".equals(name)) {
                            return created;
                        }
                        if ("getMaxInactiveInterval".equals(name)) {
                            return maxInactive[0];
                        }
                        if ("setMaxInactiveInterval".equals(name)) {
                            maxInactive[0] = (Integer) args[0];
                            return null;
                        }
                        // Invalidating only clears the attributes and the session stays usable,
                        // unlike the Servlet API, where later calls on an invalidated session
                        // throw IllegalStateException.
                        if ("invalidate".equals(name)) {
                            attributes.clear();
                            return null;
                        }
                        // isNew is always false here, whereas a container reports true until the
                        // client has joined the session.
                        if ("isNew".equals(name)) {
                            return false;
                        }
                        Object result = handleAttributes(attributes, name, args);
                        if (result != NOT_HANDLED) {
                            return result;
                        }
                        return handleObjectMethods(proxy, name, args, "HttpSession " + id);
                    }
                });
    }

    /**
     * A request of this machine with the given session, headers and parameters (either map may be null).
     */
    public static HttpServletRequest newRequest(final HttpSession session, Map<String, String> headers,
            Map<String, String> parameters) {
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        final Map<String, String> headerMap = new LinkedHashMap<String, String>();
        headerMap.put("user-agent", "meldaria-start");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                headerMap.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue());
            }
        }
        final Map<String, String> paramMap = parameters == null ? new LinkedHashMap<String, String>()
                : new LinkedHashMap<String, String>(parameters);
        return (HttpServletRequest) Proxy.newProxyInstance(LocalServletObjects.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        // Both getSession forms return the given session, null included, so
                        // getSession() never creates one here, as the Servlet API requires when
                        // none exists.
                        if ("getSession".equals(name)) {
                            return session;
                        }
                        if ("getServletContext".equals(name)) {
                            return getServletContext();
                        }
                        if ("getHeader".equals(name)) {
                            return headerMap.get(String.valueOf(args[0]).toLowerCase(Locale.ROOT));
                        }
                        if ("getHeaderNames".equals(name)) {
                            return Collections.enumeration(headerMap.keySet());
                        }
                        if ("getHeaders".equals(name)) {
                            String value = headerMap.get(String.valueOf(args[0]).toLowerCase(Locale.ROOT));
                            return Collections.enumeration(value == null ? Collections.<String>emptyList()
                                    : Collections.singletonList(value));
                        }
                        if ("getParameter".equals(name)) {
                            return paramMap.get(args[0]);
                        }
                        if ("getParameterNames".equals(name)) {
                            return Collections.enumeration(paramMap.keySet());
                        }
                        if ("getParameterMap".equals(name)) {
                            Map<String, String[]> values = new LinkedHashMap<String, String[]>();
                            for (Map.Entry<String, String> e : paramMap.entrySet()) {
                                values.put(e.getKey(), new String[] { e.getValue() });
                            }
                            return values;
                        }
                        if ("getParameterValues".equals(name)) {
                            String value = paramMap.get(args[0]);
                            return value == null ? null : new String[] { value };
                        }
                        if ("getRemoteAddr".equals(name) || "getLocalAddr".equals(name)) {
                            return "127.0.0.1";
                        }
                        if ("getRemoteHost".equals(name) || "getServerName".equals(name) || "getLocalName".equals(name)) {
                            return "localhost";
                        }
                        if ("getServerPort".equals(name) || "getLocalPort".equals(name) || "getRemotePort".equals(name)) {
                            return 0;
                        }
                        if ("getScheme".equals(name)) {
                            return "http";
                        }
                        if ("isSecure".equals(name)) {
                            return false;
                        }
                        if ("getMethod".equals(name)) {
                            return "POST";
                        }
                        if ("getContextPath".equals(name) || "getServletPath".equals(name)) {
                            return "";
                        }
                        if ("getRequestURI".equals(name)) {
                            return "/service.sbr";
                        }
                        if ("getRequestURL".equals(name)) {
                            return new StringBuffer("http://localhost/service.sbr");
                        }
                        if ("getQueryString".equals(name) || "getPathInfo".equals(name) || "getRemoteUser".equals(name)
                                || "getCookies".equals(name)) {
                            return null;
                        }
                        // The encoding is fixed at UTF-8, where a real request gives null when the
                        // client named none.
                        if ("getCharacterEncoding".equals(name)) {
                            return "UTF-8";
                        }
                        if ("getLocale".equals(name)) {
                            return Locale.getDefault();
                        }
                        if ("getRequestedSessionId".equals(name)) {
                            return session == null ? null : session.getId();
                        }
                        Object result = handleAttributes(attributes, name, args);
                        if (result != NOT_HANDLED) {
                            return result;
                        }
                        return handleObjectMethods(proxy, name, args, "HttpServletRequest");
                    }
                });
    }

    private static final Object NOT_HANDLED = new Object();

    private static Object handleAttributes(Map<String, Object> attributes, String name, Object[] args) {
        if ("getAttribute".equals(name) || "getValue".equals(name)) {
            return attributes.get(args[0]);
        }
        if ("setAttribute".equals(name) || "putValue".equals(name)) {
            if (args[1] == null) {
                attributes.remove(args[0]);
            } else {
                attributes.put((String) args[0], args[1]);
            }
            return null;
        }
        if ("removeAttribute".equals(name) || "removeValue".equals(name)) {
            attributes.remove(args[0]);
            return null;
        }
        if ("getAttributeNames".equals(name)) {
            return Collections.enumeration(attributes.keySet());
        }
        if ("getValueNames".equals(name)) {
            return attributes.keySet().toArray(new String[0]);
        }
        return NOT_HANDLED;
    }

    private static Object handleObjectMethods(Object proxy, String name, Object[] args, String description) {
        if ("toString".equals(name)) {
            return "local " + description;
        }
        if ("hashCode".equals(name)) {
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(name)) {
            return proxy == args[0];
        }
        // Any interface method not handled above throws here, while a servlet container implements
        // them all, so a request of this stub has, for example, no body stream.
        throw new UnsupportedOperationException(description + "." + name + " is not available outside the application server");
    }
}
