// Stand-in for br.com.meldaria.ws.HttpServiceBroker, the application server's servlet that dispatches service
// calls: the modules registered on this machine, whether the running call came directly (not through HTTP),
// and the service-call log settings.
package br.com.meldaria.ws;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.jape.core.Jape;

public class HttpServiceBroker {

    /** Folder of the service-call logs; setting meldaria.swlog.folder, default ./logs. */
    public static final File SWLOG_SERVICEFOLDER = new File(System.getProperty("meldaria.swlog.folder", "logs"));
    /** Date part of the service-call log file names. */
    public static final SimpleDateFormat SWSERVICECALL_DTFORMAT = new SimpleDateFormat("yyyyMMdd");

    /** The broker of each module, by module name. */
    public static final Map<String, HttpServiceBroker> serviceProvidersCache = new ConcurrentHashMap<String, HttpServiceBroker>();

    private static final ThreadLocal<Boolean> DIRECT_CALL = new ThreadLocal<Boolean>();

    private final String module;
    private final ServletContext servletContext;

    /** A broker for the module, registered in serviceProvidersCache. */
    public HttpServiceBroker(String module, ServletContext servletContext) {
        this.module = module;
        this.servletContext = servletContext;
        serviceProvidersCache.put(module, this);
    }

    public String getModule() {
        return module;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    /** Whether the call running on this thread was made directly, not through HTTP. */
    public static boolean isDirectCall() {
        return Boolean.TRUE.equals(DIRECT_CALL.get());
    }

    public static void setDirectCall(boolean direct) {
        if (direct) {
            DIRECT_CALL.set(Boolean.TRUE);
        } else {
            DIRECT_CALL.remove();
        }
    }

    /**
     * Runs, on this thread, the service named by the request parameter "serviceName" with the request body
     * (XML, or JSON when the content type or the parameter outputType says so), as the container does: the
     * user of the session attribute "usuarioLogado", the running transaction joined (or one of its own).
     * The serviceResponse is written to res in the request's format.
     */
    public void directCall(HttpServletRequest req, HttpServletResponse res) throws Exception {
        String serviceName = req.getParameter("serviceName");
        String charset = req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8";
        String text;
        try (InputStream in = req.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;) {
                buf.write(chunk, 0, n);
            }
            text = new String(buf.toByteArray(), charset);
        }
        ServiceContext ctx = ServiceContext.fromRequest(text, req);
        if (serviceName == null) {
            serviceName = ctx.getServiceName();
        } else {
            ctx.setServiceName(serviceName);
        }
        HttpSession session = req.getSession(false);
        if (session != null && session.getAttribute("usuarioLogado") != null) {
            ctx.setAutentication(session.getAttribute("usuarioLogado"));
        }
        boolean wasDirect = isDirectCall();
        Jape jape = Jape.getSingleton();
        boolean ownTransaction = !jape.isTransactionActive();
        setDirectCall(true);
        ctx.makeCurrent();
        try {
            int dot = serviceName.lastIndexOf('.');
            Object bean = ApplicationServer.createBean(ApplicationServer.beanClass(serviceName.substring(0, dot)));
            Method method = bean.getClass().getMethod(serviceName.substring(dot + 1), ServiceContext.class);
            if (ownTransaction) {
                jape.beginTransaction();
            }
            method.invoke(bean, ctx);
            if (ownTransaction) {
                jape.commit();
            }
        } catch (Exception e) {
            if (ownTransaction && jape.isTransactionActive()) {
                jape.rollback();
            }
            ctx.serviceFailed(e instanceof InvocationTargetException ? e.getCause() : e);
        } finally {
            ctx.unregistry();
            setDirectCall(wasDirect);
        }
        boolean json = ctx.isJsonRequest() || "json".equalsIgnoreCase(req.getParameter("outputType"));
        res.setCharacterEncoding("UTF-8");
        res.setContentType(json ? "application/json" : "text/xml");
        OutputStream out = res.getOutputStream();
        out.write(ctx.getResponseText().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** What was measured of one service call. */
    public static class ExcecucaoServicoInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String serviceName;
        private final String resourceId;
        private final long tempoTotal;
        private final String operationInfo;
        private final String globalId;

        public ExcecucaoServicoInfo(String serviceName, String resourceId, long tempoTotal, String operationInfo,
                String globalId) {
            this.serviceName = serviceName;
            this.resourceId = resourceId;
            this.tempoTotal = tempoTotal;
            this.operationInfo = operationInfo;
            this.globalId = globalId;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getResourceId() {
            return resourceId;
        }

        public long getTempoTotal() {
            return tempoTotal;
        }

        public String getOperationInfo() {
            return operationInfo;
        }

        public String getGlobalId() {
            return globalId;
        }
    }
}
